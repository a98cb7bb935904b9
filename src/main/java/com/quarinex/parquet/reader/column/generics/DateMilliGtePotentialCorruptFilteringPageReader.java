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
import com.quarinex.parquet.reader.filter.DateMilliGtePotentialCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters one non-dictionary page of a nullable date column, block by block from the
 * definition-level stream. Passing values go into the output vector. For each written row, deltas
 * records how many rows were skipped before it. Level 1 marks a present value; any other level is
 * a null row that consumes no value bytes.
 */
public class DateMilliGtePotentialCorruptFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(DateMilliGtePotentialCorruptFilteringPageReader.class);


private static ComparableBinary FOR_IMPORT = null;private static ComparableDecimal FOR_IMPORT2 = null;

private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliGtePotentialCorruptFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;

  protected int dlCount;
  /**
   * Rows skipped (null or filtered out) since the last written row. The caller passes it in and
   * reads it back, so the count spans page boundaries.
   */
  protected int currentDelta;
private int rleDLValue;
protected final int[] unpackedDLValues= new int[1016];
protected int unpackedDLValuesSize;
protected int unpackedDLValuesIndex;

  public DateMilliGtePotentialCorruptFilteringPageReader(DateMilliGtePotentialCorruptFilter filter, PageBlockIterator pageBlockIterator, NullableDateMilliVector values, int maxEvalCount,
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
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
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
        // When the batch fills mid-block, the block keeps its dlCount, mode and unpacked index.
        // The next read resumes that block instead of fetching a new one.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE: // RLE block
                readFromRLE();
                                                              break;
              case RLEBPDecoder.MODE_PACKED: // bit-packed block
                readFromPacked();
                                                              break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            // The page is exhausted. Returning an unchanged index tells the caller to move to the
            // next page.
            break;
          }
        }


        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE block
              writeFromRLE();
                              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed block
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
    // The count returned by unpack, not the array length, bounds the reads below.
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
    PlainValuesReader valuesDecoder = ((PlainValuesReader) pageBlockIterator.getValuesDecoder());
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    // Byte position of the next encoded value. It is written back at the end so the next block or
    // read continues from here.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      if (dl == 1) {
        // A positive result means the value passed and was written at outputIndex; otherwise it
        // failed. Either way the offset advances by the absolute value of the result.
        int offsetDelta = DateMilliGtePotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
        // Null row: counted as skipped, and the value offset does not move.
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = ((PlainValuesReader) pageBlockIterator.getValuesDecoder());
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = DateMilliGtePotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        --dlCount;
      }
    } else {
      // A run at any level other than 1 is all nulls, so the whole run is skipped at once without
      // reading value bytes.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Free output slots left in this batch; zero stops every loop.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
