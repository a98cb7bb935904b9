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
import com.quarinex.parquet.reader.filter.BigIntBetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page reader that applies a BigInt between filter while decoding plain-encoded values.
 */
public class BigIntBetweenCOFilteringPageReader extends PageReader {
  /**
   * Static logger shared by all instances of this reader.
   */
  static final Logger logger = LoggerFactory.getLogger(BigIntBetweenCOFilteringPageReader.class);
   private static ComparableBinary FOR_IMPORT = null;
   private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntBetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Per output row, the number of input rows skipped since the previous written row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;

  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; zero means the next block must be
   * read.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last written row, handed in and out so the count spans page boundaries.
   */
  protected int currentDelta;

  // RLE block reader (this is a single value repeated multiple times)
  private int rleDLValue;
  /**
   * Holds one bit-packed block of definition levels; only the first unpackedDLValuesSize entries
   * are valid.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BigIntBetweenCOFilteringPageReader(BigIntBetweenCOFilter filter,
                                  PageBlockIterator pageBlockIterator,
                                  NullableBigIntVector values,
                                  int maxEvalCount,
                                  SimpleIntVector deltas,
                                  Metrics.ColMetrics colMetrics,
                                  ColumnDecodingTracer tracer
  ) {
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
    return currentDelta;
  }

  /**
   * Fills output from startOutputIndex up to maxEvalCount and returns the new index. Returning the
   * index unchanged means the page has no more blocks. Mode 0 is an RLE run, mode 1 a bit-packed
   * block.
   */
  @Override
  public int read(final int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      while(remainingToProduce() > 0) {
        timer.startBlock();
        // A block left partly consumed when the output filled up is resumed here instead of
        // reading a new one.
        if(dlCount == 0) {
          if(!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentMode = pageBlockIterator.readNextBlock();
          switch(currentMode) {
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

        // Skips writing when the output is full or the block just read is empty.
        if (canWrite()) {
          switch(currentMode) {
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
    } catch(IOException ex) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), ex);
    }

    return outputIndex;
  }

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

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Stops early when the output fills; the index and dlCount keep the rest of the block for the
    // next call.
    while(unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // Only definition level 1 consumes bytes from the values stream; other levels are nulls and
      // just count as skipped.
      if(dl == 1) {
        // The sign of the result is pass or fail and its magnitude is the bytes consumed: +k
        // writes the row and advances k, -k drops it and still advances k.
        final int offsetDelta =  BigIntBetweenCOFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // The written row carries the skip count accumulated before it, then the count restarts
          // at zero.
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

    // Saves the position so the next block or call continues reading values from here.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    long start = filter.rangeStart;
    long end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A run at level 1 is all present values, each filtered one by one.
    if ( rleDLValue == 1) {
      while(dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = BigIntBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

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
      // A run of nulls has no value bytes, so the whole run is counted as skipped at once.
      this.currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
