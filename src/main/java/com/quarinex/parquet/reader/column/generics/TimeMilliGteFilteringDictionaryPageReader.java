/*
 * Decodes one dictionary-encoded page of a nullable time-in-millis column, copying to the output
 * vector only the rows whose dictionary id is marked as passing in a precomputed per-id filter
 * byte buffer. Definition levels and dictionary ids each arrive as runs that are either a single
 * repeated value (RLE) or a bit-packed array. read pulls the next level block, and the write
 * methods pair each level with dictionary ids that readFromValuesDecoderIfRequired fetches on
 * demand. All decoder state lives in fields, so a run left partly consumed when a batch fills is
 * resumed on the next read call. For every written row, the number of rows skipped before it is
 * stored in the deltas vector and then reset.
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

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Page reader which supports filtering during read for time in millis.
 */
public class TimeMilliGteFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  /**
   * Next slot to write in the output and deltas vectors; read and the write methods share it.
   */
  private int outputIndex;

  // DL vars
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels of the current block not yet consumed; when it reaches zero, read fetches the next
   * block.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues;
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null levels left in the current bit-packed block; once it is zero, the remaining levels
   * are nulls and no more dictionary ids are read for that block.
   */
  private int remainingNonNullCount;

  // Data ids vars
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run; it persists across read calls, so one run can span
   * two batches.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues;
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written value; the caller sets it before read and reads it back
   * afterwards.
   */
  protected int currentDelta;


  public TimeMilliGteFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                   ArrowBuf dictionaryFilterResults, NullableTimeMilliVector output,
                                                int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.unpackedDLValues = new int[1016];
    this.unpackedValues = new int[1016];
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // The batch limit is fixed at construction and remainingToProduce relies on it for every row,
    // so changing it is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // Each pass either starts a new level block, when the previous one is used up, or continues
      // writing from the current one until the batch is full.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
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
      // Failures are rethrown with the column description and the output index reached, so the
      // failing row can be located.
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
    // The levels are summed because the code treats 1 as a present value and 0 as null, so the sum
    // is the number of dictionary ids this block will consume.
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
        // n is bounded by the levels left, the ids left in the current run and the room in the
        // batch. Example: 8 levels, an id run of 3 and room for 100 give n = 3, and the next pass
        // reads a fresh id run for the remaining 5 levels.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            // The filter status is the same for the whole id run, so the status and the dictionary
            // offset are looked up once rather than per row.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              remainingNonNullCount -= dl;
              // Null rows and rows whose id failed the filter both only add to the skip count.
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta += 1;
              }
              valuesCount -= dl;
            }
            break;
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // Only non-null rows consume an unpacked id, and each id indexes the per-id filter
              // bytes.
              if (dl == 1) {
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex++];
                valuesCount -= 1;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex += 1;
                } else {
                  currentDelta += 1;
                }
              } else {
                currentDelta += 1;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // No non-null values remain in this block, so the rest are nulls.
        int n = Math.min(remainingToProduce(), dlCount);
        // With assertions enabled, this checks that every level being skipped here is really a
        // null.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // A negative count would mean more levels or ids were consumed than the runs held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) { // Null's are not stored in parquet file for RLE mode
      // The whole run adds its length to the skip count and consumes no dictionary ids.
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every level in this run is non-null, so each row consumes exactly one dictionary id and n
      // counts both.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // The update clause resets currentDelta after each write, so only the first row of the
            // run carries the accumulated skips. Example: a delta of 4 and 3 passing rows give
            // deltas 4, 0, 0.
            for (int i = 0; i < n; i++, currentDelta = 0, outputIndex += 1) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
            }
          } else {
            // A failing id run skips all n rows at once.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++, valuesCount -= 1) {
            int dictionaryId = unpackedValues[unpackedValuesIndex++];
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            } else {
              currentDelta += 1;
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
    // A new id header is read only when the current run is used up, so partial runs carry over
    // between calls.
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
        // Packed ids are unpacked into a reused array, which unpackedValuesIndex then reads from
        // the start.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // A snapshot of both decoders for error reports; the levels are given a bit width of 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page's block iterator is closed; the dictionary buffers and output vectors passed
    // in are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
