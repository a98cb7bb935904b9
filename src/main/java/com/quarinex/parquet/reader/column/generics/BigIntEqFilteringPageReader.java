/*
 * Decodes one plain-encoded page of a nullable 64-bit integer column while applying a range
 * filter, writing only matching values into the output vector. read walks the page's
 * definition-level blocks: when the current block is used up it fetches the next RLE or bit-packed
 * block, then the matching write method tests each present value at a running byte offset in the
 * page buffer. For each row written, deltas records how many rows were passed over since the
 * previous written row; nulls and rejected values only grow currentDelta. The owning column reader
 * sets currentDelta before read and reads it back afterwards, so the count carries across pages,
 * and block position and unpacked levels persist between read calls.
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
import com.quarinex.parquet.reader.filter.BigIntEqFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigIntEqFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BigIntEqFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntEqFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  /**
   * Next slot in values and deltas; read starts it at the caller's index and returns where it
   * stopped.
   */
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels left in the current block; when it reaches zero, read fetches a new block.
   */
  protected int dlCount;
  /**
   * Rows passed over since the last written row, stored into deltas at the next write and then
   * reset.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Definition levels of the current bit-packed block, filled by readFromPacked;
   * unpackedDLValuesIndex is the next one to consume and unpackedDLValuesSize is how many the
   * decoder unpacked.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BigIntEqFilteringPageReader(
      BigIntEqFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableBigIntVector values,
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
    this.outputIndex = startOutputIndex;

    try {
      // Stops when maxEvalCount rows are written or the page has no more blocks. A block cut short
      // by the limit keeps a nonzero dlCount, so the next call resumes inside it instead of
      // fetching a new one.
      while (this.remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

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
        }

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
    } catch (IOException e) {
      // IOException is rethrown unchecked, naming the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }

    return this.outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // unpack fills unpackedDLValues and returns how many levels it wrote; that count is both the
    // remaining count and the limit for unpackedDLValuesIndex.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // An RLE block is one level repeated getCount times, so only the level and count are kept and
    // no array is filled.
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

    NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Ends at the end of the unpacked levels or when the output is full, whichever comes first;
    // the index and dlCount stay where they stopped.
    while (this.unpackedDLValuesIndex < this.unpackedDLValuesSize && this.remainingToProduce() > 0) {
      final int dl = this.unpackedDLValues[this.unpackedDLValuesIndex];
      this.unpackedDLValuesIndex++;
      dlCount--;
      // Level 1 means a value is stored in the page data; other levels have no bytes there, so
      // offset stays put and the row only counts as skipped.
      if (dl == 1) {
        // A positive return means the value passed and was written at outputIndex. A non-positive
        // return means it was rejected, and its magnitude is still the bytes to move past, so -8
        // advances offset by 8 just as +8 does.
        final int offsetDelta = BigIntEqFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Example: rows null, rejected, accepted leave currentDelta at 2 here, so deltas gets 2
          // for this output row and the counter restarts at 0.
          this.deltas.set(outputIndex, this.currentDelta);
          this.tracer.skippedRecords(this.currentDelta);

          ++outputIndex;
          offset+=offsetDelta;

          currentDelta = 0;
        } else {

          offset-=offsetDelta;
          ++currentDelta;
        }

      } else {
        ++currentDelta;
      }

    }

    // Saving offset back lets the next block or the next read call continue from the first unread
    // value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();

    NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      // write while we can write
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = BigIntEqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          this.deltas.set(outputIndex, this.currentDelta);
          this.tracer.skippedRecords(this.currentDelta);

          ++outputIndex;
          offset+=offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }

        dlCount--;
      }
    } else {
      // skip nulls
      currentDelta+=dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Rows still allowed in this batch; read, canWrite and both write loops stop when it reaches
    // zero.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level decoding position for diagnostics.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closing the reader closes the page's block iterator.
    pageBlockIterator.close();
  }
}
