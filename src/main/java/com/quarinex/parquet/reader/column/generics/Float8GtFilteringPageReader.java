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
import com.quarinex.parquet.reader.filter.Float8GtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page reader implementation for pages without a dictionary, with a filter.
 */
public class Float8GtFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(Float8GtFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator; // Iterates through pages blocks.

  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;

  /**
   * Supplies the rangeStart and rangeEnd bounds, which are read again on every write call.
   */
  private final Float8GtFilter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;

  // Debugging.
  private final ReaderTimer timer;
  /**
   * deltas[i] holds how many rows, null or rejected by the filter, were skipped just before the
   * row written at output position i.
   */
  protected final SimpleIntVector deltas;

  // Def Levels decoding objects.
  protected int outputIndex; // Index into 'output' where current value is to be written.

  // Current Reading state of DL Decoder.
  private int currentMode; // Identifies current decoding method in the block iterator.
  private int totalDLCount; // Total number of entries contained in the block iterator.
  protected int dlCount; // Remaining number of entries left to consume in the block iterator.

  /**
   * Rows skipped since the last written value. It carries across read() calls, so trailing skips
   * are charged to the first row written in the next batch.
   */
  protected int currentDelta;

  private int rleDLValue; // Value assigned to the RLE encoded block iterator.
  // Unpacked DL values when dealing with BITPACKED block iterator.
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize; // Size of the block.
  protected int unpackedDLValuesIndex; // Current read index.

  public Float8GtFilteringPageReader(Float8GtFilter filter, PageBlockIterator pageBlockIterator, NullableFloat8Vector output,
                                     int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                     ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = output;
    this.valuesMutator = values.getMutator();
    this.timer = new ReaderTimer(metrics);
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
  public int read(int outputIndex) {
    this.outputIndex = outputIndex; // Entry point.

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) { // Need more data as Def Levels have been read out.
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
          } else {
            break; // We are done, no more pages left.
          }

          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // BITPACKED
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
          timer.count(currentMode, dlCount);
        }
        // A newly read block can hold zero entries. Skipping dispatch then lets the loop fetch the
        // next block.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // BITPACKED
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }

    }
    // In case the processing throws an IOException, propagate up with information from the reader's state.
    catch (final IOException ex) {
      // Only IOException is wrapped with the column and index; runtime exceptions propagate
      // unchanged.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), this.outputIndex), ex);
    }

    return this.outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    this.tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    this.tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final double start = filter.rangeStart, end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // May stop mid-block when the output is full. unpackedDLValuesIndex and dlCount keep the
    // position for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {
        // The sign of evaluate's result says whether the value passed and was written at
        // outputIndex. Its magnitude is how far to move the read offset. Nulls have no stored
        // value, so the offset moves only when dl is 1.
        int offsetDelta = Float8GtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // offsetDelta is not positive here, so subtracting it moves the offset forward past the
          // rejected value.
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }

    // The offset is kept in a local during the loop and must be written back. Otherwise the next
    // block or read() call would re-read the same values.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final double start = filter.rangeStart, end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) { // Only write out non-null values.
      while (dlCount > 0 && remainingToProduce() > 0) {

        int offsetDelta = Float8GtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // A null run has no stored values, so the offset stays put and every row in the run counts
      // as skipped.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Capacity left in the output batch, counted in written rows, not in rows consumed.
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
