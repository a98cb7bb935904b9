/*
 * Reads one plain-encoded BIGINT column page and applies a greater-than range filter, so values
 * that fail are never written to the output vector. read pulls definition-level blocks (run-length
 * or bit-packed) from the page block iterator and passes each to the writer for its mode. Each
 * writer walks the plain value bytes from the values decoder's current offset, calls
 * BigIntGtFilter.evaluate for each defined row and stores the advanced offset back when it
 * finishes. Written rows get their skip count in deltas, while rejected or null rows add to
 * currentDelta, which carries across calls.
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
import com.quarinex.parquet.reader.filter.BigIntGtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This page reader pushes a > filter down into read such that we avoid writing value quadwords that
 * do not pass the filter.  deltas vector is updated as we advance to keep track as to how many
 * records were skipped as we advance to the next record. Parent reader is responsible for avoiding
 * writing that record if validity bit is 0 (based on deltas vector).
 */
public class BigIntGtFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(BigIntGtFilteringPageReader.class);
  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector values;
  private final NullableBigIntVector.Mutator valuesMutator;
  private final BigIntGtFilter filter;
  private final ColumnDecodingTracer tracer;

  private final int maxEvalCount; // the max number of values to read into the bit vector
  private final ReaderTimer timer;
  /**
   * Per output row, how many input records were skipped just before it; it is written at the same
   * index as the value.
   */
  protected final SimpleIntVector deltas;

  // common
  protected int outputIndex;

  // Definition/repetition levels stuff
  private int currentMode;
  private int totalDLCount;
  protected int dlCount;
  /**
   * Records skipped since the last written row; it survives between read calls and can be set by
   * the parent.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Scratch space that bit-packed definition levels are unpacked into; unpackedDLValuesIndex walks
   * it up to unpackedDLValuesSize.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;


  public BigIntGtFilteringPageReader(BigIntGtFilter filter,
                                     PageBlockIterator pageBlockIterator,
                                     NullableBigIntVector values,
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
  public void setCurrentDelta(int delta) { this.currentDelta = delta; }

  @Override
  public int getCurrentDelta() { return this.currentDelta; }

  @Override
  public int read(int startOutputIndex) {
    // Rows are written from startOutputIndex until maxEvalCount is reached or blocks run out, and
    // the next free output index is returned.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // (re)fill the definition levels buffer if needed
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentMode = pageBlockIterator.readNextBlock();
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
            // unexpected but we should break anyway
            break;
          }
        }
        // FIXME double check whether timer.endBlock(currentMode) is counting  correctly when
        // !canWrite()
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer
        .describe(values.getField()), outputIndex), e);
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
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {
    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;


    // idx is a byte position in the decoder's underlying buffer; only defined rows have bytes
    // there, so null levels leave it unchanged.
    int idx = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      int dl = unpackedDLValues[unpackedDLValuesIndex];
      ++unpackedDLValuesIndex;
      --dlCount;
      if (dl == 1) {
        // evaluate returns a signed step: a positive step means the value passed and was written
        // at outputIndex, and otherwise it was rejected; in both cases idx moves by the step's
        // magnitude, e.g. 8 writes and moves idx by 8, while -8 skips and also moves it by 8.
        final int offsetDelta = BigIntGtFilter.evaluate(underlying, idx, start,
          end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          idx += offsetDelta;
          currentDelta = 0;
        } else {
          idx -= offsetDelta;
          currentDelta++;
        }
      } else {
        currentDelta++;
      }
    }

    // Storing idx back lets the next block or the next call continue from the first unread value.
    valuesDecoder.setValueOffset(idx);
  }

  private boolean canWrite() {
    // dlCount is zero after a refill only when the loaded block held no levels.
    return remainingToProduce() > 0 && dlCount > 0;
  }

  private void writeFromRLE() {

    PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
    final long start = this.filter.rangeStart;
    final long end = this.filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableBigIntVector.Mutator valuesMutator = this.valuesMutator;

    int idx = valuesDecoder.getOffset();

    // Level 1 means every row in the run is defined and has bytes in the buffer; any other level
    // is taken as a run of nulls and skipped whole without moving idx.
    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        final int offsetDelta = BigIntGtFilter.evaluate(underlying, idx, start,
          end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex++;
          idx += offsetDelta;
          currentDelta = 0;
        } else {
          idx -= offsetDelta;
          currentDelta++;
        }
        --dlCount;
      }
    }
    else {
      currentDelta += dlCount;
      dlCount = 0;
    }

    valuesDecoder.setValueOffset(idx);
  }

  // FIXME the definition and values decoders can be simplified. Avoid some of the null dl checks
  //    and use a more generalised null check approach so that the data can be accessed
  //    straightaway.

  protected int remainingToProduce() {
    // Rows that may still be written; e.g. maxEvalCount 4096 with outputIndex 4090 leaves 6.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only definition-level state is reported, because plain values are read straight from the
    // buffer.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Only the page block iterator is closed; the output vector and deltas belong to the caller.
    pageBlockIterator.close();
  }
}
