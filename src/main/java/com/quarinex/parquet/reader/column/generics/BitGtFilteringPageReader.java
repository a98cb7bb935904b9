/*
 * Decodes a plain-encoded boolean column and keeps only the non-null values that pass a
 * BitGtFilter range check. read() pulls definition-level blocks (RLE or bit-packed) from the
 * PageBlockIterator. For each non-null entry it calls BitGtFilter.evaluate with the values
 * decoder, the current value offset, the filter's range, and the output mutator at outputIndex.
 * The reader writes no values itself: it advances the offset by what evaluate returns and, for
 * accepted values, records in deltas how many records were skipped since the previous accepted
 * one. DL block state and currentDelta persist in fields, so the next read() resumes where
 * maxEvalCount stopped the previous one.
 */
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
import com.quarinex.parquet.reader.filter.BitGtFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filtered page reader for boolean type.
 */
public class BitGtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BitGtFilteringPageReader.class);

  // never read; these only reference the classes
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  private final BitGtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * For each accepted row, the number of nulls and rejected values that came before it.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Records skipped since the last accepted row, carried across blocks and read() calls.
   */
  protected int currentDelta;
  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BitGtFilteringPageReader(
      BitGtFilter filter,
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
    this.valuesMutator = values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int outputIndex) {
    this.outputIndex = outputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is read only when dlCount is 0, so a block cut short by maxEvalCount is
        // finished on the next call.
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

        // Skips the write step when the current block has no entries or no output room is left.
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
      return this.outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()),
        this.outputIndex), e);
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
    BooleanValuesReader valuesDecoder = (BooleanValuesReader)pageBlockIterator.getValuesDecoder();
    final int rangeStart = filter.rangeStart;
    final int rangeEnd = filter.rangeEnd;
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    // The value position is copied to a local for the loop and written back to the decoder at the
    // end, so the decoder stays in step across calls.
    int currentValueOffset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;

      if(dl == 1) {
        int offsetDelta = BitGtFilter.evaluate(valuesDecoder, currentValueOffset, rangeStart, rangeEnd, valuesMutator, outputIndex);
        // A positive result means the value was accepted, and the offset moves forward by that
        // amount. A result of 0 or less means it was rejected, and the offset moves forward by its
        // negation; for example, -1 advances one position.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          currentValueOffset += offsetDelta;
          currentDelta = 0;
        }
        else {
          currentValueOffset -= offsetDelta;
          ++currentDelta;
        }
      }
      else {
        // Null entries consume no value, so only the delta grows.
        ++currentDelta;
      }
    }

    valuesDecoder.setValueOffset(currentValueOffset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BooleanValuesReader valuesDecoder = (BooleanValuesReader)pageBlockIterator.getValuesDecoder();
    final int rangeStart = filter.rangeStart;
    final int rangeEnd = filter.rangeEnd;
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int currentValueOffset = valuesDecoder.getOffset();

    // An RLE level of 1 means every entry in the run is non-null and is evaluated; any other level
    // is treated as a run of nulls.
    if(rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = BitGtFilter.evaluate(valuesDecoder, currentValueOffset, rangeStart, rangeEnd, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          currentValueOffset += offsetDelta;
          currentDelta = 0;
        }
        else {
          currentValueOffset -= offsetDelta;
          ++currentDelta;
        }
        --dlCount;
      }
    }
    else {
      // run of nulls: skip the whole block
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(currentValueOffset);
  }

  protected int remainingToProduce() {
    // Output room left before maxEvalCount; both write loops stop when it reaches 0.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of the DL decoder state only; the values decoder position is not
    // included.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes only the page block iterator; the vectors passed to the constructor are left open.
    pageBlockIterator.close();
  }
}
