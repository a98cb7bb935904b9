package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.BitEqFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one page of a boolean column, evaluates the filter on each non-null value and writes only
 * the matching rows. For each written row, deltas records how many rows were passed over since the
 * previous written row.
 */
public class BitEqFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(BitEqFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  private final BitEqFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;

  /**
   * Levels still to be consumed in the current run. A run can outlast a read call when the batch
   * fills, so this carries over to the next call.
   */
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;

  /**
   * Holds the levels of the current bit-packed run. readFromPacked refills it and resets the
   * index.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BitEqFilteringPageReader(
      BitEqFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableBitVector values,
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
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Continues from the caller's index so that several page readers can fill one batch.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            // mode 0: RLE run, mode 1: bit-packed run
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
          } else {
            // The page is exhausted. The caller treats an unchanged outputIndex as the signal to
            // close this reader.
            break;
          }
        }

        // Guards against a zero-length run, which leaves dlCount at 0. The loop then fetches the
        // next block.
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
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(values.getField()), outputIndex),
          e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(this.totalDLCount, this.unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, this.rleDLValue);
  }

  private void writeFromPacked() {
    final BooleanValuesReader valuesDecoder =
        ((BooleanValuesReader) pageBlockIterator.getValuesDecoder());
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // Only level 1 has a stored value. Other levels are nulls, which are counted as skipped
      // without advancing the value offset.
      if (dl == 1) {
        int offsetDelta =
            BitEqFilter.evaluate(valuesDecoder, offset, start, end, this.valuesMutator, outputIndex);
        // The sign of offsetDelta tells match (positive) from reject. In both cases the offset
        // advances by its magnitude, so a return of -1 moves it forward by 1.
        if (offsetDelta > 0) {
          // Stores the rows skipped before this match. For example, one null and two rejects
          // before it give 3.
          deltas.set(this.outputIndex, this.currentDelta);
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
    // Saves the position so that the next call resumes at the same value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final BooleanValuesReader valuesDecoder =
        ((BooleanValuesReader) pageBlockIterator.getValuesDecoder());
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // An RLE run has one level for all its rows. Unless that level is 1, the whole run is null and
    // is skipped without touching the values decoder.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta =
            BitEqFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(this.outputIndex, this.currentDelta);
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
      // Skips the whole null run even when the batch is full, since no output slot is used.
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
    // Snapshot of the level-decoding state for diagnostics.
    return newRLEBPContext(
        "DL: ",
        currentMode,
        totalDLCount,
        dlCount,
        rleDLValue,
        unpackedDLValues,
        1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
