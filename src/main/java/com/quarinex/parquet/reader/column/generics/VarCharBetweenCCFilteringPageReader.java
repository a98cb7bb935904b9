/*
 * Decodes one plain-encoded VARCHAR column and keeps only the values that
 * VarCharBetweenCCFilter.evaluate accepts for the filter's rangeStart and rangeEnd. read pulls
 * definition-level blocks from the page block iterator and passes each block to writeFromRLE or
 * writeFromPacked. Those methods walk the raw value bytes from the values decoder's current
 * offset. Accepted values go to consecutive output indexes, and deltas holds, for each one, the
 * number of rows skipped before it. The byte offset is stored back in the decoder after each pass,
 * and the DL counters and currentDelta stay in fields, so the next read call resumes where this
 * one stopped.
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
import com.quarinex.parquet.reader.filter.VarCharBetweenCCFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarCharBetweenCCFilteringPageReader extends PageReader {

  final static Logger logger = LoggerFactory.getLogger(VarCharBetweenCCFilteringPageReader.class);

  private static ComparableBinary FOR_IMPORT = null;
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector values;
  private final NullableVarCharVector.Mutator valuesMutator;
  private final VarCharBetweenCCFilter filter;
  private final ColumnDecodingTracer tracer;

  /**
   * Exclusive upper bound for outputIndex.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * For each written output index, holds the count of nulls and rejected values skipped since the
   * previous written row.
   */
  protected
  final SimpleIntVector deltas;

  protected int outputIndex;

  private int currentMode;

  private int totalDLCount;

  /**
   * Definition levels of the current block not yet consumed; when it is zero, read fetches the
   * next block.
   */
  protected int dlCount;

  /**
   * Rows skipped since the last written value; it is stored in deltas at the next write and then
   * reset.
   */
  protected int currentDelta;

  // Definition Level
  private int rleDLValue;

  /**
   * Holds one unpacked bit-packed block of definition levels, filled by readFromPacked.
   */
  protected final int unpackedDLValues[] = new int[1016];

  protected int unpackedDLValuesSize;

  protected int unpackedDLValuesIndex;

  public VarCharBetweenCCFilteringPageReader(
    VarCharBetweenCCFilter filter,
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
      // Ends when the output is full or the page has no more blocks.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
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
        }

        // Skips the write step when the block just read has no entries.
        if( canWrite() ) {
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

        this.timer.endBlock(currentMode);
      }

    } catch(IOException e) {
      // Only the IOException from reading DL blocks is wrapped here with the column and the output
      // index.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void writeFromPacked() {

    // The values decoder is cast to the plain binary reader to reach its raw buffer and byte
    // offset.
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) this.pageBlockIterator.getValuesDecoder();

    ComparableBinary start = this.filter.rangeStart;
    ComparableBinary end = this.filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();

    final NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;

    // A local copy of the byte offset is advanced per value and written back after the loop, so
    // later passes start at the next unread value.
    int offset = valuesDecoder.getOffset();

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex++];
      --dlCount;
      if (dl == 1) {

        // The result is a signed byte count: when positive the value was accepted, and otherwise
        // it was rejected and its size is the negated result; e.g. 9 accepts and advances 9 bytes,
        // and -9 skips 9 bytes.
        int offsetDelta = VarCharBetweenCCFilter.evaluate(underlying, offset, start, end, this.valuesMutator, this.outputIndex);
        if( offsetDelta > 0) {
          this.deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          ++outputIndex;
          offset += offsetDelta;
          currentDelta = 0;
        } else {
          // Subtracting the non-positive result moves the offset forward past the rejected value.
          offset -= offsetDelta;
          ++currentDelta;
        }

      } else {
        // A null has no bytes in the value stream, so only currentDelta changes.
        ++currentDelta;
      }
    }

    // Persists the position so that the next block or read call continues from the first
    // unevaluated value.
    valuesDecoder.setValueOffset(offset);
  }

  private boolean canWrite() {
    // False when the block just read holds no entries or the output has no room.
    return ((remainingToProduce() > 0) && (dlCount > 0));
  }

  private void writeFromRLE() {

    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) this.pageBlockIterator.getValuesDecoder();

    ComparableBinary start = this.filter.rangeStart;
    ComparableBinary end = this.filter.rangeEnd;

    ArrowBuf underlying = valuesDecoder.getUnderlying();

    final NullableVarCharVector.Mutator valuesMutator = this.valuesMutator;

    int offset = valuesDecoder.getOffset();

    // A run level of 1 means every entry in the run is present; any other level makes the whole
    // run count as skipped nulls, which store no bytes.
    if( rleDLValue == 1 ) {
      while (dlCount > 0 && remainingToProduce() > 0) {

        int offsetDelta = VarCharBetweenCCFilter.evaluate(underlying, offset, start, end, valuesMutator, this.outputIndex);
        if( offsetDelta > 0) {
          this.deltas.set(outputIndex, currentDelta);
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
      // all null values
      currentDelta += dlCount;
      dlCount = 0;
    }

    // Written back on every call, including all-null runs where it is unchanged.
    valuesDecoder.setValueOffset(offset);

  }

  protected int remainingToProduce() {
    // Room left in the output; e.g. maxEvalCount 4096 and outputIndex 4000 leave 96.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Only definition-level state is reported, because values are read straight from the decoder's
    // buffer.
    return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
  }

  @Override
  public final void close() throws Exception {
    // Closes the block iterator given at construction.
    this.pageBlockIterator.close();
  }
}
