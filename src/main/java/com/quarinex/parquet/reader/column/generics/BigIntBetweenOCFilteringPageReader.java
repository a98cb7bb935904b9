/*
 * Reads one plain-encoded column of 64-bit integers, walking its definition levels block by block.
 * Each non-null value is tested against the range held by BigIntBetweenOCFilter, and only accepted
 * values are written to the output vector. read fetches a level block from pageBlockIterator
 * whenever dlCount reaches zero and passes it to writeFromRLE or writeFromPacked. Those methods
 * read values straight from the plain decoder's underlying buffer at its current offset and store
 * the advanced offset back, so the decoder and the level fields together let a later call resume
 * mid-block. Each accepted row records in deltas the number of rows skipped since the previous
 * one.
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
import com.quarinex.parquet.reader.filter.BigIntBetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigIntBetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BigIntBetweenOCFilteringPageReader.class);//NOPMD

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntBetweenOCFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per output slot, how many rows (nulls or rejected values) were skipped before the row written
   * there.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  // DL related
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Skipped-row count carried from one accepted row to the next, and across read calls.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Filled by the level decoder in packed mode; only entries below unpackedDLValuesSize are valid.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BigIntBetweenOCFilteringPageReader(BigIntBetweenOCFilter filter,
                                            PageBlockIterator pageBlockIterator,
                                            NullableBigIntVector values,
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
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // Only an exhausted block triggers a fetch; leftovers from an earlier call are finished
        // first.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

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
        }

        // canWrite skips the write step when the output is full, so the block stays pending for
        // the next call.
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
      // Only IOException is wrapped with the column and position; other exceptions pass through
      // unchanged.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
              Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount; // Lead to check if there's more data to get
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
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    // offset is a local copy used by the loop and stored back at the end.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize &&
            remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // Nulls have no stored value, so offset moves only for levels of 1.
      if (dl == 1) {
        // The sign of the result tells whether the value passed, and its magnitude is how far
        // offset advances: a result of n accepts and a result of -n rejects, and both move offset
        // by n.
        final int offsetDelta = BigIntBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
        currentDelta++;
      }
    }
    // Saving the offset lets the next block or call continue from the first unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // Both conditions are needed: the block must have unconsumed levels and the output must have
    // room.
    return remainingToProduce() > 0
        && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // An RLE run of 1 means every row in it is non-null and has a value to test.
    if (rleDLValue == 1) {
      while (dlCount > 0 &&
          remainingToProduce() > 0) {
        final int offsetDelta = BigIntBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // Any other level value is treated as an all-null run and skipped whole without reading
      // values.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Remaining output slots; at zero or less every loop ends.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only level state is reported; the value position lives in the plain decoder.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues,
            1);
  }

  @Override
  public final void close() throws Exception {
    // Only the page iterator is closed; the vectors and filter passed in are not closed here.
    pageBlockIterator.close();
  }
}
