/*
 * Reads a plain-encoded date-millisecond column and keeps only the non-null rows whose value the
 * DateMilliBetweenCCFilter range accepts, writing the matches into the values vector. read pulls
 * definition-level blocks from the page block iterator. The write methods then scan the raw value
 * bytes of the iterator's PlainValuesReader directly and store the advanced byte offset back after
 * each pass. For each written value, deltas receives the number of rows skipped since the previous
 * one. Counters and the level buffer persist in fields, so a read call stopped by maxEvalCount
 * resumes mid-block on the next call.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenCCFilteringPageReader extends PageReader {

  static final Logger logger =
      LoggerFactory.getLogger(DateMilliBetweenCCFilteringPageReader.class);

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenCCFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output index, the rows skipped (null or out of range) just before that value was written.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows passed over since the last written value, carried between readers through getCurrentDelta
   * and setCurrentDelta.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  public DateMilliBetweenCCFilteringPageReader(
      DateMilliBetweenCCFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableDateMilliVector values,
      int maxEvalCount,
      SimpleIntVector deltas,
      final Metrics.ColMetrics colMetrics,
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
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only after the current one is used up, so whatever an earlier
        // call left over is finished first.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentMode = pageBlockIterator.readNextBlock();
          // mode 0 = RLE, mode 1 = bit-packed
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
        // Skips the write step when the block just read is empty or output is already full.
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
      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(values.getField()), outputIndex),
          e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
  }

  /**
   * Scans a bit-packed level block row by row; only non-null rows read value bytes, so nulls never
   * move the offset.
   */
  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;
      if (dl == 1) { // not a null
        // evaluate returns a positive byte count when the value was in range and written at
        // outputIndex, and a non-positive one when it was rejected. The offset advances by its
        // magnitude in both cases.
        final int offsetDelta =
            DateMilliBetweenCCFilter.evaluate(
                underlying, offset, start, end, valuesMutator, outputIndex);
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
      } else { // null value
        currentDelta++;
      }
    }

    // The offset is written back so that the next pass or call continues at the first unread
    // value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {

    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run of level 1 means every row in the run has a value to test.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta =
            DateMilliBetweenCCFilter.evaluate(
                underlying, offset, start, end, valuesMutator, outputIndex);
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
      // for a filtered column reader, nulls just add to the skip delta
      currentDelta = currentDelta + dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Counts the written values still allowed, not the rows scanned.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext(
        "DL: ",
        currentMode,
        totalDLCount,
        dlCount,
        rleDLValue,
        unpackedDLValues,
        1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
