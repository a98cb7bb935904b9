/*
 * Decodes one dictionary-encoded page of a time-millisecond column and copies to the output only
 * the non-null values whose dictionary id passes a filter evaluated in advance. Definition levels
 * and dictionary ids each arrive as RLE or bit-packed blocks. read pulls definition-level blocks
 * from the page block iterator, and the writeFrom methods pair each block with dictionary-id
 * blocks fetched on demand. The position in both streams is kept across calls, so a page cut off
 * by a full batch resumes in the next one. Each written row gets in deltas the number of records
 * skipped before it, whether null or filtered out; the caller sets currentDelta before each read
 * and reads it back afterwards.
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

public class TimeMilliLteFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; 1 means the value passes the filter.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition levels still unconsumed in the current block; zero makes read load the next block.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1 levels left in the current bit-packed block; once it reaches zero, the rest of the
   * block is null and is skipped in bulk.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id block; zero makes readFromValuesDecoderIfRequired read a
   * new header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Records skipped since the last written row; it is stored into deltas and reset each time a row
   * is written.
   */
  protected int currentDelta;

  public TimeMilliLteFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                   ArrowBuf dictionaryBuffer,
                                                   ArrowBuf dictionaryLookupBuffer,
                                                   ArrowBuf dictionaryFilterResults,
                                                   NullableTimeMilliVector output,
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
    // Construction fails if the page block iterator supplies no dictionary id decoder.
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
    // The batch size is fixed when the reader is constructed.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex){
    // Returns the next free output index; it stays equal to startOutputIndex only when the page
    // has no more blocks, which the caller treats as the end of the page.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {

        timer.startBlock();

        // A new definition-level block is loaded only after the previous one is fully consumed; a
        // partly used block is finished first.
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
            // RLE or Byte packed
            timer.count(currentDLMode, dlCount);
          } else {
            // The page is exhausted; outputIndex is returned as it stands.
            break; // no more to read.
          }
        }

        // Writing continues from wherever the current block stopped, including a block left over
        // from the previous call.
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
      // Wraps any failure with the column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    // An RLE block repeats the single level rleDLValue for totalDLCount entries.
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it wrote into unpackedDLValues.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // We know its 1 bit and thus can do faster operations inside. Get the non-null count now
    int nonNullCount = 0;
    // Because levels are 0 or 1, their sum is the number of non-null entries in the block.
    for(int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the unpacked block or when the batch is full; the indexes are kept so
    // the next call resumes at the same spot.
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n counts definition-level entries. Each entry consumes at most one id, so bounding n by
        // valuesCount keeps the loop inside the current id block.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            // In an RLE id block every non-null entry has the same id, so the filter byte and the
            // value offset are looked up only once.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting dl, which is 0 or 1, consumes an id and a non-null count only for
              // non-null entries.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                // Non Null
                ValueWriters.readWriteValue(
                  dictionaryBuffer,
                  offset,
                  outputMutator,
                  outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Null or not in filter
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            // Example: levels 1,0,1,1 with packed ids 3,5,3, where id 3 passes and id 5 fails.
            // Starting from delta 0, the first entry writes a row with delta 0; the null and the
            // failing id 5 raise the delta to 2; the last entry writes a row with delta 2.
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  // In filter
                  offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(
                    dictionaryBuffer,
                    offset,
                    outputMutator,
                    outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  // Not in filter
                  currentDelta++;
                }
              } else {
                // Null
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // This is optimization for the case when all of the values are null
        int n = Math.min(remainingToProduce(), dlCount);

        if (AssertionUtil.ASSERT_ENABLED) {
          // we assert that all `n` values from `unpackedDLValues` start at `unpackedDLValuesIndex` are null.
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[(unpackedDLValuesIndex + i)] == 0;
          }
        }

        // Skipped nulls only grow the delta; no output row or id is consumed.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Guards against consuming more levels or ids than the current blocks held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An all-null RLE run writes nothing, so the whole run is consumed at once, whatever room the
    // batch has.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      // Non-null values.
      readFromValuesDecoderIfRequired();

      // In a non-null run each level consumes exactly one id, so n is bounded by the ids left, the
      // levels left and the batch room.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if(filterOnRLEValue){
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++){
              ValueWriters.readWriteValue(
                dictionaryBuffer,
                offset,
                outputMutator,
                outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A run of one failing id writes nothing and only adds its length to the delta.
            currentDelta += n;
          }

          // valuesCount drops by n in both branches, because the ids are consumed whether or not
          // they pass.
          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              // In filter
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(
                dictionaryBuffer,
                offset,
                outputMutator,
                outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // Not in filter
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
    // The current id block is reused until all its ids are consumed.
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
        // Bit-packed ids are unpacked into unpackedValues and read from index 0.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Room left in the batch; every write loop stops when it reaches zero.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // A state snapshot for error reports; definition levels are reported with a bit width of 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, /* BOOLEAN ENCODED VALUES */ 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the dictionary buffers are passed in and are not
    // closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
