/*
 * Reads plain-encoded timestamp pages and keeps only the values that a range filter accepts. read
 * walks definition-level blocks, in RLE or bit-packed form, from the page block iterator. For each
 * present row, it asks TimeStampMilliGt96Filter.evaluate to test the raw bytes at the current
 * values offset against the filter's rangeStart and rangeEnd. Kept rows advance outputIndex and
 * record in deltas the rows skipped since the previous kept row. The values offset is written back
 * to the plain reader after each block pass, so the next pass or call continues from the right
 * byte.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliGt96Filter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliGt96FilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliGt96FilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector values;
  private final NullableTimeStampMilliVector.Mutator valuesMutator;
  private final TimeStampMilliGt96Filter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  /**
   * Next output slot to fill; read starts it at the caller's index and returns it when done.
   */
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Levels still unconsumed in the current block; a non-zero value after a call lets the next call
   * resume the same block.
   */
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;


  public TimeStampMilliGt96FilteringPageReader(TimeStampMilliGt96Filter filter, PageBlockIterator pageBlockIterator,
      NullableTimeStampMilliVector values, int maxEvalCount,
      SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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
            break; // There are no more definition levels to process
          }
        }

        // The write step runs only when there is output room and the current block has levels
        // left.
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
   * Using all the available {DL}-values, will read using:
   * - input of plain {x96, values} sequence
   * - output of {x96} values that pass the filter
   * Increasing the delta when a value is skipped
   * Setting delta to zero when a value is retained
   */
  private void writeFromPacked() {
    // The page's values decoder must be a PlainValuesReader here, since the raw buffer and byte
    // offset are read from it directly.
    final PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    final long rangeStart = filter.rangeStart;
    final long rangeEnd   = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

    // The byte offset is held locally for the loop and stored back below, so it stays in step with
    // the levels consumed.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;

      // Nulls have no bytes in the plain values stream, so only a present row moves the offset.
      if (dl == 1) {
        // a positive result means the value was kept; otherwise its negation is the bytes to skip
        int offsetDelta = TimeStampMilliGt96Filter.evaluate(underlying, offset, rangeStart, rangeEnd, this.valuesMutator, outputIndex);
        // Only a kept value advances outputIndex; after a rejection the next evaluation targets
        // the same output slot.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);

          tracer.skippedRecords(currentDelta);

          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // A skip result is negative, so subtracting it moves forward. For example, a return of
          // -12 advances the offset by 12, just as a kept return of 12 does.
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        ++currentDelta;
      }
    }

    // Storing the offset back lets the next block pass or read call read the following value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    final long rangeStart = filter.rangeStart;
    final long rangeEnd   = filter.rangeEnd;

    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // An RLE level of 1 means every row in the run is present and must be evaluated. Any other
    // level makes the run all nulls, which are added to the delta without reading bytes.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = TimeStampMilliGt96Filter.evaluate(underlying, offset, rangeStart, rangeEnd, valuesMutator, outputIndex);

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
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Output room left; with a limit of 100 and outputIndex 97 it is 3.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Debug snapshot of the definition-level decoder state only, with a bit width of 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
