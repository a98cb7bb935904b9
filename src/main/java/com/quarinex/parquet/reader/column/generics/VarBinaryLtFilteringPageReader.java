/*
 * Decodes a nullable VarBinary column stored as plain values and writes only the values that
 * VarBinaryLtFilter accepts, using the filter's rangeStart and rangeEnd. read walks
 * definition-level blocks from the page block iterator and hands each non-null row to
 * VarBinaryLtFilter.evaluate. That call reads the value at the current byte offset in the page
 * buffer and writes it to the output when it passes. The byte offset is stored back in the
 * BinaryPlainValuesReader after each block step. A deltas vector records, for each written row,
 * how many rows were skipped before it, with the running count kept in currentDelta across calls.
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
import com.quarinex.parquet.reader.filter.VarBinaryLtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryLtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarBinaryLtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator valuesMutator;
  private final VarBinaryLtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  /**
   * Next output slot; it advances only for written rows, so maxEvalCount caps matching rows, not
   * rows scanned.
   */
  protected int outputIndex;

  private int currentMode; // packed or rle
  private int totalDLCount; // the number of defnitions within packed block or rle block
  protected int dlCount; // the number of defnition levels remaining in the current block

  /**
   * Rows skipped since the last written row, counting both nulls and values that fail the filter.
   */
  protected int currentDelta;

  private int rleDLValue;

  // packed DL values when in packed mode
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarBinaryLtFilteringPageReader(
    VarBinaryLtFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableVarBinaryVector values,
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
    // The returned value is the first unused output index; the loop stops before maxEvalCount only
    // when no DL blocks remain.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
            case RLEBPDecoder.MODE_PACKED: readFromPacked(); break; // packed
            case RLEBPDecoder.MODE_RLE: readFromRLE(); break; // rle
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);

          } else {
            break; // we have read everything we had
          }
        }

        // canWrite skips the write step when the output is full or the block just read holds no
        // entries.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_PACKED: writeFromPacked(); break; // packed
            case RLEBPDecoder.MODE_RLE: writeFromRLE(); break; // rle
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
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
    // The decoder's byte offset is copied into a local, advanced per value, and written back after
    // the loop, so the next call resumes at the first unread value.
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {
        // A positive result means the value was written at outputIndex and is also the amount to
        // advance the offset. Otherwise its negation is the advance; for example, -6 moves the
        // offset 6 bytes and adds one skipped row.
        final int offsetDelta = VarBinaryLtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Keep track of deltas. The delta is the number of rows/values skipped before the current row/value
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // skip past the non-matching value
          currentDelta++;
        }
      } else {
        currentDelta++; // nulls result in skipped rows
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // this is a fast path for rle. If all values are null, we can skip since the delta is determined by the count
    if(rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = VarBinaryLtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Keep track of deltas. The delta is the number of rows/values skipped before the current row/value
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // skip past the non-matching value
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // all nulls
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
    // Reports only the DL decoder state, with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the iterator is closed; the values and deltas vectors are not.
    pageBlockIterator.close();
  }
}
