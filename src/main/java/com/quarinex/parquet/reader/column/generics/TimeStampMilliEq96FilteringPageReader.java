/*
 * Filters a column whose values sit in a plain values buffer rather than a dictionary. read
 * fetches definition-level blocks and, for each present row, hands
 * TimeStampMilliEq96Filter.evaluate the buffer, the current byte offset, the filter range, the
 * mutator and outputIndex. A positive result counts as a match and advances outputIndex; otherwise
 * the row is skipped; in both cases the offset moves by the size of the result. Each write method
 * copies the decoder offset to a local and writes it back at the end, so the position persists
 * across blocks and read calls, while deltas records how many rows were skipped before each
 * written row.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeStampMilliEq96Filter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliEq96FilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliEq96FilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final TimeStampMilliEq96Filter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  // Definition levels.
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows skipped since the last written row; it persists across read calls and resets to zero on
   * each match.
   */
  protected int currentDelta;
  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize, unpackedDLValuesIndex;


  public TimeStampMilliEq96FilteringPageReader(TimeStampMilliEq96Filter filter,
                                               PageBlockIterator pageBlockIterator,
                                               NullableTimeStampMilliVector values,
                                               int maxEvalCount,
                                               SimpleIntVector deltas,
                                               Metrics.ColMetrics colMetrics,
                                               ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the next free output index, never beyond maxEvalCount, and may stop short when the
    // page has no more level blocks.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // read DL + values from next block if required
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            // fill the definition levels
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            break;
          }
        }

        // Guards against a freshly fetched but empty block and against reaching the output limit.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE:
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    dlCount = totalDLCount = dlDecoder.unpack(unpackedDLValues);
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    dlCount = totalDLCount = dlDecoder.getCount();
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    // The decoder offset is advanced in a local and stored back at the end, so it must stay in
    // step with every present row consumed in this loop.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      // dlCount is decremented per entry, so a block cut off by the output limit resumes at
      // unpackedDLValuesIndex on the next call.
      dlCount--;

      if (dl == 1) {
        final int offsetDelta = TimeStampMilliEq96Filter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        // A result of +k means a match and moves the offset forward by k; -k means no match and
        // also moves it forward by k.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex ++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // offsetDelta is not positive here, so subtracting it moves the offset forward; a result
          // of 0 leaves the offset unchanged and counts as a skip.
          offset -= offsetDelta;
          currentDelta ++;
        }
      } else {
        currentDelta ++;
      }
    }
    // Stores the position back so the next block, or the next read call, continues from the first
    // unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run of level 1 means every row in the run is present and consumes a value from the buffer.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = TimeStampMilliEq96Filter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex ++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta ++;
        }
        dlCount -= 1;
      }
    } else {
      // A null run consumes no values, so the offset is unchanged and the whole run is counted as
      // skipped.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the level-decoding state is reported; the value offset lives in the decoder.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception{
    // Closing closes the page iterator; the vectors passed to the constructor stay open.
    pageBlockIterator.close();
  }
}
