/*
 * Decodes one dictionary-encoded page of a nullable time-in-milliseconds column into an Arrow
 * vector, one batch at a time. Definition-level blocks come from the page block iterator as RLE
 * runs or bit-packed groups. Only entries marked present pull a dictionary id from a second
 * RLE/bit-packed decoder. Each id is mapped through the lookup buffer to an offset in the
 * dictionary buffer, and the value there is copied to the output. Absent entries are skipped and
 * rely on validity bits the caller has already cleared. Decoder positions, the current level block
 * and the current id run are kept in fields, so a block can span two read calls.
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

import org.apache.arrow.vector.NullableTimeMilliVector;

public class TimeMilliSimpleDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;
  private RLEBPDecoder valuesDecoder;
  /**
   * Next vector slot to write in the batch; read returns it as the new fill position.
   */
  private int outputIndex;
  // Definition Levels
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition-level entries of the current block not yet emitted; zero means the next block must
   * be loaded before writing.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Relative positions of the present entries in the current bit-packed level block, in order;
   * adding unpackedDLOutputIndicesRef gives the absolute slot in the output vector.
   */
  private final int[] unpackedDLOutputIndices = new int[1016];
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  /**
   * Next entry of unpackedDLOutputIndices still to be written; it equals
   * unpackedDLOutputIndicesSize once every present entry of the block has been output.
   */
  private int unpackedDLCurrentOutputIndicesIndex;
  // Values
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run or packed group; at zero,
   * readFromValuesDecoderIfRequired reads the next header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesCurrentIndex;

  public TimeMilliSimpleDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      NullableTimeMilliVector output,
      int maxEvalCount,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer
  ) {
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
    // Fetched again on every call; a null here fails before any slot is written.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    // A bit-packed block can span two batches, and its stored base is the slot where it began in
    // the previous batch. Subtracting that batch's end index shifts it: base 4090 with the batch
    // ending at 4096 becomes -6, so relative entry 6 lands at slot 0 of the new batch.
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is loaded only after the previous one is fully emitted. With no blocks
        // left the loop ends early, possibly with no progress, and the caller takes that as the
        // end of the page.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }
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

        // Emits as much of the current block as fits before maxEvalCount; a partial write leaves
        // dlCount nonzero, so the next read continues the same block.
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
      // Any failure is rewrapped with the column description and the slot being written.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  /**
   * An RLE level run repeats one level dlCount times, so only the count and the repeated level are
   * kept.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Each level i is stored at currentIndex, which then advances by that level, so a zero is
   * overwritten by the next entry. Levels [1,0,1,1] give positions [0,2,3] with size 3. The base
   * is the current outputIndex because the block starts at that slot.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    int[] valueIndex = unpackedDLOutputIndices;
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    for (int i = 0; i < count; currentIndex += unpackedDLValues[i++]) {
      valueIndex[currentIndex] = i;
    }
    unpackedDLOutputIndicesSize = currentIndex;
    totalDLCount = count;
    dlCount = totalDLCount;
    unpackedDLCurrentOutputIndicesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws IOException {
    // Bounded by both the free room in the batch and the entries left in the block.
    int toWrite = Math.min(remainingToProduce(), dlCount);
    if (toWrite > 0) {
      writeFromPackedFromValuesDecoder(toWrite);
      dlCount -= toWrite;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * Walks the output range in chunks no larger than the ids left in the current run, writing only
   * the present entries inside each chunk. A chunk of n slots holds at most n present entries, so
   * it never takes more ids than the run has. With outputIndex 10, toWrite 5 and 3 ids left, slots
   * 10 to 12 go first, then slots 13 and 14.
   */
  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    // Last slot that received a value; it starts just before the range so that an all-null range
    // can be detected.
    int lastOutputIndexSet = localOutputIndex - 1;
    while (toWrite > 0) {
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // Checked before a dictionary-id header is read, so a new run is pulled only while a present
      // entry still needs a value.
      if (nonNullDLsRemaining <= 0) {
        // No non-null entries remain, so the rest of the writes are nulls.
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }
      readFromValuesDecoderIfRequired();
      final int n = Math.min(toWrite, valuesCount);
      final int lastI = localOutputIndex + n;

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // An RLE id run shares one dictionary value, so its offset is looked up once for the
          // whole run.
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          // Stops at the first present entry at or beyond lastI; that entry stays pending in
          // unpackedDLCurrentOutputIndicesIndex for the next chunk or the next call.
          while (
              unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
              &&
              (localOutputIndex = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI
          ) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            lastOutputIndexSet = localOutputIndex;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          while (
              unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
              &&
              (localOutputIndex = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI
          ) {
            // Each packed id is resolved to its own dictionary offset.
            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            lastOutputIndexSet = localOutputIndex;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
            unpackedValuesCurrentIndex++;
          }
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      // The loop condition overwrites localOutputIndex with the slot it tested, so it is reset to
      // the chunk end here.
      localOutputIndex = lastI;
      toWrite -= n;
    }
    // Confirms the chunks added up to exactly toWrite slots.
    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
    // If the range's last slot received no value, it is still passed to ValueWriters.setNull along
    // with the dictionary buffer.
    if (lastOutputIndexSet != localOutputIndex - 1) {
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    int toWrite = Math.min(remainingToProduce(), dlCount);
    if (toWrite > 0) {
      // Level 1 marks every entry in the run present. Any other level leaves the slots untouched,
      // so they read as null through the validity bits cleared in
      // TimeMilliSimpleReader.evalNextBatch.
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(toWrite);
      } else {
        outputIndex += toWrite;
      }
      dlCount -= toWrite;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * Every slot in the range is present, so values fill consecutive slots, taken in chunks bounded
   * by the ids left in the current run.
   */
  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState((toWrite <= dlCount));
    Preconditions.checkState(rleDLValue == 1);
    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    while (toWrite > 0) {
      int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      final int n = Math.min(toWrite, valuesCount);

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for ( ; localOutputIndex < loopStartingOutputIndex + n; localOutputIndex++) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          // A local copy of the packed position advances in the loop and is stored back once
          // afterwards.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          for ( ; localOutputIndex < loopStartingOutputIndex + n; localOutputIndex++) {
            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localUnpackedValuesCurrentIndex++;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      valuesCount -= n;
      toWrite -= n;
    }
    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  /**
   * Reads the next id header only after the current run is used up. An RLE run keeps one id, and a
   * packed group is unpacked into unpackedValues and consumed from index 0.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesCurrentIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Free slots left in the batch before maxEvalCount.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()));
    return builder.build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
