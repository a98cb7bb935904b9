/*
 * Decodes a page of a nullable, plain-encoded binary column and keeps only the values that
 * VarBinaryGtFilter.evaluate accepts against the filter's range bounds. read pulls
 * definition-level blocks, run-length or bit-packed, from the page iterator and dispatches to
 * writeFromRLE or writeFromPacked. Those methods walk the values decoder's underlying buffer by
 * byte offset. Each accepted value takes the next output slot and stores in deltas the number of
 * rows skipped since the previous accepted one, while nulls and rejected values only grow
 * currentDelta. Block counters and the decoder offset persist between calls, so read can stop at
 * maxEvalCount and later resume.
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
import com.quarinex.parquet.reader.filter.VarBinaryGtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryGtFilteringPageReader extends PageReader {

  final static Logger logger = LoggerFactory.getLogger(VarBinaryGtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator valuesMutator;
  private final VarBinaryGtFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Holds, for each output slot, the number of input rows skipped before that accepted row.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Counts the rows passed over since the last accepted value; it is carried across read calls.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarBinaryGtFilteringPageReader(
    VarBinaryGtFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableVarBinaryVector values,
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
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the next free output slot, and stops early when the page has no more blocks.
    this.outputIndex  = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // Loads a new block only when the current one is used up, so a partly consumed block
        // resumes on the next call.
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

        if (canWrite()) {
          // if there are still def levels to be processed for this block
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
    } catch (IOException ioe) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), ioe);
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
    // Copies the decoder's byte offset into a local and writes it back at the end; the cast
    // requires the values decoder to be a BinaryPlainValuesReader.
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();

    ComparableBinary start = this.filter.rangeStart;
    ComparableBinary end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if(dl ==1) {
        // The sign of evaluate's result gives the outcome, and its size gives the bytes consumed.
        // Positive means accepted with that many bytes read; zero or negative means rejected with
        // the absolute value read. For example, -7 rejects the value and moves the offset 7 bytes
        // on.
        int offsetDelta = VarBinaryGtFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++; // Only Increase if there are no matches
        }
      } else {
        currentDelta++; // Only Increase if there are no matches
      }
    }

    // Writing the offset back is what advances the decoder; without it the next call would re-read
    // the same values.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // Also returns false for a block whose count is zero, so such a block is skipped rather than
    // written.
    return (remainingToProduce() > 0) && (dlCount > 0);
  }

  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();

    ComparableBinary start = this.filter.rangeStart;
    ComparableBinary end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run value of 1 means every row in the run is non-null and has its value in the buffer,
    // read in order.
    if(rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = VarBinaryGtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if(offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++; // Only Increase if there are no matches
        }
        dlCount--;
      }
    } else {
      // a run of nulls only advances the delta
      currentDelta+= dlCount;
      dlCount = 0;
    }
    // Saves the offset even after a null run, where it is unchanged.
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Gives the output room left; only accepted values consume it.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState(){
    // Returns a diagnostic snapshot of the definition-level block state, with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, this.unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes only the page iterator; the vectors passed in are not released here.
    this.pageBlockIterator.close();
  }
}
