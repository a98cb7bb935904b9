/*
 * Reads a plain-encoded column of doubles and keeps only the non-null values that
 * Float8BetweenCCFilter.evaluate accepts for the filter's rangeStart and rangeEnd; evaluate writes
 * each accepted value at outputIndex. read loads definition-level blocks from pageBlockIterator,
 * and writeFromRLE or writeFromPacked walks the raw value buffer of the PlainValuesReader by byte
 * offset. The advanced offset is stored back with setValueOffset, so a later call continues from
 * the next unread value. As in the dictionary reader, deltas records for each written row how many
 * rows were skipped before it.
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
import com.quarinex.parquet.reader.filter.Float8BetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads from a page and filters using a {@link Float8BetweenCCFilter}.
 */
public class Float8BetweenCCFilteringPageReader extends PageReader {

  static final Logger logger =
      LoggerFactory.getLogger(
          com.quarinex.parquet.reader.column.generics.Float8BetweenCCFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;

  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;

  private final Float8BetweenCCFilter filter;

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
   * Holds the definition levels of one bit-packed block; unpackedDLValuesIndex walks it up to
   * unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float8BetweenCCFilteringPageReader(
      Float8BetweenCCFilter filter,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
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
            break;
          }
        }

        // A write pass runs only if there is output space and unconsumed levels in the current
        // block.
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
              "Error decoding column %s at index %d.",
              Describer.describe(values.getField()), outputIndex),
          e);
    }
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
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    // The range bounds are read once per pass rather than for every value.
    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    // The byte position is kept in a local and written back at the end; without the write-back,
    // the next pass would evaluate the same values again.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;

      if (dl == 1) {
        // A positive result means the value matched and was written, and the result is its byte
        // width; a non-match returns the width negated.
        int offsetDelta =
            Float8BetweenCCFilter.evaluate(
                underlying, offset, start, end, this.valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // a non-matching value reports its width as a non-positive delta
          offset = offset - offsetDelta;
          currentDelta++;
        }
      } else {
        // A null has no bytes in the plain value buffer, so offset stays where it is.
        currentDelta++;
      }
    }

    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * Requires {@link #canWrite()} to be true before calling.
   */
  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A level-1 run means every row has a value, so each row is evaluated and consumes bytes.
    if (rleDLValue == 1) {
      while (this.dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta =
            Float8BetweenCCFilter.evaluate(
                underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // a non-matching value reports its width as a non-positive delta
          offset = offset - offsetDelta;
          currentDelta++;
        }
        this.dlCount--;
      }
    } else {
      // A level-0 run is all nulls: no bytes are consumed and every row counts as skipped.
      this.currentDelta += this.dlCount;
      this.dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Free output slots; when this is zero, every write loop stops, leaving its block state for
    // the next read call.
    return this.maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the definition-level decoder is reported, since plain values keep no block state here.
    return newRLEBPContext(
        "DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing releases the page iterator; the output vector and deltas are left to their owner.
    pageBlockIterator.close();
  }
}
