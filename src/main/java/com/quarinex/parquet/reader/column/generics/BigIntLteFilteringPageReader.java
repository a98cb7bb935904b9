/*
 * Decodes one page of a nullable plain-encoded 64-bit integer column, keeping only the values that
 * pass a BigIntLteFilter range test. For each kept value it also records how many records were
 * passed over before it. read works through the page block by block: it loads a block of
 * definition levels from the RLE or bit-packed decoder, then consumes it, testing present values
 * straight from the plain value buffer. The decoder position, the pending level count and the
 * running skip count are kept in fields, so a block cut short when the output fills resumes on the
 * next read call.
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
import com.quarinex.parquet.reader.filter.BigIntLteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigIntLteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BigIntLteFilteringPageReader.class);

  // unused; only references the ComparableBinary type
  private static ComparableBinary FOR_IMPORT = null;

  // unused; only references the ComparableDecimal type
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntLteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  protected int outputIndex;
  /**
   * Block state kept between read calls: currentMode is the mode of the block being consumed,
   * totalDLCount its level count and dlCount how many of its levels are still unconsumed, where
   * zero means a new block must be loaded.
   */
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Records passed over, nulls and rejected values alike, since the last kept value; it is stored
   * into deltas at the next kept slot and then reset, and callers set it before read and take it
   * back after.
   */
  protected int currentDelta;
  /**
   * Level repeated across the current RLE block; 1 means every record in the run has a value.
   */
  private int rleDLValue;

  // used for bitpacked
  protected final int[] unpackedDLValues = new int[1016];
  /**
   * How many levels unpack placed in unpackedDLValues for the current bit-packed block, and the
   * next one to consume.
   */
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BigIntLteFilteringPageReader(BigIntLteFilter filter, PageBlockIterator pageBlockIterator, NullableBigIntVector values,
      int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = this.values.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  @Override public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Fills slots from startOutputIndex until maxEvalCount is reached or the page has no more
   * blocks, and returns the next free index, so an unchanged index means the page is exhausted;
   * IOException is rethrown unchecked with the column and index.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      // processing upto maxEvalCount records
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // the rlebp decoder stream gets read only if its not already read to completion (dlCount == 0).
        // eg: in cases where value decoder stream has been read to completion but dl decoder stream has not been fully read
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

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
        }

        // written only if there is something to write.
        // always move the decoding stream with the bitpacked and rle decoders.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              writeFromRLE();
              break;

            case RLEBPDecoder.MODE_PACKED: // bit-packed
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

    // unpack returns how many levels it wrote into the array; all of them become pending and
    // consumption restarts at index 0.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // An RLE block is one level repeated getCount() times, so only the count and the value are
    // kept.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Consumes unpacked levels until they run out or the output is full, keeps the value offset in a
   * local and writes it back at the end so the decoder position matches what was consumed.
   */
  private void writeFromPacked() {
    final PlainValuesReader dataDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    final ArrowBuf underlying = dataDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = dataDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];

      unpackedDLValuesIndex++;
      dlCount--;

      // Only level 1 has bytes in the value buffer; any other level is a null that moves no offset
      // and just adds to the skip count.
      if (dl == 1) {
        // The sign of evaluate's result gives the outcome and its magnitude gives the advance: a
        // positive n means the value passed, with n added to the offset, and -n means it failed,
        // still advancing n. For example, with currentDelta 3 and a pass, deltas[outputIndex]
        // becomes 3, outputIndex advances and currentDelta goes back to 0.
        final int offsetDelta = BigIntLteFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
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
    dataDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader dataDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    final ArrowBuf underlying = dataDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = dataDecoder.getOffset();

    // A run of level 1 is all values, each evaluated in turn; any other run is all nulls, skipped
    // in one step by adding its count to currentDelta without touching the offset.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = BigIntLteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
    dataDecoder.setValueOffset(offset);
  }

  /**
   * outputIndex continues across the pages of one batch, so this counts against the batch limit,
   * not a per-page limit.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  /**
   * The caller closes each page reader once read makes no progress, which releases the page's
   * block iterator.
   */
  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }

}
