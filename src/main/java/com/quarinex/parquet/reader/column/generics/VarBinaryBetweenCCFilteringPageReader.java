/*
 * Reads one nullable variable-length binary column chunk stored as plain values, and writes into
 * the output vector only the values that the range filter accepts, packed from the start index.
 * read walks definition-level blocks from the page block iterator. For each level of 1,
 * VarBinaryBetweenCCFilter.evaluate reads the value at the current byte offset of the values
 * decoder's buffer, checks it against filter.rangeStart and filter.rangeEnd, and writes it if it
 * matches. Nulls and rejected rows accumulate in currentDelta, which is stored in deltas beside
 * each written value. The byte offset is saved back to the decoder after each write pass.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryBetweenCCFilteringPageReader extends PageReader {
  static final Logger logger =
      LoggerFactory.getLogger(VarBinaryBetweenCCFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator valuesMutator;
  private final VarBinaryBetweenCCFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each written output slot, holds the number of rows skipped just before it.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Counts the rows skipped since the last written value; the count carries across read calls
   * through the getter and setter.
   */
  protected int currentDelta;
  private int rleDLValue;

  /**
   * Holds the levels of the current bit-packed block, read as 0 for null and 1 for present;
   * entries at or past unpackedDLValuesSize are stale.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarBinaryBetweenCCFilteringPageReader(
      VarBinaryBetweenCCFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableVarBinaryVector values,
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

  /**
   * Returns the index after the last written value; only IOException is wrapped with the column
   * description, and other exceptions pass through unchanged.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // DL state persists in fields, so a block left partly consumed by an earlier call is
        // finished before a new one is read.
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

        // canWrite skips a block that holds no levels and stops writing once the output is full.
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

  /**
   * Each present level evaluates one value and moves the byte offset past it, whether or not the
   * value matches; null levels leave the offset alone.
   */
  private void writeFromPacked() {
    final BinaryPlainValuesReader valuesDecoder =
        (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();

    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    // The byte offset is copied into a local for the loop and written back at the end, so the
    // decoder resumes at the first unread value.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {
        int offsetDelta =
            VarBinaryBetweenCCFilter.evaluate(
                underlying, offset, start, end, valuesMutator, outputIndex);
        // evaluate encodes its result in the sign. A positive return means the value was written
        // and is the number of bytes to advance; otherwise the negated return is the advance. So 9
        // and -9 both move the offset by 9, but only 9 produces output.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset = offset + offsetDelta;
          currentDelta = 0;
        } else {
          offset = offset - offsetDelta;
          currentDelta++;
        }
      } else {
        // A null level has no stored value, so only the skip count grows.
        currentDelta++;
      }
    }

    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final BinaryPlainValuesReader valuesDecoder =
        (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();

    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Only a run value of 1 reads values; any other run value is treated as a run of nulls and
    // added to currentDelta whole, even past remainingToProduce.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta =
            VarBinaryBetweenCCFilter.evaluate(
                underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset = offset + offsetDelta;
          currentDelta = 0;
        } else {
          offset = offset - offsetDelta;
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

  /**
   * Gives how many more values may be written before maxEvalCount; the write loops stop when it
   * reaches 0.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /** Gets the current state of the reader for debugging purpose. */
  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only definition-level state, since values are read straight from the plain buffer
    // without a decoder block.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes only the page block iterator; the output vector and deltas are not released here.
    this.pageBlockIterator.close();
  }
}
