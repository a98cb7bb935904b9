/*
 * Decodes a plain-encoded DateMilli column and writes into the output vector only the non-null
 * values that the range filter accepts, recording in deltas how many records were skipped before
 * each kept value. read walks definition-level blocks, which are either RLE runs or bit-packed
 * arrays, and writes from each one until maxEvalCount is reached or no blocks remain. Values are
 * taken from the PlainValuesReader's underlying buffer at a byte offset that is saved back after
 * every write call, so the next call resumes at the first unread value. currentDelta carries skip
 * counts across blocks and across read calls.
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
import com.quarinex.parquet.reader.filter.DateMilliGteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling dictionary independent filtering for DateMilli column.
 */
public class DateMilliGteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(DateMilliGteFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliGteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  /**
   * Next slot in values and deltas; read resets it to its start index and returns its final value.
   */
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Records seen since the last accepted value, whether null or rejected by the filter; it
   * survives across read calls so that a skip run crossing a batch boundary is charged to the next
   * kept value.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Holds one bit-packed definition-level block, each entry 0 for null or 1 for present.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliGteFilteringPageReader(DateMilliGteFilter filter,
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
   * Returns startOutputIndex plus the number of accepted values; for example, a start of 0 with 10
   * accepted values returns 10.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      /*
       * There are several important variables for this reader implementation to track:
       * - Current block mode (RLE or BPACKED)
       * - Number of remaining DLs to process (in a previous batch)
       * - Number of total DLs per block per mode (RLE or BPACKED)
       * - Mode specific block state:
       *   - RLE: the repeated DL value (0 or 1)
       *   - BPACKED: integer array of unpacked values.
       */
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A fresh block is fetched only when the current one is fully consumed, so a block left
        // partly read by an earlier call is finished first.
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
            // The result can stay below maxEvalCount when the page runs out of blocks.
            break; // Break if no blocks to read
          }
        }

        // Skips writing when a newly read block holds zero levels.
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
    // unpack fills the array and returns how many levels it wrote.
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
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;

      if (dl == 1) {
        // A positive result means the value was accepted and written at outputIndex; otherwise it
        // was rejected. Either way the offset then moves forward by the result's magnitude, so a
        // result of 8 and a result of -8 both advance the offset by 8 bytes.
        final int offsetDelta = DateMilliGteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);

          outputIndex++;
          offset += offsetDelta; // move offset forward by delta
          currentDelta = 0;

        } else {
          offset -= offsetDelta; // rejected value: advance by the negated delta
          ++currentDelta;
        }
      } else {
        // A null level consumes no bytes from the values buffer and only adds to the skip count.
        ++currentDelta;
      }
    }

    // Stores the advanced offset so the next block or the next read call continues at the right
    // value.
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * True only when output room remains and the current block still has unconsumed levels.
   */
  private boolean canWrite() {
    // return true if there are values to write and dl count is not zero
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A run of 1 means every record in the run is present and each one consumes one value from the
    // buffer.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = DateMilliGteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);

          outputIndex++;
          offset += offsetDelta; // inc offset with offsetDelta
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // rejected value: advance by the negated delta
          ++currentDelta;
        }

        --dlCount;
      }
    } else {
      // An all-null run is charged to the skip count in full and consumes no bytes; for example, a
      // dlCount of 100 with a currentDelta of 3 gives 103. The output limit is not checked here
      // because no output is produced.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Returns the remaining values to decode for the current read request.
   *
   * @return remaining values to decode
   */
  protected int remainingToProduce() {
    // maxEvalCount is an absolute index limit, so starting at 1000 with a limit of 4096 leaves
    // room for 3096 values.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only the definition-level decoder state, because the plain values carry no block
    // state.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing releases the page block iterator.
    pageBlockIterator.close();
  }
}
