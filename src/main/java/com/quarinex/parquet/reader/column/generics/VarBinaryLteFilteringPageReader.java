/*
 * Reads one plain-encoded page of a variable-length binary column, applying an upper-bound filter
 * as it decodes. Definition levels come in RLE or bit-packed blocks from the page block iterator.
 * For each non-null slot, VarBinaryLteFilter.evaluate reads the value at the current byte offset
 * of the page buffer and writes it to the output vector only if it passes. For each written value,
 * deltas records how many rows were skipped since the previous written value. Block and delta
 * state live in fields, so a later read() call resumes exactly where the previous one stopped when
 * the batch filled up.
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
import com.quarinex.parquet.reader.filter.VarBinaryLteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryLteFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(VarBinaryLteFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator valuesMutator;
  private final VarBinaryLteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output slot, the number of rows (nulls or values that failed the filter) passed over
   * before that slot's value; it is shared with the owning column reader, which sets its value
   * count.
   */
  protected final SimpleIntVector deltas;

  /**
   * Next free slot in the output vector; read() never lets it exceed maxEvalCount.
   */
  protected int outputIndex;
  private int currentMode;

  // Of the current block
  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; zero means a new block must be
   * fetched before writing.
   */
  protected int dlCount;
  /**
   * Running count of skipped rows since the last written value; the owning reader passes it in and
   * reads it back around each read() so the count carries across pages.
   */
  protected int currentDelta;

  // RLE definition levels.
  private int rleDLValue;

  // Packed definition levels
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarBinaryLteFilteringPageReader(VarBinaryLteFilter filter,
                                  PageBlockIterator pageBlockIterator,
                                  NullableVarBinaryVector values,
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

    // Returns the new output index; if it equals startOutputIndex, the page has no more blocks and
    // the caller closes this reader.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {

        timer.startBlock();

        // Still need to derive raw definition levels
        if (dlCount == 0) {
          // A partly consumed block (dlCount > 0 after the output filled) is resumed without
          // fetching a new one.
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();

            // 0 = RLE block, 1 = bit-packed block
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
            // We've run out of blocks in this page
            break;
          }
        }

        // Write values based on the definition levels
        if (canWrite()) {

          // currentMode still holds the mode of the block whose levels are pending, even when that
          // block was read by an earlier call.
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
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }

    // Reached either when the batch is full or, by the break above, when the page ran out of
    // blocks.
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the shared array and returns how many levels it decoded; the whole block is
    // then consumed through unpackedDLValuesIndex.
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

  /**
   * The value byte offset is copied into a local and written back to the decoder at the end, so
   * the next block or call continues from the same position in the page buffer.
   */
  private void writeFromPacked() {
    final BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    while (unpackedDLValuesIndex < unpackedDLValuesSize
      && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      dlCount--;

      // A level of 1 marks a present value; any other level is a null, which takes no bytes in the
      // value stream and only adds to the skip count.
      if (dl == 1) {
        // A positive result means the value passed, was written at outputIndex, and occupies that
        // many bytes; otherwise the value was rejected and the negated result is its byte length.
        // For example, a 7-byte value that passes returns 7 and one that fails returns -7, and
        // either way the offset moves 7 bytes.
        int offsetDelta = VarBinaryLteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // Example: levels 1,0,1,1 where the first and last values pass and the third fails give
          // deltas 0 and then 2 (one null plus one rejected value).
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // negative of amount to increment
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    final BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();
    // For nulls, just skip them and update the currentDelta
    if (rleDLValue == 1) {
      // A run of level 1 means every slot in the run has a value, so each is evaluated in turn
      // until the run or the output room is used up.
      while (dlCount > 0 && remainingToProduce() > 0) {
        // Read the value and populate it if the filter passes
        int offsetDelta = VarBinaryLteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // negative of amount to increment
          currentDelta++;
        }
        dlCount--;
      }
    } else {
      // There are only nulls, just increment delta
      currentDelta += dlCount;
      // A null run is consumed in full even if the output is full, because nulls add nothing to
      // the output, only to the delta.
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  /**
   * Goes to zero when the batch is full, which stops both the block loop and the inner write
   * loops.
   */
  protected int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the definition-level decoding position for error messages built by the tracer.
    return newRLEBPContext(
        "DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }

}
