/*
 * Decodes one dictionary-encoded page of a variable-length binary column while filtering it. Each
 * non-null value whose dictionary id has the byte 1 in the filter results buffer is copied from
 * the dictionary into the output vector, and every other row is passed over. Definition levels
 * arrive in RLE or bit-packed blocks from the page block iterator and decide which rows carry a
 * value; dictionary ids arrive in their own RLE or bit-packed runs from the values decoder, which
 * is read again only when the current run is used up. For each value written, deltas records how
 * many rows were passed over since the previous written value, and currentDelta carries that count
 * across read calls and pages. read stops at the maxEvalCount given to the constructor or when the
 * page has no blocks left, and the run state kept in fields lets the next call resume mid-run.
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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;

public class VarBinaryEqFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Indexed by dictionary id, one byte per id; a byte of 1 keeps the value, any other byte drops
   * the row.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot to write; remainingToProduce measures the room left from it.
   */
  private int outputIndex;

  // Definition level data
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition levels still unused in the current block; 0 makes read fetch the next block.
   */
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one unpacked bit-packed block of definition levels; unpack returns how many entries it
   * filled.
   */
  private final int unpackedDLValues[] = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Ones left among the unused levels of the current packed block; once it reaches 0, the rest of
   * the block is skipped without reading dictionary ids.
   */
  private int remainingNonNullCount;

  // Dictionary ID data
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary id run; 0 makes readFromValuesDecoderIfRequired read the
   * next run header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int unpackedValues[] = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over since the last value written, either null or rejected by the filter.
   */
  protected int currentDelta;


  public VarBinaryEqFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                  ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResult,
                                                  NullableVarBinaryVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResult;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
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
    return this.currentDelta;
  }

  /**
   * The batch limit is fixed by the constructor, so this reader rejects any later change to it.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // not expected to call this for filtered reader
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      // Each pass either starts a new definition level block or keeps consuming the current one,
      // so a block left half-used by an earlier call resumes here.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentDLMode = pageBlockIterator.readNextBlock();

          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE: { // RLE
              readFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: { // bit-packed
              readFromPacked();
              break;
            }
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }

          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            writeFromPacked();
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      throw new RuntimeException(String.format(
        "Error decoding column %s at index %d.",
        Describer.describe(output.getField()),
        outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Summing the levels counts the non-null rows when every level is 0 or 1: levels 1,0,1,1 give 3.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the block or when output is full, keeping unpackedDLValuesIndex so the
    // next call resumes at the same level.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {

      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // Write the smallest of remaining def levels, values or requested output count
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            //RLE dictionary id once, use its associated filter result for all
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              //read dictionary value for right offset only if it will used
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              // Only non-null rows use an id, so the level (0 or 1) is subtracted from both the
              // non-null and the id counters.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Null rows and rows with a rejected id both only add to the pending delta.
                currentDelta++;
              }

              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;
      } else {
        // Trivial case
        int n = Math.min(remainingToProduce(), dlCount);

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

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE level of 0 makes the whole run null, so all of it joins the delta at once, without
    // consuming any ids or checking output room.
    if (rleDLValue == 0) {
      // Trivial case
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // A nonzero RLE level means every row in the run has a value, so each row uses one dictionary
    // id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // Write the smallest of remaining def levels, values or requested output count
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          //RLE dictionary id once, use its associated filter result for all
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            //read dictionary value for right offset only if it will used
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);

            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // The shared id is rejected, so all n rows are passed over in one step.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: { // bit-packed
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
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
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Reads a new run header only after the current run is used up, so a run split across several
   * write calls keeps its place.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();

    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: { // RLE
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: { // bit-packed
        // The bit-packed ids go into unpackedValues, and the index restarts at 0 for the new run.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both decoders' state for error messages: definition levels with width 1, dictionary
    // ids with the decoder's own bit width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed here; the dictionary, lookup and filter buffers
    // passed in are not released by this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
