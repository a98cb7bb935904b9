/*
 * Decodes one dictionary-encoded Parquet page of time-millisecond values and keeps only the rows
 * whose dictionary id has a byte of 1 in dictionaryFilterResults. Definition levels arrive in RLE
 * or bit-packed blocks from pageBlockIterator. Each non-null level consumes one dictionary id from
 * valuesDecoder, which is also RLE or bit-packed. A matching value is copied from the dictionary
 * into the output vector, and deltas stores at that slot how many rows were passed over since the
 * previous match, counted in currentDelta. Decoder positions persist across read calls, so a page
 * cut off at maxEvalCount resumes where it stopped.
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

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeMilliEqFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  /**
   * Fixed output limit: setMaxEvalCount is rejected, so the limit given at construction applies to
   * every read.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Indexed by dictionary id, one byte each; a byte of 1 means values with that id pass the
   * filter.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output slot; reset from the caller's start index on each read.
   */
  private int outputIndex;

  /**
   * State of the current definition-level block: its mode, its size, the entries not yet consumed
   * and, for an RLE block, the repeated level.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  // Packed next values
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  // we want to avoid reading values if not required, this keeps track of how many values
  // we can expect to read so we don't over read (this is used to avoid trying to get new blocks
  // when we already have all values in the page but not all records in the page)
  private int remainingNonNullCount;

  /**
   * State of the current dictionary-id block, loaded lazily by readFromValuesDecoderIfRequired
   * once valuesCount reaches zero.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;

  // Packed next values
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over since the last written value; the caller sets it before read and reads it
   * back afterward, so skips carry across pages.
   */
  protected int currentDelta;

  public TimeMilliEqFilteringDictionaryPageReader(
    final PageBlockIterator pageBlockIterator,
    final ArrowBuf dictionaryBuffer,
    final ArrowBuf dictionaryLookupBuffer,
    final ArrowBuf dictionaryFilterResults,
    final NullableTimeMilliVector output,
    final int maxEvalCount,
    final SimpleIntVector deltas,
    final Metrics.ColMetrics metrics,
    final ColumnDecodingTracer tracer
  ) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // The page must have a dictionary-id decoder; without one, construction fails at once with a
    // null-pointer exception.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
  public int read(final int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Alternates between fetching a DL block when the current one is used up and writing from
      // it; the loop ends when maxEvalCount slots are filled or the page has no more blocks, and
      // the next free slot is returned.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();

            if (currentDLMode == RLEBPDecoder.MODE_RLE) {  // RLE
              readFromRLE();
            } else if (currentDLMode == RLEBPDecoder.MODE_PACKED) {  // BitPacked
              readFromPacked();
            } else {
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            break; // we are exhausted!
          }
        }
        if (currentDLMode == RLEBPDecoder.MODE_RLE) {  // RLE
          writeFromRLE();
        } else if (currentDLMode == RLEBPDecoder.MODE_PACKED) {  // BitPacked
          writeFromPacked();
        } else {
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch (Exception e) {
      // Errors are wrapped with the field description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }

  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // With a DL bit width of 1 each level is 0 or 1, so their sum is the non-null count; for
    // example, unpacked [1,0,1,1] gives remainingNonNullCount 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // This is a multi-stage process:
    // 1. if current batch of DLs is expected to be all zeros, read the rest and update deltas
    // 2. if filtering on a constant value, match the value in the run to the constant value
    // 3. use the dictionary index to get the offset of the value from the dictionary buffer
    //      and get the value from the dictionary to comparison
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // means we have something to evaluate
        readFromValuesDecoderIfRequired();
        // n counts level entries, bounded by the levels left in the block, the ids left in the id
        // block and the free output slots.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        if (currentValuesMode == RLEBPDecoder.MODE_RLE) {
          // For an RLE id run, the filter result and dictionary offset are looked up once and
          // reused for every non-null entry in the run.
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }
          for (int i = 0; i < n; ++i) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Subtracting the level itself (0 or 1) charges one id and one non-null only for
            // non-null entries.
            remainingNonNullCount -= dl;

            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta += 1;
            }
            valuesCount -= dl;
          }
        }
        else if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
          // Example: levels [1,0,1,1], ids [3,5,3], a filter byte of 1 for id 3 and 0 for id 5,
          // and currentDelta 0. The first pass has n = min(4,3) = 3: it writes id 3 with delta 0,
          // then the null and id 5 raise currentDelta to 2. The next pass writes the last id 3
          // with delta 2.
          for (int i = 0; i < n; ++i) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // values can only contain non-null values
            if (dl == 1) { // not null
              remainingNonNullCount--;
              final int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              if (dictionaryFilterResults.getByte(value) == 1) {
                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // filters do not match
                currentDelta += 1;
              }
            } else {
              currentDelta += 1;
            }
          }
        } else {
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // only nulls remain in this block, so they are all skipped
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // The nulls go straight into currentDelta without reading any dictionary ids.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Both counters must stay non-negative after the pass, or the check fails.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A nonzero RLE level treats every entry in the run as non-null, so each entry consumes one
    // dictionary id; the run is worked through in pieces bounded by the id block and the free
    // output slots.
    if (rleDLValue == 0) { // ALL NULLs
      // means nothing evaluates, so skip
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      if (currentValuesMode == RLEBPDecoder.MODE_RLE) {  // RLE
        final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
        int offset = 0;
        if (filterOnRLEValue) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          // Example: a matching id run with n = 3 writes the same dictionary value into three
          // consecutive slots; the first gets the pending currentDelta and the next two get 0.
          for (int i = 0; i < n; ++i) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex++;
          }
        } else {
          // A non-matching run skips all n rows at once.
          currentDelta += n;
        }
        valuesCount -= n;
      } else if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {  // BitPacked
        for (int i = 0; i < n; ++i) {
          int dictionaryId = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount -= 1;

          if (dictionaryFilterResults.getByte(dictionaryId) == 1) { // got match
            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex++;
          } else {
            currentDelta += 1;
          }
        }
      } else {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id block is loaded only when the current one is used up, so an id block spanning
    // several DL blocks is read once.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    if (currentValuesMode == RLEBPDecoder.MODE_RLE) { // RLE
      rleValuesValue = valuesDecoder.getRLEValue();

      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
    } else if (currentValuesMode == RLEBPDecoder.MODE_PACKED) { // BitPacked
      // Bit-packed ids go into unpackedValues and are consumed from index 0 onward.
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;

      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
    } else {
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Free output slots left; zero stops both write loops and read.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoders' block state for diagnostics; levels are described with bit width
    // 1 and ids with the decoder's own width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary, lookup and filter buffers are passed in
    // and are not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
