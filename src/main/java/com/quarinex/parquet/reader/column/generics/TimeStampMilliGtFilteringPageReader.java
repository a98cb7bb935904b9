/*
 * Decodes one Parquet page of nullable millisecond timestamps stored as plain values, keeps only
 * the values that pass a range filter, and writes those values densely into the output vector.
 * Definition levels arrive from the page block iterator in RLE or bit-packed blocks. Each read
 * call decodes a new block only when the previous block is used up, then walks the block and
 * evaluates the filter on non-null values at the current byte offset into the value buffer. For
 * every written row, deltas records how many rows were skipped since the previous written row.
 * That running count lives in currentDelta, which the owning column reader sets and reads back so
 * that it carries across pages.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliGtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliGtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliGtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;

  private final TimeStampMilliGtFilter filter;

  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * One entry per output row: the number of input rows, rejected or null, that came just before
   * that row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  /**
   * Kept across read calls because a block may be only partly written when the output fills up.
   */
  private int currentMode;

  private int totalDLCount;
  /**
   * Definition levels still unconsumed in the current block; zero makes the next pass in read
   * fetch a new block.
   */
  protected int dlCount;
  protected int currentDelta;
  /**
   * The definition level repeated by every entry of the current RLE run.
   */
  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  /**
   * Only the first unpackedDLValuesSize entries of the array are valid for the current block;
   * unpackedDLValuesIndex is the next one to consume.
   */
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeStampMilliGtFilteringPageReader(TimeStampMilliGtFilter filter, PageBlockIterator pageBlockIterator,
                                             NullableTimeStampMilliVector values, int maxEvalCount,
                                             SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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

  /**
   * Fills the output from startOutputIndex until maxEvalCount rows are written or the page has no
   * more blocks, then returns the next free output index; the column reader treats a return equal
   * to startOutputIndex as the end of the page.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A block cut short by a full output still has dlCount left, so the next call resumes it
        // instead of decoding a new one.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the array and returns how many levels it wrote.
    this.totalDLCount = dlDecoder.unpack(this.unpackedDLValues);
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

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    org.apache.arrow.vector.NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Stops at the end of the unpacked levels or when the output is full; the saved index lets a
    // later call continue mid-block.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;
      // Level 1 marks a non-null value with bytes in the value buffer; any other level is a null,
      // which has no stored bytes and counts only as a skipped row.
      if (dl == 1) {
        // Positive: value passed and was written; the magnitude is the number of bytes consumed.
        int offsetDelta = TimeStampMilliGtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        // Example: a return of 8 writes the value at outputIndex and advances offset by 8, while
        // -8 rejects the value and still advances offset by 8, because subtracting a negative adds
        // its magnitude.
        if (offsetDelta > 0) {
          // The delta for this row is the number of rows skipped since the last written one; the
          // count then restarts from zero.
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
        currentDelta++;
      }
    }
    // Saving the offset lets the next block or call read values from where this one stopped.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    org.apache.arrow.vector.NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A run of non-null levels needs each value evaluated; a run of nulls is skipped in one step
    // without touching the value buffer.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        // Positive: value passed and was written; the magnitude is the number of bytes consumed.
        int offsetDelta = TimeStampMilliGtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // Every null in the run is added to the skipped count at once; for example, a run of 40
      // nulls with currentDelta 2 leaves currentDelta at 42.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Zero or less means the batch is full.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode,
      totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }

}
