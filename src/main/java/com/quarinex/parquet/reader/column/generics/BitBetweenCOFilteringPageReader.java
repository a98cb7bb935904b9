/*
 * Filters one non-dictionary page of a boolean column against the BitBetweenCOFilter range, and
 * each accepted value takes the next output slot. read() alternates between two steps: it pulls
 * the next definition-level block (run-length or bit-packed) from the PageBlockIterator, then
 * consumes it. Consuming a block evaluates the filter for each present value at the values
 * decoder's current offset and writes the advanced offset back. For each accepted value, deltas
 * records how many rows were passed over since the previous one. That running count lives in
 * currentDelta, which the owning column reader sets before each read call and reads back after it,
 * so the count spans pages.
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
import com.quarinex.parquet.reader.filter.BitBetweenCOFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitBetweenCOFilteringPageReader extends PageReader {
  final static Logger logger = LoggerFactory.getLogger(BitBetweenCOFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  private final BitBetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  /**
   * Output capacity of one batch; read stops once outputIndex reaches it, and remainingToProduce()
   * is measured against it.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each output slot, the number of rows that were rejected or null between the previous
   * accepted value and this one.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels still unconsumed in the current block; at zero the next block is fetched, so
   * one block can be consumed across several read calls when the batch fills first.
   */
  protected int dlCount;

  protected int currentDelta;

  private int rleDLValue;
  /**
   * Scratch buffer of 1016 entries that a bit-packed block's levels are unpacked into;
   * unpackedDLValuesIndex walks it up to unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[(1 << 10) - 8];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;


  public BitBetweenCOFilteringPageReader(BitBetweenCOFilter filter, PageBlockIterator pageBlockIterator,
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

  @Override
  public int read(int startOutputIndex) {

    // Writes accepted values from startOutputIndex on and returns the next free index; if the
    // page's blocks are exhausted before anything is written, the returned index equals the start.
    outputIndex = startOutputIndex;
    try {
      while(remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only once the previous one is fully consumed; otherwise the
        // partly consumed block left by an earlier call that hit a full batch continues.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // No blocks left in this page, so stop and let the caller move to the next page.
            break;
          }
        }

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
      // Decoding failures are rethrown unchecked, naming the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the scratch buffer and returns how many levels it holds; both the remaining
    // count and the buffer size start from that number.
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
    BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    int start = filter.rangeStart;
    int end = filter.rangeEnd;

    valuesDecoder.getUnderlying();

    NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();


    while(unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      // A level of 1 is treated as a present value; any other level is a null row, which only adds
      // to the skip count.
      if (dl == 1) {
        // evaluate answers through its sign: a positive result means accepted and advances the
        // values offset by that amount; otherwise the row is rejected and the offset advances by
        // the result's magnitude. E.g. levels 1 (rejected), 0, 1 (accepted) starting from
        // currentDelta 0 set deltas[outputIndex] to 2 and reset currentDelta to 0.
        int offsetDelta = BitBetweenCOFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        ++currentDelta;
      }
    }
    // Store the advanced offset so the next block or read call resumes at the right value.
    valuesDecoder.setValueOffset(offset);
  }

  /**
   *
   * @return whether values can be unpacked or not
   */
  private boolean canWrite() {
    return remainingToProduce() > 0 & dlCount > 0;
  }


  private void writeFromRLE() {
    BooleanValuesReader valuesDecoder = (BooleanValuesReader) pageBlockIterator.getValuesDecoder();
    int start = filter.rangeStart;
    int end = filter.rangeEnd;

    valuesDecoder.getUnderlying();

    NullableBitVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      // In an RLE run every row shares one level; the loop can stop mid-run when the batch fills,
      // and the remaining dlCount resumes on the next read.
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = BitBetweenCOFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
        --dlCount;
      }
    } else {
      // A run of non-1 levels is skipped wholesale, adding its whole length to the skip count
      // without touching the values offset.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }


  protected int remainingToProduce() {
    // Zero or less means the batch is full.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Describes the current definition-level block: its mode, total and remaining counts, run
    // value and unpacked levels.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    this.pageBlockIterator.close();
  }
}
