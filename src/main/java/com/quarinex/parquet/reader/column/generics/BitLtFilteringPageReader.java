/*
 * Reads a plain boolean column, evaluates a BitLtFilter on each non-null value and writes only
 * accepted rows into the output bit vector, with deltas recording the rows skipped before each
 * one. read loops over definition-level blocks from the page iterator, loading the next block
 * whenever dlCount reaches zero and passing it to the RLE or bit-packed writer. Both writers share
 * the BooleanValuesReader offset: they read it once, move it by the magnitude each evaluate call
 * returns, and store it back at the end. Output stops at maxEvalCount, and currentDelta carries
 * across calls.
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
import com.quarinex.parquet.reader.filter.BitLtFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitLtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BitLtFilteringPageReader.class);

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  /**
   * Supplies rangeStart and rangeEnd; each write call reads them once and passes them to the
   * static evaluate.
   */
  private final BitLtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  /**
   * Next output slot; it is also the position passed to evaluate and the index used for deltas.
   */
  protected int outputIndex;

  // current DL mode
  private int currentMode;
  // current number of Ds requested
  private int totalDLCount;
  // current number of Ds remaining after read
  protected int dlCount;
  /**
   * Rows not emitted since the last emitted one; stored in deltas at the next emit, then reset,
   * and kept across calls.
   */
  protected int currentDelta;

  // current RLE value of Ds
  private int rleDLValue;

  // unpacked values of the bit-packed DL block
  protected final int[] unpackedDLValues = new int[1016];
  /**
   * Entries unpacked from the current bit-packed DL block; unpackedDLValuesIndex advances toward
   * this size while dlCount is decremented in step.
   */
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;


  public BitLtFilteringPageReader(BitLtFilter filter,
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
    // The DL counters are fields, so a block interrupted by maxEvalCount continues on the next
    // call.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // if there are no more definition levels to consume following the current page, we move to the next page
        // This will loop until we find data to consume, goes when there is no pages left
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentMode = pageBlockIterator.readNextBlock();
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: { // RLE
              readFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: { // bit-packed
              readFromPacked();
              break;
            }
            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
          }

          timer.count(currentMode, dlCount);
        }

        // Skips writing when the block just loaded has no entries, or when no output room is left.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: { // RLE
              writeFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: { // bit-packed
              writeFromPacked();
              break;
            }
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }

        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (IOException e) {
      // Only IOException is wrapped with the column description and the index reached; unchecked
      // exceptions propagate unchanged.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    // unpack the block into the temporary buffer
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
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    // these args retrieved only once

    final BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    // Works on a local copy of the values offset and writes it back through setValueOffset after
    // the loop, so the decoder position is updated once per call.
    int updatedValueOffset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {
        // note that we assume booleans are not streamed as dictionary, impossible to use dictionary anyways
        final int offsetDelta = BitLtFilter.evaluate(
          valuesDecoder,
          updatedValueOffset,
          start,
          end,
          valuesMutator,
          outputIndex);

        // The sign of evaluate's result gives the outcome and its magnitude gives how far to move
        // the offset: a positive result keeps the row and advances outputIndex, a non-positive one
        // counts a skip. For example, -1 moves the offset forward by 1.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;

          updatedValueOffset += offsetDelta;
          currentDelta = 0;
        } else {
          updatedValueOffset -= offsetDelta;
          currentDelta++;
        }
      } else {
        // Null rows consume no value bits, so the offset stays put and only the skip count grows.
        currentDelta++;
      }
    }

    // Stores the advanced offset so the next block or the next call reads the values that follow.
    valuesDecoder.setValueOffset(updatedValueOffset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    // if dlRLEValue is 1 then we read values and evaluate the filter,
    // otherwise no values are read and the rows are only counted in the current delta

    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    // these args retrieved only once

    final BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int updatedValueOffset = valuesDecoder.getOffset();

    // With an RLE level of 1, every row in the run holds a value and is evaluated; any other level
    // skips the whole run at once, even past the output room left.
    if (rleDLValue == 1) {
      for (; dlCount > 0 && remainingToProduce() > 0; dlCount--) {
        final int offsetDelta = BitLtFilter.evaluate(
          valuesDecoder,
          updatedValueOffset,
          start,
          end,
          valuesMutator,
          outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;

          updatedValueOffset += offsetDelta;
          currentDelta = 0;
        } else {
          updatedValueOffset -= offsetDelta;
          currentDelta++;
        }
      }
    } else {
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(updatedValueOffset);
  }

  protected int remainingToProduce() {
    // For example, maxEvalCount 100 and outputIndex 100 give 0, which ends read's loop.
    return this.maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only DL state is reported; the value position is held by the values decoder.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }
  @Override
  public final void close() throws Exception {
    // Closes the page iterator only; the filter and the vectors are not closed here.
    pageBlockIterator.close();
  }

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

}
