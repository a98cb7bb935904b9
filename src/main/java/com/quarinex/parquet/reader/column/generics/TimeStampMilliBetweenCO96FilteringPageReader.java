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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCO96Filter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliBetweenCO96FilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliBetweenCO96FilteringPageReader.class);

  /**
   * Page reader to decode timestamps based on filter pushdown (BETWEEN condition).
   *
   * Definition levels are parsed in blocks. The result of the decoding is used to track the delta between
   * matching values and to avoid the decoding of values that might be null (but without the overhead of writing
   * nulls).
   */

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  /* Configuration */
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final TimeStampMilliBetweenCO96Filter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;
  /* Internal */
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;

  private int totalDLCount;

  protected int dlCount; /* max 1016 */
  protected int currentDelta;

  private int rleDLValue;

  /* holds the unpacked definition levels of one bit-packed block */
  protected final int[] unpackedDLValues = new int[1016];

  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeStampMilliBetweenCO96FilteringPageReader(TimeStampMilliBetweenCO96Filter filter,
                                                      PageBlockIterator pageBlockIterator,
                                                      NullableTimeStampMilliVector values,
                                                      int maxEvalCount,
                                                      SimpleIntVector deltas,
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
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {

    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (this.dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            this.currentMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }

          switch (this.currentMode) {
            case RLEBPDecoder.MODE_RLE:
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
          timer.count(currentMode, dlCount);
        }
        if (canWrite()) {

          switch (this.currentMode) {
            case RLEBPDecoder.MODE_RLE:
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), this.outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();

    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        final int offsetDelta = TimeStampMilliBetweenCO96Filter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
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
        currentDelta++;
      }
    }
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

    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = TimeStampMilliBetweenCO96Filter.evaluate(underlying,offset,start, end, valuesMutator, outputIndex);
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
      // The whole run is null. Nothing to write
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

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
