/*
 * Decodes one dictionary-encoded, nullable Parquet column into an Arrow vector by walking two
 * RLE/bit-packed streams side by side. Definition levels from the page block iterator decide which
 * output slots get a value. Dictionary ids from the values decoder decide which dictionary entry
 * is copied into each of those slots. read drives the loop: it pulls a new definition-level block
 * whenever the current one is drained and hands it to the RLE or packed writer, and those writers
 * refill dictionary-id blocks as needed. The counters for both streams live in fields that persist
 * across read calls, so one block can be split between batches.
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

import org.apache.arrow.vector.BaseValueVector;
import org.apache.arrow.vector.ValueVector;

public class SimpleDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final BaseValueVector output;
  private final ValueVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;

  /**
   * Values are copied out of dictionaryBuffer at offsets that DictionaryUtils resolves from a
   * dictionary id through dictionaryLookupBuffer.
   */
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;

  private final ReaderTimer timer;

  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot to fill; read resets it to its argument and returns where it stopped, never
   * past maxEvalCount.
   */
  private int outputIndex;

  // Definition Levels data
  private int currentDLMode;
  /**
   * totalDLCount is the size of the current definition-level block and dlCount the levels still
   * unconsumed; when dlCount is zero, read fetches the next block.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  private final int[] unpackedDLValues = new int[1016];
  /**
   * Positions within the current packed DL block whose level is non-zero, in ascending order; only
   * the first unpackedDLOutputIndicesSize entries are valid.
   */
  private final int[] unpackedDLOutputIndices = new int[1016];
  /**
   * Output index that DL position 0 of the current packed block maps to; adding an entry of
   * unpackedDLOutputIndices gives the slot to write.
   */
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  /**
   * Cursor into unpackedDLOutputIndices for the next non-null slot not yet written.
   */
  private int unpackedDLCurrentOutputIndicesIndex;

  // Values data
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left unconsumed in the current dictionary-id block; zero triggers a new header read.
   */
  private int valuesCount;
  private int rleValuesValue;

  private final int[] unpackedValues = new int[1016];
  /**
   * Cursor into unpackedValues for the next unused id of a packed id block.
   */
  private int unpackedValuesCurrentIndex;

  public SimpleDictionaryPageReader(final PageBlockIterator pageBlockIterator, final ArrowBuf dictionaryBuffer, final ArrowBuf dictionaryLookupBuffer, BaseValueVector output, int maxEvalCount, Metrics.ColMetrics metrics, final ColumnDecodingTracer tracer) {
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
  public int read(final int startOutputIndex) {
    // The id decoder is fetched again on every call; a null decoder fails here, before outputIndex
    // is changed.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    // modes: 0 = RLE, 1 = bit-packed.
    // keep pending bit-packed output indices relative to the new start index
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // Rebases a partly consumed packed block. For example, ref 100 with the previous batch
      // ending at 120 gives ref -20, so DL position 20 maps to output slot 0.
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {

      // Ends when maxEvalCount slots are filled or the iterator has no blocks left; a DL block
      // larger than the remaining room stays partly consumed for the next call.
      while (remainingToProduce() > 0) {
        timer.startBlock();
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
    } catch (Exception e) {
      // Any failure, including the precondition checks, is rethrown with the column description
      // and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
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
    // find the index of non null values in this block and pre-compute their output indices
    // while where are at it, this means that any non-null Dls are already counted, thus saving iteration cycles inside
    // the writeXXX method.
    final int[] valueIndex = unpackedDLOutputIndices;
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Each position is written at the current cursor, and the cursor only advances on a level of
    // 1, so null positions get overwritten. DLs [1,0,1,1] give indices [0,2,3] and size 3.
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
    // Takes at most the room left in the batch; the rest of the block waits in dlCount for the
    // next read.
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);

    int expectedOutputIndex = outputIndex + toWrite;

    int localOutputIndex = outputIndex;
    int lastOutputIndexSet = localOutputIndex - 1;
    while (toWrite > 0) {
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // Trailing null slots are never written; the output index simply moves past them.
      if (nonNullDLsRemaining <= 0) {
        // there are no more non-nulls in the remainder of this block.
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      readFromValuesDecoderIfRequired();
      // Each pass covers a window of n slots, capped by the ids left in the current id block. Only
      // the non-null slots in [localOutputIndex, lastI) are written, so fewer than n ids may be
      // used and the next pass reuses the same id block.
      final int n = Math.min(toWrite, valuesCount);
      final int lastI = localOutputIndex + n;
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        // A run repeats a single id, so its offset is resolved once and reused for every slot in
        // the window.
        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
        int indexToSet;
        while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
            && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
          // ASSIGN current value to indexToSet
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
          lastOutputIndexSet = indexToSet;
          valuesCount--;
          unpackedDLCurrentOutputIndicesIndex++;
        }
      }
      break;
      case RLEBPDecoder.MODE_PACKED: {
        int indexToSet;
        while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
            && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
          // ASSIGN unpackedValues[unpackedValuesCurrentIndex] to indexToSet
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
          lastOutputIndexSet = indexToSet;
          valuesCount--;
          unpackedDLCurrentOutputIndicesIndex++;
          unpackedValuesCurrentIndex++;
        }
      }
      break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      toWrite -= n;
      // The window advances by n even when some of its slots were null.
      localOutputIndex = lastI;
    }
    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
    // For example, slots 10 to 13 with levels 1,1,0,0 leave lastOutputIndexSet at 11 and
    // outputIndex at 14, so slot 13 is passed to setNull.
    if (lastOutputIndexSet != outputIndex - 1) {
      // page does not end with not null, make sure that the output is clean.
      ValueWriters.setNull(outputMutator, outputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // A run with level 1 makes every slot non-null; any other level leaves the slots unwritten.
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        // no non-null for those.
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

    while (toWrite > 0) {
      final int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      // Every slot here is non-null, so each pass writes exactly n values and uses n ids; the id
      // counters are reduced after the switch.
      final int n = Math.min(toWrite, valuesCount);
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
        while (localOutputIndex < (loopStartingOutputIndex + n)) {
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex++);
        }
      }
      break;
      case RLEBPDecoder.MODE_PACKED: {
        // The id cursor is kept in a local variable during the loop and stored back afterwards.
        int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
        while (localOutputIndex < (loopStartingOutputIndex + n)) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
          ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex++);
          localUnpackedValuesCurrentIndex++;
        }
        unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
      }
      break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      valuesCount -= n;
      toWrite -= n;
    }
    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new header is read only after the current id block is used up; until then the partly used
    // block keeps serving ids.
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
      // unpack fills unpackedValues with the whole block, so the cursor restarts at 0.
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesCurrentIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the batch; maxEvalCount 4096 with outputIndex 4000 leaves 96.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both streams; definition levels are reported with bit width 1 and ids
    // with the values decoder's bit width.
    return ImmutableMap.<String, Object>builder()
      // Definition Levels data
      .putAll(newRLEBPContext("DL: ",
        currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      // Values data
      .putAll(newRLEBPContext("Dictionary Ids: ",
        currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed here; the dictionary buffers and output vector are
    // not released by this method.
    AutoCloseables.close(pageBlockIterator);
  }

}
