/*
 * Reads one dictionary-encoded date-millisecond column page and keeps only the records whose
 * dictionary id passes a precomputed filter. It walks two RLE/bit-packed streams in step:
 * definition levels from the page block iterator, and dictionary ids from the values decoder,
 * which are read only for non-null entries. Each record that passes has its dictionary value
 * copied into the output vector. The deltas vector records, at that output slot, how many records
 * were skipped since the previous kept one. Block position, run counts and the running delta are
 * fields, so a read call can stop mid-run and the next call resumes there.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class DateMilliBetweenOCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output slot, the number of records dropped (null or filtered out) just before the record
   * written at that slot.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the offset of its value in dictionaryBuffer, through DictionaryUtils.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 means every record with that id is kept.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  // definition levels
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Ones still unread in the current bit-packed definition-level block; at zero, the rest of the
   * block is skipped as nulls without touching dictionary ids.
   */
  private int remainingNonNullCount;

  // dictionary ids
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run; readFromValuesDecoderIfRequired loads a new run
   * only when this reaches zero.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  protected int currentDelta; // Keeps track of indexes for skipped records

  public DateMilliBetweenOCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableDateMilliVector output,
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
    // The id decoder is fixed for the reader's life, and a null one fails here instead of on the
    // first read.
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
    // maxEvalCount is fixed at construction, so changing the output limit later is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is read only after the previous one is used up; a partly
        // used block carries over to the next read call.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // With no blocks left, read returns early, so the result can be below maxEvalCount.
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
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
      // Returns the next free output slot, which is the caller's next startOutputIndex.
      return outputIndex;
    } catch (Exception e) {
      // Every failure, including the mode checks, is rethrown with the column and the output index
      // where decoding stopped.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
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

    // Summing the levels counts the non-null entries, as each level here is 0 or 1.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n never exceeds valuesCount, so the current id run always covers every non-null among
        // these n levels. Example: levels [1,0,1,1], an RLE id run of 10, and 2 slots left give n
        // = 2. The first entry is written, the second adds one to currentDelta, and the outer loop
        // then takes n = 1 for the third entry.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            // An RLE run has one id, so its offset is looked up once for the whole run.
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }

          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            remainingNonNullCount -= dl;
            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            } else {
              currentDelta++;
            }
            // Only non-null entries use an id, so the run shrinks by the level (0 or 1), not by
            // one per entry.
            valuesCount -= dl;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            if (dl == 1) {
              remainingNonNullCount--;
              int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              if (dictionaryFilterResults.getByte(value) == 1) {
                offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                currentDelta++;
              }
            } else {
              // A null entry uses no dictionary id; it only counts as a skipped record.
              currentDelta++;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // No non-nulls are left, so up to n levels are skipped in bulk; assertions confirm they
        // are all zero.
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
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of level 0 is all nulls: the whole run is added to the delta and no ids are read.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
        int offset = 0;
        if (filterOnRLEValue) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for (int i = 0; i < n; i++) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            ++outputIndex;
          }
        } else {
          // A rejected RLE id rejects all n records at once.
          currentDelta += n;
        }
        valuesCount -= n;
        break;
      case RLEBPDecoder.MODE_PACKED:
        for (int i = 0; i < n; i++) {
          int dictionaryId = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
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
    if (valuesCount > 0) {
      // no need to switch, we're still reading
      return;
    }
    // A new header selects RLE (one repeated id) or bit-packed (ids unpacked into unpackedValues)
    // for the next run.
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
    // Slots still free before maxEvalCount; the write loops also stop on this, so a read may end
    // inside a block.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both decoders; definition levels are given a bit width of 1.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Closing the reader closes the page block iterator it owns.
    AutoCloseables.close(pageBlockIterator);
  }

}
