/*
 * Reads a plain-encoded 64-bit integer column and keeps only the values that
 * BigIntLtFilter.evaluate accepts for the filter's rangeStart and rangeEnd, writing them into the
 * output vector. read walks definition-level runs from the page block iterator. Non-null rows are
 * evaluated directly on the values decoder's underlying buffer at a running offset, which is
 * written back to the decoder after each step, while nulls and rejected values only add to
 * currentDelta. Each written row stores in deltas the number of rows skipped before it. Run
 * position is kept in fields, so a call that stops at maxEvalCount resumes in the same run next
 * time.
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
import com.quarinex.parquet.reader.filter.BigIntLtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigIntLtFilteringPageReader extends PageReader {
  final static Logger logger = LoggerFactory.getLogger(BigIntLtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  //////////////////////////////////////////
  // All fields are to be passed in by our caller
  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntLtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each written output row, the number of input rows skipped just before it.
   */
  protected final SimpleIntVector deltas;

  /////////////////////////////////////////////////////////////////
  // these are mutated as we are reading and decoding
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels of the current run not yet consumed; read fetches a new run only when this
   * is zero.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last written row, carried across calls through setCurrentDelta and
   * getCurrentDelta.
   */
  protected int currentDelta;
  private int rleDLValue;

  /**
   * Receives one unpacked bit-packed definition-level run, valid up to unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;
  //////////////////////////////////////////////////////////////////

  public BigIntLtFilteringPageReader(BigIntLtFilter filter,
                                     PageBlockIterator pageBlockIterator,
                                     NullableBigIntVector values,
                                     int maxEvalCount,
                                     SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
    super();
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
   * Returns the next free output index. Only IOException is wrapped with the column description
   * and index; other exceptions pass through unchanged.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (this.dlCount == 0) {
          if (!this.pageBlockIterator.hasNextBlock()) {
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

        // only write while there is room in the output and definition levels are left in this block
        if (canWrite()) {
          switch(currentMode) {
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

      return this.outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(this.values.getField()), this.outputIndex), e);
    }
  }

  /**
   * unpack returns how many levels it filled, and that count bounds the walk in writeFromPacked.
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE(){
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Steps through the unpacked levels until either the run or the output room runs out.
   */
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    long start = filter.rangeStart;
    long end = filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;

    // A local copy of the decoder's value position, advanced once per evaluated non-null row.
    int offset = valuesDecoder.getOffset();

    int dl;

    // NOTE ON HOW ROW NUMBERS ARE TRACKED.
    // For every null, we keep on increasing the deltas as an array contains only non-null values
    // Likewise, we maintain a currentDelta variable and start with that many delta
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // If the def level is 1, then the value could be part of the result, otherwise it is definitely a null
      if (dl == 1) {

        // evaluate receives the mutator and outputIndex. A positive result is treated as a kept
        // value and a non-positive one as rejected, and in both cases its magnitude is how far the
        // value offset moves. Example: results 8 then -8 from offset 0 move it to 8 and then 16,
        // writing one row and adding one to currentDelta.
        int offsetDelta = BigIntLtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          // increment row
          currentDelta++;
        }
      } else {
        // increment row
        currentDelta++;
      }
    }
    // Storing the offset back lets the next step start at the first unread value instead of
    // re-evaluating consumed ones.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * An RLE level of 1 makes every row non-null and evaluated. Any other level is treated as a
   * whole run of nulls and added to currentDelta in one step, regardless of output room.
   */
  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    long start = filter.rangeStart;
    long end = filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // For every null, we keep on increasing the deltas as an array contains only non-null values
    // Likewise, we maintain a currentDelta variable and start with that many delta
    //
    // All non-null
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = BigIntLtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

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
    } else{
      // All nulls
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Only definition-level state is reported, since plain values keep their position inside the
   * values decoder.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  /**
   * Closing the page block iterator is the only cleanup here; the output and deltas vectors are
   * not released.
   */
  @Override
  public final void close() throws Exception {
    this.pageBlockIterator.close();
  }


}
