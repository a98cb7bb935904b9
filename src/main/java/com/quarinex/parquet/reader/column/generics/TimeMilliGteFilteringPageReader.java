/*
 * Decodes one Parquet page of a time-milli column while applying a greater-or-equal filter,
 * writing only passing values into the output vector. read alternates between fetching a
 * definition-level block, either run-length or bit-packed, and consuming it. Defined entries are
 * evaluated against the plain-encoded value buffer, while nulls and failing values are counted as
 * skipped rows. For each written row, deltas records how many rows were skipped since the previous
 * written row. The block position, the value offset and the pending skip count persist across read
 * calls, so a block cut short by a full batch resumes on the next call.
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
import com.quarinex.parquet.reader.filter.TimeMilliGteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page reader that pushes a greater-or-equal filter onto the time-milli vector
 */
public class TimeMilliGteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(TimeMilliGteFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector values;
  private final NullableTimeMilliVector.Mutator valuesMutator;
  private final TimeMilliGteFilter filter;
  private final ColumnDecodingTracer tracer;
  /**
   * Upper bound on outputIndex; once it is reached, read and both write loops stop producing.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each output row, the number of input rows (nulls or filtered-out values) skipped just
   * before it.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; zero makes read fetch the next block.
   */
  protected int dlCount;
  /**
   * Rows skipped since the last written row; carried across blocks and, through the setter and
   * getter, across page readers.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Holds the levels of one bit-packed block; unpackedDLValuesIndex walks it up to
   * unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public TimeMilliGteFilteringPageReader(
    TimeMilliGteFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableTimeMilliVector values,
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
  public int read(final int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            // mode 0 is RLE, mode 1 is bit-packed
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
          } else {
            // No blocks remain in this page, so stop even though the batch is not full.
            break;
          }
        }

        // The loop condition already guarantees room, so this is false only when a freshly fetched
        // block holds no levels.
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
      // Decoding failures are rethrown unchecked, naming the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the array and returns how many levels it wrote; the read index restarts at zero
    // for the new block.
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
   * Consumes bit-packed levels until the block or the batch runs out. Example with currentDelta 0
   * and levels [0, 1, 1], where the first value fails and the second passes: the null makes the
   * delta 1, the failed value makes it 2, then the passing value is written with delta 2 and the
   * delta resets to 0.
   */
  private void writeFromPacked() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      if (dl == 1) {

        // evaluate receives the mutator and outputIndex to place the value; a positive result
        // marks a pass and is the byte count to advance, otherwise its negation is.
        final int offsetDelta = TimeMilliGteFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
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
        // A null level consumes no bytes from the value buffer; it only counts as a skipped row.
        currentDelta++;
      }
    }
    // Saves the advanced offset so the next call or block resumes at the right value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run of defined values, each evaluated exactly as in the bit-packed path.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = TimeMilliGteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // A run of nulls consumes no values and is skipped whole in one step, even when the batch is
      // already full.
      currentDelta += dlCount;
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }


  protected int remainingToProduce() {
    // Rows still allowed in this batch.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level decoder state for use in error context.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Releases only the page's block iterator; the shared output and deltas vectors are left open.
    pageBlockIterator.close();
  }
}
