/*
 * Decodes a dictionary-encoded float column page by page and keeps only the rows whose dictionary
 * id is marked as passing in a per-id result buffer. For each kept row it also records how many
 * records were skipped before it. read walks definition-level blocks from the page block iterator,
 * and for each block writeFromRLE or writeFromPacked pairs the non-null entries with dictionary
 * ids, which readFromValuesDecoderIfRequired pulls lazily. Passing ids are resolved through the
 * lookup buffer to an offset in the dictionary buffer and copied into the output vector. Block
 * positions and currentDelta live in fields, so a later read call resumes exactly where the
 * previous one stopped.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.exec.util.AssertionUtil;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;

public class Float4BetweenOCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Holds, for each output row, the number of records dropped (null or filtered out) since the
   * previous kept row, written at the same index as the value.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id; a byte of 1 means that id passes the filter, and any other
   * value drops it.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  /**
   * Yields dictionary ids, and one id is consumed for each non-null definition level.
   */
  private RLEBPDecoder valuesDecoder;

  // output state
  private int outputIndex;

  // def level variables
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Counts the definition levels of the current block not yet processed; zero makes read fetch the
   * next block.
   */
  private int dlCount;
  private int rleDLValue;

  // Unpacked values buffer for def level + dictionary_ids
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Counts the non-null entries left among the unpacked definition levels, so writeFromPacked can
   * skip an all-null tail without touching the id decoder.
   */
  private int remainingNonNullCount;

  // values variables
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Counts the ids left in the current id block; zero or less triggers a new header read.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  // Current delta
  protected int currentDelta;

  public Float4BetweenOCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults,
                                                      NullableFloat4Vector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction if the values decoder has no dictionary id decoder.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * The output bound is fixed at construction for this reader, so changing it is rejected.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    //should not be used with this reader
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // maxEvalCount acts as an exclusive end index rather than a count: starting at 90 with
    // maxEvalCount 100 allows at most 10 rows.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition-level block is fetched only once the previous one is fully consumed;
        // when the iterator is exhausted the loop ends early and fewer rows are returned.
        if (dlCount == 0) {
          //read next block
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE: // RLE
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED: // bit-packed
                readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }

            timer.count(currentDLMode, dlCount);
          } else {
            break;
          }
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }

      // Returns the index one past the last written row.
      return outputIndex;
    } catch(Exception e) {
      // Any failure, including the mode and precondition checks, is rethrown with the column
      // description and the current output index.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Summing the levels counts the non-null entries, which holds only while each level is 0 or 1.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {

      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n bounds the definition-level entries handled in this pass by the levels left in the
        // block, the ids left in the current id block and the remaining output room.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            final int offset;
            // With a run of one repeated id, the filter result and the dictionary offset are
            // evaluated once for the whole pass.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            } else {
              offset = 0;
            }

            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only non-null entries (dl of 1) consume a dictionary id, so both counters drop by
              // dl.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }

              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                // Example with ids [5, 7] where only id 5 passes and currentDelta starts at 0:
                // levels [1, 0, 1] write the value of id 5 with delta 0, then the null and the
                // rejected id 7 leave currentDelta at 2 for the next kept row.
                remainingNonNullCount--;

                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;

                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
              } else {
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // The block's remaining count shrinks by the entries consumed in this pass, and the next
        // pass reloads ids if the id block ran out.
        dlCount -= n;
      } else {
        // All remaining values are null, so count them as skipped records.

        final int n = Math.min(remainingToProduce(), dlCount);

        // With no non-null entries left, the rest of the block is skipped in chunks bounded by the
        // output room; the check that they are all null runs only when assertions are enabled.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        currentDelta += n;

        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // These checks confirm that no pass consumed more levels or ids than the blocks held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE run of level 0 is an all-null run: it adds to currentDelta in one step and consumes
    // no dictionary ids, regardless of the output room.
    if (rleDLValue == 0) {
      // All values are null; just count them as skipped records

      currentDelta += dlCount;

      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // Here every level is 1, so entries and ids advance together, and n also stops at the end of
      // the current id block.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          final int offset;
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);

            for (int i=0; i<n; ++i) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A rejected repeated id drops the whole chunk at once.
            currentDelta += n;
          }

          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i=0; i<n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta++;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Loads the next id block only when the current one is used up; RLE blocks keep a single
    // repeated id, while packed blocks are unpacked into unpackedValues and read from index 0.
    if (valuesCount <= 0) {
      currentValuesMode = valuesDecoder.readHeader();
      totalValuesCount = valuesDecoder.getCount();
      valuesCount = totalValuesCount;

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          rleValuesValue = valuesDecoder.getRLEValue();
          tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          valuesDecoder.unpack(unpackedValues);
          unpackedValuesIndex = 0;
          tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Exposes both decoding positions for diagnostics; definition levels are reported with bit
    // width 1 and ids with the decoder's bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the page block iterator; the buffers and vectors passed in are not released
    // here.
    AutoCloseables.close(pageBlockIterator);
  }
}
