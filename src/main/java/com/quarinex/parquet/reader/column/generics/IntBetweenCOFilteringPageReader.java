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
import com.quarinex.parquet.reader.filter.IntBetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page reader when the column is not dictionary encoded
 */
public class IntBetweenCOFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(IntBetweenCOFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector values;
  private final NullableIntVector.Mutator valuesMutator;
  private final IntBetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;

  // DL (Def Levels) specific variables
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;

  // RLE
  private int rleDLValue;

  // For packed
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public IntBetweenCOFilteringPageReader(IntBetweenCOFilter filter,
                                         PageBlockIterator pageBlockIterator, NullableIntVector values, int maxEvalCount,
                                         SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  /**
   * currentDelta is set from the column reader before read() and read back after it, so
   * skipped-row counts carry across page boundaries.
   */
  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Fills the output from startOutputIndex until maxEvalCount is reached or the page has no more
   * def-level blocks, and returns the next free index. A block left partly consumed (dlCount > 0)
   * is resumed on the next call. The caller only calls with room left, so an unchanged return
   * value means the page is exhausted.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {

      // Every iteration, we will process one block of a run of identical values.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {      // Read next block if current block is consumed
          if (!pageBlockIterator.hasNextBlock()) { // Exit read if no more block
            break;
          }
          // Determine what is next run and how it is encoded
          currentMode = pageBlockIterator.readNextBlock();
          // Decode block (0 = RLE, 1 = bit packed)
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

        // A block can decode with a count of zero; canWrite then skips it and the loop fetches the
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills unpackedDLValues and returns how many levels it produced; dlCount and
    // unpackedDLValuesIndex track how many are consumed across calls.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  // Write from the packed run until either run ends or how many we can write.
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    int start = this.filter.rangeStart;
    int end = this.filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // Process nullability output first
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) { // Only non-null entries have a value in the values buffer
        // The sign of the result is the filter outcome: positive means the value passed and is
        // recorded at outputIndex, otherwise it failed. In both cases its magnitude is how far to
        // advance offset, so offset only moves forward.
        int offsetDelta = IntBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // deltas holds, for each output row, how many rows were skipped (failed or null) since
          // the previous output row. For example, pass, fail, null, pass with currentDelta
          // starting at 0 gives deltas 0 then 2.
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
        // A null row takes no space in the values buffer but still counts as skipped.
        currentDelta++;
      }
    }
    // Store the position so the next block or call continues reading values where this one
    // stopped.
    valuesDecoder.setValueOffset(offset);
  }

  // We can write only if there is room left in the output and values left in the current block
  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  // Write from the RLE run until either run ends or how many we can write.
  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    int start = this.filter.rangeStart;
    int end = this.filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if (this.rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = IntBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // A run of nulls has nothing to evaluate, so the rest of the run counts as skipped at once,
      // even beyond the room left in the output.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Room left in the current batch; writing stops as soon as this reaches zero.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext(
      "DL: ", currentMode, totalDLCount, dlCount, rleDLValue,
      unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
