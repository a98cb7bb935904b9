/*
 * Reads one plain-encoded float column and keeps only non-null rows whose value passes
 * Float4BetweenCCFilter's range test against rangeStart and rangeEnd. read walks definition-level
 * blocks, each a run or a bit-packed batch, from the page block iterator. For each non-null row,
 * Float4BetweenCCFilter.evaluate tests the value at the current byte offset of the plain values
 * buffer and writes it into the values vector when it passes. At each written position, the deltas
 * vector records how many rows were skipped before it. Level counters and the buffer offset
 * persist between calls, so reading resumes where maxEvalCount stopped it.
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
import com.quarinex.parquet.reader.filter.Float4BetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float4BetweenCCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4BetweenCCFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;

  private final Float4BetweenCCFilter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;

  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows skipped since the last written row; it is carried across blocks and read calls and reset
   * to 0 on each write.
   */
  protected int currentDelta;

  private int rleDLValue;
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  /**
   * Position in unpackedDLValues of the next level to process; unpackedDLValuesSize is how many
   * entries the last unpack produced.
   */
  protected int unpackedDLValuesIndex;

  public Float4BetweenCCFilteringPageReader(Float4BetweenCCFilter filter,
                                     PageBlockIterator pageBlockIterator,
                                     NullableFloat4Vector values,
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

        // Handle current block exhaustion
        if (dlCount == 0) {
          // Try to read a new block
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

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

        // canWrite also requires dlCount > 0, so a block read with no entries gets no write pass
        // and the loop fetches the next block.
        if (canWrite()) {
          // Write any values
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
      // Only IOException is wrapped with the column description; runtime exceptions, such as the
      // illegal-mode ones, propagate unchanged.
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
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    // The offset is kept in a local during the loop and stored back with setValueOffset at the
    // end, so the next call starts at the first unread value.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      --dlCount;
      if (dl == 1) {
        // evaluate reports through its sign: a positive result means the value passed and was
        // written at outputIndex, otherwise it was rejected. Either way the offset moves by the
        // magnitude, so a result of -n still advances it by n.
        final int offsetDelta = Float4BetweenCCFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }

      } else {
        // For a null row the offset is not advanced; only currentDelta grows.
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // Level 1 means every row in the run is non-null, so each one is evaluated; any other level
    // treats the whole run as null.
    if (rleDLValue == 1) {
      // Write this values out.
      while (dlCount > 0 && remainingToProduce() > 0) {

        final int offsetDelta = Float4BetweenCCFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // can safely skip this block as all of these are null
      currentDelta += dlCount;
      dlCount = 0;
    }
    // The offset is stored back on both paths, so the decoder's position stays in step with the
    // rows consumed.
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Room left in the output; both write paths stop when it reaches 0.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of the level decoder only, reported with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes the page block iterator; the vectors passed in stay open.
    pageBlockIterator.close();
  }
}
