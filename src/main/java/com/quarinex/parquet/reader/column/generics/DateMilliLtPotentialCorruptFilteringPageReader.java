/*
 * Reads a plain-encoded nullable date-milli column and keeps only rows accepted by the filter's
 * evaluate call, which is given the filter's rangeStart and rangeEnd. read walks definition-level
 * blocks, RLE or bit-packed, from the page iterator. Each non-null row is evaluated straight from
 * the plain values buffer at the current byte offset, with the output mutator and outputIndex
 * handed to evaluate. A passing row advances outputIndex, and deltas records how many rows were
 * passed over before it, with currentDelta carrying that count across blocks and calls. The values
 * reader's offset is written back after every write step, so the next step resumes at the right
 * byte.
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
import com.quarinex.parquet.reader.filter.DateMilliLtPotentialCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliLtPotentialCorruptFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(DateMilliLtPotentialCorruptFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliLtPotentialCorruptFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  protected int outputIndex;

  // dl values
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Rows passed over since the last written value, kept across read calls.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * One unpacked bit-packed DL block, read as 0 for null or 1 for non-null.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliLtPotentialCorruptFilteringPageReader(DateMilliLtPotentialCorruptFilter filter,
                                         PageBlockIterator pageBlockIterator,
                                         NullableDateMilliVector values,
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
  public void setCurrentDelta(int currDelta) {
    this.currentDelta = currDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Fills values from startOutputIndex until maxEvalCount is reached or the page's DL blocks run
   * out, then returns the next free index. Only IOException is wrapped with the column
   * description; runtime exceptions, including illegal modes, propagate unchanged.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentMode = pageBlockIterator.readNextBlock();
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: {
              readFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: {
              readFromPacked();
              break;
            }
            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
          }
          timer.count(currentMode, dlCount);
        }

        // Skips the write step when the output is full or the current DL block has no entries
        // left.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: {
              writeFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: {
              writeFromPacked();
              break;
            }
            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
          }
        }

        timer.endBlock(currentMode);
      }
      return this.outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(values.getField()),
        this.outputIndex),
        e);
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
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    // A local byte cursor into the plain values buffer; nulls consume no bytes, so it moves only
    // for non-null rows.
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      if (dl == 1) {
        // Example: DL [1,0,1] at offset 0, with evaluate returning 8 and then -8. Row 0 passes,
        // its deltas entry gets the current currentDelta, and the offset becomes 8. Row 1 is null
        // and row 2 fails, moving the offset to 16 and leaving currentDelta at 2.
        final int offsetDelta = DateMilliLtPotentialCorruptFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, this.currentDelta);
          tracer.skippedRecords(this.currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          this.currentDelta = 0;
        } else {
          // value did not pass the filter; the offset still advances by -offsetDelta
          offset -= offsetDelta;
          ++this.currentDelta;
        }
      } else {
        ++this.currentDelta;
      }
    }

    // Without writing the cursor back, the next write step would re-read values already consumed.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 &&
      dlCount > 0
      ;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = filter.rangeStart;
    final long end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // a positive offsetDelta means the value passed the filter; otherwise the offset advances by -offsetDelta

    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = DateMilliLtPotentialCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, this.currentDelta);
          tracer.skippedRecords(this.currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          this.currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++this.currentDelta;
        }
        --dlCount;
      }
    } else {
      // A null run consumes no value bytes and is only counted as skipped rows.
      this.currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);

  }

  /**
   * maxEvalCount is an absolute output index, so this is the room left in values.
   */
  protected int remainingToProduce() {
    return maxEvalCount - this.outputIndex;
  }

  /**
   * Reports only the DL decoder's state.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  /**
   * Closes the page iterator; the values vector and deltas are not released here.
   */
  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
