/*
 * Decodes one plain-encoded timestamp column and writes only the rows that
 * TimeStampMilliBetweenCCFilter.evaluate accepts against the filter's rangeStart and rangeEnd.
 * read walks definition-level blocks from the page iterator and, for each non-null level,
 * evaluates the value at the current offset of the plain values buffer. The sign of evaluate's
 * result tells whether the row was kept, and its magnitude tells how far to advance. The offset is
 * stored back into the values decoder after each write step, and the level counters stay in
 * fields, so consecutive read calls continue from the same position. deltas records, for each
 * written row, how many rows were skipped before it.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliBetweenCCFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliBetweenCCFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;

  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final TimeStampMilliBetweenCCFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels left in the current block; zero makes read fetch a new block.
   */
  protected int dlCount;
  protected int currentDelta; // value of current delta, so long as it fits into int

  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeStampMilliBetweenCCFilteringPageReader(TimeStampMilliBetweenCCFilter filter,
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
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  /**
   * Fills rows from startOutputIndex until maxEvalCount is reached or the iterator has no more
   * blocks, and returns the next free output index.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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

        // Skips writing when the current block holds no levels, such as a freshly read block with
        // a count of zero.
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
      // Only IOException is wrapped here, with the column description and the output index
      // reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values
        .getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // Reads and updates the plain buffer position directly, so values are consumed in the same
    // order as the non-null levels.
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long rangeStart = this.filter.rangeStart;
    long rangeEnd = this.filter.rangeEnd;
    ArrowBuf buffer = valuesDecoder.getUnderlying();
    NullableTimeStampMilliVector.Mutator mutator = valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if(dl == 1) {
        // A positive result counts the row as written at outputIndex and advances the offset by
        // that amount. A non-positive result rejects the row, and its negation is the advance: 8
        // moves the offset by 8 and emits a row, while -8 moves it by 8 and adds one to the delta.
        int offsetDelta = TimeStampMilliBetweenCCFilter.evaluate(buffer, offset, rangeStart, rangeEnd, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        // A null row consumes no value bytes and only counts as skipped.
        currentDelta++;
      }
    }
    // Storing the offset back lets the next block or the next call continue from the first unread
    // value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long rangeStart = this.filter.rangeStart;
    long rangeEnd = this.filter.rangeEnd;
    ArrowBuf buffer = valuesDecoder.getUnderlying();
    NullableTimeStampMilliVector.Mutator mutator = valuesMutator;
    int offset = valuesDecoder.getOffset();
    // Only a run of level 1 holds values; any other run is skipped as a whole without moving the
    // offset.
    if(rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = TimeStampMilliBetweenCCFilter.evaluate(buffer, offset, rangeStart, rangeEnd, mutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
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
    return maxEvalCount - outputIndex;
  }

  /**
   * Reports the definition-level decoder position, with a bit width of 1.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  /**
   * Closes the page iterator; the filter and the vectors passed to the constructor are not closed
   * here.
   */
  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
