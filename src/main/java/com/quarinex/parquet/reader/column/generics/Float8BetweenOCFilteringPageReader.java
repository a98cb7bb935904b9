/*
 * Reads plain-encoded doubles for one column and keeps only rows that
 * Float8BetweenOCFilter.evaluate accepts against filter.rangeStart and filter.rangeEnd. read walks
 * DL blocks from the page block iterator. For each non-null row it evaluates the value at the
 * plain decoder's current offset, and for each kept row it records in deltas how many rows were
 * dropped since the previous kept one. The DL block position and the decoder offset persist
 * between calls, so reading resumes mid-block after maxEvalCount is reached.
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
import com.quarinex.parquet.reader.filter.Float8BetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A column reader for reading and filtering double primitive types encoded using PLAIN values
 */
public class Float8BetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float8BetweenOCFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator  pageBlockIterator;
  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;

  private final Float8BetweenOCFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;

  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;

  private int totalDLCount;
  protected int dlCount;

  /**
   * Rows dropped (nulls and filtered values) since the last kept row; carried across calls through
   * the delta accessors.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Filled by unpack for bit-packed DL blocks; entries from unpackedDLValuesIndex up to
   * unpackedDLValuesSize are still to be read.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float8BetweenOCFilteringPageReader(Float8BetweenOCFilter filter,
                                            PageBlockIterator pageBlockIterator,
                                            NullableFloat8Vector values,
                                            int maxEvalCount, SimpleIntVector deltas,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            // mode 0 is RLE, mode 1 is bit-packed
            switch (currentMode) {
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            break;
          }
        }

        // canWrite skips the write step when the block just read is empty or no output room is
        // left.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_PACKED:
              writeFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE:
              writeFromRLE();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }

        timer.endBlock(currentMode);
      }
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe
        (values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    this.totalDLCount = count;
    this.dlCount = count;
    this.unpackedDLValuesSize = count;
    this.unpackedDLValuesIndex = 0;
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
   * The plain decoder's offset is copied into a local and advanced for every non-null row, kept or
   * not. It is written back at the end so the next call starts at the first unread value.
   */
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex++];

      dlCount--;
      if(dl == 1){
        // The sign of the result tells whether the row was kept: positive keeps it, otherwise it
        // is dropped, and its magnitude is how far offset advances. Example: with currentDelta 0,
        // results +a, -b, +c keep rows one and three, set their deltas to 0 and 1, and move offset
        // by a+b+c.
        int offsetDelta = Float8BetweenOCFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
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
      }else{
        // A null row has no stored value, so offset stays put and only currentDelta grows.
        currentDelta++;
      }
    }

    valuesDecoder.setValueOffset(offset);
    return;
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * With a repeated DL of 1, every row has a value and goes through evaluate; any other repeated
   * value drops the whole rest of the block as nulls at once.
   */
  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if(rleDLValue == 1){
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = Float8BetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
    }else{
      currentDelta += dlCount;
      dlCount = 0;
    }
    // Writing the offset back keeps the decoder in step for the next block or call.
    valuesDecoder.setValueOffset(offset);
    return;
  }

  /**
   * Output slots still allowed; every write loop stops at 0.
   */
  protected int remainingToProduce() {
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
