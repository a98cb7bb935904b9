/*
 * Decodes one page of a nullable millisecond-date column whose definition levels arrive in RLE or
 * bit-packed blocks, applying a range filter as it copies values. read() pulls one block of
 * definition levels and then writes from it; DateMilliBetweenOCCorruptFilter.evaluate tests each
 * present value and writes the ones that pass into the output vector at outputIndex. For every row
 * kept, deltas records how many rows (nulls and rejected values) were passed over since the
 * previous kept row. The block position, the levels not yet used and the running delta are held in
 * fields, so a call can stop partway through a block when the batch is full, and the next call
 * resumes from that point.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCCorruptFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMilliBetweenOCCorruptFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(DateMilliBetweenOCCorruptFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector values;
  private final NullableDateMilliVector.Mutator valuesMutator;
  private final DateMilliBetweenOCCorruptFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * One entry per output row, holding the count of input rows skipped just before that row.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels of the current block that are not yet consumed; zero means a new block must
   * be fetched.
   */
  protected int dlCount;
  /**
   * Rows seen but not emitted since the last emitted row; the owning reader sets it before read
   * and collects it afterward.
   */
  protected int currentDelta;
  private int rleDLValue;

  /**
   * Holds the levels of one bit-packed block; unpack fills it from index 0 and returns how many
   * entries it set.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public DateMilliBetweenOCCorruptFilteringPageReader(DateMilliBetweenOCCorruptFilter filter, PageBlockIterator pageBlockIterator,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the output index after the last row written; an unchanged value tells the caller
    // that this page has no more blocks.
    outputIndex = startOutputIndex;

    try  {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only when the previous one is fully consumed; otherwise the loop
        // resumes where the last call stopped.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // With no blocks left, the page is exhausted even though the batch still has room.
            break;
          }
        }

        // Write rows if possible.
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

      return outputIndex;
    } catch (IOException e) {
      // Decoding failures surface unchecked and name the column and the output position reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(values.getField()), outputIndex), e);
    }
  }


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
    // In RLE mode the whole block repeats a single level, so only the count and that value are
    // kept.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    long start = this.filter.rangeStart;
    long end = this.filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Stops either when the block's levels run out or when the batch is full; any leftover levels
    // stay for the next read call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // A level of 1 marks a present value; any other level is a null, which has no bytes in the
      // values buffer.
      if (dl == 1) {
        int offsetDelta = DateMilliBetweenOCCorruptFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        // evaluate returns a signed byte count: a positive count means the value passed and was
        // written, a negative one means it was rejected, and either way the offset moves past the
        // value by the count's magnitude. Example: offset 40 with result -8 gives offset 48 and
        // currentDelta 1; a following result of 8 stores 1 in deltas at outputIndex and resets the
        // delta to 0.
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset = offset + offsetDelta;
          currentDelta = 0;
        } else {
          offset = offset - offsetDelta;
          currentDelta++;
        }
      } else {
        // This is a null. We need to increment currentDelta.
        currentDelta++;
      }
    }

    // Update the values decoders
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // Writing needs both room in the batch and unconsumed levels from the current block.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    PlainValuesReader valuesDecoder = (PlainValuesReader)pageBlockIterator.getValuesDecoder();
    long start = this.filter.rangeStart;
    long end = this.filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A run of 1s is a run of present values, each filtered as in the packed case.
    if (rleDLValue == 1) {
      while(dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = DateMilliBetweenOCCorruptFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset = offset + offsetDelta;
          currentDelta = 0;
        }
        else {
          offset = offset - offsetDelta;
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // This is a null. We need to increment currentDelta.
      currentDelta += dlCount;
      // A null run writes nothing, so the whole run was folded into the delta at once and is
      // consumed here, even if the batch has no room left.
      dlCount = 0;
    }

    // Update the values decoders
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Rows still allowed in this batch, where maxEvalCount is the batch's row limit.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Exposes the definition-level block state for error reports and tracing.
    return newRLEBPContext(
        "DL: ",
        currentMode,
        totalDLCount,
        dlCount,
        rleDLValue,
        unpackedDLValues,
        1);
  }

  @Override
  public final void close() throws Exception {
    // Releases the page's block iterator.
    this.pageBlockIterator.close();
  }
}
