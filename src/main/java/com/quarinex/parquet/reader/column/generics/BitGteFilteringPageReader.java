/*
 * Decodes one page of a nullable boolean column, applies a BitGteFilter, and writes only the rows
 * that pass into the output bit vector. The read loop pulls definition-level blocks from the
 * PageBlockIterator. Each block is either an RLE run or a bit-packed group, and the loop walks it
 * row by row. A level of 1 means a value is present and is tested with BitGteFilter.evaluate; any
 * other level is a null. For every row written, deltas records how many rows were skipped since
 * the previous written row. The skip count, the block position and the value offset survive
 * between read calls, so a block cut short by a full batch resumes on the next call.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.BitGteFilter;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitGteFilteringPageReader extends PageReader {

  static final Logger logger = LoggerFactory.getLogger(BitGteFilteringPageReader.class);

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector values;
  private final NullableBitVector.Mutator valuesMutator;
  private final BitGteFilter filter;
  private final ColumnDecodingTracer tracer;

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  /**
   * Per output index, the number of input rows dropped (nulls or filter misses) just before that
   * row, shared with the owning column reader.
   */
  protected final SimpleIntVector deltas;

  protected int outputIndex;
  private int currentMode;
  private int totalDLCount;
  /**
   * Definition levels not yet consumed in the current block; when it is zero, read fetches a new
   * block.
   */
  protected int dlCount;
  private final int maxEvalCount;
  /**
   * Rows skipped since the last written row, carried in and out through setCurrentDelta and
   * getCurrentDelta so a skip run can span pages.
   */
  protected int currentDelta;
  /**
   * The repeated level of the current RLE run; it is only meaningful while currentMode is RLE.
   */
  private int rleDLValue;

  private final ReaderTimer timer;

  /**
   * Holds one bit-packed group of definition levels; unpackedDLValuesIndex is the next level to
   * consume and unpackedDLValuesSize is how many were unpacked.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public BitGteFilteringPageReader(
      BitGteFilter filter,
      PageBlockIterator pageBlockIterator,
      NullableBitVector values,
      int maxEvalCount,
      final SimpleIntVector deltas,
      final Metrics.ColMetrics colMetrics,
      final ColumnDecodingTracer tracer) {
    super();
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
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the new output index; an unchanged index means the page had no more blocks, which
    // the caller takes as the page being exhausted.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new block is fetched only once the previous one is fully consumed, so a block left
        // partly read by a full batch is resumed without decoding it again.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = this.pageBlockIterator.readNextBlock();
          } else {
            break;
          }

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
        }

        // canWrite is false when the block holds no levels or the batch is already full, so
        // nothing is consumed in those cases.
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
    } catch (IOException ioe) {
      throw new RuntimeException(
          String.format("Error decoding column %s at index %d.",
              Describer.describe(this.values.getField()),
              outputIndex),
          ioe);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();

    // unpack fills unpackedDLValues and returns how many levels it wrote, and that whole group
    // becomes the current block.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);

    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();

    // An RLE run is only a count plus one repeated level, so nothing is unpacked.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {

    final BooleanValuesReader valuesDecoder =
        (BooleanValuesReader) this.pageBlockIterator.getValuesDecoder();

    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;

    // Position of the next stored value; only present rows move it, and it is written back to the
    // decoder at the end.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex++];
      dlCount--;
      if (dl == 1) {
        // On a pass, evaluate writes the value at outputIndex and returns a positive step; on a
        // miss it returns a negative one, and either way offset moves forward by the step's
        // magnitude. Example: levels [1,0,1] where the first value passes and the second fails
        // store deltas[i]=currentDelta, then leave currentDelta at 1 after the null and 2 after
        // the miss.
        int offsetDelta = BitGteFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // instead of undoing the bit offset, we decrement offset by offsetDelta (negative)
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        // A null uses up a row but no stored value, so it only adds to the skip count.
        ++currentDelta;
      }
    }

    // synch the value reader state with the updated offset.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {

    final BooleanValuesReader valuesDecoder =
        (BooleanValuesReader) this.pageBlockIterator.getValuesDecoder();

    final int start = filter.rangeStart;
    final int end = filter.rangeEnd;

    valuesDecoder.getUnderlying();
    final NullableBitVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // A run of level 1 is a run of present values, tested one by one as in the packed case. The
    // loop may stop mid-run when the batch fills, leaving dlCount for the next call.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = BitGteFilter.evaluate(valuesDecoder, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // instead of undoing the bit offset, we decrement offset by offsetDelta (negative)
          offset -= offsetDelta;
          ++currentDelta;
        }
        dlCount--;
      }
    } else {
      // Any other level makes the whole run nulls, which are skipped at once without touching the
      // value offset.
      currentDelta += dlCount;
      dlCount = 0;
    }

    // synch the value reader state with the updated offset.
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Output slots left in this batch; writing stops when outputIndex reaches maxEvalCount.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of the definition-level decoding state, used for diagnostics.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the block iterator is closed here; the vectors passed in are left to their owner.
    this.pageBlockIterator.close();
  }

}
