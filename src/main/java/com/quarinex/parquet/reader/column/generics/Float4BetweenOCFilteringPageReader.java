/*
 * Reads a plain-encoded float column and keeps only the values accepted by a range filter,
 * recording for each kept row how many records were dropped before it. read pulls definition-level
 * blocks from the page block iterator, and writeFromRLE or writeFromPacked walks them. For each
 * non-null value they hand its byte position in the values decoder's buffer to
 * Float4BetweenOCFilter.evaluate, together with the output mutator and index. The sign of
 * evaluate's result says whether the row was kept, and its magnitude moves the byte offset, which
 * is stored back in the decoder after each pass. Block state and currentDelta persist in fields
 * across read calls.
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
import com.quarinex.parquet.reader.filter.Float4BetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float4BetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4BetweenOCFilteringPageReader.class);

  /**
   * Holds, for each output row, the number of records dropped (null or rejected) since the
   * previous kept row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final Float4BetweenOCFilter filter;
  private final ReaderTimer timer;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;

  private final int maxEvalCount;

  private final ColumnDecodingTracer tracer;

  /**
   * Holds one unpacked definition-level block; the unpack call returns how many entries it filled.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Counts the records dropped since the last kept row; it is reset to zero on each write and
   * carried across calls and blocks.
   */
  protected int currentDelta;
  private int rleDLValue;

  public Float4BetweenOCFilteringPageReader(Float4BetweenOCFilter filter, PageBlockIterator pageBlockIterator,
                                            NullableFloat4Vector values, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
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
    // maxEvalCount is an exclusive end index, so output stops at index maxEvalCount whatever the
    // start.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();


        // A new block is fetched only after the last one is used up, and an exhausted iterator
        // ends the read early.
        if (dlCount == 0) {
          //read next block
          if (pageBlockIterator.hasNextBlock()) {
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

          } else {
            break;
          }
        }

        // Skips writing when the fetched block is empty or no output room is left.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder defLevelDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = defLevelDecoder.unpack(unpackedDLValues);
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

    // convert to primitive values for fast execution.
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    // Values are read straight from the decoder's buffer at a local offset, which is written back
    // at the end so the next pass resumes at the first unread value.
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {   // non-null
        // A positive result means the value was kept and gives the byte advance; a non-positive
        // result means it was rejected and its negation is the advance, so results of 4 and -4
        // both move the offset by 4.
        int offsetDelta = Float4BetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
        }
      } else {
        // Nulls occupy no bytes in the plain values stream, so the offset does not move for them.
        currentDelta += 1;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();


    // A run of level 1 means every entry has a value; any other run value is treated as all null
    // and skipped in one step, without moving the offset or checking the output room.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {   // non-null values
        int offsetDelta = Float4BetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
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
    // Reports only the definition-level state; the plain value offset lives in the values decoder.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes only the page block iterator.
    pageBlockIterator.close();
  }
}
