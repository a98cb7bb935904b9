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
import com.quarinex.parquet.reader.filter.Float8LtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page reader for float8 and where the filter evaluates to the form 'colname &lt; literal'
 */
public class Float8LtFilteringPageReader extends PageReader {
  /**
   * Page reader for plain-encoded float8 values. Each non-null value is read in sequence from the
   * page buffer and passed to Float8LtFilter.evaluate.
   */
  static final Logger logger = LoggerFactory.getLogger(Float8LtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector values;
  private final NullableFloat8Vector.Mutator valuesMutator;

  private final Float8LtFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Carried across blocks and read calls, so skipped rows at the end of one call are counted at
   * the next kept row.
   */
  protected int currentDelta;
  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public Float8LtFilteringPageReader(Float8LtFilter filter,
                                     PageBlockIterator pageBlockIterator,
                                     NullableFloat8Vector values,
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
    // Writes from startOutputIndex until maxEvalCount is reached or the blocks end. Returns the
    // next free output index.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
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

        // Skips the write step when the block holds no entries or no more rows are wanted.
        if (canWrite()) {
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()), outputIndex), e);
    }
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
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;
      // Only non-null rows have a stored plain value; nulls leave offset where it is.
      if (dl == 1) {
        // non null value. the values have to be read to check what to do with this
        final int offsetDelta = Float8LtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // value is to be included
          deltas.set(outputIndex, currentDelta); // delta of records skipped
          tracer.skippedRecords(currentDelta);
          ++outputIndex; // only incremented on output index
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // this value is to be skipped.
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        // null value
        ++currentDelta;
      }
    }

    // The local offset is written back, so the next call resumes at the first unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final double start = filter.rangeStart;
    final double end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableFloat8Vector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // A DL run of 1 means every row in it is non-null. Each value must still be read and filtered
    // on its own.
    if (rleDLValue == 1) {
      // repeated non-nulls need to be examined each individually
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = Float8LtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // value is to be included
          deltas.set(outputIndex, currentDelta); // delta of records skipped
          tracer.skippedRecords(currentDelta);
          ++outputIndex; // only incremented on output index
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // this value is to be skipped.
          offset -= offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // null
      currentDelta += dlCount;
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
