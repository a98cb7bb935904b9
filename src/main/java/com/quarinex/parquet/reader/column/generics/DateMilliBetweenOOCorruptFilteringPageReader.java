/*
 * Decodes one plain-encoded date-millisecond column, applies a range filter row by row and writes
 * only the passing values into a NullableDateMilliVector. read pulls level blocks from the
 * PageBlockIterator, as RLE runs or bit-packed arrays. For each present row it hands the raw value
 * buffer and the current byte offset to DateMilliBetweenOOCorruptFilter.evaluate, which both tests
 * and writes. Null and rejected rows add to currentDelta, and each written row stores in deltas
 * the count skipped before it. Level state is kept in fields and the value offset in the values
 * decoder, so a later read call resumes where the last one stopped.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenOOCorruptFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenOOCorruptFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenOOCorruptFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output row, the number of input rows skipped before it, set at the same index as the
   * written value.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Levels of the current packed block with a cursor; only the first unpackedDLValuesSize entries
   * belong to that block.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliBetweenOOCorruptFilteringPageReader(DateMilliBetweenOOCorruptFilter filter,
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

  /**
   * Fills values from startOutputIndex until maxEvalCount is reached or the blocks run out, then
   * returns the next free index. A new level block is read only once dlCount is zero, and canWrite
   * guards the write step so that an empty block or a full output writes nothing. Only IOException
   * is wrapped with the field and the index; other exceptions pass through unchanged.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();

            // mode 0 is an RLE run, mode 1 is a bit-packed block
            switch (currentMode) {
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            // we have no more data
            break;
          }
        }

        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_PACKED:
              writeFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE:
              writeFromRLE();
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
   * The sign of the result from evaluate tells whether the row passed. A positive result means the
   * row was written and the offset moves forward by that amount; zero or negative means it was
   * rejected and the offset moves forward by its magnitude. Either way the value is consumed: for
   * example, offset 16 with results +8 then -8 ends at 32. Null rows (level 0) have no stored
   * value and leave the offset unchanged.
   */
  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        int offsetDelta = DateMilliBetweenOOCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }

    // Saving the offset back lets the next block or read call continue from the first unread
    // value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * A run of level 1 evaluates one stored value per row under the same sign rule as the packed
   * case; any other level skips the whole run, adding dlCount to currentDelta without moving the
   * offset.
   */
  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = DateMilliBetweenOOCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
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
   * Output slots still free; at zero every loop stops, and the leftover block state waits for the
   * next call.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * A diagnostic snapshot of the level stream only; the plain values stream keeps its position
   * inside the decoder.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  /**
   * Closes only the page iterator; the vectors passed in are not closed here.
   */
  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
