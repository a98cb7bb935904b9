/*
 * Reads one page of a boolean column, keeping only present values that pass a BitLteFilter and
 * writing them into a bit vector. read alternates between two steps: loading a block of definition
 * levels once the previous block's count is used up, and consuming that block's levels until the
 * block ends or maxEvalCount outputs exist. For each written value it stores in deltas how many
 * values were passed over since the last written one. That count lives in currentDelta, which a
 * caller sets before read and fetches after it, so skips carry over between pages. Block state
 * persists across read calls, so a block cut short by a full batch resumes where it stopped.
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
import com.quarinex.parquet.reader.filter.BitLteFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitLteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BitLteFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  private final BitLteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * One entry per output index: the number of values skipped directly before the value written at
   * that index.
   */
  protected final SimpleIntVector deltas;
  /**
   * Next slot to write in values and deltas; read returns it when it stops.
   */
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; zero means the next block must be
   * loaded before anything can be written.
   */
  protected int dlCount;
  protected int currentDelta;
  /**
   * Level repeated across the whole current RLE block.
   */
  private int rleDLValue;
  // buffer of unpacked definition levels of the current bit-packed block
  protected final int[] unpackedDLValues = new int[1016];
  /**
   * Number of levels filled by the last unpack, and the read position within them; writeFromPacked
   * stops when the index reaches the size.
   */
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BitLteFilteringPageReader(
      BitLteFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableBitVector values,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics colMetrics,
      ColumnDecodingTracer tracer

  ) {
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
    // Writing resumes from the caller's index, so output already produced from earlier pages in
    // the batch stays in place.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A used-up block means the decoder sits at the next block header; with no blocks left the
        // page is exhausted and the loop ends early.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          this.currentMode = pageBlockIterator.readNextBlock();
          // mode 0: RLE block, mode 1: bit-packed block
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

        // A block whose header held a count of zero fails this check and goes straight to loading
        // the next block.
        if (canWrite()) {
          // note: currentDelta and dlCount are member variables carried across the calls below;
          // currentDelta is reset to 0 whenever a value is written to the output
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
      // Equals startOutputIndex when nothing was written, which BitLteFilteringReader takes as the
      // end of the page.
      return outputIndex;
    } catch (IOException e) {
      // IOException from unpacking is rethrown unchecked, naming the column and the output index
      // reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the buffer from its start and returns how many levels it holds; dlCount and the
    // size start equal, and both fall by one per level consumed.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // An RLE block holds only a count and one repeated level, so nothing is unpacked.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    int start = filter.rangeStart;
    int end = filter.rangeEnd;
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;

    // Position in the page's value data, kept in a local and saved back by setValueOffset after
    // the loop so the next call continues from the same place.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // Level 1 marks a present value with stored data to test; any other level has no stored
      // value, so offset stays put and only currentDelta grows. Levels 0, 1 (fails), 1 (passes)
      // give that output a delta of 2.
      if (dl == 1) {
        // The sign of the result says whether the value passed and its size how far to move. A
        // result of 1 writes the value, stores currentDelta and advances offset by 1; a result of
        // -1 skips it and also advances offset by 1, since offset -= -1.
        int offsetDelta = BitLteFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // value passes the filter and is written to the output
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;

        } else {
          // value does not pass the filter and is skipped
          offset -= offsetDelta;
          currentDelta++;

        }
      } else {
        // null value is skipped
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // False when the batch is full or the block has no levels left; read then loads the next block
    // or stops.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    int start = filter.rangeStart;
    int end = filter.rangeEnd;
    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // Every level in this block is 1, so each one has a stored value to test. The loop may stop
    // before the block ends when the batch fills, leaving dlCount for the next read.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = BitLteFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // value passes the filter and is written to the output
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;

        } else {
          // value does not pass the filter and is skipped
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else { // not defined, just add to delta whatever needs to be skipped
      // A null run adds its whole remaining length to the skip count at once and leaves offset
      // unchanged. For example, a run of 5 nulls after 2 filtered-out values makes currentDelta 7.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Zero once the batch holds maxEvalCount values, which stops every write loop.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level position within the current block as a map of named values.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
