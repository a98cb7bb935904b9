/*
 * Decodes a plain-encoded variable-length string column and keeps only the values that
 * VarCharLtFilter.evaluate accepts against the filter's range bounds, writing them into the values
 * vector. read fetches definition-level blocks from the page block iterator and passes each to
 * writeFromRLE or writeFromPacked, which walk the value bytes directly in the values decoder's
 * buffer and store the advanced offset back when done. Levels, indexes and currentDelta are
 * fields, so a partly consumed block resumes on the next read call, and deltas records for each
 * emitted row how many rows were skipped before it.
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
import com.quarinex.parquet.reader.filter.VarCharLtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarCharLtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarCharLtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector values;
  private final NullableVarCharVector.Mutator valuesMutator;
  private final VarCharLtFilter filter;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive upper bound on outputIndex for each read.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  // DL
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Levels of the current packed block, read through unpackedDLValuesIndex up to
   * unpackedDLValuesSize; no non-null count is kept, since nulls consume no value bytes here.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarCharLtFilteringPageReader(
    VarCharLtFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableVarCharVector values,
    int maxEvalCount, SimpleIntVector deltas,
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
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // dl
        if (dlCount == 0) {
          // When the iterator has no block left the loop ends, and fewer rows than requested may
          // be returned.
          if (pageBlockIterator.hasNextBlock()) {
            this.currentMode = pageBlockIterator.readNextBlock();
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
            // no more pageBlocks
            break;
          }
        }
        // Skips writing when the new block is empty or the output is already full.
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
      // Exclusive end of the rows written.
      return outputIndex;
    } catch (IOException e) {
      // Only IOException is wrapped with the column description; runtime exceptions propagate
      // unchanged.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    //the decoder tells us the block size here
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);

    //number of decoded definition values
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;

    final ArrowBuf buffer = valuesDecoder.getUnderlying();
    final NullableVarCharVector.Mutator mutator = valuesMutator;
    // Resumes at the decoder's current byte offset; setValueOffset at the end stores it back so
    // the next block or call continues from there.
    int offset = valuesDecoder.getOffset();

    while ((unpackedDLValuesIndex < unpackedDLValuesSize && (remainingToProduce() > 0))) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {
        // The sign of the result tells whether the value passed and was written at outputIndex,
        // and the magnitude is how many bytes it took, so both branches move offset forward; e.g.
        // -7 means a 7-byte entry was rejected and offset grows by 7.
        final int offsetDelta = VarCharLtFilter.evaluate(buffer, offset, start, end, mutator, outputIndex);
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
      } else {
        // Null rows have no bytes in the value stream, so only the skip count changes.
        currentDelta++;
      }
    }

    // Runs even when the loop stops early, so the next call does not reread values already
    // consumed.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return (remainingToProduce() > 0) && (dlCount > 0);
  }

  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;

    final ArrowBuf buffer = valuesDecoder.getUnderlying();
    final NullableVarCharVector.Mutator mutator = valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A level of 1 for the run means every row has a value to evaluate.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = VarCharLtFilter.evaluate(buffer, offset, start, end, mutator, outputIndex);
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
      // ignore the values for null fields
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
    // Only definition-level state is reported, with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes the page block iterator only; the vectors are not closed here.
    pageBlockIterator.close();
  }

}
