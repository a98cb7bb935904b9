/*
 * Decodes a dictionary-encoded column of millisecond dates and filters it as it goes. Only rows
 * whose dictionary id is marked 1 in a per-id result buffer are written, packed one after another,
 * into the output vector. Each read call walks definition-level blocks from the page block
 * iterator. Within a block it pulls dictionary-id runs from a separate id decoder as needed, looks
 * up and writes the kept values, and counts skipped rows, meaning nulls and rejected ids. For each
 * written row, the number of rows skipped since the previous written row goes into the deltas
 * vector at the same index. Block and run positions live in fields, so a block left unfinished
 * when the output reaches maxEvalCount resumes on the next read call.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class DateMilliLtCorruptFilteringDictionaryPageReader extends PageReader {

  // Properties
  // ----------

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output index, how many source rows were skipped just before that row was kept.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  /**
   * Yields dictionary-id runs that are consumed independently of the definition-level blocks, so
   * one id run may span several level blocks and the reverse.
   */
  private RLEBPDecoder valuesDecoder;

  // State
  // -----

  private int outputIndex;

  // DL (Definition Levels)

  // Current mode
  private int currentDLMode;
  /**
   * Size of the current level block as decoded; dlCount below counts how many of its entries are
   * still unprocessed.
   */
  private int totalDLCount;
  private int dlCount;

  // RLE
  private int rleDLValue;

  // BitPackedValues
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1 levels not yet processed in the current bit-packed level block; once it reaches
   * zero, the rest of the block is skipped as nulls without touching the id decoder.
   */
  private int remainingNonNullCount;

  // Values (Dictionary IDs)

  // Current mode
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id run; zero makes readFromValuesDecoderIfRequired fetch the next run.
   */
  private int valuesCount;

  // RLE
  private int rleValuesValue;

  // BitPackedValues
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written row; carried between read calls and can be seeded through
   * setCurrentDelta.
   */
  protected int currentDelta;

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * The output limit for this reader is fixed at construction.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  // Constructor
  // -----------

  public DateMilliLtCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults,
      NullableDateMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;

    this.timer = new ReaderTimer(metrics);
    // Fails at construction if the values decoder offers no dictionary-id decoder.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    this.tracer = tracer;
    this.deltas = deltas;
  }

  // Read Implementation
  // -------------------

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // Stops when maxEvalCount - outputIndex reaches zero or the page has no more blocks; the
      // return value is the next free output index.
      for (; remainingToProduce() > 0; ) {

        timer.startBlock();

        // A nonzero dlCount means a block from an earlier call is still in progress, so its mode
        // and counters are reused instead of reading a new header.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          this.currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            readFromRLE();
            break;

          case RLEBPDecoder.MODE_PACKED:
            readFromPacked();
            break;

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
        case RLEBPDecoder.MODE_RLE:
          writeFromRLE();
          break;

        case RLEBPDecoder.MODE_PACKED:
          writeFromPacked();
          break;

        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch (Exception e) {
      // Any failure is rethrown with the column description and the output index reached so far.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(output.getField()), outputIndex), e);
    }
  }

  // DL
  // --

  // RLE

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  // BitPacked

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Calculate non null count.
    int nonNullCount = 0;
    // Each level is added as is; with levels of 0 and 1, as the writers below test for, the sum is
    // the number of non-null rows.
    for (int i = 0; i < this.totalDLCount; i++) {
      nonNullCount += this.unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Processes the block until its entries run out or the output is full.
    for (; unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0; ) {
      if (this.remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n counts level entries, not ids. Bounding it by valuesCount keeps the id run from being
        // overrun, since n entries use at most n ids. Bounding it by remainingToProduce keeps
        // output within maxEvalCount, since each entry writes at most one row.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // Every id in an RLE id run is the same, so the filter test and dictionary offset are
            // computed once for the whole stretch.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            // Example: levels [1,0,1,1] with a kept id and currentDelta 0 write three rows with
            // deltas 0, 1 and 0. currentDelta ends at 0, valuesCount drops by 3 and dlCount by 4.
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }
              // Only non-null entries consume an id, so nulls leave the run untouched.
              valuesCount -= dl;
            }
            break;
          }

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                --remainingNonNullCount;

                // The index into the unpacked ids advances only on non-null levels, independently
                // of the level index.
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
              } else {
                // Nulls count as skipped rows.
                currentDelta++;
              }
            }
            break;

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // All n entries were consumed above, whether written or skipped.
        dlCount -= n;
      } else {
        // Only nulls remain in this block.
        final int n = Math.min(remainingToProduce(), dlCount);

        // The check that the skipped entries really are nulls runs only with assertions enabled.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert(unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        // No output is produced here, yet n is still capped by remainingToProduce, so a long null
        // tail may be split across read calls.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // A negative counter would mean more entries or ids were consumed than the block or run held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run level of 0 is a whole run of nulls. They all go into currentDelta at once, with no id
    // read and no output bound needed.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // Otherwise every entry in the run is non-null and consumes one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A rejected RLE id skips all n rows in one step.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; ++i) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            // Per-id filter result: byte 1 keeps the row.
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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

  // Values

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Keeps the current id run while it has ids left; otherwise reads the next run header and its
    // count.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE:
      rleValuesValue = valuesDecoder.getRLEValue();

      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;

    case RLEBPDecoder.MODE_PACKED:
      // Bit-packed ids are unpacked into the array and then read from index 0.
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;

      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;

    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  // Misc
  // ----

  private int remainingToProduce() {
    // Output room left; maxEvalCount is an absolute index bound, not a count per call.
    return maxEvalCount - outputIndex;
  }

  // State
  // -----

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both decoders' positions; levels use bit width 1, and ids use the id decoder's
    // width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the buffers and vectors passed in are not released
    // here.
    AutoCloseables.close(pageBlockIterator);
  }
}
