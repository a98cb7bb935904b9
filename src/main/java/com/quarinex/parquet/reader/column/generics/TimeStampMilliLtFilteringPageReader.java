/*
 * Decodes one Parquet page of millisecond timestamps block by block and keeps only the values that
 * pass the less-than range filter, writing them into an Arrow vector. read() pulls
 * definition-level blocks, run-length or bit-packed, from the page block iterator and hands each
 * to writeFromRLE or writeFromPacked, which run TimeStampMilliLtFilter.evaluate on the plain value
 * buffer. Each emitted row gets a deltas entry counting the null or rejected rows passed over
 * since the previous emitted row. The owning column reader sets currentDelta before each read call
 * and reads it back afterwards, so the skip count carries across pages. Block and offset state
 * persists between calls, so one page can be drained over several batches.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliLtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliLtFilteringPageReader extends PageReader {

  @SuppressWarnings("unused")
  static final Logger logger = LoggerFactory.getLogger(TimeStampMilliLtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector                          values;
  private final NullableTimeStampMilliVector.Mutator                  valuesMutator;
  private final TimeStampMilliLtFilter                                filter;
  private final ColumnDecodingTracer                     tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Shared with the column reader; slot i holds how many rows were skipped, as nulls or filter
   * rejects, just before output row i.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  /**
   * Mode of the current definition-level block, RLEBPDecoder.MODE_RLE or MODE_PACKED; it picks
   * which write method consumes the block.
   */
  private int currentMode;

  private int totalDLCount;
  /**
   * Definition levels not yet consumed in the current block; zero makes read() fetch the next
   * block before writing.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last emitted row; it is reset to zero on each emit and handed back
   * through getCurrentDelta.
   */
  protected int currentDelta;

  /**
   * Repeated level of an RLE block; 1 marks a run of present values and any other value a run of
   * nulls.
   */
  private int rleDLValue;

  /**
   * Holds the levels of a bit-packed block, and unpackedDLValuesIndex walks it up to
   * unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeStampMilliLtFilteringPageReader(TimeStampMilliLtFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableTimeStampMilliVector values, int maxEvalCount,
      SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    super();

    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;

    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;

  }

  @Override
  public void setCurrentDelta(final int currentDelta) {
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
        // A block is fetched only once the previous one is fully consumed, so a block left
        // half-read when the batch filled up is resumed on the next call.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            this.currentMode = pageBlockIterator.readNextBlock();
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
            // No blocks remain, so the page is exhausted; the caller notices because the returned
            // index did not move.
            break;
          }
        }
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
      // I/O errors surface unchecked, tagged with the column description and the output index
      // reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // unpack fills the array with this block's levels and returns how many it wrote.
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
   * A level of 1 means a stored value to evaluate, while any other level is a null that takes no
   * space in the value buffer, so for it only currentDelta grows.
   */
  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long startPoint = filter.rangeStart;
    final long endPoint = filter.rangeEnd;
    final ArrowBuf buffer = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator outputMutator = valuesMutator;
    int offset = valuesDecoder.getOffset();
    int offsetDelta;

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {
        // A positive result means the value passed and was written at outputIndex, and a
        // non-positive one means it was rejected; either way offset advances by the absolute value
        // of the result.
        offsetDelta  = TimeStampMilliLtFilter.evaluate(buffer, offset, startPoint, endPoint, valuesMutator,
            outputIndex);
      } else {
        currentDelta++;
        continue;
      }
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
    }
    // Saving the offset lets the next write call, on this or a later block, resume at the first
    // unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  /**
   * Same pass and skip bookkeeping as writeFromPacked, applied to one run-length block whose
   * single level covers every row in it.
   */
  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long startPoint = filter.rangeStart;
    final long endPoint = filter.rangeEnd;
    final ArrowBuf buffer = valuesDecoder.getUnderlying();
    final NullableTimeStampMilliVector.Mutator outputMutator = valuesMutator;
    int offset = valuesDecoder.getOffset();
    int offsetDelta;
    if (rleDLValue == 1) { // Block of values to decode.
      while (dlCount > 0 && remainingToProduce() > 0) {
        offsetDelta = TimeStampMilliLtFilter.evaluate(buffer, offset, startPoint, endPoint, outputMutator,
            outputIndex);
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
    } else { // DL of 0, meaning constant null
      // The whole null run is skipped at once: with currentDelta at 3 and a run of 5, currentDelta
      // becomes 8 and the block is done.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Free output slots left in the batch; maxEvalCount bounds the index, not the number of rows
   * written in this call.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level block state (mode, counts and RLE value) as a map for
    // diagnostics.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }


  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }

}
