/*
 * Decodes one plain-encoded DOUBLE page while applying a range filter, writing only matching
 * values into the output vector. read drives a loop that pulls definition-level blocks from the
 * PageBlockIterator, either run-length or bit-packed, and then walks them. Present values are
 * tested against the filter straight from the page buffer, while nulls and rejected values
 * increase currentDelta. For each kept value, deltas records how many rows were passed over since
 * the previous kept value. Decoding state (remaining levels, position in the unpacked array, value
 * offset) persists between calls, so a call that fills the batch resumes exactly where it stopped
 * on the next call.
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
import com.quarinex.parquet.reader.filter.Float8BetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Column filtering page reader that optimizes for DOUBLE columns.
 */
public class Float8BetweenCOFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(Float8BetweenCOFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;
  private final Float8BetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Parallel to the output: entry i holds the number of page rows skipped just before output row
   * i, and it is shared with the owning column reader.
   */
  protected final SimpleIntVector deltas;
  /**
   * Next slot to fill in values and deltas; read sets it, and it advances only when a value passes
   * the filter.
   */
  protected int outputIndex;

  // definition level handling
  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; zero means a new block must be read
   * before anything can be written.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last kept value, passed in from and handed back to the column reader
   * through setCurrentDelta and getCurrentDelta so the count spans page boundaries.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int unpackedDLValues[] = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float8BetweenCOFilteringPageReader(
    Float8BetweenCOFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableFloat8Vector values,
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
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(final int startOutputIndex) {
    // The loop ends when maxEvalCount is reached or the page has no more blocks; a new block is
    // read only once all levels of the previous one are consumed, so a partly used block survives
    // across calls.
    for (outputIndex = startOutputIndex; remainingToProduce() > 0;) {

      try {
        timer.startBlock();

        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            // new block read
            currentMode = pageBlockIterator.readNextBlock();

            // mode 0 = RLE, mode 1 = bit-packed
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
            // The page is exhausted, and returning an unchanged outputIndex tells the caller to
            // move on to the next page.
            break;
          }
        }

        if (canWrite()) {
          // attempt to write on the same iteration as read to improve cache hits
          // since potentially compressed data has been read in the prior call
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
      } catch (IOException ie) {
        // An IOException from block reads is rethrown unchecked, with the field and output
        // position for context.
        throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), ie);
      }
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills unpackedDLValues and returns how many levels it wrote; the read index restarts
    // at zero for the new block.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    unpackedDLValuesSize = totalDLCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    // A run-length block carries one level for all its rows, so only the count and that single
    // value are kept.
    this.rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    double start = filter.rangeStart;
    double end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    // Byte position of the next plain value in the page buffer; it is held in a local for the loop
    // and stored back at the end.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];

      unpackedDLValuesIndex++;
      --dlCount;

      // Level 1 means a value is present in the page; other levels are nulls that occupy no bytes,
      // so only currentDelta grows. A positive result from evaluate means the value was kept and
      // the offset advances by it; otherwise the offset advances by its negation, so a result of
      // -8 moves it 8 bytes forward and counts one skipped row.
      if (dl == 1) {
        int offsetDelta = Float8BetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Example: a null, then a rejected value, then a match leaves currentDelta at 2, which
          // is stored at this outputIndex before currentDelta resets to 0.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        ++currentDelta;
      }
    }

    // Writing the offset back lets the next block, or the next read call, continue from the
    // correct value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return (remainingToProduce() > 0) && (dlCount > 0);
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    double start = filter.rangeStart;
    double end = filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = Float8BetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
        --dlCount;
      }
    } else {
      // A run of nulls consumes no value bytes, so the whole run is counted as skipped at once.
      currentDelta = currentDelta + dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Room left in the batch; it reaches zero when outputIndex equals maxEvalCount.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of the definition-level decoding state: mode, block size, remaining levels, run
    // value and unpacked levels.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Releases the page's block iterator; the column reader calls this once the page yields no
    // more output.
    pageBlockIterator.close();
  }

}
