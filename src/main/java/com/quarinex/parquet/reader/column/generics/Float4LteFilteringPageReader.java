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
import com.quarinex.parquet.reader.filter.Float4LteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one plain-encoded FLOAT page and applies the less-or-equal range filter while decoding.
 * Only rows that pass are written to the output. For each written row, deltas holds how many input
 * rows were skipped since the previous written row.
 */
public class Float4LteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4LteFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;

  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;
  private final Float4LteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;

  /**
   * Holds the definition levels of the current bit-packed block. unpackedDLValuesIndex tracks how
   * many are consumed, so a read that stops on a full batch resumes mid-block.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float4LteFilteringPageReader(Float4LteFilter filter, PageBlockIterator pageBlockIterator, NullableFloat4Vector values, int maxEvalCount,
                                      SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer){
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
  public void setCurrentDelta(int currentDelta){
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta(){
    return currentDelta;
  }

  /*
  RLE and bit-packed blocks of definition levels may follow one another in any order,
  so the loop keeps reading block headers and then writes the values of the current block.
   */
  @Override
  public int read(final int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A zero dlCount means the current block is used up, so the next block header is read.
        // With no blocks left the loop stops early and returns the rows produced so far.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentMode = pageBlockIterator.readNextBlock();
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
          timer.count(currentMode, dlCount);
        }
        if(canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
      // This is the index after the last written row, or startOutputIndex if nothing was produced.
      return outputIndex;
    } catch (IOException e){
      // The wrapped error names the column and the output index reached, to locate the failing
      // value.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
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

  private void writeFromPacked(){
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // Definition level 1 means the value is present. Any other level is a null, which has no
      // bytes in the value stream and is only counted as skipped.
      if (dl == 1) {
        // The sign of the result is the outcome: positive means the value passed and was written
        // at outputIndex, negative means it failed. The magnitude is the bytes consumed either
        // way, so the offset advances in both cases.
        final int offsetDelta = Float4LteFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          // The skips before this row are recorded, and the counter then restarts from zero.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
      } else{
        currentDelta++;
      }
    }
    // The advanced offset is stored so the next call continues from the first unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite(){
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run of level 1 holds dlCount present values. A run of any other level is all nulls and is
    // added to the delta in one step without touching the value stream.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = Float4LteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if(offsetDelta > 0) {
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
    } else{
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * These are the free slots left in the batch. Every loop stops at zero and keeps its block
   * position for the next call.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception{
    pageBlockIterator.close();
  }
}
