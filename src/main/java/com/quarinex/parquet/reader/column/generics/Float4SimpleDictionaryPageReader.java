/*
 * Decodes one page of a nullable float column whose values are dictionary ids, writing floats into
 * an Arrow vector. read loops over definition-level blocks from the page block iterator. Each
 * block is loaded by readFromRLE or readFromPacked, then drained by writeFromRLE or
 * writeFromPacked. Those pull dictionary ids on demand from a second RLE/bit-packed stream and
 * resolve each id through the lookup buffer into the dictionary buffer. Both streams keep their
 * position in fields, so a block or id run cut off by maxEvalCount resumes on the next read call.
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

import org.apache.arrow.vector.NullableFloat4Vector;

public class Float4SimpleDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  /**
   * Dictionary values and the id-to-offset table built from them are both supplied by the column
   * reader, which owns them, so close leaves them alone.
   */
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;
  /**
   * Fetched afresh at each read call, while the id block state below persists between calls.
   */
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // DL (Definition Level) fields
  private int currentDLMode;
  /**
   * totalDLCount is the size of the current definition-level block and dlCount how many of its
   * slots are still to be written; dlCount reaching 0 makes read load the next block.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * For a bit-packed block, unpackedDLOutputIndices holds the block position of each level equal
   * to 1, and unpackedDLOutputIndicesRef is the output index that block position 0 maps to.
   */
  private final int[] unpackedDLValues = new int[1016];
  private final int[] unpackedDLOutputIndices = new int[1016];
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  /**
   * Points at the next non-null position in unpackedDLOutputIndices still to be written.
   */
  private int unpackedDLCurrentOutputIndicesIndex;

  // Dictionary Ids fields
  private int currentValuesMode;
  /**
   * valuesCount counts dictionary ids left in the current id block, which can span several
   * definition-level blocks and several read calls.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  /**
   * Ids of a bit-packed id block, consumed in order through unpackedValuesCurrentIndex.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesCurrentIndex;

  public Float4SimpleDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                          ArrowBuf dictionaryBuffer,
                                          ArrowBuf dictionaryLookupBuffer,
                                          NullableFloat4Vector output,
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
    // The dictionary id decoder comes from the page's values decoder and must be present for a
    // dictionary page.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    // Modes: 0 = RLE, 1 = bit packed.
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // A bit-packed block may be only part-written when the previous call stopped at
      // maxEvalCount, so subtracting the index where it stopped rebases its positions: e.g. block
      // started at 90, call ended at 100, ref becomes -10 and block position 10 lands at output
      // index 0.
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is loaded only when the current one is used up; an
        // exhausted page ends the loop, and a call that wrote nothing returns its start index,
        // which the column reader treats as end of page.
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
            break;
          }
        }
        // Each pass writes at most min(remaining, dlCount) slots, so the loop ends on a full batch
        // or after the last block.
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
      // Any decoding failure is rethrown with the column and the output index where decoding
      // stopped.
      throw new RuntimeException(String.format(
        "Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  /**
   * A run of one definition level repeated getCount times, so only the count and the level are
   * kept.
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    /**
     * Build a list of indices to the unpacked values. This is used to support values of 0 which aren't
     * included in the values list.
     *
     * E.g. [1, 0, 1, 1]
     * will result in an output index list of
     * [0, 2, 3]
     */
    final int[] valueIndex = unpackedDLOutputIndices;
    // Positions are block-relative and are offset by the output index at which the block starts.
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Levels are 0 or 1, so a 0 leaves currentIndex in place and the next position overwrites its
    // entry, leaving only non-null positions below unpackedDLOutputIndicesSize.
    for (int i=0; i < count; ++i) {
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
    // Only the part of the block that fits in the batch is written; the rest stays for the next
    // call.
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * Fills slots [outputIndex, outputIndex + toWrite), writing a float only where the level is 1
   * and leaving other slots null.
   */
  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);

    final int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    // Starts one before the range so that a range in which nothing is written also counts as
    // ending on an unwritten slot.
    int lastOutputIndexSet = localOutputIndex - 1;
    int n;
    while (toWrite > 0) {
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      if (nonNullDLsRemaining > 0) {
        readFromValuesDecoderIfRequired();
        // The window advances at most as many slots as ids remain; it holds at most n non-null
        // positions, so valuesCount cannot drop below zero.
        n = Math.min(toWrite, valuesCount);
        final int lastI = localOutputIndex + n;

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // An RLE id run repeats one id, so its dictionary offset is looked up once for the
            // whole run.
            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize) {
              int indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex];
              // The first non-null position past this window is left for a later iteration or
              // call.
              if (indexToSet < lastI) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
                lastOutputIndexSet = indexToSet;
                valuesCount--;
                unpackedDLCurrentOutputIndicesIndex++;
              } else {
                break;
              }
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize) {
              int indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex];
              if (indexToSet < lastI) {
                // Calculating the value offset per iteration.
                final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
                lastOutputIndexSet = indexToSet;
                valuesCount--;
                unpackedDLCurrentOutputIndicesIndex++;
                unpackedValuesCurrentIndex++;
              } else {
                break;
              }
            }
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
      } else {
        // No non-null levels are left in this block, so the remaining slots are nulls and only the
        // index advances.
        n = toWrite;
      }

      localOutputIndex += n;
      toWrite -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d", expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
    // When the range ends on a null slot, that last slot is still passed to setNull: e.g. levels
    // [1, 0] write index 0 and then set index 1 null.
    if (lastOutputIndexSet != (localOutputIndex - 1)) {
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    final int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // Level 1 means every slot in the run holds a value; any other level leaves the slots
      // untouched, already cleared to null by the column reader, so only the index moves.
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
    int n;
    while (toWrite > 0) {
      int loopStartingOutputIndex = localOutputIndex;

      readFromValuesDecoderIfRequired();
      // Each pass covers as many slots as the current id block can supply: e.g. 10 slots with 6
      // ids left write 6, read a new id block, then write 4.
      n = Math.min(toWrite, valuesCount);

      // The following checks are to reduce the switch operations to the outer loop.
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (localOutputIndex < (loopStartingOutputIndex + n)) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          // The read position is kept in a local and stored back once after the inner loop.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < (loopStartingOutputIndex + n)) {
            // Calculating the value offset per iteration.
            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localUnpackedValuesCurrentIndex++;
            localOutputIndex++;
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

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id block is read only once the current one is empty, and a bit-packed block is
    // unpacked whole into unpackedValues.
    if (valuesCount <= 0) {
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
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the state of both streams for error messages, with definition levels one bit wide.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page's block iterator is released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
