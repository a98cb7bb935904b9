/*
 * Reads one plain-encoded (non-dictionary) VarChar page and keeps only the values that pass the
 * greater-or-equal filter, writing them into an Arrow vector. Each call to read pulls
 * definition-level blocks from the page block iterator. A block can be an RLE run or a bit-packed
 * group, and read loads it before writing its values. For every row it keeps, it also stores in
 * deltas how many input records were passed over since the previous kept row. The current block's
 * progress lives in fields, so a block cut short when the batch fills resumes on the next call.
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
import com.quarinex.parquet.reader.filter.VarCharGteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarCharGteFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarCharGteFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
  private final PageBlockIterator pageBlockIterator;

  private final NullableVarCharVector values;
  private final NullableVarCharVector.Mutator valuesMutator;
  private final VarCharGteFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Indexed by output row: the number of input records (nulls and filtered-out values) that came
   * before this row and after the previous kept row.
   */
  protected final SimpleIntVector deltas;
  /**
   * Shared with the write methods; it advances only when a value passes the filter.
   */
  protected int outputIndex;
  private int currentMode;
  /**
   * dlCount is the number of definition levels still unconsumed in the current block, and
   * totalDLCount is that block's full size.
   */
  private int totalDLCount, dlCount;
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Bit-packed definition levels for the current block, consumed from unpackedDLValuesIndex up to
   * unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize, unpackedDLValuesIndex;

  public VarCharGteFilteringPageReader(
      final VarCharGteFilter filter,
      PageBlockIterator pageBlockIterator,
      final NullableVarCharVector values,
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
    this.outputIndex = startOutputIndex;
    try {
      while(remainingToProduce() > 0){
        timer.startBlock();
        // A zero count means the previous block is used up, so the next block header must be read
        // before writing resumes.
        if(dlCount == 0){
          if(pageBlockIterator.hasNextBlock()){
            currentMode = pageBlockIterator.readNextBlock();
            switch(currentMode) {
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
            // No blocks left in this page, so read returns the same outputIndex and the caller can
            // detect that the page is exhausted.
            break;
          }
        }
        // False when the batch is already full or the new block is empty, so the write methods are
        // only entered with work to do.
        if(canWrite()){
          switch(currentMode){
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the array and returns how many levels it decoded, which becomes the block
    // length.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, this.unpackedDLValues);
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    BinaryPlainValuesReader
      valuesDecoder =
      (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    ComparableBinary start = this.filter.rangeStart;
    ComparableBinary end = this.filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // Stops at the end of the block or when the batch is full; the index and dlCount keep any
    // remainder for the next read call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // A level of 1 means the row has a value in the data stream; any other level is a null and
      // consumes no value bytes.
      if (dl == 1) {
        // value present, read value
        final int offsetDelta = VarCharGteFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
        // A positive result means the value passed and was written at outputIndex; its size in
        // bytes is the distance to the next value. For example, after a null and a rejected value,
        // currentDelta is 2. The next passing value stores 2 in deltas and resets currentDelta to
        // 0.
        if (offsetDelta > 0) {
          this.deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // A non-positive result means the value was rejected; its magnitude is still the number
          // of bytes to skip, so subtracting it moves the offset forward.
          offset -= offsetDelta;
          ++currentDelta;
        }
      } else {
        ++currentDelta;
      }
    }
    // Stores the advanced position so the next block or call reads the following unread value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader)pageBlockIterator.getValuesDecoder();

    ComparableBinary start = this.filter.rangeStart;
    ComparableBinary end = this.filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();
    NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();
    // In an RLE run every record shares one level, so either all rows carry values or none do.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = VarCharGteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          this.deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          offset -= offsetDelta;
          ++currentDelta;
        }
        dlCount--;
      }
    } else {
      // All records are NULLs. Since we don't even store nulls from null-only blocks,
      // just set the currentDelta to dlCount and return
      currentDelta += dlCount;
      // The whole run is consumed at once, because null rows consume no value bytes.
      dlCount = 0;
    }
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce(){
    // The number of output slots left in the batch, with maxEvalCount as the cap.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Exposes the definition-level block position for error reporting.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, this.unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    pageBlockIterator.close();
  }
}
