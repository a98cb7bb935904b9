/*
 * Decodes a plain-encoded date-millisecond column and keeps only present values that
 * DateMilliEqFilter accepts for the filter's rangeStart and rangeEnd. read walks definition-level
 * blocks, each either a run of one repeated level or a bit-packed group. For each present row,
 * DateMilliEqFilter.evaluate checks the value at the current byte offset and, when it passes,
 * writes it to the output at outputIndex. For each kept row, the deltas vector records how many
 * rows were filtered or null just before it. Block position, the running delta and the byte
 * offset, stored back into the values decoder, persist between calls, so a read can stop when the
 * output is full and the next one resumes.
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
import com.quarinex.parquet.reader.filter.DateMilliEqFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliEqFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliEqFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliEqFilter filter;
  private final ColumnDecodingTracer tracer;
  // limit the number of rows to process
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount; // number of dl's remaining in the current block(RLE or Packed)
  /**
   * Rows skipped since the last kept row; it carries across blocks and read calls and can be
   * seeded or read through the accessors below.
   */
  protected int currentDelta;
  private int rleDLValue;

  //batch decoding details
  protected final int[] unpackedDLValues = new int[1016]; // max 1016 values in 127 groups
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;


  public DateMilliEqFilteringPageReader(DateMilliEqFilter filter, PageBlockIterator pageBlockIterator, NullableDateMilliVector values, int maxEvalCount,
                                        SimpleIntVector deltas,
                                        Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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

  @Override
  public int read(int startOutputIndex) {
    // Output starts at startOutputIndex; the returned index is one past the last kept row, and it
    // stops at maxEvalCount.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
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
        // canWrite skips the write step when the output is full or the block just read holds no
        // levels.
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
    }  catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the shared level array and returns how many levels the group holds.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount  = dlDecoder.getCount();
    dlCount  = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // The byte offset is kept in a local during the loop and written back at the end, so the
    // decoder's position survives across blocks and calls.
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // evaluate returns a signed byte count: positive when the value passed and was written at
        // outputIndex, otherwise its negation, so the offset moves past the value either way; e.g.
        // a return of 8 or -8 both advance the offset by 8.
        int offsetDelta = DateMilliEqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++; // filtered
        }
      } else {
        // A null row has no stored value, so the byte offset stays put.
        currentDelta++; //filtered
      }
    }
    // Without this write-back the next block or call would re-read values already consumed.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // Only a run of level 1 holds values; any other run is treated as nulls and skipped whole
    // without consuming bytes.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = DateMilliEqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
    // This is room left for kept rows, since outputIndex moves only on a match; e.g. maxEvalCount
    // 4096 and outputIndex 4000 leave 96.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of the level decoding state, with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the page iterator is closed; the output and deltas vectors passed in are left open.
    pageBlockIterator.close();
  }
}
