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
import com.quarinex.parquet.reader.filter.VarCharBetweenCOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one plain-encoded VarChar page and writes only the values that pass the filter.
 * Definition-level blocks, either RLE or bit-packed, drive the read. For each written row, deltas
 * records how many rows were passed over since the previous written row.
 */
public class VarCharBetweenCOFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarCharBetweenCOFilteringPageReader.class);

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector values;
  private final NullableVarCharVector.Mutator valuesMutator;
  private final VarCharBetweenCOFilter filter;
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
   * Buffer to hold the unpacked definition levels.
   */
  protected final int unpackedDLValues[] = new int[1016];

  protected int unpackedDLValuesSize;
  /**
   * Index of value inside of the unpacked int array
   */
  protected int unpackedDLValuesIndex;

  public VarCharBetweenCOFilteringPageReader(VarCharBetweenCOFilter filter,
                                             PageBlockIterator pageBlockIterator,
                                             NullableVarCharVector values,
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

      // Returns only when the batch is full or the page has no blocks left. A page whose rows are
      // all rejected is therefore consumed in one call.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A dlCount of zero means the current block is used up, so the next block is decoded
        // before anything is written.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
            switch (currentMode) {
              case RLEBPDecoder.MODE_RLE: // RLE block
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED: // bit-packed block
                readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentMode);
            }
            timer.count(currentMode, dlCount);
          } else {
            break;
          }
        }
        // A block can still be empty after decoding, or the batch can be full. Either way, the
        // loop goes round again without writing.
        if (canWrite()) {
          switch (currentMode) {
            case RLEBPDecoder.MODE_RLE: // RLE block
              writeFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed block
              writeFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentMode);
          }
        }
        timer.endBlock(currentMode);
      }
    } catch (IOException e) {
      // The output index in the message is where decoding stopped in the output vector.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), (outputIndex)), e);
    }
    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // The decoder reports how many levels it unpacked into the array. Only that many entries are
    // read from it.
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
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Stops in the middle of a block once the batch is full. The index and dlCount are kept, so
    // the next read resumes at the following level.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;

      // Level 1 marks a present value in the values stream. Any other level is a null, which takes
      // no bytes and only adds to the skip count.
      if (dl == 1) {
        // A positive result means the value passed and was written at outputIndex. Otherwise the
        // value was rejected. In both cases the magnitude is the number of bytes to step over.
        int offsetDelta = VarCharBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          // For example, a rejected value, then a null, then a passing value stores delta 2 for
          // the passing row.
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
        currentDelta++;
      }
    }
    // Saves the offset so the next call starts at the first value not yet read.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // An RLE run of level 1 is a run of present values, and each one must be decoded to advance
    // the offset.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = VarCharBetweenCOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
      // Any other run value means the whole run is nulls, so it is skipped in one step without
      // touching the value bytes.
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

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;
}
