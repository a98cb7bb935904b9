/*
 * Decodes a dictionary-encoded date-millisecond column and keeps only rows whose dictionary id is
 * marked with a 1 in a precomputed per-id filter buffer. read walks definition-level blocks from
 * the page iterator. Each block is either one run of a repeated level or a bit-packed group. For
 * each non-null row it pulls the next dictionary id from a second RLE/bit-packed decoder, whose
 * runs are fetched on demand and may span several level blocks. Each kept value is copied from the
 * dictionary into the output vector, and the deltas vector records how many rows were skipped just
 * before it. All decoding position lives in fields, so each read call resumes where the last one
 * stopped.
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

public class DateMilliEqFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  // limit the number of rows to process
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Per output row, the number of input rows rejected or null since the previous kept row, stored
   * at the same index as the value.
   */
  protected final SimpleIntVector deltas;
  // Dictionary related details
  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed with a dictionary id to DictionaryUtils.getDictionaryValueOffset to find where that
   * id's value starts in dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Read one byte per dictionary id with getByte(id); any byte other than 1 drops the row.
   */
  private final ArrowBuf dictionaryFilterResults; // 1 - if it matches, 0 otherwise
  private final ColumnDecodingTracer tracer;
  /**
   * Yields one dictionary id per non-null row, in the same order as the rows' levels.
   */
  private RLEBPDecoder valuesDecoder;
  /**
   * Next slot in output and deltas; it advances only when a row is kept, so it is also what
   * maxEvalCount limits.
   */
  private int outputIndex;

  // State related to dl decoding
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels not yet consumed in the current block; zero makes read fetch the next block.
   */
  private int dlCount;
  private int rleDLValue;
  // batch decoding details
  private final int[] unpackedDLValues = new int[1016]; // max 1016 values in 127 groups
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  /**
   * Present (level 1) rows not yet consumed in the current bit-packed block; once it reaches zero
   * the rest of the block is skipped as nulls without touching the id decoder.
   */
  private int remainingNonNullCount;

  // State related to dictionary id decoding
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id run; it is only refilled when it hits zero, so a run can outlast
   * the level block or read call that started it.
   */
  private int valuesCount;
  private int rleValuesValue;
  //batch decoding details
  private final int[] unpackedValues = new int[1016]; // max 1016 values in 127 groups
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last kept row; it carries across blocks and read calls, and callers can
   * seed or read it through the accessors below.
   */
  protected int currentDelta;
  @Override
  public void setCurrentDelta(int delta) {
    currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int newMaxEvalCount) {
    // maxEvalCount is final, so this reader's output limit cannot change after construction.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  public DateMilliEqFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                  ArrowBuf dictionaryBuffer,
                                                  ArrowBuf dictionaryLookupBuffer,
                                                  ArrowBuf dictionaryFilterResults, NullableDateMilliVector output, int maxEvalCount,
                                                  SimpleIntVector deltas,
                                                  Metrics.ColMetrics metrics, ColumnDecodingTracer tracer){
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fetching the id decoder here makes a null decoder fail at construction with a
    // NullPointerException rather than partway through a read.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public int read(int startOutputIndex) {
    // Rows are written from startOutputIndex up to maxEvalCount; the returned index is one past
    // the last kept row.
    this.outputIndex = startOutputIndex;
    try {
      // The loop ends when the output is full or the iterator has no blocks; stopping mid-block
      // leaves dlCount above zero so the next call continues the same block.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is fetched only after the previous one is fully consumed.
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
          // Records the block's mode and level count in the column metrics.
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
    // unpack fills the shared array and returns how many levels the group holds.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Summing the levels counts present rows, since each level is treated here as 0 (null) or 1
    // (present); e.g. levels 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops when the packed group is used up or the output is full; unpackedDLValuesIndex
    // persists, so the next call resumes mid-group.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n counts levels, not ids, and is capped by valuesCount because each level uses at most
        // one id, so the id run cannot be overrun; e.g. dlCount 8, valuesCount 3 and room 100 give
        // n 3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // Every row in an RLE id run has the same id, so the filter byte and the dictionary
            // offset are looked up once for the whole run.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level uses up a non-null count and an id only for a present row; a
              // null row leaves both unchanged and just adds to currentDelta.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                // The stored delta counts rows dropped or null since the previous kept row; e.g. a
                // rejected row, then a null, then a match stores 2 and resets the count to 0.
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++; //filtered
              }
              valuesCount -= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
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
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // dlCount drops by all n levels stepped over, nulls included, matching how far
        // unpackedDLValuesIndex moved.
        dlCount -= n;
      } else {  // all are nulls
        // No present rows remain in this group, so the leftover levels are nulls and are skipped
        // in one step, bounded by remainingToProduce.
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) { // assert all values are zero in the following range
          for (int i=0; i<n; i++) {
            assert(unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // A negative count means more levels or ids were consumed than were decoded; checkArgument
    // throws and read wraps the error.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null run writes nothing to the output, so it is skipped in full whatever room is left.
    if (rleDLValue == 0) { // all are nulls
      currentDelta += dlCount;
      dlCount = 0;
    } else {
      // Every level in a non-zero run is a present row, so each uses exactly one id and n reduces
      // dlCount and valuesCount together.
      while (dlCount > 0 && remainingToProduce() > 0) {
        readFromValuesDecoderIfRequired();
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              // A matching id run writes the same dictionary value n times, and only the first
              // write can carry a nonzero delta; e.g. n 3 after 2 skipped rows gives deltas 2,0,0.
              for (int i = 0; i < n; i++) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              }
            } else {
              // A rejected run is skipped whole, adding all n rows to the delta.
              currentDelta += n;
            }
            valuesCount -= n;
          }
          break;
          case RLEBPDecoder.MODE_PACKED: {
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
          }
          break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      }
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id run header is read only after the previous run is exhausted, so leftover ids carry
    // over to the next level block.
    if (valuesCount > 0) {
      return;
    }
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      }
      break;
      case RLEBPDecoder.MODE_PACKED: {
        // unpack overwrites unpackedValues, so the read index restarts at 0.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      }
      break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // This is room left for kept rows, not rows left to scan, because outputIndex moves only on a
    // match; e.g. maxEvalCount 4096 and outputIndex 4000 leave 96.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot: the level state uses bit width 1 and the id state uses the id decoder's
    // bit width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page iterator is closed here; the dictionary buffers and the output and deltas
    // vectors given to the constructor are left open.
    AutoCloseables.close(pageBlockIterator);
  }
}
