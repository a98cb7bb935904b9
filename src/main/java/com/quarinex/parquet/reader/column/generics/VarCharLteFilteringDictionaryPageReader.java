/*
 * Decodes one dictionary-encoded page of a nullable varchar column, keeping only rows whose
 * dictionary id has a result byte of 1 in the precomputed dictionaryFilterResults. read takes
 * blocks of definition levels from pageBlockIterator, which are either RLE runs or bit-packed
 * groups. It then passes them to writeFromRLE or writeFromPacked, which pull dictionary-id runs on
 * demand through readFromValuesDecoderIfRequired. Every position counter is a field, so a page can
 * be consumed over several read calls, one batch at a time. The caller exchanges the running skip
 * count through setCurrentDelta and getCurrentDelta before and after each read.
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

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;

public class VarCharLteFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;

  private final int maxEvalCount;

  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  // Dictionary related fields
  private final ArrowBuf dictionaryBuffer;

  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;

  // Tracer
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Receives the definition levels of one bit-packed block; each level is 0 for null or 1 for a
   * present value.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Present values still unread in the current packed block; once it reaches zero, the rest of the
   * block is known to be nulls.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  /**
   * The dictionary id that repeats throughout the current RLE run of ids.
   */
  private int rleValuesValue;

  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over, because they were null or failed the filter, since the last value written;
   * it is stored in deltas next to the next value written and then reset to 0.
   */
  protected int currentDelta;


  public VarCharLteFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableVarCharVector output,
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
    timer = new ReaderTimer(metrics);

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
    // The batch size is fixed when the reader is constructed, because remainingToProduce depends
    // on it.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // Runs until the batch is full or the page has no more blocks; a dlCount of 0 means the
      // current definition-level block is used up and a new one is needed.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // no more blocks
            break;
          }
        }
        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          default:
            // this should never be hit
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }
      // The caller takes an unchanged index to mean the page is exhausted.
      return outputIndex;
    } catch (final Exception e) {
      throw new RuntimeException(String.format(
          "Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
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

    int nonNullCount = 0;
    // count the non-null entries of this block
    for (int i = 0; i < totalDLCount; i++) {
      // Because each level is 0 or 1, the sum counts the present values; for example, levels
      // [1,0,1,1] give 3.
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // non-null values remain, so dictionary ids have to be decoded
      if (remainingNonNullCount > 0) {

        // still need to read
        readFromValuesDecoderIfRequired();
        // A chunk ends at whichever runs out first: the levels left in the block, the ids left in
        // the id run, or the room left in the batch.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
          {
            // when this is of RLE mode, the repeating value is the dictionary id, check if that is part of the filtered set and then
            // generate the batch.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(checkDictionaryId(rleValuesValue)) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              remainingNonNullCount -= dl;
              //dictionary id repeats with definition level 1, thus the if condition
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {

                currentDelta++;
              }
              // Only present rows use up a dictionary id, so the count drops by the level, which
              // is 0 for a null row.
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            //Bit packed
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Example: levels [1,0,1] with ids [5,7], where id 5 fails and id 7 passes. Row 0
              // fails, so the delta becomes 1. Row 1 is null, so it becomes 2. Row 2 writes id 7
              // with a delta of 2, and the delta is then reset to 0.
              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                // only if the dictionary id passes the filter, copy the value into output buffer
                if (dictionaryFilterResults.getByte(checkDictionaryId(value)) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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

        dlCount -= n;
        continue;
      }

      // only nulls remain in this block
      final int n = Math.min(remainingToProduce(), dlCount);
      if (AssertionUtil.ASSERT_ENABLED) {
        for (int i = 0; i < n; i++) {
          assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
        }
      }
      currentDelta += n;
      dlCount -= n;
      unpackedDLValuesIndex += n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of null levels consumes no dictionary ids, so the whole run only adds to the delta.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;

      // not writing anything since definition level indicates NULL.
      return;
    }

    // Every level in this run is 1, so each row uses up one id; the loop refills id runs until
    // this level run or the batch space ends.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
        {
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(checkDictionaryId(rleValuesValue)) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // A passing RLE id writes the same dictionary bytes n times, and each row after the
            // first gets a delta of 0.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            // A failing id run skips all n rows at once.
            currentDelta+= n;
          }

          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            if (dictionaryFilterResults.getByte(checkDictionaryId(dictionaryId)) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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
    // An id run can span several level blocks and read calls, so a new header is read only when
    // the current id run is used up.
    if (valuesCount > 0) {
      // still have some records left, don't re-fill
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
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  private int checkDictionaryId(int dictionaryId) {
    // The filter results hold one byte per dictionary entry, so an id outside that range cannot be
    // looked up and fails here instead.
    if (dictionaryId < 0 || dictionaryId >= dictionaryFilterResults.capacity()) {
      throw new IllegalStateException("Invalid dictionary id: " + dictionaryId);
    }
    return dictionaryId;
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed here; the dictionary, lookup and filter-result
    // buffers are received from the caller and are not released by this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
