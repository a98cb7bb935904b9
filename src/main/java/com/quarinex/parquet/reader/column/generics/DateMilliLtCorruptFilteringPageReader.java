/*
 * Decodes a plain-encoded column of millisecond dates and filters it as it goes, writing only
 * values that pass a comparison against the filter's rangeStart and rangeEnd into the output
 * vector. Each read call walks definition-level blocks from the page block iterator. For every
 * non-null level, DateMilliLtCorruptFilter.evaluate tests the value at the current byte offset of
 * the plain values buffer and, on a match, writes it at outputIndex. Skipped rows, both nulls and
 * rejected values, are counted in currentDelta and stored in the deltas vector beside each written
 * row. The byte offset is kept in the values reader between calls, and partial blocks carry over
 * to the next read call.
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
import com.quarinex.parquet.reader.filter.DateMilliLtCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliLtCorruptFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliLtCorruptFilteringPageReader.class);

  // Properties
  // ----------

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliLtCorruptFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per written row, the number of source rows skipped just before it.
   */
  protected final SimpleIntVector deltas;

  // State
  // -----

  protected int outputIndex;

  // Current mode
  private int currentMode;
  private int totalDLCount;
  /**
   * Entries left in the current level block; zero makes read fetch the next block.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last written row, carried across read calls.
   */
  protected int currentDelta;

  // RLE
  private int rleDLValue;

  // BitPackedValues
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  // Constructor
  // -----------

  public DateMilliLtCorruptFilteringPageReader(DateMilliLtCorruptFilter filter, PageBlockIterator pageBlockIterator,
                                               NullableDateMilliVector values, int maxEvalCount, SimpleIntVector deltas,
                                               Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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

  // Read Implementation
  // -------------------

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // Ends when the output reaches maxEvalCount or the page runs out of blocks, returning the
      // next free output index.
      for (; remainingToProduce() > 0; ) {

        timer.startBlock();

        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          } else {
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
          }
          timer.count(currentMode, dlCount);
        }

        // Skips the write step when the block has no entries left or there is no output room.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
              Describer.describe(values.getField()), outputIndex), e);
    }
  }

  // DL
  // --

  // BitPacked

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  // RLE

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  // Values
  // ------

  // BitPacked

  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    // Values are read straight from the plain reader's buffer at a local offset. The offset is
    // written back with setValueOffset after the loop, so the next call resumes at the right
    // value.
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      if (dl == 1) {
        // The sign of the result marks the outcome: positive means the value was kept and written,
        // otherwise it was rejected, and either way the offset moves by its magnitude. Example:
        // from offset 0, a return of 8 sets offset to 8 and writes a row; a following return of -8
        // moves offset to 16 and raises currentDelta by 1.
        final int offsetDelta = DateMilliLtCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
        }
      } else {
        // The offset is not advanced for nulls, as plain pages store only non-null values.
        currentDelta += 1;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  // RLE

  private boolean canWrite() {
    // Both conditions must hold: room left in the output and entries left in the current block.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run of level 1 holds only non-null values, each evaluated in turn; any other run level is
    // treated as a run of nulls.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = DateMilliLtCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
        }
        --dlCount;
      }
    } else {
      // A null run produces no output, so it is skipped whole regardless of the room left.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  // Misc
  // ----

  protected int remainingToProduce() {
    // Output room left under the absolute bound maxEvalCount.
    return maxEvalCount - outputIndex;
  }

  // State
  // -----

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only the level-decoder state; the value offset lives in the values reader.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes the page block iterator; the output and deltas vectors are not released here.
    pageBlockIterator.close();
  }
}
