/*
 * Decodes a plain-encoded date-millisecond column and keeps only the non-null rows that
 * DateMilliGtPotentialCorruptFilter.evaluate accepts against the filter's rangeStart and rangeEnd,
 * writing them to the output vector. read pulls definition-level blocks, run-length or bit-packed,
 * from the page iterator. For each present row, evaluate reads the value at the current byte
 * offset in the values buffer and writes it if it matches. Each written row records in deltas the
 * number of rows skipped before it, tracked in currentDelta across calls. The byte offset is
 * loaded from the values decoder at the start of each write pass and stored back at its end, so
 * the decoder's position always reflects the values consumed.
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
import com.quarinex.parquet.reader.filter.DateMilliGtPotentialCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliGtPotentialCorruptFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliGtPotentialCorruptFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;

  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;

  private final DateMilliGtPotentialCorruptFilter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per-output-row skip counts, followed by the next output slot to fill.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Levels left in the current block; zero triggers reading the next block.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last written row, kept across calls so a skip run can span them.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliGtPotentialCorruptFilteringPageReader(final DateMilliGtPotentialCorruptFilter filter,
                                                        final PageBlockIterator pageBlockIterator,
                                                        final NullableDateMilliVector values,
                                                        final int maxEvalCount,
                                                        final SimpleIntVector deltas,
                                                        final Metrics.ColMetrics metrics,
                                                        final ColumnDecodingTracer tracer) {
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
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the next free output slot once the limit is reached or the page has no more level
    // blocks.
    outputIndex = startOutputIndex;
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

        // Skips writing when the block is empty or the output is already full.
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
      // Only IOException is rewrapped with the column description and index; unchecked exceptions
      // propagate unchanged.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // Plain values sit back to back in one buffer; a local offset walks them and is written back
    // at the end.
    final PlainValuesReader valuesDecoder =  (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      dlCount--;

      if (dl == 1) {
        // positive result: value matched and was written; otherwise the negated result is the bytes to skip
        final int offsetDelta = DateMilliGtPotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        // A match that consumes k bytes returns k and a miss returns -k, so both branches advance
        // offset by k.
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
      } else {
        // A null level has no stored value, so offset stays put and the row only counts as
        // skipped.
        ++currentDelta;
      }
    }

    // Saving the offset lets the next pass or call continue from the first unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder =  (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A run of present values is evaluated row by row; a run of nulls is skipped whole without
    // reading any bytes.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = DateMilliGtPotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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

        --dlCount;
      }
    } else {
      // The null run is added to the skip count entirely even when output is full, since it
      // produces no rows.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Output slots left before maxEvalCount.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the level stream is reported; level values are one bit wide.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes only the page iterator; the vectors passed in are not closed here.
    pageBlockIterator.close();
  }
}
