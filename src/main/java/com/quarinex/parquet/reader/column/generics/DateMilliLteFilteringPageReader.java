/*
 * Reads a plain-encoded, optional date-milli column and keeps only the values that
 * DateMilliLteFilter.evaluate accepts against the filter's rangeStart and rangeEnd. read() fetches
 * definition-level blocks from the page block iterator. For each non-null row it evaluates the
 * value at the plain values reader's current byte offset. After each pass over a block, that
 * offset is written back with setValueOffset() so the next pass resumes in place. Accepted rows
 * land at outputIndex with their skip count in deltas, while nulls and rejected values only raise
 * currentDelta.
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
import com.quarinex.parquet.reader.filter.DateMilliLteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliLteFilteringPageReader extends PageReader
{
  static final Logger logger = LoggerFactory.getLogger(DateMilliLteFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliLteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * For each accepted output row, the number of input rows skipped since the previous accepted
   * row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  /**
   * Number of records that needs to be decoded. This is set in @see {@link #read(int)}
   */
  protected int dlCount;
  /**
   * Rows skipped since the last accepted row; setCurrentDelta() can seed it, and it persists
   * across read() calls.
   */
  protected int currentDelta;

  /**
   * Definition level repeated by the current RLE block; only 1 is treated as a run of non-null
   * values.
   */
  private int rleDLValue;
  /**
   * Holds one unpacked bit-packed block of definition levels; only the first unpackedDLValuesSize
   * entries are valid.
   */
  protected final int[] unpackedDLValues = new int[512 * 2 - 8];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliLteFilteringPageReader(DateMilliLteFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableDateMilliVector values,
    int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer)
  {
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
   * Returns the output index reached, which stays below maxEvalCount only when the page ran out of
   * blocks.
   */
  @Override
  public int read(int startOutputIndex)
  {
    this.outputIndex = startOutputIndex;

    // Decode
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: {
              readFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: {
              readFromPacked();
              break;
            }
            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            }

            timer.count(currentMode, dlCount);
          }
          else {
            break;
          }
        }
        // Skips the write step when the block just read holds no rows; the loop then fetches the
        // next block.
        if (canWrite()) {
          // At this point, dlCount > 0
          switch (currentMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            writeFromPacked();
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    }
    catch (IOException e) {
      // Only IOException is wrapped with the column description and output index; other exceptions
      // propagate unchanged.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(values.getField()), outputIndex), e);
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

  /**
   * Consumes levels one at a time, so evaluation stops exactly when maxEvalCount is reached; a
   * null advances neither the byte offset nor outputIndex.
   */
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // A positive return is treated as an accepted value written at outputIndex and a negative
        // one as a rejection; its magnitude is the number of bytes to advance in either case.
        final int offsetDelta = DateMilliLteFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset += -offsetDelta; // value rejected: a negative delta still advances past it
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // Stores the advanced offset so the next call starts at the following value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return (remainingToProduce() > 0) && (dlCount > 0);
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Level 1 means every row in the run is non-null; any other level is treated as a null run and
    // only adds to currentDelta.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = DateMilliLteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);

          tracer.skippedRecords(currentDelta);
          currentDelta = 0;
          outputIndex++;
          offset += offsetDelta;
        } else {
          offset += -offsetDelta; // value rejected: a negative delta still advances past it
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

  /**
   * Output slots left before maxEvalCount, measured from the absolute output index.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only definition-level state; the values position lives in the plain values reader's
    // offset.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes the page block iterator given at construction; the output and deltas vectors are left
    // to their owner.
    pageBlockIterator.close();
  }

}
