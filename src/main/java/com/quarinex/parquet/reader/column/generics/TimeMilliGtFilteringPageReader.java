/*
 * Reads plain-encoded TimeMilli values from a Parquet column and keeps only the values that pass a
 * TimeMilliGtFilter. Definition levels (DLs) arrive in blocks that are either RLE or bit-packed.
 * read fetches a new DL block whenever the current one is used up, then hands it to writeFromRLE
 * or writeFromPacked. It stops once maxEvalCount output rows are reached or the blocks run out.
 * The DL position and currentDelta are fields, so a block left half-done resumes on the next read
 * call, and the value byte offset is saved back into the PlainValuesReader after each write.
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
import com.quarinex.parquet.reader.filter.TimeMilliGtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMilliGtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeMilliGtFilteringPageReader.class);
  @SuppressWarnings("unused")
  private static ComparableBinary FOR_IMPORT = null;
  @SuppressWarnings("unused")
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector values;
  private final NullableTimeMilliVector.Mutator valuesMutator;
  private final TimeMilliGtFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  protected int outputIndex; // the next row of values to write to

  private int currentMode;
  private int totalDLCount;
  /**
   * Counts the DLs not yet consumed in the current block; zero makes read fetch the next block.
   */
  protected int dlCount; // 0<=dlCount<=totalDLCount
  /**
   * Rows (nulls or rejected values) seen since the last row written, carried across read calls.
   */
  protected int currentDelta;
  private int rleDLValue; // meaningful when currentMode is RLE
  /**
   * Holds the current bit-packed DL block; unpack returns how many entries it filled.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize; // meaningful when currentMode is bit-packed
  protected int unpackedDLValuesIndex; // meaningful when currentMode is bit-packed

  public TimeMilliGtFilteringPageReader(TimeMilliGtFilter filter, PageBlockIterator pageBlockIterator,
                                        NullableTimeMilliVector values, int maxEvalCount, SimpleIntVector deltas,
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

  @Override
  public int read(int startOutputIndex) {
    // The returned outputIndex minus startOutputIndex is the number of rows written by this call.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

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
            // With no blocks left the loop ends early, so fewer than maxEvalCount rows may be
            // returned.
            break;
          }
        }

        // A freshly read block can report zero DLs; canWrite skips writing then and the loop moves
        // on to the next block.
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
        Describer.describe(this.values.getField()),
        this.outputIndex),
        e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    // The index restarts at 0 so writeFromPacked walks the new block from its first entry.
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

  // Exactly one of the following methods is invoked for each DL column block (or partial block).
  // They rely on the current-state fields, and update them.

  private void writeFromPacked() {
    // The offset comes from the decoder, so reading continues where the previous block or call
    // stopped.
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // The loop stops at the end of the block or when output is full; leftover DLs stay in dlCount
    // and unpackedDLValuesIndex for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // Only non-null rows (DL 1) have a stored value to consume; null rows just add to the skip
      // count.
      if (dl == 1) {
        // A positive return means the value passed and gives the bytes to advance; a non-positive
        // one means it failed, and its negation is the advance, so for example 4 and -4 both move
        // offset by 4.
        final int offsetDelta = TimeMilliGtFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // If two nulls and one rejected value came before this passing row, its delta is 3; the
          // count then resets to 0.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);

          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // offsetDelta is <= 0.
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // Saving the offset lets the next block or read call start at the next unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // An RLE run with DL 1 is all non-null; any other value makes the whole run null.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = TimeMilliGtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);

          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // offsetDelta is <= 0.
          currentDelta++;
        }

        dlCount--;
      }
    } else {
      // Null rows store no values, so the remaining run is counted as skipped in one step and the
      // offset is left unchanged.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // maxEvalCount is an exclusive bound on outputIndex, so at equality nothing more is produced.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the DL state is reported; the value position is kept in the values decoder.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
