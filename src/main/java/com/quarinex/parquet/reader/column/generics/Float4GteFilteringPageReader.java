/*
 * Decodes one non-dictionary page of a nullable float column and writes only the present values
 * that the Float4GteFilter accepts, packed densely into the output vector. read pulls
 * definition-level blocks from the PageBlockIterator: either an RLE run (one level repeated
 * dlCount times) or a bit-packed group unpacked into unpackedDLValues. It then consumes them with
 * writeFromRLE or writeFromPacked. Each level of 1 consumes one plain-encoded value from the
 * values decoder's buffer, and every other level is a null. For each written row, deltas records
 * how many source records were passed over since the previous written row, and currentDelta
 * carries that count across calls and pages.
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
import com.quarinex.parquet.reader.filter.Float4GteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float4GteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4GteFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;

  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;
  private final Float4GteFilter filter;

  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per output row, the number of source records (nulls or rejected values) passed over before it;
   * the owning column reader shares this vector.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  /**
   * Mode of the block being consumed; it is kept across read calls so that a block cut short by a
   * full batch resumes in the same mode.
   */
  private int currentMode;
  private int totalDLCount;
  /**
   * Levels of the current block not yet consumed; zero means the next step must fetch a new block.
   */
  protected int dlCount;
  /**
   * Records skipped since the last written row. It is exchanged with the caller through
   * set/getCurrentDelta so the count spans page boundaries.
   */
  protected int currentDelta;

  private int rleDLValue;

  //Store Unpacked values
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float4GteFilteringPageReader(Float4GteFilter filter,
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
  public void setCurrentDelta(int delta) {
    currentDelta = delta;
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
              case RLEBPDecoder.MODE_RLE: // RLE block
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED: // bit-packed block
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
        // canWrite is false when the batch is already full, which leaves the fetched block for the
        // next call.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE block
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed block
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
    // unpack returns how many levels it wrote; that number is both the block size and the
    // countdown.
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
   * Walks the unpacked levels from where the last call stopped. For a level of 1, the value at
   * offset is evaluated: a positive result means the row was written, so currentDelta is stored in
   * deltas and reset; otherwise currentDelta grows. Either way, offset advances by the magnitude
   * of the result. For example, with currentDelta 2 and a passing value, deltas gets 2 at
   * outputIndex and currentDelta returns to 0.
   */
  private void writeFromPacked() {

    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final float start = filter.rangeStart;
    final float end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;
      if (dl == 1) {
        final int offsetDelta = Float4GteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
    // Saves the advanced position so later blocks on this page continue at the next unread value.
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
    int offset  = valuesDecoder.getOffset();
    // Only a run of level 1 has stored values. Any other level makes the whole run nulls, so it is
    // skipped in one step by adding its length to currentDelta without touching the values buffer.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = Float4GteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
   * Room left in the batch; both write loops stop when it reaches zero.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext(
      "DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
