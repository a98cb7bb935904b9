/*
 * Decodes one dictionary-encoded date-milli page and keeps only rows whose dictionary id is marked
 * 1 in a filter byte buffer. Definition levels arrive in RLE or bit-packed blocks from the page
 * block iterator, and dictionary ids arrive in runs from a separate decoder. The two streams are
 * walked in step, and counters for both persist across read calls, so a partly used block resumes
 * later. Each kept value goes to the next output slot, and the count of rows passed over since the
 * previous kept row is stored in the deltas vector at that slot. Nulls and rows that fail the
 * filter only raise that count.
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

public class DateMilliEqCorruptFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  /**
   * Fixed when the reader is built, because setMaxEvalCount refuses changes.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  // dictionary
  private final ArrowBuf dictionaryBuffer;

  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id, indexed directly by the id; a byte of 1 keeps values with that id.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  // DLs
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels of the current block not yet consumed; when this reaches zero, read fetches the next
   * block.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null levels left in the current bit-packed block; once this is zero, the rest are nulls
   * and need no dictionary ids.
   */
  private int remainingNonNullCount;

  // dictionary encoded values
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id run; only non-null rows consume ids.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over since the last kept value, starting from the delta handed in; stored with the
   * next kept value and then reset to 0.
   */
  protected int currentDelta;

  public DateMilliEqCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                         ArrowBuf dictionaryFilterResults, NullableDateMilliVector output,
                                                         int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                                         ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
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
  public int read(int startOutputIndex) {
    // Returns the next free output index; rows can be consumed with nothing written when all of
    // them are null or filtered out.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is fetched only when the current one is used up; when no blocks
        // remain, the loop ends with the page finished.
        if (this.dlCount == 0) {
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
            break;
          }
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
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the array and returns how many levels it holds.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    // The code treats each level as 0 or 1, so the sum is the non-null count; for example, levels
    // 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // There are some values to process. Read next values if required i.e if exhausted.
        readFromValuesDecoderIfRequired();
        // n is bounded by the ids left as well as the levels left, and a null uses no id, so n
        // levels never need more ids than remain. For example, levels 1,0,1 with two ids left give
        // n = 2, and the third level is handled on the next pass.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            // Every row in an id run shares one id, so the filter test and offset lookup are done
            // once for the whole run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue,
                outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                // Non null value that passes the filter
                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }
              // Subtracting the level charges an id only for non-null rows.
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                // Non null value - otherwise, skip (null)
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex++];
                valuesCount--;
                // Each id in a packed run is tested on its own, and the offset lookup runs only
                // for ids that pass.
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, value,
                    outputMutator);
                  ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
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
      } else {
        // There are no non-nulls. Still process nulls by advancing currentDelta. No need to read from values decoder.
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
    // Both counters must end non-negative; a negative value would mean levels and ids fell out of
    // step.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run with level 0 is all nulls, so the whole run goes into the delta at once, even past the
    // output limit, since no slot is used.
    if (rleDLValue == 0) {
      // nulls. skip.
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      // There are values to process. Read next values if required i.e if exhausted.
      readFromValuesDecoderIfRequired();
      // Every level in this run is non-null, so each row uses one id and n is limited by both
      // counts.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue,
              outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A run whose id fails the filter adds all n rows to the delta without writing
            // anything.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex++];
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, dictionaryId,
                outputMutator);
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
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
    // A new id run header is read only when the current run is exhausted, so one run may span many
    // level blocks and read calls.
    if (valuesCount > 0) {
      // no need to read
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
        // Bit-packed ids are unpacked into the array and consumed from index 0.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // maxEvalCount bounds the absolute output index, so a read that starts at a nonzero index can
    // produce fewer rows.
    return this.maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of the level and id run state, with levels given a bit width of 1 and ids the
    // decoder's own width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue,
        unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount,
        valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth())).build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary and filter buffers passed in are not
    // released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
