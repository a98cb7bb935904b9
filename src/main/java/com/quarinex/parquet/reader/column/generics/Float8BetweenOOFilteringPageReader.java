/*
 * Decodes one page of a nullable Float8 column by walking its definition-level blocks and testing
 * each stored value against the filter's range, writing passing values into the output vector.
 * read drives the loop: it loads an RLE or bit-packed block from the block iterator, then consumes
 * it through writeFromRLE or writeFromPacked until the batch is full or the blocks run out. Block
 * state persists between read calls, so one block can span batches. Next to each written value,
 * deltas records how many records were skipped before it, and the column reader hands that running
 * count in and out.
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
import com.quarinex.parquet.reader.filter.Float8BetweenOOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float8BetweenOOFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(Float8BetweenOOFilteringPageReader.class);


  private static ComparableBinary comparableBinary = null;
  private static ComparableDecimal comparableDecimal = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;
  private final Float8BetweenOOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  /**
   * Next slot to fill in values and deltas; reaching maxEvalCount means the batch is full.
   */
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Levels of the current block not yet consumed; 0 makes read fetch a new block.
   */
  protected int dlCount;
  /**
   * Records seen since the last written value, nulls and filtered-out values alike; stored into
   * deltas at the next write, then reset to 0.
   */
  protected int currentDelta;

  /**
   * Repeated level of an RLE run; only level 1 marks a stored value.
   */
  private int rleDLValue;

  /**
   * Levels of one bit-packed block, filled by unpack, which returns how many it wrote.
   */
  protected final int[] unpackedDLValues = new int[1016];

  protected int unpackedDLValuesSize;

  protected int unpackedDLValuesIndex;

  public Float8BetweenOOFilteringPageReader(Float8BetweenOOFilter filter, PageBlockIterator pageBlockIterator,
                                            NullableFloat8Vector values, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics,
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
   * Decodes definition-level blocks of the page and writes the values passing the filter,
   * starting at the given output index. Returns the output index after the last written value.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A block is fetched only once the previous one is used up; if the batch fills mid-block,
        // the rest waits for the next call.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // Blocks exhausted: returning an unchanged index tells the column reader to close this
            // page.
            break;
          }
        }
        // Skips writing when the fetched block holds no levels, so the loop fetches the next one.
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
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  /**
   * The whole block is unpacked eagerly, and its cursor restarts at 0.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * An RLE run needs no buffer: only its length and repeated level are kept.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    double start = filter.rangeStart;
    double end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // Level 1 means a value is stored in the page and gets evaluated; any other level is a null
    // with no stored bytes, so it only counts as skipped.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // The sign of the result tells pass or fail, and its magnitude is how far to move the
        // value offset, so the offset advances either way and stays aligned with the next stored
        // value.
        int offsetDelta = Float8BetweenOOFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Example: levels 0, 1 (fails), 1 (passes) leave currentDelta at 2 when the pass is
          // written, so deltas gets 2 at that slot, then the count resets.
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
    // Saving the offset lets the next call or block resume right after the last value read.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    double start = filter.rangeStart;
    double end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run of level 1 is evaluated value by value as in the packed path; any other level makes
    // the whole run nulls, added to the skip count at once.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = Float8BetweenOOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
    // Reports the definition-level decoding position under a "DL: " label.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing the page reader also closes its block iterator.
    pageBlockIterator.close();
  }
}
