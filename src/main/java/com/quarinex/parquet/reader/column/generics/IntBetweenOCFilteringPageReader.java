/*
 * Reads a plain-encoded int column and keeps only the non-null values that
 * IntBetweenOCFilter.evaluate accepts against filter.rangeStart and filter.rangeEnd.
 * Definition-level blocks, either RLE runs or bit-packed groups, drive the walk. For each non-null
 * row, evaluate writes to the values vector at outputIndex and returns a signed step that moves
 * the read position in the plain-values buffer. Kept rows get their skip count stored in deltas.
 * The buffer position is held in a local during each write call and then stored back into the
 * PlainValuesReader, so the next call continues where this one stopped.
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
import com.quarinex.parquet.reader.filter.IntBetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntBetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(IntBetweenOCFilteringPageReader.class);
  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector values;
  private final NullableIntVector.Mutator valuesMutator;

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  protected final SimpleIntVector deltas; // filtered idx -> idx delta

  private final IntBetweenOCFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected int outputIndex;

  // DL values
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;

  // Delta
  protected int currentDelta; // Overall delta from last outputIndex

  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public IntBetweenOCFilteringPageReader(final IntBetweenOCFilter filter, final PageBlockIterator pageBlockIterator, NullableIntVector values, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      // Stops once maxEvalCount rows exist or the page has no more definition-level blocks, and
      // returns the output index reached.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is read only after the current one is fully used, so a block interrupted by
        // the output limit resumes in the next call.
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

        // Skips writing when the block just read holds no levels or no output room is left.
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
      // Only IOException is wrapped with the column description; runtime exceptions such as the
      // illegal-mode ones propagate unchanged.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(this.totalDLCount, this.unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
  }

  private void writeFromPacked() {
    @SuppressWarnings("resource")
    final PlainValuesReader valuesDecoder = ((PlainValuesReader) pageBlockIterator.getValuesDecoder());

    // The range bounds are read once per call rather than once per row.
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;

    // Starting position in the plain-values buffer; it must be stored back at the end, or the next
    // call would re-read the same values.
    int offset = valuesDecoder.getOffset();
    while(unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex++];
      // Unlike the dictionary reader, dlCount is reduced per level here, keeping it equal to the
      // unread levels left.
      dlCount--;
      if (dl == 1) {
        // A positive result means the value matched, and its size is how far to move the offset; a
        // non-positive result means no match, and the offset moves by its negation.
        int offsetDelta = IntBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) { // Match
          deltas.set(outputIndex, currentDelta); // Delta is written before the index is incremented
          tracer.skippedRecords(currentDelta);

          outputIndex++;
          offset += offsetDelta; // Advance packed data buffer value offsets
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // No match: advance by the negated delta
          currentDelta++;
        }
      } else {
        // A null row has no stored value, so the offset stays put and only the skip count grows.
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    @SuppressWarnings("resource")
    PlainValuesReader valuesDecoder = ((PlainValuesReader) pageBlockIterator.getValuesDecoder());

    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableIntVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // In a run of 1-levels every row has a stored value, so each one is evaluated.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = IntBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) { // Match
          deltas.set(outputIndex, currentDelta); // Delta is written before the index is incremented
          tracer.skippedRecords(currentDelta);

          outputIndex++;
          offset += offsetDelta; // Advance packed data buffer value offsets
          currentDelta = 0;

        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else { // RLE DL == 0
      // A null run consumes no values, so the whole run is added to the delta at once regardless
      // of the output limit.
      currentDelta += dlCount;
      dlCount = 0;
    }
    // Persists the advanced offset so the values decoder stays aligned with the consumed levels.
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState(){
    // Only definition-level state is reported, since plain values are tracked by offset in the
    // values decoder.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the page block iterator is closed; the values and deltas vectors are not released here.
    pageBlockIterator.close();
  }
}
