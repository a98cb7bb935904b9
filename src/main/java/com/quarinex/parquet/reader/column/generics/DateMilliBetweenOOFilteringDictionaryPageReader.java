/*
 * Decodes one dictionary-encoded page of a date-millisecond column, writing only rows whose
 * dictionary id passes a precomputed per-id filter byte. Definition levels, read in RLE or
 * bit-packed blocks from the page block iterator, decide which rows are non-null. Each non-null
 * row uses up one dictionary id from a second RLE/bit-packed decoder. A passing value is copied
 * from the dictionary buffer into the output, and its deltas slot receives the count of rows
 * skipped since the previous written value. The definition-level and dictionary-id block state is
 * kept in fields, so a read that stops because the batch is full resumes mid-block on the next
 * call. The caller sets currentDelta before each read and reads it back afterwards.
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

public class DateMilliBetweenOOFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  /**
   * Decoder for the page's dictionary ids; the constructor requires it to be non-null.
   */
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  /**
   * State of the current definition-level block: its mode, size, how many levels remain, the run
   * value for RLE, and the unpacked levels with a read position for bit-packed blocks.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues;
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null rows left in the current bit-packed level block; once it reaches 0, the rest of the
   * block is skipped without touching the value decoder.
   */
  private int remainingNonNullCount;

  /**
   * State of the current dictionary-id block; valuesCount counts ids not yet used.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues;
  private int unpackedValuesIndex;

  /**
   * Rows seen since the last written value; it becomes the delta of the next written value and is
   * then reset to 0.
   */
  protected int currentDelta;

  public DateMilliBetweenOOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                         ArrowBuf dictionaryBuffer,
                                                         ArrowBuf dictionaryLookupBuffer,
                                                         ArrowBuf dictionaryFilterResults,
                                                         NullableDateMilliVector output,
                                                         int maxEvalCount,
                                                         SimpleIntVector deltas,
                                                         Metrics.ColMetrics metrics,
                                                         ColumnDecodingTracer tracer) {
    unpackedDLValues = new int[1016];
    unpackedValues = new int[1016];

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
    // The maximum is fixed at construction, so the filtered reader rejects changes to it.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // The returned index can stay at startOutputIndex if every remaining row fails the filter or
    // is null.
    this.outputIndex = startOutputIndex;
    try{
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only after the previous one is fully used, which lets a call
        // stopped by a full batch carry on in the same block.
        if (dlCount == 0) {
          if(!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          // mode 0 is RLE, mode 1 is bit-packed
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
          // The timer is charged with the full block size when the block is read, not with the
          // rows written in this call.
          timer.count(currentDLMode, dlCount);
        }
        // The write step runs even for a block carried over from an earlier call, because only
        // dlCount decides whether a new block is read.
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
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), this.outputIndex), e);
    }

    return this.outputIndex;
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
    // Summing the levels counts the non-null rows when each level is 0 or 1; for levels 1, 0, 1, 1
    // the count is 3.
    int nonNullCount= 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Runs until the unpacked levels are used up or the batch is full; unpackedDLValuesIndex keeps
    // the position for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is limited by remaining levels, remaining ids and output room; since a row never uses
        // more than one id, n rows cannot use more ids than remain.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // With an RLE id run, every non-null row has the same id, so the filter byte and the
            // dictionary offset are looked up once for the whole run.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if(filterOnRLEValue){
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level (0 or 1) uses up an id and a non-null count only for
              // non-null rows; for example, levels 1, 0, 1 with a passing id write two values with
              // deltas 0 and 1.
              remainingNonNullCount -= dl;
              if(dl == 1 && filterOnRLEValue){
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Nulls also raise currentDelta, so a delta counts skipped rows whether they were
              // filtered out or null.
              if(dl == 1){ //DL 1 means value is included
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if(dictionaryFilterResults.getByte(value) == 1){
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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
        // No non-null rows are left in this block, so up to n rows become pure skips without
        // reading any ids.
        int n = Math.min(remainingToProduce(), dlCount);
        // When assertions are on, this checks that each of the skipped levels is really 0.
        if(AssertionUtil.ASSERT_ENABLED){
          for (int i = 0; i < n; i++){
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Both counters must end non-negative; a negative value would mean ids or levels were used
    // beyond their block.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of level 0 means the whole run is null, so it is all added to the delta at once and no
    // output room is needed.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // A run of level 1 means every row is non-null, so each row uses exactly one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // For an id run that fails the filter, all n rows are skipped in one step; for example,
          // n = 50 adds 50 to currentDelta.
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          if(filterOnRLEValue){
            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if(dictionaryFilterResults.getByte(dictionaryId) == 1){
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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

  /**
   * A new id block header is read only when the current block has no ids left, so an id run can
   * span level blocks and separate read calls.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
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
        // The unpacked ids are buffered, and unpackedValuesIndex walks through them across calls.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Room left in the batch; each loop uses it as its stop condition.
   */
  private int remainingToProduce(){
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both decoders' block state for error messages; the definition-level width is given
    // as 1, while the id width comes from the decoder.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the dictionary buffers passed to the constructor are
    // left for their owner to release.
    AutoCloseables.close(pageBlockIterator);
  }
}
