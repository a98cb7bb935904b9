/*
 * Decodes one plain-encoded page of a nullable boolean column, keeping only rows that
 * BitBetweenCCFilter accepts. read walks definition-level blocks from the page iterator and hands
 * each block to writeFromRLE or writeFromPacked. Those call BitBetweenCCFilter.evaluate for each
 * non-null row at the BooleanValuesReader's current offset, then store the advanced offset back.
 * Block counters, the unpack buffer and currentDelta live in fields, so a batch that fills at
 * maxEvalCount resumes mid-block on the next call.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.BitBetweenCCFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one plain page of a nullable boolean column and keeps only the defined values within the
 * filter's closed range. For each row it produces, deltas records how many records were skipped
 * before it, whether null or filtered out, since the previous produced row.
 */
public class BitBetweenCCFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BitBetweenCCFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  private final BitBetweenCCFilter filter;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive bound on output indexes. Output row i has its skip count in deltas at index i.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  // the absolute current row index
  protected int outputIndex;

  // DL decoding
  private int currentMode;
  private int totalDLCount;
  // levels of the current block not yet consumed, 0 means a new block has to be read
  protected int dlCount;
  // the number of records received since the last produced record
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Holds one unpacked bit-packed block of definition levels.
   */
  protected final int[] unpackedDLValues = new int[1016];
  /**
   * unpackedDLValuesSize is the count returned by unpack, and unpackedDLValuesIndex is the next
   * level to read.
   */
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BitBetweenCCFilteringPageReader(BitBetweenCCFilter filter, PageBlockIterator pageBlockIterator,
                                         NullableBitVector values, int maxEvalCount, SimpleIntVector deltas,
                                         Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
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

  /**
   * Fills output from startOutputIndex up to maxEvalCount and returns the next free index. It
   * returns without progress only when the page has no blocks left, which the caller takes as the
   * end of the page.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is loaded only once the current one is used up, so a partly used block
        // resumes on the next call.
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

        // canWrite is false when the block just loaded is empty or output is full, so the write
        // methods only run with a level to consume.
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
    } catch (IOException e) {
      // IOExceptions from decoding are rethrown unchecked, naming the column and the output index
      // reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  /**
   * Unpacks the next bit-packed level block into unpackedDLValues. The count that unpack returns
   * sets the block's size and its remaining count.
   */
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
   * Definition level 1 marks a present value. Any other level is a null, which reads no value and
   * only adds to the skip count.
   */
  private void writeFromPacked() {
    // The cast requires the page's values decoder to be a BooleanValuesReader; any other type
    // throws ClassCastException.
    final BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    valuesDecoder.getUnderlying();

    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    // The value position is read from the decoder once, advanced locally for each row, and stored
    // back at the end.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // Example: currentDelta is 2 on entry and the levels are [1,0,1], where the first value
      // passes and the last fails. Output gets one row with delta 2, and currentDelta ends at 2.
      if (dl == 1) {
        // The sign says pass or fail, and the magnitude is how far the value offset moves in
        // either case: 1 keeps the row, -1 drops it, and both move past the value.
        final int offsetDelta = BitBetweenCCFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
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
    // Written back so the next call resumes at the first unread value.
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * True only when output has space and the current block still has levels.
   */
  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    valuesDecoder.getUnderlying();

    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Any level other than 1 marks the whole run as nulls.
    if (rleDLValue == 1) {
      // Stops when either the run or the output space runs out. Any leftover run is kept in
      // dlCount for the next call.
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = BitBetweenCCFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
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
      // A run of nulls is skipped whole. It needs no output space and does not touch the value
      // offset.
      currentDelta += dlCount;
      dlCount = 0;
    }
    // Stored back in both branches; the null branch writes the offset unchanged.
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Free output slots left in this batch. The loops in read and in both write methods stop at 0.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports only the definition-level state, with bit width 1.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
