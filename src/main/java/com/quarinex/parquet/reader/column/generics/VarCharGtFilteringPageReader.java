/*
 * Reads plain-encoded varchar values stored inline in the page and tests each non-null value
 * against the filter's range bounds. Values that pass are written into the output vector, and
 * `deltas` records the skipped row count before each one. Definition-level blocks drive the walk
 * over rows. The byte position of the next value is held in a local variable during each write
 * step and stored back on the values decoder afterwards, so the next step or `read` call resumes
 * at the right value.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarCharGtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarCharGtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarCharGtFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector values;
  private final NullableVarCharVector.Mutator valuesMutator;
  private final VarCharGtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each written output index, the number of rows skipped (null or rejected) since the
   * previous written row.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;

  private int rleDLValue;
  /**
   * One unpacked definition-level block; an entry of 1 marks a row whose value is present in the
   * page buffer.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarCharGtFilteringPageReader(
      VarCharGtFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableVarCharVector values,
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
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // feed more data only if we've consumed all the Defn Level values
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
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
        // Skips writing when the block holds no entries or output is full, e.g. after reading a
        // block whose count is zero.
        if (canWrite()) {
          switch (currentMode) {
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
      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(
          String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex),
          e);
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

    // Requires the values decoder to be a `BinaryPlainValuesReader`; `offset` is the byte position
    // of the next unread value in `underlying`.
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader)pageBlockIterator.getValuesDecoder();
    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // Null rows have no bytes in the buffer, so only the skip count advances.
      if (dl != 1) {
        currentDelta++;
        continue;
      }
      // The sign of the result tells the outcome. A positive value means the value was written at
      // `outputIndex`, and the value is the number of bytes consumed. Otherwise the value was
      // rejected, and the negated value is the byte count; e.g. -7 advances offset by 7.
      final int offsetDelta = VarCharGtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
      if (offsetDelta > 0) {
        deltas.set(outputIndex, currentDelta);
        tracer.skippedRecords(currentDelta);
        ++outputIndex;
        offset += offsetDelta;
        currentDelta = 0;
      } else {
        offset -= offsetDelta;
        currentDelta++;
      }
    }
    // Stores the advanced position so the next block or call reads from the following value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {

    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader)pageBlockIterator.getValuesDecoder();
    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // With a definition level of 1, every row in the run has a value in the buffer.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = VarCharGtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // A null run consumes no bytes, so the offset stays put while every row is counted as
      // skipped.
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
    // Reports only the definition-level state; the plain values have no run state.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }


  @Override
  public final void close() throws Exception {
    // Only the block iterator is closed; the vectors passed in are left open.
    pageBlockIterator.close();
  }
}
