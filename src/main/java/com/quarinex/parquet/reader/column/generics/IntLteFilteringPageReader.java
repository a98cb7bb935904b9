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
import com.quarinex.parquet.reader.filter.IntLteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one plain-encoded page of a nullable int column and writes only the values that pass the
 * IntLteFilter. For each written row it records in deltas how many rows were skipped since the
 * previous written row.
 */
public class IntLteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(IntLteFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector values;
  private final NullableIntVector.Mutator valuesMutator;
  private final IntLteFilter filter;

  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  protected int currentDelta;

  private int rleDLValue;
  /**
   * Holds the definition levels of one bit-packed block. unpackedDLValuesIndex and dlCount keep
   * the read position between read calls.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public IntLteFilteringPageReader(
    IntLteFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableIntVector values,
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // We can read a page from required & optional.
        // However, if optional we need to first get definition levels.

        if (dlCount == 0) {
          // A new block is fetched only after dlCount reaches zero. A block left part-way because
          // the batch filled up is resumed on the next call.
          if (!pageBlockIterator.hasNextBlock()) {
            // If no block has been written from, returning an unchanged index tells the caller
            // that this page is used up.
            break;
          }
          currentMode = pageBlockIterator.readNextBlock();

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
        }

        // Skips writing when the batch is already full or the block just read reported no levels.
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
      // The IOException is wrapped with the column description and the output index reached, so
      // the failing row can be located.
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(values.getField()),
              outputIndex),
            e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it filled in, and that count is also this block's dlCount.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = this.totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = this.totalDLCount;
    // In an RLE run, every level in the block has this single value.
    this.rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {

    /* Values decoder works at offset and defined interface does not allow
     * us to tell it we consumed 'n' bytes. Hence to make it work, we
     * reproduce the filtering logic here.
     */
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // Stops at the end of the unpacked levels or when the batch is full. Whatever is left is
    // resumed from unpackedDLValuesIndex on the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      /*
       * If definition is 1, then read value, otherwise the record is skipped and added to the delta
       */
      if (dl == 1) {
        // The sign of the result is the filter outcome and its size is the bytes consumed. A
        // positive result means the value was written at outputIndex. Otherwise the row is
        // rejected and the offset still advances. For example, -n moves the offset n bytes
        // forward.
        int offsetDelta = IntLteFilter.evaluate(
          underlying,
          offset,
          start,
          end,
          this.valuesMutator,
          outputIndex
        );
        if (offsetDelta > 0) {
          // The delta stored for a row is the number of rows skipped just before it. The count
          // restarts from zero after every written row.
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);

          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // Subtracting the non-positive result steps over the rejected value, so later values are
          // still read at the right offset. A result of zero leaves the offset where it is.
          offset -= offsetDelta;
          currentDelta += 1;
        }
      } else {
        // A null row has no bytes in the value stream, so only the skip count changes.
        ++currentDelta;
      }
    }


    // The local offset is written back because the decoder cannot be told how many bytes were
    // consumed. Without this, the next call would re-read the same values.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return (remainingToProduce() > 0 && dlCount > 0);
  }

  private void writeFromRLE() {

    /* Values decoder works at offset and defined interface does not allow
     * us to tell it we consumed 'n' bytes. Hence to make it work, we
     * reproduce the filtering logic here.
     */
    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableIntVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // A run of defined rows is filtered one value at a time. A run of nulls is added to the skip
    // count in one step.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = IntLteFilter.evaluate(
          underlying,
          offset,
          start,
          end,
          valuesMutator,
          outputIndex
        );
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);

          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          currentDelta += 1;
        }
        --dlCount;
      }
    } else {
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Counts against maxEvalCount rather than the page size, so one read call never writes past the
   * batch.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the state of the definition-level decoder for error diagnostics.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
