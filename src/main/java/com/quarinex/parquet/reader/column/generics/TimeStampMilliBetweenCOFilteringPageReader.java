/*
 * Decodes one column of plain-encoded millisecond timestamps and keeps only the rows that
 * TimeStampMilliBetweenCOFilter.evaluate accepts for the filter's rangeStart and rangeEnd. read
 * pulls definition-level blocks from the page block iterator in RLE or bit-packed mode. For each
 * non-null row, evaluate is given the values buffer, the current byte offset, the mutator and the
 * output slot. Kept rows advance outputIndex and record in deltas how many rows were skipped
 * before them, and currentDelta carries that count across calls. The byte offset is read from the
 * values decoder and stored back on each write, so decoding resumes where the previous call
 * stopped.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliBetweenCOFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliBetweenCOFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;

  private final TimeStampMilliBetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Holds one entry per output slot: the number of null or rejected rows skipped just before that
   * slot's row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;

  private int totalDLCount;
  protected int dlCount;
  /**
   * Counts the rows skipped since the last kept row; it carries across read calls through the
   * getter and setter.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeStampMilliBetweenCOFilteringPageReader(TimeStampMilliBetweenCOFilter filter,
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
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Output is appended from the caller's index, and the returned index is one past the last kept
    // row.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          // When no definition-level blocks remain, the call ends early with fewer than
          // maxEvalCount rows.
          if(!pageBlockIterator.hasNextBlock()) {
            break;
          }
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
        }

        // A freshly read block with zero entries is passed over here, and the loop goes on to
        // fetch the next block.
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

      return this.outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), this.outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // The values decoder must be a PlainValuesReader, because the loop works directly on its
    // underlying buffer and byte offset.
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];

      unpackedDLValuesIndex++;
      dlCount--;
      // Null rows consume no bytes from the values buffer, so only non-null rows move offset.
      if (dl == 1) {
        int offsetDelta = TimeStampMilliBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        // A positive result marks a kept row and gives the bytes consumed; a non-positive result
        // marks a rejected row whose negation is the bytes to skip, so offset moves past the value
        // either way.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // Storing the offset back lets the next call, or the next block, continue from the first
    // unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // A run at level 1 is all non-null rows, evaluated one at a time; any other level makes the
    // whole run nulls, which are added to the skip count at once regardless of the remaining
    // output room.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = TimeStampMilliBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Gives the number of output slots still free before maxEvalCount.
    return this.maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only the definition-level decoder's position for diagnostics.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing releases the page block iterator, which owns the decoders used above.
    pageBlockIterator.close();
  }
}
