/*
 * Decodes one data page of a nullable, dictionary-encoded 96-bit column into a millisecond
 * timestamp vector, bounded by a batch size fixed at construction. read walks the definition
 * levels in RLE or bit-packed blocks. For each non-null slot, it takes the next dictionary id from
 * the page's id decoder, turns it into a dictionary offset through the lookup buffer and writes
 * the value at that output index. Slots whose level marks them null are skipped. The state of both
 * streams lives in fields, so a block or id run can be split across read calls, and
 * getCurrentState reports it for errors.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;

// Block modes: 0 = RLE, 1 = bit-packed
public class TimeStampMilli96SimpleDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;

  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot; also used to rebase a bit-packed level block that continues into the next
   * read call.
   */
  private int outputIndex;

  /**
   * Current definition-level block: its mode, size, entries still unwritten and, for RLE, the
   * repeated level.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Levels of a bit-packed block; unpackedDLOutputIndices lists the in-block positions that carry
   * a value.
   */
  private final int unpackedDLValues[] = new int[1016];
  private final int unpackedDLOutputIndices[] = new int[1016];
  /**
   * Output index matching position 0 of the current bit-packed level block.
   */
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;

  /**
   * Next entry of unpackedDLOutputIndices to fill; earlier entries already have values.
   */
  private int unpackedDLCurrentOutputIndicesIndex;

  /**
   * Same layout for the dictionary id stream: run mode, run length, ids left and the RLE id.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int unpackedValues[] = new int[1016];
  private int unpackedValuesCurrentIndex;

  public TimeStampMilli96SimpleDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, NullableTimeStampMilliVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;

    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;

    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // checkNotNull rejects a page whose values decoder has no dictionary id decoder.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    // A bit-packed block left unfinished by the previous call stays usable: subtracting where that
    // call stopped makes the reference relative to the new start. Example: the block began at 100
    // and the batch stopped at 128, so the reference becomes -28, and block position 28, the first
    // one unwritten, maps to output 0 when the next call starts at 0.
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      unpackedDLOutputIndicesRef -= outputIndex;
    }

    outputIndex = startOutputIndex;
    try {
      while(remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only once the current one is fully written; when the page has
        // no more blocks, the loop ends early.
        if(dlCount == 0) {
          if(!pageBlockIterator.hasNextBlock()) {
            // Finished reading
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          switch(currentDLMode) {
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
        switch(currentDLMode) {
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
    // Returning startOutputIndex unchanged tells the caller the page yielded nothing.
    return outputIndex;
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;

    Preconditions.checkArgument(dlCount >= 0);

    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);

    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    final int[] valueIndex = unpackedDLOutputIndices;

    // Output index at which this block's first position lands.
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Each position is stored at the cursor, and the cursor then advances by that position's
    // level, so with levels of 0 or 1 the next position overwrites a null one. Example: levels
    // [1,0,1,1] leave indices [0,2,3] and a size of 3.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex += unpackedDLValues[i];
    }
    unpackedDLOutputIndicesSize = currentIndex;

    totalDLCount = count;
    dlCount = totalDLCount;

    unpackedDLCurrentOutputIndicesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws IOException {
    // Capped by both the batch and the level entries left, so one block may be finished over
    // several calls.
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);

    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    int lastOutputIndexSet = localOutputIndex - 1;
    while (toWrite > 0) {
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // With no non-null positions left, the remaining slots are nulls and are only counted.
      if (nonNullDLsRemaining <= 0) {
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }
      readFromValuesDecoderIfRequired();
      int indexToSet;
      // The window is limited to the ids left in the current run; each slot uses at most one id,
      // so the window never needs more ids than the run holds.
      final int n = Math.min(toWrite, valuesCount);
      final int lastI = localOutputIndex + n;
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
        // One offset serves the whole RLE run, because every id in it is the same.
        while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
          ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, indexToSet);
          lastOutputIndexSet = indexToSet;
          --valuesCount;
          ++unpackedDLCurrentOutputIndicesIndex;
        }
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
          final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
          ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, indexToSet);
          lastOutputIndexSet = indexToSet;
          --valuesCount;
          ++unpackedDLCurrentOutputIndicesIndex;
          ++unpackedValuesCurrentIndex;
        }
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      // The cursor moves past the whole window, nulls included, even when fewer values were
      // written.
      localOutputIndex = lastI;
      toWrite -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;

    // Only when the last slot of the stretch got no value is it passed to setNull; other unwritten
    // slots are left untouched.
    if (lastOutputIndexSet != localOutputIndex - 1) {
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // An RLE level of 1 makes every slot non-null; any other level makes the whole run null, so
      // those slots are only counted.
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        outputIndex += n;
      }
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    Preconditions.checkState(rleDLValue == 1);

    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    while (toWrite > 0) {
      final int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      // Each pass writes at most the ids left in the current run, and the run is refilled first if
      // it is empty.
      final int n = Math.min(toWrite, valuesCount);
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
        for(; localOutputIndex < loopStartingOutputIndex + n; ++localOutputIndex) {
          ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, localOutputIndex);
        }
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        // Local copy of the id cursor for the loop, stored back once this slice of the run is
        // written.
        int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
        for(; localOutputIndex < loopStartingOutputIndex + n; ++localOutputIndex) {
          final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
          ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, localOutputIndex);
          ++localUnpackedValuesCurrentIndex;
        }
        unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      toWrite -= n;
      valuesCount -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }
    // A new id header is read only after all of the previous run's ids are used.
    currentValuesMode = valuesDecoder.readHeader();

    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch(currentValuesMode) {
    case RLEBPDecoder.MODE_RLE:
      rleValuesValue = valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    case RLEBPDecoder.MODE_PACKED:
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesCurrentIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Measured against the batch size given at construction, not against the page.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // The level stream is reported with a bit width of 1, and the id stream with the decoder's own
    // width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary buffers are passed in and not released
    // here.
    AutoCloseables.close(pageBlockIterator);
  }
}
