/*
 * Reads one plain-encoded date-millisecond column page and keeps only the values that
 * DateMilliBetweenOCFilter.evaluate accepts against the filter's range. Definition-level blocks
 * come from the page block iterator as RLE runs or bit-packed arrays. Only non-null entries are
 * passed to evaluate, which reads the value straight from the values decoder's buffer. The deltas
 * vector records, at each kept value's slot, how many records were skipped before it. Block state
 * and the running delta are fields, and the buffer offset is written back to the decoder, so a
 * later read call resumes where this one stopped.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenOCFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenOCFilteringPageReader.class);

  @SuppressWarnings("unused")
  private static ComparableBinary FOR_IMPORT = null;
  @SuppressWarnings("unused")
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;

  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  /**
   * Supplies the rangeStart and rangeEnd bounds passed to evaluate.
   */
  private final DateMilliBetweenOCFilter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  /**
   * Next output slot to fill; read starts it at startOutputIndex and returns it.
   */
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta; // Keeps track of indexes for skipped records
  private int rleDLValue;
  /**
   * Levels of the current bit-packed block, walked by unpackedDLValuesIndex up to
   * unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliBetweenOCFilteringPageReader(DateMilliBetweenOCFilter filter, PageBlockIterator pageBlockIterator,
      NullableDateMilliVector values, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics,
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
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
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
            // No blocks remain, so fewer than maxEvalCount values may be returned.
            break;
          }
        }
        // need this statement to ensure next rle/packed encodings are read
        // even if there are no values to populate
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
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
    // The values decoder must be a PlainValuesReader, as values are read directly at a byte offset
    // in its buffer.
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    // The offset is a local copy while looping and is stored back after the loop, so the decoder's
    // position covers every value read.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      if (dl == 1) {
        // The sign of the result tells the outcome: positive means the value was kept and written
        // at outputIndex, and negative means it was rejected. Its magnitude is how far the offset
        // moves in both cases.
        int offsetDelta = DateMilliBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // For example, a result of -8 moves the offset forward by 8 bytes past the rejected
          // value.
          offset -= offsetDelta; // it's negative
          currentDelta++;
        }
      } else {
        // A null has no bytes in the plain buffer, so only the delta changes.
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // Blocks whose levels are all used, or a full output, skip the write step.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = DateMilliBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // it is negative
          currentDelta++;
        }
        --dlCount;
      }
    } else {
      // A run of level 0 is all nulls: the whole run is added to the delta, and the buffer offset
      // stays where it is.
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
    // Diagnostic snapshot of the definition-level decoder only, since the plain values have no run
    // state.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing the reader closes the page block iterator it owns.
    pageBlockIterator.close();
  }
}
