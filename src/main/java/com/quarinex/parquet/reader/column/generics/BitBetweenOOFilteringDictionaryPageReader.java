/*
 * Decodes one dictionary-encoded page of a boolean column and writes only the rows whose
 * dictionary id has a 1 in the shared filter-results buffer. Definition levels and dictionary ids
 * both arrive as hybrid runs: either one value repeated count times, or a block of bit-packed
 * values unpacked into an int array. The reader keeps a separate cursor for the current level run
 * and the current id run and advances them in step, with each non-null row consuming one id. Rows
 * that are null or fail the filter only increase currentDelta. Each emitted value stores the
 * accumulated delta at its output index and then resets it to zero. read may stop in the middle of
 * a run when the batch is full; the run state persists, and the next call resumes from it.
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
 * Dictionary encoded page reader w/ filter on dictionary
 */
public class BitBetweenOOFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * Shared with the owning column reader, which sizes it and sets its value count.
   */
  protected final SimpleIntVector deltas;

  // Dictionary decoding context
  private final ArrowBuf dictionaryBuffer; // dictionary values
  private final ArrowBuf dictionaryLookupBuffer; // dict index -> offset of the value in dictionaryBuffer
  /**
   * Read-only here; looked up by dictionary id for every non-null row.
   */
  private final ArrowBuf dictionaryFilterResults; // DataBuffer.byte[pos] -> 1/0 for each dict entry, bit decode already done

  private final ColumnDecodingTracer tracer;

  // Values decoder
  private RLEBPDecoder valuesDecoder;

  // Working output position
  private int outputIndex;

  // Definition levels context
  private int currentDLMode;
  /**
   * totalDLCount is the size of the current level run, and dlCount is how many of its levels are
   * still unwritten.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the levels of the current bit-packed run, consumed from unpackedDLValuesIndex up to
   * unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Found by summing the unpacked levels, so it counts the 1-levels correctly only while every
   * level is 0 or 1.
   */
  private int remainingNonNullCount; // remainingNonNullCount equals to definition level == 1

  // Values context
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run; when it reaches 0, the next run header is read.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last emitted value; set by the owner before read and read back after
   * it.
   */
  protected int currentDelta;

  public BitBetweenOOFilteringDictionaryPageReader(final PageBlockIterator pageBlockIterator,
      final ArrowBuf dictionaryBuffer,
      final ArrowBuf dictionaryLookupBuffer,
      final ArrowBuf dictionaryFilterResults,
      final NullableBitVector output,
      final int maxEvalCount,
      final SimpleIntVector deltas,
      final Metrics.ColMetrics metrics,
      final ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    timer = new ReaderTimer(metrics);
    valuesDecoder = Preconditions
        .checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(final int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(final int maxEvalCount) {
    // The batch bound is fixed at construction.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(final int startOutputIndex) {
    // Writing starts where the owner's batch left off, so several pages can fill one batch.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new level run is read only when the current one is used up; otherwise the run left
        // partly written by the previous call is resumed.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // With no blocks left, read may return its start index, which the owner takes as the
            // page being exhausted.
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
      return outputIndex;

    } catch(Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    // An RLE run is one definition level repeated totalDLCount times.
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // unpack returns how many levels it placed in the array.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Sum all unpacked definition levels
    int nonNullCount = 0;
    // For example, levels 1,0,1,1 give 3 non-null rows, each needing one dictionary id.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Iterate over definition levels
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int n;
      // Once no 1-levels remain in this run, the rest are nulls and take the fast path below
      // without touching the id decoder.
      if (remainingNonNullCount > 0) {
        // There are values to decode
        readFromValuesDecoderIfRequired();
        // n is bounded by the levels left, the ids left in the id run and the room in the batch.
        // With dlCount 8, valuesCount 3 and room 100, n is 3. Null levels consume no id, so n
        // levels never need more than valuesCount ids.
        n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // repeated value potentially mapped to a dictionary entry

          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }

          for (int i = 0; i < n; i++) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // dl is 0 or 1, so only non-null rows reduce the pending non-null and id counts.
            remainingNonNullCount -= dl;
            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            } else {
              currentDelta += 1;
            }
            valuesCount -= dl;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          // packed values potentially mapped to a dictionary ids
          for (int i = 0; i < n; i++) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            if (dl == 1) {
              remainingNonNullCount--;
              final int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              // Each packed id is checked against the precomputed filter result; failing ids only
              // add to the delta.
              if (dictionaryFilterResults.getByte(value) == 1) {
                final int offsetInternal = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offsetInternal, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex += 1;
              } else {
                currentDelta += 1;
              }
            } else {
              // A null row is never emitted and counts as skipped.
              currentDelta += 1;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // There are NULLs only to write
        n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Checks the run counters stayed non-negative while consuming.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE run of level 0 is all nulls, so the whole run goes into the delta at once. This needs
    // no batch room because nothing is written.
    if (rleDLValue == 0) {
      // All values are nulls, skipping
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      // All values are non null
      readFromValuesDecoderIfRequired();
      // Every row here is non-null, so each consumes one id; n stays at most valuesCount.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        // repeated value mapped to a dictionary entry

        final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
        // The offset is resolved only when the repeated id passes; otherwise it is never used.
        int offset = 0;

        if (filterOnRLEValue) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for (int i = 0; i < n; i++) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex += 1;
          }
        } else {
          // A failing repeated id skips the whole chunk in one addition: n = 5 adds 5 to the
          // delta.
          currentDelta += n;
        }
        valuesCount -= n;
        break;
      case RLEBPDecoder.MODE_PACKED:
        // packed values
        // Note: Packed values could loop over all values in a block for a given dictionary entry id.
        // Another strategy would be to build a dict array for the packed values within the block window.
        for (int i = 0; i < n; i++) {
          final int dictionaryId = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
            final int internalOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, internalOffset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex += 1;
          } else {
            currentDelta += 1;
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
    // A new id header is read only after the current id run is consumed, so a run can span several
    // level runs and read calls.
    if (valuesCount > 0) {
      return;
    }
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE:
      rleValuesValue = valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    case RLEBPDecoder.MODE_PACKED:
      // The unpacked ids replace the array contents, so the cursor restarts at 0.
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the batch; every loop stops when it reaches 0.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoding contexts for error reports. Definition levels use bit width 1, and
    // ids use the decoder's own width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ",
            currentValuesMode,
            totalValuesCount,
            valuesCount,
            rleValuesValue,
            unpackedValues,
            valuesDecoder.getValueBitWidth()))
        .build();  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the dictionary buffers are shared across pages and
    // released by the column reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
