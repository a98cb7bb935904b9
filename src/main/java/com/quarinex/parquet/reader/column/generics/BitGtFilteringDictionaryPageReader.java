/*
 * Decodes a dictionary-encoded boolean column page by page and writes only the entries whose
 * dictionary id passes a precomputed filter. read() pulls definition-level blocks (RLE or
 * bit-packed) from the PageBlockIterator. For each non-null entry it takes the next id from the
 * dictionary-id decoder, looks up that id's byte in dictionaryFilterResults and copies the
 * dictionary value into output when the byte is 1. For every written row, deltas records how many
 * records (nulls or rejected ids) were skipped since the previous written row, tracked in
 * currentDelta. DL and id block state live in fields, so a later read() call resumes mid-block
 * where the previous one stopped at maxEvalCount.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.exec.util.AssertionUtil;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Filtered Dictionary page reader for boolean type. Data needs to be fully decoded and filtered during the dictionary decode.
 */
public class BitGtFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per written row, the number of input records skipped just before it; filled at the same index
   * as output.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed with a dictionary id to DictionaryUtils.getDictionaryValueOffset to get the offset in
   * dictionaryBuffer that ValueWriters.readWriteValue copies from.
   */
  private final ArrowBuf dictionaryLookupBuffer;

  /**
   * One byte per dictionary id, indexed by id; a byte of 1 means values with that id are kept, and
   * any other byte means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;


  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot; set by read() and advanced once per written value.
   */
  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null entries left in the current bit-packed DL block; only readFromPacked sets it, so it
   * is meaningful only in packed DL mode.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id block; a new id header is read only when this reaches 0,
   * so one id block can span several DL blocks and read() calls.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Records skipped since the last written row, carried across blocks and read() calls; callers
   * can save and restore it through the two accessors below.
   */
  protected int currentDelta;

  @Override public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override public int getCurrentDelta() {
    return currentDelta;
  }

  public BitGtFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableBitVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // checkNotNull makes construction fail at once if the values decoder supplies no dictionary-id
    // decoder.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setMaxEvalCount(int maxCount) {
    // The evaluation limit is fixed at construction, because remainingToProduce() is computed from
    // it.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int outputIndex) {
    this.outputIndex = outputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is fetched only when the current one is used up, so a block cut short at
        // maxEvalCount by the previous call is continued by the write step below. When no blocks
        // remain, the loop ends and fewer than maxEvalCount rows may be produced.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            readFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            readFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
        case RLEBPDecoder.MODE_RLE:
          writeFromRLE();
          break;
        case RLEBPDecoder.MODE_PACKED:
          writeFromPacked();
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
      return this.outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()),
        this.outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    // precompute number of values in a block
    int nonNullCount = 0;
    // Summing the levels gives the non-null count when each level is 0 or 1, as the writers below
    // assume; for example, levels 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n is bounded by the DL entries left, the ids left in the current id block and the output
        // room, so neither block is overrun; for example, 8 DL entries, 5 ids left and room for 10
        // give n = 5.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        // check if first evaluation passes. we pick up the first dictionary value without checking whether it is null
        // or not. we need to consider only those values that are found in unpackedValues[]
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
              // In an id run every non-null entry has the same id, so the filter byte and the
              // dictionary offset are computed once for the whole run.
              boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);

              int dictionaryValueOffset = 0;
              if(filterOnRLEValue) {
                dictionaryValueOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              }

              for (int i = 0; i < n; i++, ++unpackedDLValuesIndex) {
                int dl  = unpackedDLValues[unpackedDLValuesIndex];
                // Subtracting the level counts down non-null entries and, further below, ids,
                // since a null entry consumes no id.
                remainingNonNullCount -= dl;
                if (dl == 1 && filterOnRLEValue) {
                  ValueWriters.readWriteValue(dictionaryBuffer, dictionaryValueOffset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                }
                else {
                  ++currentDelta;
                }
                valuesCount -= dl;
              }
          }
          break;
          case RLEBPDecoder.MODE_PACKED: {
              for (int i = 0; i < n; i++, ++unpackedDLValuesIndex) {
                int dl  = unpackedDLValues[unpackedDLValuesIndex];

                if(dl == 1) {
                  --remainingNonNullCount;
                  // Each non-null entry takes the next unpacked id in order; nulls leave
                  // unpackedValuesIndex unchanged.
                  int valueId = unpackedValues[unpackedValuesIndex];
                  ++unpackedValuesIndex;
                  --valuesCount;

                  // Example: levels 0,1,1 with ids 5 and 7, where byte 5 is 0, byte 7 is 1 and
                  // currentDelta starts at 0. The null makes currentDelta 1 and id 5 makes it 2;
                  // id 7 is then written with a delta of 2, and currentDelta resets to 0.
                  if (dictionaryFilterResults.getByte(valueId) == 1) {
                    int dictionaryValueOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, valueId, outputMutator);
                    ValueWriters.readWriteValue(dictionaryBuffer, dictionaryValueOffset, outputMutator, outputIndex);
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    currentDelta = 0;
                    ++outputIndex;
                  }
                  else {
                    ++currentDelta;
                  }
                }
                else {
                  ++currentDelta;
                }
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // no more valid values in this batch
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // These checks fail if more entries or ids were consumed than their blocks held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE level of 0 means the whole run is null, so the run is added to the delta in one step
    // and no ids are read.
    if (rleDLValue == 0) {
      // no values in this block;
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Otherwise every entry in the run is non-null and consumes one id, so the DL and id counters
    // drop by n together.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);

          // check if we need to check remaining values of dictionary
          int dictionaryValueOffset = 0;
          // A passing id run writes the same dictionary value n times, with a delta of 0 for every
          // row after the first; a failing run just adds n to the delta.
          if(filterOnRLEValue) {
            dictionaryValueOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
                ValueWriters.readWriteValue(dictionaryBuffer, dictionaryValueOffset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
        }
          break;
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; i++, ++unpackedValuesIndex) {
            int valueId = unpackedValues[unpackedValuesIndex];
            --valuesCount;

            if (dictionaryFilterResults.getByte(valueId) == 1) {
              int dictionaryValueOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, valueId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, dictionaryValueOffset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
            else {
              ++currentDelta;
            }
          }
        }break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Keeps the current id block while it still has ids.
    if (valuesCount > 0) {
      return;
    }

    // The header gives the block mode and count. An RLE block holds one repeated id, while a
    // packed block is unpacked fully into unpackedValues and read from index 0.
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE:
      rleValuesValue = valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    case RLEBPDecoder.MODE_PACKED:
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the output before maxEvalCount; every write loop stops when it reaches 0.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both the DL decoder and the id decoder; the DL bit width is given as
    // 1, and the id bit width comes from the decoder.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the page block iterator; the buffers and vectors passed to the constructor are
    // not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
