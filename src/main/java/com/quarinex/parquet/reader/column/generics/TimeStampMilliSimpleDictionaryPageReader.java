/*
 * Fills a millisecond-timestamp Arrow vector from one data page whose values are dictionary ids,
 * driving two run-length/bit-packed streams in step. Definition-level (DL) blocks from the page
 * block iterator decide which output positions hold a value, and dictionary-id runs from the
 * values decoder supply those values. read loads each DL block with readFromRLE or readFromPacked,
 * then writes it with writeFromRLE or writeFromPacked. Those consume ids through
 * readFromValuesDecoderIfRequired and copy each value out of the dictionary buffer at the offset
 * found in the lookup buffer. Block and run counters persist between read calls, so a block cut
 * off by the batch limit resumes in the next call.
 */
package com.quarinex.parquet.reader.column.generics;

import static com.quarinex.common.expression.Describer.describe;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;

/**
 * Reads timestamp (millisecond) values from pages with dictionary-encoded values.
 */
public class TimeStampMilliSimpleDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Turns a dictionary id into the byte offset of its value in dictionaryBuffer, through
   * DictionaryUtils.getDictionaryValueOffset.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;

  private RLEBPDecoder valuesDecoder;
  /**
   * Next output position to write; at the start of a read call it still holds where the previous
   * call ended, which the packed-block rebasing needs.
   */
  private int outputIndex;
  /**
   * Mode of the DL block being consumed; kept across calls so a partly written block continues in
   * the same mode.
   */
  private int currentDLMode;
  private int totalDLCount;
  /**
   * DL entries of the current block not yet consumed; zero makes read fetch the next block.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Positions, relative to unpackedDLOutputIndicesRef, of the entries with a value in the current
   * packed DL block, in order; only the first unpackedDLOutputIndicesSize slots are meaningful.
   */
  private final int[] unpackedDLOutputIndices = new int[1016];
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  private int unpackedDLCurrentOutputIndicesIndex;
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id run; zero makes readFromValuesDecoderIfRequired read the
   * next run header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  /**
   * Cursor into unpackedValues for a bit-packed id run.
   */
  private int unpackedValuesCurrentIndex;

  public TimeStampMilliSimpleDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryLookupBuffer,
    NullableTimeStampMilliVector output,
    int maxEvalCount,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer) {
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
    // Fetched again on every call; checkNotNull fails at once when the page's values decoder has
    // no dictionary id decoder.
    valuesDecoder = checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    // block modes: 0 = RLE, 1 = bit-packed
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // Rebases a packed block still in progress: subtracting the previous call's end index makes
      // its positions relative to a batch that restarts at 0. For example, ref 3 and end 10 give
      // -7, so a remaining entry 12, once position 15, now maps to 5.
      unpackedDLOutputIndicesRef = unpackedDLOutputIndicesRef - outputIndex;
    }
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is read only after the current one is used up; when no blocks remain, the
        // call returns early with fewer than maxEvalCount positions filled.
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
      // Returns the new end index; if it equals startOutputIndex, the page had nothing left to
      // give.
      return outputIndex;
    } catch (Exception e) {
      // Any failure is rethrown with the column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", describe(output.getField()),
          outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    checkArgument(dlCount >= 0);
    // Every entry of an RLE block shares this one DL value.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    checkArgument(count >= 0, "Unpacked page has %d values.", count);
    final int[] valueIndex = unpackedDLOutputIndices;
    // Positions of this block are stored relative to the output index at the moment it is read.
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Each index i is written into the current slot, and the slot advances by the DL value, so
    // with DLs of 0 and 1 a null's index is overwritten by the next entry. E.g. DLs [1,0,1,1] give
    // slots [0,2,3] and size 3.
    for (int i = 0; i < count; ++i) {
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
    // Bounded by both the room left in the batch and the rest of the block, so a block larger than
    // the room is finished in a later call.
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      checkArgument(dlCount >= 0);
    }
  }

  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    checkState(toWrite <= dlCount);

    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;

    // Starts one before the range so that a range with no value written can be detected at the
    // end.
    int lastOutputIndexSet = localOutputIndex - 1;
    int n, indexToSet, lastI, offset;
    while (toWrite > 0) {
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // Only nulls remain in this block, so the rest of the range is skipped without consuming
      // ids.
      if (nonNullDLsRemaining <= 0) {
        // no non-null values left in this block
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      readFromValuesDecoderIfRequired();

      // The span covered in this pass is limited by the ids left in the current run.
      n = Math.min(toWrite, valuesCount);
      lastI = localOutputIndex + n;

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // An RLE id run repeats a single id, so its offset is looked up once for the whole pass.
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          // Writes each valued position below lastI, consuming one id per position and advancing
          // the position cursor.
          while ((unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize) && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            --valuesCount;
            ++unpackedDLCurrentOutputIndicesIndex;
          }
          break;

        case RLEBPDecoder.MODE_PACKED:
          while ((unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize) && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            // In a bit-packed run, each valued position takes the next unpacked id.
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            --valuesCount;
            ++unpackedDLCurrentOutputIndicesIndex;
            ++unpackedValuesCurrentIndex;
          }
          break;

        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      toWrite -= n;
      localOutputIndex = lastI;
    }

    // The passes together must cover exactly the toWrite positions requested.
    checkState(expectedOutputIndex == localOutputIndex,
      "Output index is not at expected location. expected %d, actual %d",
      expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;

    // Only the final position of the range is set null explicitly, and only when no value was
    // written there; earlier skipped positions are left untouched.
    if (lastOutputIndexSet != localOutputIndex - 1) {
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // A DL of 1 means every position in the run holds a value; any other DL value leaves the
      // run's positions unwritten and consumes no ids.
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        outputIndex += n;
      }
      dlCount -= n;
      checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException {
    checkState(toWrite <= dlCount);
    checkState(rleDLValue == 1);

    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;

    // One DL run may span several id runs. For example, toWrite 10 with 4 ids left writes 4, then
    // the next run header supplies the remaining 6.
    while (toWrite > 0) {
      final int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      int n = Math.min(toWrite, valuesCount);
      int offset;
      int localUnpackedValuesCurrentIndex;

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            ++localOutputIndex;
          }
          break;

        case RLEBPDecoder.MODE_PACKED:
          // A local copy of the cursor is used in the loop and stored back after it.
          localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < loopStartingOutputIndex + n) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            ++localUnpackedValuesCurrentIndex;
            ++localOutputIndex;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;

        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      valuesCount -= n;
      toWrite -= n;
    }

    checkState(expectedOutputIndex == localOutputIndex,
      "Output index is not at expected location. expected %d, actual %d",
      expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Returns while ids remain in the current run, so a header is read only at a run boundary.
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
        // Fills unpackedValues with the ids of this packed run and restarts the cursor at its
        // first entry.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesCurrentIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Room left in the batch; zero or less stops every write loop.
   */
  private int remainingToProduce() { return maxEvalCount - outputIndex; }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both streams' progress, with the DL stream described at bit width 1 and the id
    // stream at the decoder's bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }

}
