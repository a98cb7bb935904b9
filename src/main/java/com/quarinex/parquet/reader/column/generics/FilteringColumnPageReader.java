/*
 * Decodes one plain page, tests each non-null value against the filter's range and copies the
 * matching ones into the values vector. For each kept value it records in deltas how many cells
 * were passed over before it. The skip count currentDelta grows with every rejected or null cell
 * and resets to 0 after each kept one; callers can carry it across pages through getCurrentDelta
 * and setCurrentDelta. The read loop loads RLE or bit-packed definition-level blocks and stops
 * when the batch reaches maxEvalCount or the page has no blocks left.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.ValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.BaseValueVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the values of a page, keeps those matching the filter and records the deltas of skipped values.
 */
public class FilteringColumnPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(FilteringColumnPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final BaseValueVector values;
  private final ValueVector.Mutator valuesMutator;
  private final GenericFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Written here, not read: entry i gets the skip count for the value kept at output index i.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  // DL decoder variables
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Cells passed over since the last kept value.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public FilteringColumnPageReader(GenericFilter filter,
                                   PageBlockIterator pageBlockIterator,
                            BaseValueVector values,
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

  /**
   * Returns the output index reached, which stops at maxEvalCount or earlier when the page has no
   * blocks left.
   */
  @Override
  public int read(final int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is decoded only once the previous one is consumed.
        if(this.dlCount == 0) {
          // DL view is exhausted
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentMode = pageBlockIterator.readNextBlock();
          // populate the view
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
        // fill output values
        if(canWrite()) {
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
    } catch(IOException e) {
      // Only IOException is wrapped here, with the column and output index added.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(this.values.getField()), this.outputIndex), e);
    }

    return this.outputIndex;
  }

  /**
   * Helper for read - see above
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * Helper for read - see above
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Helper for read - filters the values of a packed DL block
   */
  private void writeFromPacked() {
    ValuesReader valuesDecoder = pageBlockIterator.getValuesDecoder();

    final SentinelValue start = filter.rangeStart;
    final SentinelValue end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final ValueVector.Mutator valuesMutator = this.valuesMutator;

    // The byte offset into the decoder's buffer is read once and written back at the end, keeping
    // the decoder in step across blocks and calls.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize &&
      remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if(dl == 1) {
        // evaluate receives the output slot and returns a signed width: a positive value means a
        // match and gives the bytes consumed; otherwise the value was rejected and the magnitude
        // gives the bytes consumed.
        int offsetDelta = GenericFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {

          // Example: starting from delta 2, a match stores 2 at this slot and resets the delta to
          // 0; a following null and then a rejected value raise it back to 2.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // offsetDelta is not positive here, so subtracting it moves past the rejected value.
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        // Null cells have no bytes in the values buffer, so only the delta grows.
        currentDelta++;
      }
    }

    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }
  /**
   * Helper for read - filters the values of an RLE DL block
   */
  private void writeFromRLE() {
    ValuesReader valuesDecoder = pageBlockIterator.getValuesDecoder();

    final SentinelValue start = filter.rangeStart;
    final SentinelValue end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final ValueVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // A non-null run filters each value as the packed path does; a null run adds all its cells to
    // the delta at once.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = GenericFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
    } else {
      // Example: a null run of 50 cells with delta 3 leaves delta 53 and an empty block.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Room left in the batch; 0 ends read.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Reports only the DL decoder state, with a bit width of 1.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the block iterator is closed; the values vector and deltas are not closed here.
    pageBlockIterator.close();
  }
}
