/*
 * Reads a plain-encoded time-in-milliseconds column and keeps only the rows that
 * TimeMilliBetweenOCFilter.evaluate accepts, writing each accepted value at the next output index.
 * read pulls definition-level blocks from the PageBlockIterator and passes each defined row to
 * evaluate. evaluate works directly on the values decoder's buffer at a byte offset, which this
 * class advances and stores back. For every written row, deltas records how many input rows were
 * skipped before it, and currentDelta carries that count across calls.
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
import com.quarinex.parquet.reader.filter.TimeMilliBetweenOCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMilliBetweenOCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeMilliBetweenOCFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector values;
  private final NullableTimeMilliVector.Mutator valuesMutator;

  /**
   * Supplies the rangeStart and rangeEnd bounds passed to evaluate.
   */
  private final TimeMilliBetweenOCFilter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;


  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Receives one unpacked bit-packed definition-level block; only the first unpackedDLValuesSize
   * entries are valid.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeMilliBetweenOCFilteringPageReader(TimeMilliBetweenOCFilter filter,
                                               PageBlockIterator pageBlockIterator,
                                               NullableTimeMilliVector values,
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

  @Override
  public int read(int startOutputIndex) {
    // Returns the index after the last written row; the block currently being processed is kept in
    // fields for the next call.
    this.outputIndex = startOutputIndex;
    try {

      while (remainingToProduce() > 0) {

        timer.startBlock();
        //First fill up definition level
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          } else {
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
        }

        // Skips writing when the output is full or the block just read is empty; the loop
        // condition then decides whether to continue.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(values.getField()), outputIndex), e);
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

  /**
   * For bit packed, we know dlCount > 0
   */
  private void writeFromPacked() {
    // The offset is copied locally and stored back with setValueOffset at the end, so the next
    // call resumes at the first unread value.
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      // Only defined rows have a stored value, so null rows never move the offset.
      if (dl == 1) {
        int offsetDelta = TimeMilliBetweenOCFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        // A positive result means the value was accepted and written at outputIndex. Otherwise it
        // was rejected. In both cases the magnitude is how far to advance the offset, which is why
        // the reject branch subtracts it.
        if (offsetDelta > 0) {
          this.deltas.set(outputIndex, currentDelta);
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
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // A block whose entries are all consumed must be replaced before any writing can happen.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * we know dlCount > 0
   */
  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    // We copy this locally. We will write it back at the end.
    int offset = valuesDecoder.getOffset();
    // A run level of 1 means every row is defined, and each row is evaluated in turn; any other
    // level means the whole run is null.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = TimeMilliBetweenOCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // A null run stores no values, so all its rows are counted as skipped in one step and the
      // offset stays unchanged.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // This is 0 or negative once outputIndex reaches maxEvalCount, which ends the read loop.
    return maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // The debug snapshot covers only definition levels, because plain values have no run state of
    // their own.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    this.pageBlockIterator.close();
  }

}
