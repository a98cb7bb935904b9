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
import com.quarinex.parquet.reader.filter.TimeMilliBetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads PLAIN-encoded pages of an optional time-millis column and keeps only values that pass the
 * range filter. Each kept value goes to outputIndex, and deltas records how many input rows were
 * dropped (nulls or failing values) just before it.
 */
public class TimeMilliBetweenCOFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeMilliBetweenCOFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector values;
  private final NullableTimeMilliVector.Mutator valuesMutator;
  private final TimeMilliBetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Example: a null, then a failing value, then a passing value gives delta 2 at that passing
   * row's output index.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;

  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;
  private int rleDLValue;

  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeMilliBetweenCOFilteringPageReader(
    TimeMilliBetweenCOFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableTimeMilliVector values,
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
  public void setCurrentDelta(int currentDelta){
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta(){
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is read only after the current one is fully consumed.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            // mode 0 is an RLE run, mode 1 a bit-packed run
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

        // A block may decode to zero levels, in which case nothing is written and the next
        // iteration reads another block.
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
    } catch (IOException e) {
      throw new RuntimeException(
          String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  /**
   * Packed levels are unpacked up front and then consumed by index, possibly across several read
   * calls.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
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
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      --dlCount;
      // Level 1 means a value is present. Any other level is a null, which consumes no value
      // bytes.
      if (dl == 1) {
        // The sign of the result says whether the value passed (positive) or not. Either way the
        // offset moves by its magnitude, so failing values are still stepped over.
        final int offsetDelta = TimeMilliBetweenCOFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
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
    // Store the offset so the next call or the next block continues at the right value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    if (rleDLValue == 1) {
      // May stop mid-run when the output is full. The remaining dlCount is consumed on the next
      // call.
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = TimeMilliBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // A null run consumes no value bytes, so the whole run only adds to the skip count.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Counts output rows, not input rows, so nulls and filtered-out rows don't use up the budget.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ",
      currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }


  @Override
  public final void close() throws Exception {
    // Only the block iterator is closed here; the vectors are passed in by the caller.
    pageBlockIterator.close();
  }
}
