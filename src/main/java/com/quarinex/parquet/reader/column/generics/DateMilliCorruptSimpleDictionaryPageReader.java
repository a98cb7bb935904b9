/*
 * Fills a date-milli Arrow vector from one dictionary-encoded Parquet page by combining two
 * run-length/bit-packed streams. Definition levels from the page block iterator decide which
 * output slots are defined. Dictionary ids from the values decoder pick the value for each defined
 * slot. read walks level blocks and writes each one either as a run (all defined or all null) or
 * as a packed block whose defined slots are first mapped to output positions. Both streams keep
 * their position across read calls, so a block can span batches.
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

import org.apache.arrow.vector.NullableDateMilliVector;

public class DateMilliCorruptSimpleDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;
  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot to fill. Between calls it still holds the previous batch's end, which read
   * uses to rebase a pending packed block.
   */
  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount, dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * For a packed level block, the block-relative positions of its defined slots in order; only the
   * first unpackedDLOutputIndicesSize entries are valid.
   */
  private final int[] unpackedDLOutputIndices = new int[1016];
  /**
   * Output index at which the current packed level block starts; adding an entry of
   * unpackedDLOutputIndices to it gives the output slot.
   */
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  private int unpackedDLCurrentOutputIndicesIndex;

  private int currentValuesMode;
  /**
   * totalValuesCount is the size of the current dictionary-id block, and valuesCount is how many
   * of its ids are still unused.
   */
  private int totalValuesCount, valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesCurrentIndex;

  public DateMilliCorruptSimpleDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                    NullableDateMilliVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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
    // The id decoder is fetched on every call and must be present, or checkNotNull throws before
    // any decoding.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    // A half-used packed level block is rebased by the previous end index. Example: a block read
    // at 3990 in a batch that ended at 4000 gets base -10, so its position 12 lands at slot 2 when
    // the new batch starts at 0.
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      unpackedDLOutputIndicesRef = unpackedDLOutputIndicesRef - outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A zero dlCount means the level block is used up. When the page has no blocks left, the
        // loop stops early and returns fewer than maxEvalCount slots.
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

        // Each pass writes at most the rest of the level block, capped by remainingToProduce.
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
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    // The single level repeated over the run; writeFromRLE treats 1 as defined and any other value
    // as null.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int[] valueIndex = unpackedDLOutputIndices;
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // With levels 0 and 1, each slot's index is stored at the cursor, and the cursor advances only
    // on a defined slot, so a null slot's entry is overwritten. Levels [1,0,1,1] give entries
    // [0,2,3] and size 3.
    for (int i = 0; i < count; i++) {
      valueIndex[currentIndex] = i;
      currentIndex = currentIndex + unpackedDLValues[i];
    }
    unpackedDLOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws IOException {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    // The range always covers exactly toWrite slots, whatever mix of nulls it holds; the final
    // checkState confirms the cursor ends there.
    int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    int lastOutputIndexSet = outputIndex - 1;

    while (toWrite > 0) {
      // Once every defined slot of the level block is written, the rest of the range is null and
      // only the index moves.
      int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      if (nonNullDLsRemaining <= 0) {
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }
      readFromValuesDecoderIfRequired();
      // The window is capped by the ids left in the current id block, so it can never hold more
      // defined slots than ids remain. Example: 100 slots to go and 30 ids left give a 30-slot
      // window.
      int n = Math.min(toWrite, valuesCount);
      int lastI = localOutputIndex + n;
      int indexToSet;
      int offset;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // Every id in an RLE run is the same, so its dictionary offset is resolved once for the
          // whole window.
          offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          // Writes each defined slot inside the window, one id per slot; null slots are skipped
          // and keep the validity the batch reader cleared.
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
              && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
              && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
            unpackedValuesCurrentIndex++;
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      // The window advances by its full length even when some of its slots were null.
      toWrite -= n;
      localOutputIndex = lastI;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;

    if (lastOutputIndexSet != localOutputIndex - 1) {
      // Set null the last value when required.
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // A level run of 1 is all defined. Any other level makes the whole run null, so only the
      // index advances.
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
    int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;

    // Every slot here is defined, so ids are used one per slot, possibly across several id blocks.
    while (toWrite > 0) {
      int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      int n = Math.min(toWrite, valuesCount);
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < loopStartingOutputIndex + n) {
            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
            localUnpackedValuesCurrentIndex++;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      toWrite -= n;
      // valuesCount drops once per window here, since every slot in the window used an id.
      valuesCount -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id header is read only after the current block is used up, so one id block can serve
    // several windows and read calls.
    if (valuesCount > 0) {
      return;
    }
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
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both streams' positions for error context; the level bit width is given as 1, and
    // the id width comes from the decoder.
    return ImmutableMap.<String, Object> builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary buffers belong to the column reader, which
    // closes the lookup buffer.
    AutoCloseables.close(pageBlockIterator);
  }
}
