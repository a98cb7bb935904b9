/*
 * Reads a nullable plain-encoded int column and writes only the non-null rows that
 * IntBetweenCCFilter.evaluate accepts for the filter's rangeStart and rangeEnd. read pulls
 * definition-level blocks, RLE or bit-packed, from the page block iterator. For each 1 level it
 * evaluates the value at the plain decoder's current byte offset, directly in the decoder's
 * underlying buffer. The sign of evaluate's result says whether the row was written and its
 * magnitude how far to move the offset, which is stored back into the decoder after each pass.
 * Block cursors and currentDelta persist in fields, so a capped read resumes where it stopped.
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
import com.quarinex.parquet.reader.filter.IntBetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntBetweenCCFilteringPageReader extends PageReader {

  static final Logger logger =
      LoggerFactory.getLogger(IntBetweenCCFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;

  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;

  private final NullableIntVector values;

  private final NullableIntVector.Mutator valuesMutator;

  private final IntBetweenCCFilter filter;

  private final ColumnDecodingTracer tracer;

  /**
   * Exclusive upper bound on output indexes for read.
   */
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per written row, the number of input rows skipped (null or rejected) just before it.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;

  private int totalDLCount;

  /**
   * Levels left in the current block; zero makes read fetch the next block.
   */
  protected int dlCount;

  /**
   * Rows skipped since the last written row; survives across read calls and is stored into deltas
   * when a row is written.
   */
  protected int currentDelta;

  /**
   * Level repeated by an RLE block; only 1 marks the rows as non-null.
   */
  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];

  protected int unpackedDLValuesSize;

  protected int unpackedDLValuesIndex;

  public IntBetweenCCFilteringPageReader(
      IntBetweenCCFilter filter,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  /**
   * Resumes a partly consumed level block before fetching another, and returns the next free
   * output index; an IOException is rethrown with the column description and the index reached.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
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
        // Skips the write step when a fetched block has no levels or no output room is left.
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

      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.", Describer.describe(this.values.getField()),
              this.outputIndex),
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

  /**
   * Works on a local copy of the decoder's byte offset and stores it back at the end, so the next
   * pass or block continues from the right value. Null levels leave the offset unchanged and only
   * bump currentDelta.
   */
  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    int start = filter.rangeStart;
    int end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        int offsetDelta = IntBetweenCCFilter.evaluate(
            underlying,
            offset,
            start,
            end,
            this.valuesMutator, outputIndex);
        // A positive result means the value was written at outputIndex; otherwise the row was
        // rejected and the negated result is the byte count to skip, so -4 moves the offset
        // forward by 4.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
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

    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * For a run of 1 levels every row has a value, so each step evaluates the next one and moves the
   * offset as writeFromPacked does. Any other run level is treated as all null and charged to
   * currentDelta at once, whatever output room remains.
   */
  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    int start = filter.rangeStart;
    int end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta =
            IntBetweenCCFilter.evaluate(
                underlying,
                offset,
                start,
                end,
                valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // all rle values are null
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Output slots left before maxEvalCount; read and both write paths stop when it reaches zero.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only the definition-level state; value progress lives in the plain decoder's offset.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes the page block iterator; the output and delta vectors are not closed here.
    pageBlockIterator.close();
  }
}
