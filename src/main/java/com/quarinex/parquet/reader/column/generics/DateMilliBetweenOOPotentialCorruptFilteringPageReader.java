/*
 * Decodes a plain-encoded column of date-millisecond values, tests each non-null value with
 * DateMilliBetweenOOPotentialCorruptFilter.evaluate against the filter's rangeStart and rangeEnd,
 * and writes matches into the output vector with no gaps. read walks definition-level runs from
 * pageBlockIterator. For each non-null entry, the value is evaluated at the current offset in the
 * values decoder's buffer, and the advanced offset is stored back with setValueOffset after each
 * write pass, so the next pass resumes where this one stopped. currentDelta counts the nulls and
 * non-matching rows since the last written row and is recorded in deltas at each output index.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOPotentialCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenOOPotentialCorruptFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenOOPotentialCorruptFilteringPageReader.class);
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenOOPotentialCorruptFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  /**
   * This is the next output slot to fill; it is reset to the caller's start index at each read
   * call.
   */
  protected int outputIndex;

  // DL
  private int currentMode;
  private int totalDLCount;
  /**
   * Counts the definition-level entries of the current run not yet consumed; at 0, read loads the
   * next block.
   */
  protected int dlCount;
  /**
   * Counts the rows skipped since the last written row; callers can carry it between readers
   * through setCurrentDelta and getCurrentDelta.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  /**
   * This is the number of valid entries in unpackedDLValues for the current packed run.
   */
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliBetweenOOPotentialCorruptFilteringPageReader(DateMilliBetweenOOPotentialCorruptFilter filter,
                                                     PageBlockIterator pageBlockIterator,
                                                     NullableDateMilliVector values,
                                                     int maxEvalCount,
                                                     SimpleIntVector deltas,
                                                     Metrics.ColMetrics colMetrics,
                                                     ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = values.getMutator();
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
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE: // RLE run
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED: // bit-packed run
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

        // Writing is skipped when the output is full or the current run is empty, and the loop
        // condition then ends or refills.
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

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesSize = this.totalDLCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // This reader needs the page's values decoder to be a PlainValuesReader, because it reads raw
    // values from its buffer at an offset.
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;

    // A local copy of the read offset is advanced per value and written back once at the end of
    // the pass.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // The sign of the result encodes the outcome and its size the advance: for example, 8
        // means a match with the offset moved by 8, and -8 means no match with the offset still
        // moved by 8.
        final int offsetDelta = DateMilliBetweenOOPotentialCorruptFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // MATCH
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // NO MATCH;
          offset -= offsetDelta;
          currentDelta++;
        }
        continue;
      }
      // null
      currentDelta++;
    }
    // Storing the offset back lets the next pass, or the next read call, continue from the first
    // unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // A run value of 1 means every entry in the run is non-null, and any other value is treated as
    // a run of nulls.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = DateMilliBetweenOOPotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // MATCH
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // NO MATCH;
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // the run length of nulls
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
    // Only definition-level state is reported, at bit width 1, because values are read straight
    // from the buffer.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues,
        1);
  }

  @Override
  public final void close() throws Exception {
    // Closing the iterator releases the page data that both decoders read from.
    pageBlockIterator.close();
  }

}
