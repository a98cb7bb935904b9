/*
 * Decodes one plain-encoded (non-dictionary) variable-length binary page and writes only the
 * values that pass a range filter into a shared output vector. read alternates between loading the
 * next definition-level block from the PageBlockIterator (one RLE run or an unpacked bit-packed
 * group) and consuming it. Each present level is evaluated against the value at the current
 * position in the page's data buffer. For every written row, deltas records how many rows were
 * skipped since the previous written row; null and rejected rows only raise currentDelta. The
 * caller seeds currentDelta with setCurrentDelta before read and collects it with getCurrentDelta
 * afterwards, so the count carries across pages and batches.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page reader specific to column optimized strategy.
 * Filtering is done on record-by-record basis while decoding the page values.
 */
public class VarBinaryBetweenCOFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(VarBinaryBetweenCOFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator valuesMutator;
  private final VarBinaryBetweenCOFilter filter;
  private final ColumnDecodingTracer tracer;
  /**
   * Batch capacity; remainingToProduce compares it against the absolute outputIndex, not against
   * how many values this reader wrote.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Shared with the column reader: entry i holds the number of rows skipped before the row written
   * at output index i.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  /**
   * Mode of the loaded DL block; it picks the write path and stays in effect until dlCount reaches
   * zero.
   */
  private int currentMode;
  private int totalDLCount; // Number of values in the current DL block
  protected int dlCount; // Number of values left in the current DL block
  /**
   * Rows skipped (null or rejected) since the last written value; stored into deltas when the next
   * value is accepted, then reset to 0.
   */
  protected int currentDelta;

  /**
   * Definition level repeated by the current RLE run; only meaningful while currentMode is
   * MODE_RLE.
   */
  private int rleDLValue;

  /**
   * Filled by dlDecoder.unpack for a bit-packed block; unpackedDLValuesIndex walks it from 0 up to
   * unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarBinaryBetweenCOFilteringPageReader(
    VarBinaryBetweenCOFilter filter,
    PageBlockIterator pageBlockIterator,
    NullableVarBinaryVector values,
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

  /***
   * Read at most property maxEvalCount values from a page
   * to the underlying value vector. Internally read from DL and Data blocks
   * using the below (nested) functions.
   *
   * @param startOutputIndex - The next available (index) in the output VV
   * @return The next available index in the output VV
   */
  @Override
  public int read(int startOutputIndex) {
    // outputIndex is absolute within the batch, so a reader resumed mid-batch keeps filling after
    // the values earlier pages wrote.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new DL block is loaded only after the previous one is fully consumed; a block can span
        // several read calls when the batch fills first, and its position is kept in fields.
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
            // No DL blocks remain, so the page is exhausted; the caller treats an unchanged return
            // value as the signal to close this reader.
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
      return outputIndex;
    } catch (IOException e) {
      // Decoder I/O failures are rethrown unchecked, with the column description and the output
      // index reached.
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.",
          Describer.describe(this.values.getField()),
          outputIndex),
        e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it decoded into the buffer; that count drives both dlCount
    // and the walk over unpackedDLValues.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // An RLE run carries a count and one repeated level instead of per-row levels, so nothing is
    // unpacked.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();

    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    // The data position is kept in a local and written back with setValueOffset at the end, so the
    // next call resumes at the first unread value.
    int offset = valuesDecoder.getOffset();

    // Stops at the end of the unpacked group or when the batch is full; in the second case
    // unpackedDLValuesIndex and dlCount keep the position for the next read.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      //Evaluate if criteria are met
      dlCount--;
      // A level of 1 marks a present value that has bytes in the data buffer; any other level is a
      // null with no data, so only currentDelta grows and offset stays put.
      if (dl == 1) {
        int offsetDelta = VarBinaryBetweenCOFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        // A positive result means the value passed and its byte length is added to offset;
        // otherwise the negated result is added. Example: currentDelta 2 and an accepted 5-byte
        // value give deltas[outputIndex]=2, offset+=5 and currentDelta=0.
        if (offsetDelta > 0) {
          // If evaluation successful, copy to output
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // Value rejected by the filter; skip past it
          offset -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }

    // Persist the data position so values already consumed are not read again.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // False when the batch is full, or when the block just loaded holds no levels, in which case
    // the loop fetches another block.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();

    ComparableBinary start = filter.rangeStart;
    ComparableBinary end = filter.rangeEnd;
    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // A run of present values is evaluated one by one and stops early if the batch fills, leaving
    // the rest of the run in dlCount.
    if (rleDLValue == 1) {
      // Evaluate if criteria are met
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = VarBinaryBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // If evaluation successful, copy to output
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // Value rejected by the filter; skip past it
          offset -= offsetDelta;
          currentDelta++;
        }

        dlCount--;
      }
    } else {
      // All values in this run are null; skip them all
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Reaches zero when outputIndex hits maxEvalCount, which ends read and both write loops.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of the DL block state: mode, block size, levels left, RLE value and the unpacked
    // buffer.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the block iterator is closed here; the output and deltas vectors are not closed by this
    // reader.
    pageBlockIterator.close();
  }
}
