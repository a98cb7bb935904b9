/*
 * Reads a plain-encoded float column and writes only the records that pass a Float4LtFilter range
 * check. read pulls definition-level blocks from the page block iterator as RLE runs or bit-packed
 * arrays. For each non-null record the write methods call Float4LtFilter.evaluate directly on the
 * values buffer at the decoder's current byte offset. The sign of the result says whether the
 * record was kept, and its magnitude how far to advance the offset, which is stored back into the
 * decoder afterwards. For each kept record the count of skipped records before it goes into the
 * deltas vector, and positions persist so the next read call resumes.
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
import com.quarinex.parquet.reader.filter.Float4LtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float4LtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4LtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;
  private final Float4LtFilter filter;
  private final ColumnDecodingTracer tracer;

  private int currentMode;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Per output slot, the number of records skipped before that record; written alongside the
   * values.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  // For DL decoder
  private int totalDLCount;
  protected int dlCount;
  /**
   * Records skipped since the last kept one; it survives across read calls and resets to zero on
   * each write.
   */
  protected int currentDelta;
  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float4LtFilteringPageReader(Float4LtFilter filter,
                                     PageBlockIterator pageBlockIterator, NullableFloat4Vector values, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics,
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
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  /**
   * Read a batch of records for a column, writing only the values that pass the filter.
   * Reading stops when the maximum evaluation count is reached or the blocks run out.
   *
   * @return the output index after the last written record
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          // we have read all the records in our current set of blocks, read next set of blocks.
          if (pageBlockIterator.hasNextBlock()) {
            this.currentMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }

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

        // When the block has no entries left or the output is full, the write step is skipped; the
        // loop then loads the next block or stops.
        if (!canWrite()) {
          timer.endBlock(currentMode);
          continue;
        }

        switch (currentMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            writeFromPacked();
            break;
          }
          default: {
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
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * Read RLE block into our internal block structure.
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    // The values decoder is cast to PlainValuesReader so its raw buffer and byte offset can be
    // read directly rather than decoding value by value.
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;

    int offset;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;

    offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      if (dl == 1) {
        // A positive result means the record passed and fills outputIndex; otherwise it was
        // rejected, and the absolute value is still the distance to the next value. Example: at
        // offset 100, a result of 4 keeps the record and moves to 104, while -4 skips it and also
        // moves to 104.
        final int offsetDelta = Float4LtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset += -1 * offsetDelta;
          currentDelta++;
        }
      } else {
        // The offset is not advanced for null records; only the skip count grows.
        currentDelta++;
      }
    }

    // Saving the offset lets the next stretch or read call continue from the first unread value.
    valuesDecoder.setValueOffset(offset);
  }


  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;

    int offset;
    int offsetDelta;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;

    offset = valuesDecoder.getOffset();
    // A DL value of 1 means every record in this run is non-null, so each one is evaluated in
    // turn.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        offsetDelta = Float4LtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset += -1 * offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // A null run is skipped whole, adding its length to the skip count without moving the
      // offset.
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);

  }

  protected int remainingToProduce() {
    // Slots left before maxEvalCount; both write loops stop at zero, leaving any unread entries in
    // the current block for later.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only the DL decoder state is reported, with a bit width of 1, since values are read straight
    // from the buffer.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the page block iterator is closed; the vectors passed in are not released here.
    pageBlockIterator.close();
  }

}
