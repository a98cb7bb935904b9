/*
 * Decodes one plain (non-dictionary) page of a nullable 64-bit integer column and applies an
 * open-range filter while reading. read pulls definition-level blocks from the PageBlockIterator.
 * Bit-packed runs are unpacked into unpackedDLValues, and for an RLE run only the count and value
 * are kept. The matching write method then walks those levels and hands each present value to the
 * filter at the current byte offset; the filter writes passing values into the output vector. For
 * each emitted row, deltas records how many rows were passed over since the previous emitted one.
 * Block progress lives in fields, so a block cut off when the batch fills resumes on the next read
 * call.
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
import com.quarinex.parquet.reader.filter.BigIntBetweenOOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigIntBetweenOOFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(BigIntBetweenOOFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntBetweenOOFilter filter;
  private final ColumnDecodingTracer tracer;
  /**
   * Batch capacity; writing stops once outputIndex reaches this.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Shared with the owning column reader; entry i holds the number of rows skipped before output
   * row i.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;

    /**
     * State of the current definition-level block; dlCount counts its levels not yet consumed, and
     * zero makes read fetch the next block.
     */
    private int currentMode;
    private int totalDLCount;
    protected int dlCount;
    /**
     * Rows passed over since the last emitted row, carried between pages through setCurrentDelta
     * and getCurrentDelta.
     */
    protected int currentDelta;

    private int rleDLValue;

    // 1016 values will yield 127 bytes per bit packed block to decode
    protected final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;


  public BigIntBetweenOOFilteringPageReader(BigIntBetweenOOFilter filter, PageBlockIterator pageBlockIterator, NullableBigIntVector values, int maxEvalCount,
                                            SimpleIntVector deltas, Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
    this.deltas = deltas;
    this.filter = filter;
    this.pageBlockIterator = pageBlockIterator;
    this.maxEvalCount = maxEvalCount;
    this.values = values;
    this.valuesMutator = values.getMutator();
    timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
  }

  /**
   * The column reader sets this before each read, so rows skipped on earlier pages count toward
   * the next emitted row's delta.
   */
  public void setCurrentDelta(int delta) {
    currentDelta = delta;
  }

  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(final int startOutputIndex) {
    // Writes starting at startOutputIndex and returns the next free index; while space remains, a
    // return equal to the start means the page has no blocks left.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new block is fetched only after the current one is fully consumed; otherwise the
        // partly written block continues.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            // mode 1 is bit packed, mode 0 is RLE
            switch (currentMode) {
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }

            timer.count(currentMode, dlCount);
          } else {
            break;
          }
        }

        // canWrite is false for a block with zero levels, so the loop just fetches again.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_PACKED:
              writeFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE:
              writeFromRLE();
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
    // unpack fills unpackedDLValues and returns how many levels it decoded; the read index
    // restarts at zero for the new block.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = totalDLCount;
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

    long rangeStart = filter.rangeStart;
    long rangeEnd = filter.rangeEnd;
    ArrowBuf input = valuesDecoder.getUnderlying();
    NullableBigIntVector.Mutator mutator = valuesMutator;
    int valueOffset = valuesDecoder.getOffset();
    // Stops at the end of the unpacked levels or when the batch is full; leftover levels stay for
    // the next read call.
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // Level 1 marks a present value; any other level is a null that consumes no value bytes and
      // only lengthens the current gap.
      if (dl == 1) {
        // A positive return means the value passed, was written at outputIndex, and is the byte
        // advance; otherwise its negation is the advance. Example: with currentDelta 2, a pass
        // returning 8 sets deltas[outputIndex] to 2, moves the offset 8 bytes and resets the gap
        // to 0. A fail returning -8 also moves 8 bytes but raises the gap to 3.
        int offsetDelta = filter.evaluate(input, valueOffset, rangeStart, rangeEnd, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // success case
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          valueOffset += offsetDelta;
          currentDelta = 0;
        } else {
          valueOffset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    // Storing the offset back lets the next write call continue after the last consumed value.
    valuesDecoder.setValueOffset(valueOffset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

    long rangeStart = filter.rangeStart;
    long rangeEnd = filter.rangeEnd;
    ArrowBuf input = valuesDecoder.getUnderlying();
    NullableBigIntVector.Mutator mutator = valuesMutator;
    int valueOffset =  valuesDecoder.getOffset();
    // An RLE run of level 1 is a run of present values, each evaluated as in the packed case. Any
    // other level is a run of nulls, skipped at once by adding the remaining count to the gap.
    if (rleDLValue == 1) {
      while ((dlCount > 0) && remainingToProduce() > 0) {
        int offsetDelta = filter.evaluate(input, valueOffset, rangeStart, rangeEnd, mutator, outputIndex);
        if (offsetDelta > 0) {
          // success case
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          valueOffset += offsetDelta;
          currentDelta = 0;
        } else {
          valueOffset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(valueOffset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    this.pageBlockIterator.close();
  }
}
