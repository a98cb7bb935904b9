/*
 * Decodes one dictionary-encoded page of a nullable boolean column. It writes only values whose
 * dictionary id passes a precomputed filter and records, before each value, how many rows were
 * skipped since the previous output. read walks two RLE/bit-packed hybrid streams:
 * definition-level blocks from the page block iterator decide whether a row is null, and
 * dictionary-id blocks from the values decoder are pulled only as non-null rows need them. Mode,
 * counts, unpacked arrays and indexes live in fields, so a call that stops at maxEvalCount resumes
 * mid-block on the next call. The caller sets currentDelta before read and fetches it afterwards.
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

public class BitGteFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;   // Off-heap buffer for the values in dictionary
  private final ArrowBuf dictionaryLookupBuffer; // Off-heap buffer for lookup dictionary entries
  private final ArrowBuf dictionaryFilterResults; // Off-heap buffer for dictionary filtering results
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  /**
   * Next output slot to write; set from the argument of read and advanced once per written value.
   */
  private int outputIndex;

  // Used during definition level unpacking
  private int currentDLMode;
  /**
   * totalDLCount is the size of the current definition-level block and dlCount what is left of it;
   * read fetches a new block only when dlCount reaches zero.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null rows still ahead in the current bit-packed level block; once zero, the rest of the
   * block is skipped as nulls without touching the id decoder.
   */
  private int remainingNonNullCount;

  // Used during dictionary id unpacking
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id block; reaching zero makes the next write read a new id
   * block header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written value; it is stored in deltas alongside the next written
   * value and then reset to zero.
   */
  protected int currentDelta;

  public BitGteFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableBitVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    super();
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // A dictionary id decoder is required, and construction fails if the values decoder has none.
    this.valuesDecoder = Preconditions.checkNotNull(
        pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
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
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Each iteration advances through at most the current level block, so a return equal to
      // startOutputIndex means the rest of the page produced no passing values.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A partly consumed level block is resumed instead of replaced, which keeps position
        // across calls that stopped on a full batch.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }

          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    // An RLE block repeats one level for the whole run; for example, a count of 100 with value 0
    // means 100 null rows.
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

    // Go through all the def levels and get the count for all non-nulls
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops when the unpacked levels are used up or the batch is full; the indexes persist so the
    // next call continues from the same row.
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is bounded by rows left in the level block, ids left in the id block and free slots.
        // Because at most n of those rows are non-null, the id block cannot run out mid-step; for
        // example, dlCount 8, valuesCount 3 and 10 slots give n = 3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (this.currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            // multiple DL without reading a new values block
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              // Check the def level first
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level counts only non-null rows, the only ones that consume an id.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                // Null rows and rows whose id fails the filter both only extend the delta.
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                // State: dl = 1
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset2 = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset2, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                } else {
                  currentDelta++;
                }
              } else {
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // dlCount drops by all n rows stepped over, whether they were null or not.
        dlCount -= n;
      } else {
        // All values are nulls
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

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of nulls writes nothing, so the whole remaining run goes into the delta at once; for
    // example, 50 nulls add 50 regardless of free slots.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Every row in an RLE run of level 1 is non-null, so each row consumes exactly one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          // multiple DL without reading a new values block
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // Each passing row writes the same dictionary value; only the first of the run carries
            // the accumulated delta, and the later ones get 0.
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            // A failing RLE id run is skipped with a single addition of n to the delta.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset2 = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset2, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            } else {
              currentDelta++;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id header is read only once the current block is spent, so one id block can span
    // several level blocks and calls.
    if (valuesCount > 0) {
      return;
    }
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Free output slots left in the batch; every write loop stops when this reaches zero.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the block state of both streams as key-value pairs, with definition levels given bit
    // width 1 and ids the decoder's bit width.
    return ImmutableMap.<String, Object>builder()
        .putAll(
            newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1)
        )
        .putAll(
            newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
                unpackedValues, valuesDecoder.getValueBitWidth())
        )
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the dictionary, lookup and filter-result buffers
    // passed in are left open.
    AutoCloseables.close(pageBlockIterator);
  }
}
