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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOO96Filter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one page of an optional column with plain-encoded values and writes only the values inside
 * the filter's range into the output vector. For each written value it records in deltas how many
 * records were passed over just before it. State is kept across read calls, so a page can fill
 * several batches.
 */
public class TimeStampMilliBetweenOO96FilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(
    TimeStampMilliBetweenOO96FilteringPageReader.class
  );
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final TimeStampMilliBetweenOO96Filter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  // vector for delta skipped values (including values failing the filter) - size same as maxEvalCount
  protected final SimpleIntVector deltas;
  /**
   * Definition levels still to consume in the current block. Zero means a new block must be read.
   */
  protected int dlCount;

  // number of records skipped since the last value written to the output
  protected int currentDelta;

  // counting output
  protected int outputIndex;

  // modes from DL for current calls.
  private int currentMode;

  // def level data
  private int totalDLCount;
  private int rleDLValue;
  /**
   * Holds one bit-packed block of definition levels. Its size and position in the array persist so
   * that a later read call can resume partway through the block.
   */
  protected final int[] unpackedDLValues =
    new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeStampMilliBetweenOO96FilteringPageReader(
    TimeStampMilliBetweenOO96Filter filter,
    PageBlockIterator pbi,
    NullableTimeStampMilliVector values,
    int maxForEvaluation,
    SimpleIntVector deltas,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer
  ) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pbi;
    this.maxEvalCount = maxForEvaluation;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public void setCurrentDelta(final int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public int read(final int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while(remainingToProduce() > 0) {
        timer.startBlock();

        // Fetch a new block only when the previous one is fully consumed. A block cut short
        // because the output was full is resumed here.
        if(dlCount == 0) {
          if(pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();

            switch(currentMode) {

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

        if(canWrite()) {
          switch(currentMode) {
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
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMut = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // Stops partway through the block when the output is full. The index and dlCount keep the
    // position for the next call.
    while (
    unpackedDLValuesIndex < unpackedDLValuesSize &&
      remainingToProduce() > 0
      ) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // A level of 1 means a value is present in the values buffer. Nulls take no bytes there, so
      // only the skip count grows.
      if (dl == 1) {
        // The sign of the result tells pass or fail, and its size is the bytes consumed. A failing
        // value returns a non-positive number, so subtracting it still moves the offset forward.
        int offsetDelta = TimeStampMilliBetweenOO96Filter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          //got a value that passes the filter
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          //skipping a value that did not pass the filter
          offset -= offsetDelta;
          currentDelta += 1;
        }
      } else {
        //skipping a null value
        currentDelta += 1;
      }
    }

    // Saves the read position so the next block or call continues from here.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf backingBuf = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator mutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // A run with level 1 is all present values. Any other level is a run of nulls, which is
    // skipped at once without reading value bytes.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {

        int offsetDelta = TimeStampMilliBetweenOO96Filter.evaluate(backingBuf, offset, start, end, mutator, outputIndex);
        if (offsetDelta > 0) {
          //got a value that passes the filter
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          //skipping a value that did not pass the filter
          offset -= offsetDelta;
          currentDelta += 1;
        }
        dlCount--;
      }
    } else {
      this.currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return this.maxEvalCount - outputIndex;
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
      1
    );
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
