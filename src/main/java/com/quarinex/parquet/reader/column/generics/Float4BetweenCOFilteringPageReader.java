/*
 * Decodes one page of a nullable float column, keeps only values that pass a range filter, and
 * records how many records were skipped before each kept one. The page arrives as blocks of
 * definition levels, either RLE runs or bit-packed groups. `read` loads a block into the level
 * state whenever the previous one is used up, then walks its levels against the plain-encoded
 * value buffer. Kept values and their skip counts go into the shared `values` and `deltas` vectors
 * at `outputIndex`. The level state and `currentDelta` persist between `read` calls, so a block
 * can be finished across several batches.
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
import com.quarinex.parquet.reader.filter.Float4BetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Float4BetweenCOFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(Float4BetweenCOFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector values;
  private final NullableFloat4Vector.Mutator valuesMutator;
  private final Float4BetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output row, the number of records dropped (null or filtered) since the previous kept row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Running skip count since the last kept row; the caller sets it before `read` and fetches it
   * afterward, so it carries across pages and batches.
   */
  protected int currentDelta;
  private int rleDLValue;

  // Used to cache RLE-BP Decoding
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float4BetweenCOFilteringPageReader(
      final Float4BetweenCOFilter filter,
      final PageBlockIterator pageBlockIterator,
      final NullableFloat4Vector values,
      final int maxEvalCount,
      final SimpleIntVector deltas,
      final Metrics.ColMetrics colMetrics,
      final ColumnDecodingTracer tracer) {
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

  /**
   * @return the current delta value
   */
  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (this.remainingToProduce() > 0) {
        this.timer.startBlock();
        // A new block is read only when the current one is fully consumed. A block stopped early
        // by the output limit is resumed on the next call.
        if (this.dlCount == 0) {
          if (!this.pageBlockIterator.hasNextBlock()) {
            break;
          }

          this.currentMode = this.pageBlockIterator.readNextBlock();
          switch (this.currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              this.readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              this.readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
          this.timer.count(this.currentMode, this.dlCount);
        }

        // A freshly read block may hold zero levels, and the output may already be full, so
        // writing is guarded here rather than assumed.
        if (this.canWrite()) {
          switch (this.currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              this.writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              this.writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
          }
        }

        this.timer.endBlock(this.currentMode);
      }
      return this.outputIndex;
    } catch (IOException e) {
      // Decoding errors are rethrown unchecked, with the column and output index where they
      // happened.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(this.values.getField()),
          this.outputIndex), e);
    }
  }

  /**
   * Decode the Definition Level bit-packed encoded values
   * @throws IOException
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(this.unpackedDLValues);
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;

    // For tracer
    this.tracer.dlBPackedBlockRead(this.totalDLCount, this.unpackedDLValues);
  }

  /**
   * Decode the Definition Level RLE encoded values
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();

    // For tracer
    this.tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
  }

  /**
   * Write the packed decoded values into {@link #values}
   */
  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) this.pageBlockIterator.getValuesDecoder();
    final float start = this.filter.rangeStart;
    final float end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // Stops either at the end of the unpacked block or when the batch is full. In the latter case,
    // the index and `dlCount` keep the remaining levels for the next call.
    while ((this.unpackedDLValuesIndex < this.unpackedDLValuesSize) && (this.remainingToProduce() > 0)) {
      int dl = this.unpackedDLValues[this.unpackedDLValuesIndex];
      ++this.unpackedDLValuesIndex;
      --this.dlCount;
      // A level other than 1 has no stored value, so it only adds to the skip count without moving
      // the value offset.
      if (dl == 1) {
        // A positive result means the value is kept and the offset moves forward by that amount.
        // Otherwise the offset moves forward by the result's magnitude and the record counts as
        // skipped. For example, levels [1,0,1] where the first value fails and the third passes
        // give currentDelta 1, then 2, then deltas[outputIndex]=2 and a reset to 0.
        int offsetDelta = Float4BetweenCOFilter.evaluate(underlying, offset, start, end, this.valuesMutator, this.outputIndex);
        if (offsetDelta > 0) {
          this.deltas.set(this.outputIndex, this.currentDelta);
          this.tracer.skippedRecords(this.currentDelta);
          ++this.outputIndex;
          offset += offsetDelta;
          this.currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++this.currentDelta;
        }
      } else {
        ++this.currentDelta;
      }
    }
    // `offset` is a local copy. Storing it back lets the next call continue at the next unread
    // value instead of rereading ones already consumed.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return (this.remainingToProduce() > 0) && (this.dlCount > 0);
  }

  /**
   * Write the RLE encoded values into {@link #values}
   */
  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) this.pageBlockIterator.getValuesDecoder();
    final float start = this.filter.rangeStart;
    final float end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat4Vector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // One shared level covers the whole run. If it is 1, every entry carries a value and is
    // filtered one by one; otherwise the whole remaining run is null.
    if (this.rleDLValue == 1) {
      while ((this.dlCount > 0) && (this.remainingToProduce() > 0)) {
        int offsetDelta = Float4BetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, this.outputIndex);
        if (offsetDelta > 0) {
          this.deltas.set(this.outputIndex, this.currentDelta);
          this.tracer.skippedRecords(this.currentDelta);
          ++this.outputIndex;
          offset += offsetDelta;
          this.currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++this.currentDelta;
        }
        --this.dlCount;
      }
    } else {
      // An all-null run adds its whole remaining count to the skip count in one step and consumes
      // no values.
      this.currentDelta += this.dlCount;
      this.dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // How many more rows this batch may still emit.
    return this.maxEvalCount - this.outputIndex;
  }

  /**
   * Get the current decoder state
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ",
        this.currentMode,
        this.totalDLCount,
        this.dlCount,
        this.rleDLValue,
        this.unpackedDLValues,
        1);
  }

  @Override
  public final void close() throws Exception {
    // Releases the page's block iterator.
    this.pageBlockIterator.close();
  }
}
