/*
 * Filters a plain-encoded timestamp column page, keeping the rows that
 * TimeStampMilliGte96Filter.evaluate accepts for the filter's range start and end. read walks
 * definition-level blocks from the PageBlockIterator, and each non-null entry is evaluated
 * straight from the values decoder's underlying buffer at a locally cached offset. The sign of
 * evaluate's result decides the row: a positive result counts as a written row and moves the
 * offset forward by that amount, while any other result skips the row and moves the offset by its
 * negation. The offset is written back to the decoder after each write step, so the next call
 * resumes at the following value.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliGte96Filter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliGte96FilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliGte96FilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;

  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final TimeStampMilliGte96Filter filter;
  private final ColumnDecodingTracer tracer;


  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per written row, how many input rows were skipped before it since the previous written row.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Skipped-row count carried between read calls and reset to 0 whenever a row is written.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeStampMilliGte96FilteringPageReader(final TimeStampMilliGte96Filter filter, final PageBlockIterator pageBlockIterator, final NullableTimeStampMilliVector values, final int maxEvalCount,
                                                final SimpleIntVector deltas,
                                                final Metrics.ColMetrics colMetrics,
                                                final ColumnDecodingTracer tracer) {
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
    currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Fills values from startOutputIndex until maxEvalCount or the end of the page's blocks,
   * returning the next free index. canWrite skips the write step when a freshly read block is
   * empty, so the loop just reads another. Only IOException is wrapped with the column and index.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          // Not in a block
          if (!pageBlockIterator.hasNextBlock()) {
            return outputIndex;
          }
          currentMode = pageBlockIterator.readNextBlock();
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;

            case RLEBPDecoder.MODE_PACKED: // bit-packed
              readFromPacked();
              break;

            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }

          timer.count(currentMode, dlCount);
        }

        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              writeFromRLE();
              break;

            case RLEBPDecoder.MODE_PACKED: // bit-packed
              writeFromPacked();
              break;

            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * An RLE level block keeps only its count and its repeated level.
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Levels of 0 are nulls and only add to currentDelta, while each level of 1 consumes one plain
   * value. For example, with currentDelta at 0, levels [1,0,1] where the first value is rejected
   * and the last accepted give currentDelta 1, then 2, then deltas[outputIndex] set to 2 and
   * currentDelta reset to 0.
   */
  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator mutator = valuesMutator;
    // Working on a local copy of the offset avoids a decoder call per value, so it must be written
    // back at the end.
    int cachedOffset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex++];
      --dlCount;
      if (dl == 1) {
        int offsetDelta = TimeStampMilliGte96Filter.evaluate(underlying, cachedOffset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          cachedOffset += offsetDelta;
          currentDelta = 0;
        } else {
          // A non-positive result means the row was rejected, but its magnitude is still the
          // distance past the value.
          cachedOffset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // Without this write-back the decoder would read the same values again on the next call.
    valuesDecoder.setValueOffset(cachedOffset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator mutator = valuesMutator;
    int cachedOffset = valuesDecoder.getOffset();
    // Level 1 means every entry in the block is non-null and consumes a value. Level 0 means all
    // entries are nulls, which are skipped in bulk without reading any value.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = TimeStampMilliGte96Filter.evaluate(underlying, cachedOffset, start, end, mutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          cachedOffset += offsetDelta;
          currentDelta = 0;
        } else {
          cachedOffset -= offsetDelta;
          currentDelta++;
        }
        --dlCount;
      }
    } else {
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(cachedOffset);
  }

  /**
   * Output slots left before maxEvalCount; at zero or below, both write loops stop.
   */
  protected int remainingToProduce() {
    return (maxEvalCount - outputIndex);
  }

  /**
   * Only level decoder state is reported, since plain values keep no run state here.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }


  /**
   * Closes the page iterator; the method is final, so subclasses cannot change this.
   */
  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
