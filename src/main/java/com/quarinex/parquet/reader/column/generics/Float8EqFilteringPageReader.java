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
import com.quarinex.parquet.reader.filter.Float8EqFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one plain-encoded page of a nullable double column. Only rows passing the filter are
 * written to values, and deltas records at the same index how many rows were skipped before each
 * one.
 */
public class Float8EqFilteringPageReader extends PageReader {
  @SuppressWarnings("unused")
  static final Logger logger = LoggerFactory.getLogger(Float8EqFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;
  private final Float8EqFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows skipped since the last written row, nulls and rejected values alike. The column reader
   * passes it in and reads it back across pages.
   */
  protected int currentDelta;


  private int rleDLValue;


  /**
   * Levels of the current bit-packed block. A block cut short by a full batch resumes at
   * unpackedDLValuesIndex on the next read.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float8EqFilteringPageReader(Float8EqFilter filter, PageBlockIterator pageBlockIterator,
      NullableFloat8Vector values, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
      while (this.remainingToProduce() > 0) {
        this.timer.startBlock();
        // A new block loads only after the current one is used up. A block can be used up without
        // writing any row when all its values are null or rejected.
        if (this.dlCount == 0) {
          if (this.pageBlockIterator.hasNextBlock()) {
            this.currentMode = this.pageBlockIterator.readNextBlock();
            switch (this.currentMode) {
              case RLEBPDecoder.MODE_RLE:
                this.readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED:
                this.readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
            }
            this.timer.count(this.currentMode, this.dlCount);
          } else {
            break;
          }
        }

        if (this.canWrite()) {
          switch (this.currentMode) {
            case RLEBPDecoder.MODE_RLE:
              this.writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              this.writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
        }
        this.timer.endBlock(this.currentMode);
      }
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return this.outputIndex;
  }

  private boolean canWrite() {
    return this.remainingToProduce() > 0 && this.dlCount > 0;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(this.unpackedDLValues);
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {

    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    double start = filter.rangeStart;
    double end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // A level other than 1 has no stored value, so the offset stays put and the row only adds to
      // the skip count.
      if (dl != 1) {
        currentDelta++;
        continue;
      }
      // A positive result means the value passed and was written at outputIndex. Otherwise the
      // negated result is added, so the offset still moves past a rejected value.
      int offsetDelta = Float8EqFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
      if (offsetDelta > 0) {
        // Example: levels 1,0,1,1 with values pass, fail, pass and an incoming delta of 0 give
        // deltas 0, then 2 (the null plus the rejected value).
        this.deltas.set(outputIndex, currentDelta);
        tracer.skippedRecords(currentDelta);
        outputIndex++;
        offset += offsetDelta;
        currentDelta = 0;
      } else {
        offset -= offsetDelta;
        currentDelta++;
      }
    }
    // Saved so the next block or read resumes decoding here.
    valuesDecoder.setValueOffset(offset);
  }

  private void writeFromRLE() {

    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    double start = filter.rangeStart;
    double end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = Float8EqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // A run of non-1 levels has no values, so it is skipped whole without touching the offset.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return this.maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return this.newRLEBPContext("DL: ", this.currentMode, this.totalDLCount, this.dlCount, this.rleDLValue, this.unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
