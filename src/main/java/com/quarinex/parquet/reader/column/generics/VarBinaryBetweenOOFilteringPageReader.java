/*
 * Decodes one plain-encoded page of a nullable variable-length binary column and applies an
 * open-open between filter, writing only the values that pass into the output vector. read runs a
 * loop that pulls definition-level blocks from the page block iterator. Each block is either a
 * run-length block with one repeated level or a bit-packed block that is unpacked into a local
 * array. The loop walks those levels and consumes value bytes from the plain values stream for
 * each present entry. For every written value it records in deltas how many records were skipped
 * before it, and it passes the running skip count to and from the owning column reader through
 * setCurrentDelta and getCurrentDelta, so skips carry across pages.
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
import com.quarinex.parquet.reader.filter.VarBinaryBetweenOOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryBetweenOOFilteringPageReader extends PageReader {
  static final Logger logger = LoggerFactory.getLogger(VarBinaryBetweenOOFilteringPageReader.class);

  @SuppressWarnings("unused")
  private static ComparableBinary FOR_IMPORT = null;
  @SuppressWarnings("unused")
  private static ComparableDecimal FOR_IMPORT2 = null;

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector values;
  private final NullableVarBinaryVector.Mutator valuesMutator;

  private final VarBinaryBetweenOOFilter filter;
  private final ColumnDecodingTracer tracer;
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * For each output slot, the number of source records skipped (nulls or values filtered out)
   * between the previous written value and this one.
   */
  protected final SimpleIntVector deltas;
  protected int outputIndex;

  /**
   * Stays set across read calls, because a block can be left half-consumed when the batch fills
   * and must resume in the same mode.
   */
  private int currentMode;

  private int totalDLCount; // number of definition levels read in last block
  protected int dlCount; // number of definition levels remaining
  /**
   * Records skipped since the last written value. It resets to zero whenever a value is written
   * and is seeded by the column reader before each read.
   */
  protected int currentDelta;
  private int rleDLValue;
  /**
   * Holds the levels of the current bit-packed block. unpack returns how many entries it filled,
   * and unpackedDLValuesIndex tracks the next one to consume.
   */
  protected final int[] unpackedDLValues = new int[1016];
  protected int unpackedDLValuesSize;
  protected int unpackedDLValuesIndex;

  public VarBinaryBetweenOOFilteringPageReader(
      VarBinaryBetweenOOFilter filter,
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
    return this.currentDelta;
  }

  @Override
  public int read(int startOutputIndex) {
    // outputIndex is both the write position and the input to remainingToProduce, so it must be
    // set before the loop starts.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new block is fetched only once the previous one is fully consumed; otherwise a block
        // left over from an earlier call resumes with its saved counters.
        if (dlCount == 0) {
          // Running out of blocks ends this page. Returning an unchanged output index is how the
          // caller learns the page produced nothing more.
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

        // Checked again because the freshly read block may be empty or the batch may already be
        // full.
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

      // Returns the next free output slot; the caller compares it with startOutputIndex to detect
      // an exhausted page.
      return outputIndex;
    } catch (IOException e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
    }
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // Both counters come from the unpack result, so dlCount drains in step with
    // unpackedDLValuesIndex during writing.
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

    // An RLE block repeats a single level, so only that level and the run length are kept rather
    // than expanding the run.
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Evaluates each present value against the range directly in the page buffer, starting at the
   * saved value offset. Example: levels 0,1,1 where the first present value fails and the second
   * passes raise currentDelta to 1 and then 2. The passing value's slot then gets 2 in deltas, and
   * currentDelta resets to 0.
   */
  private void writeFromPacked() {
    BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
    final ComparableBinary start = filter.rangeStart;
    final ComparableBinary end = filter.rangeEnd;
    final ArrowBuf underlying = valuesDecoder.getUnderlying();
    final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    // Stops early when the batch is full; the remaining levels stay in the array for the next read
    // call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int dl = unpackedDLValues[unpackedDLValuesIndex];
      unpackedDLValuesIndex++;
      dlCount--;
      // A level of 1 marks an entry with bytes in the values stream. Any other level is a null
      // that consumes no bytes and only adds to the skip count.
      if (dl == 1) {
        // The magnitude of the result is the length to step over to reach the next record's start;
        // its sign tells whether the value was written at outputIndex.
        int offsetDelta = VarBinaryBetweenOOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta; // go to the next record start offset
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // a negative delta still moves past the rejected record
          currentDelta += 1; // rejected record counts toward the next delta
        }
      } else {
        currentDelta += 1;
      }
    }

    // important to set this because the next offset needs to continue from the current position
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
    final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
    int offset = valuesDecoder.getOffset();

    if (rleDLValue == 1) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        int offsetDelta = VarBinaryBetweenOOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);

        if (offsetDelta > 0) {
          deltas.set(outputIndex, currentDelta);
          tracer.skippedRecords(currentDelta);
          outputIndex += 1;
          offset += offsetDelta; // go to the next record start offset
          currentDelta = 0;
        } else {
          offset -= offsetDelta; // a negative delta still moves past the rejected record
          currentDelta += 1; // rejected record counts toward the next delta
        }

        dlCount--;
      }
    } else {
      // A run of nulls consumes no value bytes, so the whole run is added to the skip count at
      // once without checking the batch limit.
      currentDelta += dlCount;
      dlCount = 0;
    }

    // Saved so the next block, or the next read call, continues from the first unconsumed value.
    valuesDecoder.setValueOffset(offset);
  }

  protected int remainingToProduce() {
    // Measured against maxEvalCount, the batch capacity, not against the values left in the page.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return newRLEBPContext("DL: ",
      currentMode,
      totalDLCount,
      dlCount,
      rleDLValue,
      unpackedDLValues,
      1);
  }

  @Override
  public final void close() throws Exception {
    // Only the block iterator is closed here; the output vector and the deltas vector are left
    // open.
    pageBlockIterator.close();
  }
}
