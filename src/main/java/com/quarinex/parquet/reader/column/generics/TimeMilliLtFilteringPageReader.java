/*
 * Reads plain-encoded millisecond time values and keeps only rows that TimeMilliLtFilter.evaluate
 * accepts for the filter's rangeStart and rangeEnd, writing survivors densely into the values
 * vector. read fetches definition-level runs from the page block iterator. writeFromRLE or
 * writeFromPacked walk those runs, evaluating each non-null row against the raw page buffer at a
 * running offset. Each write call copies that offset into a local and stores it back into the
 * PlainValuesReader at the end, which keeps the decoder's position in step with the values
 * consumed. deltas and currentDelta record how many source rows were skipped before each written
 * row.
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
import com.quarinex.parquet.reader.filter.TimeMilliLtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMilliLtFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(TimeMilliLtFilteringPageReader.class);
  // Force import
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector values;
  private final NullableTimeMilliVector.Mutator valuesMutator;
  private final TimeMilliLtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Indexed by output slot: holds the number of source rows skipped before the row written at that
   * slot.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Levels left in the current run; read fetches the next run only when this is 0.
   */
  protected int dlCount;
  /**
   * Rows passed over (null or rejected) since the last written row; it is kept across read calls
   * and reset to 0 after each write.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeMilliLtFilteringPageReader(
      TimeMilliLtFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableTimeMilliVector values,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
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
        this.timer.startBlock();

        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            this.currentMode = pageBlockIterator.readNextBlock();
            // mode 0 is RLE, mode 1 is bit-packed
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

            this.timer.count(currentMode, this.dlCount);
          } else {
            // End of rowgroup iteration
            break;
          }
        }

        // canWrite skips the write step when the batch is full or the fetched run holds no levels.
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

        this.timer.endBlock(this.currentMode);
      }

      return this.outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(this.values.getField()), this.outputIndex),
          e);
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

  private void writeFromPacked() {
    // The cast requires the page's values decoder to be a PlainValuesReader; any other decoder
    // throws ClassCastException here.
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    // offset is the read position in the raw page buffer; it must advance for every non-null row,
    // kept or not, or later rows would be read at the wrong position.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {

      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {
        // evaluate writes at outputIndex when the value passes and returns a positive step to
        // advance offset; otherwise it returns the negated step, e.g. -4 moves offset forward by 4
        // without producing a row.
        int offsetDelta =
            TimeMilliLtFilter.evaluate(
                underlying, offset, start, end, this.valuesMutator, this.outputIndex);
        if (offsetDelta > 0) {
          this.deltas.set(this.outputIndex, this.currentDelta);
          tracer.skippedRecords(this.currentDelta);
          this.outputIndex++;
          offset += offsetDelta;
          this.currentDelta = 0;
        } else {
          offset -= offsetDelta;
          this.currentDelta++;
        }

      } else {
        // A null row has no stored value, so offset stays put and only the skip count grows.
        this.currentDelta++;
      }
    }

    // Writes the advanced offset back to the decoder so the next call or block resumes at the
    // right value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return (remainingToProduce() > 0) && (this.dlCount > 0);
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Level 1 means every row in the run is non-null and has a stored value to evaluate; any other
    // level treats the whole run as nulls.
    if (this.rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = TimeMilliLtFilter.evaluate(underlying, offset, start, end, valuesMutator, this.outputIndex);
        if (offsetDelta > 0) {
          this.deltas.set(this.outputIndex, this.currentDelta);
          tracer.skippedRecords(this.currentDelta);
          this.outputIndex++;
          offset += offsetDelta;
          this.currentDelta = 0;
        } else {
          offset -= offsetDelta;
          this.currentDelta++;
        }

        dlCount--;
      }
    } else {
      // All nulls, nothing to do, advance our iterators
      this.currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Room left in this batch; both write loops and read stop once this reaches 0.
   */
  protected int remainingToProduce() {
    return this.maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext(
        "DL: ",
        this.currentMode,
        this.totalDLCount,
        this.dlCount,
        this.rleDLValue,
        this.unpackedDLValues,
        1);
  }

  @Override
  public final void close() throws Exception {
    this.pageBlockIterator.close();
  }
}
