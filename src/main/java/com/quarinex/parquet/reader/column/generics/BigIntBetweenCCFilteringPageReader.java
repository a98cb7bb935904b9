/*
 * Reads a plain-encoded 64-bit integer column and keeps only the non-null values that
 * BigIntBetweenCCFilter.evaluate accepts against the filter's rangeStart and rangeEnd. read takes
 * definition-level runs from the page block iterator. For each level of 1, the writer methods
 * evaluate the value at the current byte offset of the plain values buffer; rows with level 0 use
 * no bytes. Kept values fill consecutive output slots, with the count of skipped rows recorded in
 * deltas. At the end of each write, the new byte offset is stored back in the values decoder so
 * the next call continues from there.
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
import com.quarinex.parquet.reader.filter.BigIntBetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigIntBetweenCCFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(BigIntBetweenCCFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntBetweenCCFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  /**
   * Next output slot to fill, shared with remainingToProduce and returned by read.
   */
  protected int outputIndex;


  private int currentMode; // 0 -> RLE, 1 -> BitPack
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows skipped since the last kept value, carried across read calls until a value is kept or
   * setCurrentDelta overrides it.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[8 * 127];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BigIntBetweenCCFilteringPageReader(BigIntBetweenCCFilter filter, PageBlockIterator pageBlockIterator, NullableBigIntVector values, int maxEvalCount,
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
   * Writes run only through canWrite, so a block whose levels are all used makes the next
   * iteration load a new block. Returns the next free output slot.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentMode = pageBlockIterator.readNextBlock();
          switch (currentMode) { // read everything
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
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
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

  /**
   * The byte offset is copied to a local for the loop and written back afterwards; without the
   * write-back, the next call would read values again from the old position.
   */
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // The sign of the result says whether slot outputIndex was taken (positive) or not, and
        // its size is how far to advance. For example, a return of d > 0 moves offset by d and
        // keeps the row, while -d also moves offset by d but only counts a skipped row.
        int offsetDelta = BigIntBetweenCCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
        // A null row has no bytes in the plain buffer, so only the delta grows and offset stays
        // put.
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * True only while output space remains and the current level run still has entries.
   */
  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A repeated level of 1 means every row in the run is non-null and has a value to evaluate.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = BigIntBetweenCCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // all nulls, nothing to write
      currentDelta += dlCount;
      dlCount = 0;
    }
    // Saved even for an all-null run, in which case offset is unchanged.
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Output slots still free before maxEvalCount; for example, 100 with outputIndex 60 leaves 40.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }



  @Override
  public Map<String, Object> getCurrentState() {
    // The snapshot holds only the definition-level state, with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes only the page block iterator; the vectors passed in stay open.
    pageBlockIterator.close();
  }

}
