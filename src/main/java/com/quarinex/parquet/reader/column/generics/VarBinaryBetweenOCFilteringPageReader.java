/*
 * Reads a plain-encoded variable-length binary column page, applying a range check against
 * filter.rangeStart and rangeEnd on the raw value bytes and writing only passing non-null values
 * into the output vector. read loads definition-level blocks one at a time and hands each to
 * writeFromRLE or writeFromPacked. Those methods walk the value bytes from the plain decoder's
 * current offset and store the advanced offset back when they finish. For each written row, deltas
 * records how many rows were skipped since the previous written row, and currentDelta carries that
 * count across blocks and read calls.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryBetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarBinaryBetweenOCFilteringPageReader.class);
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator valuesMutator;
  private final VarBinaryBetweenOCFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarBinaryBetweenOCFilteringPageReader(
      VarBinaryBetweenOCFilter filter,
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
  public void setCurrentDelta(final int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Returns the next free output index. A partly consumed level block stays current and resumes on
   * the next call. Only IOException is wrapped here with the column description and the index
   * reached.
   */
  @Override
  public int read(final int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Iterating over all blocks available to write into output vector slice of [startOutputIndex, maxEvalCount)
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          // start of a new block
          this.currentMode = pageBlockIterator.readNextBlock();
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE:
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
          timer.count(currentMode, dlCount);
        }
        // canWrite skips the write step when the block just loaded is empty or no output room is
        // left.
        if(canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE:
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), this.outputIndex), e);
    }
  }

  /**
   * Only the levels are stored; writeFromPacked checks them one at a time, so no non-null count is
   * kept.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(this.totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(this.totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // The buffer and offset are copied into locals, and the final offset is written back at the
    // end, so the decoder resumes at the next unread value.
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader)pageBlockIterator.getValuesDecoder();
    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Expect to be positioned at the next non-null value.
    while(unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // A positive result is treated as a written match, and the offset advances by it.
        // Otherwise the offset advances by the negated result and the row counts as skipped. For
        // example, a result of -9 moves the offset forward 9 bytes.
        final int offsetDelta = VarBinaryBetweenOCFilter.evaluate(underlying, offset, start, end, this.valuesMutator, this.outputIndex);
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
      } else {
        // Nulls have no bytes in the value stream, so only the delta grows.
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite(){
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader)pageBlockIterator.getValuesDecoder();
    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run value of 1 means every row in the run holds a value. Any other value is treated as an
    // all-null run and skipped whole, even beyond the output limit.
    if(rleDLValue == 1) {
      while(dlCount > 0 && remainingToProduce() > 0) {
          final int offsetDelta = VarBinaryBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, this.outputIndex);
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
    }else{
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Output slots still free below maxEvalCount.
   */
  protected int remainingToProduce() {
    return this.maxEvalCount - this.outputIndex;
  }

  /**
   * Only the level stream is reported; progress through the values lives in the plain decoder's
   * offset.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", this.currentMode, this.totalDLCount, this.dlCount, this.rleDLValue, this.unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
