/*
 * Reads a nullable int column stored as plain values and keeps only values that
 * IntLtFilter.evaluate accepts against the filter's rangeStart and rangeEnd. Kept values go into
 * the values vector, and deltas records how many rows were skipped before each one. read walks the
 * definition-level blocks from pageBlockIterator, and for each non-null row it reads the value
 * directly from the plain decoder's underlying buffer at a local byte offset. That offset is
 * stored back into the decoder after each block pass. Progress stops at maxEvalCount written rows
 * or when the blocks run out.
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
import com.quarinex.parquet.reader.filter.IntLtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntLtFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(IntLtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector values;
  private final NullableIntVector.Mutator valuesMutator;
  private final IntLtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  /**
   * Marks the next free slot in values and deltas; it is set from the argument of each read call.
   */
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;

  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public IntLtFilteringPageReader(
      IntLtFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableIntVector values,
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
  public void setCurrentDelta(int delta) {
    currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public int read(int outputIndex) {
    this.outputIndex = outputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is read only after dlCount reaches 0, so a partly consumed block is resumed
        // on the next call.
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
            break;
          }
        }

        // canWrite skips writing when a freshly read block is empty or when there is no capacity
        // left.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), this.outputIndex), e);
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
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    int start = this.filter.rangeStart;
    int end = this.filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;

    // The value offset is copied into a local and written back at the end, so values consumed here
    // are not read again by the next call.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // The sign of the result tells whether the value was accepted. A positive result means it
        // was written at outputIndex and the offset moves forward by that amount; otherwise the
        // offset moves forward by its negation.
        int offsetDelta = IntLtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          this.deltas.set(this.outputIndex, this.currentDelta);
          tracer.skippedRecords(this.currentDelta);
          outputIndex++;
          offset += offsetDelta;
          this.currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        // Null rows take no bytes from the value buffer, so only currentDelta changes.
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    int start = this.filter.rangeStart;
    int end = this.filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A definition level of 1 means every row in this run has a value; otherwise the whole run is
    // null and is skipped in bulk, with no capacity check.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = IntLtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      this.currentDelta += dlCount;
      dlCount = 0;
    }

    // Without this write-back, the next block or call would start from the stale decoder offset
    // and reread values already consumed.
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only definition-level state is reported; the plain values decoder's offset is not included.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
