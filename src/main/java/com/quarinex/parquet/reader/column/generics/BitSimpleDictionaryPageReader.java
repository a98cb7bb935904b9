/*
 * Decodes one dictionary-encoded page of a boolean column into a NullableBitVector, one batch at a
 * time. read walks the page's definition-level blocks from the PageBlockIterator, each an RLE run
 * or a bit-packed group. For each block it writes dictionary values only into slots whose level is
 * 1. It pulls dictionary ids from a second RLE/bit-packed stream and maps each id to a buffer
 * offset through the lookup buffer. The state of both streams lives in fields, so a block cut off
 * when a batch fills resumes in the next read call; slots it never writes keep whatever validity
 * the caller set.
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

import org.apache.arrow.vector.NullableBitVector;

public class BitSimpleDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final int maxEvalCount;

  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;

  /**
   * Dictionary-id decoder, fetched again at the start of every read call; its block state is
   * tracked in the Dict Id fields below.
   */
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output slot to fill and the value read returns; positions of a bit-packed level block are
   * anchored relative to it.
   */
  private int outputIndex;

  // the DL section of the page
  private int currentDLMode;
  /**
   * Levels in the current block and levels of it not yet consumed; a dlCount of zero tells read to
   * fetch the next block header.
   */
  private int totalDLCount;
  private int dlCount;
  /**
   * Level repeated by the current RLE run; only 1 means the run's slots carry values, and any
   * other level leaves them unwritten.
   */
  private int rleDLValue;

  /**
   * Levels of the current bit-packed block after unpacking; one block must fit in these 1016
   * entries.
   */
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Block-relative positions of the entries whose level is 1, in increasing order. Ref is the
   * output slot of position 0, Size is how many entries are valid, and the third field is the next
   * entry to write.
   */
  private final int[] unpackedDLOutputIndices = new int[1016];
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  private int unpackedDLCurrentOutputIndicesIndex;

  // the Dict Id section of the page
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids of the current id block not yet used; a new id header is read only when this
   * reaches zero.
   */
  private int valuesCount;
  private int rleValuesValue;

  /**
   * Ids of the current bit-packed id block, consumed in order from unpackedValuesCurrentIndex.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesCurrentIndex;

  public BitSimpleDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                       ArrowBuf dictionaryBuffer,
                                       ArrowBuf dictionaryLookupBuffer,
                                       NullableBitVector output,
                                       int maxEvalCount,
                                       Metrics.ColMetrics metrics,
                                       ColumnDecodingTracer tracer){
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // Fails at once with a NullPointerException when the page has no dictionary-id decoder.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    // mode 1 is bit-packed: rebase the output indices to the new start index
    if(currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // A slot is ref plus a relative position, so subtracting the previous batch's end renumbers
      // pending positions from 0. Example: a block anchored at 900 in a batch that ended at 1000
      // gets ref -100, so relative position 150 (old slot 1050) becomes slot 50.
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    this.outputIndex = startOutputIndex;

    try {
      // Each pass consumes one level block or the rest of one. The loop ends when the batch is
      // full or the page has no blocks, so a return value below maxEvalCount means the page is
      // exhausted.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A block partly consumed by the previous call keeps dlCount above zero and is continued
        // without reading a new header.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            //Prepare next block to be read
            currentDLMode = pageBlockIterator.readNextBlock();

            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE: {
                readFromRLE();
                break;
              }

              case RLEBPDecoder.MODE_PACKED: {
                readFromPacked();
                break;
              }

              default: {
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
              }
            }
            // Records the block's mode and level count in the column metrics.
            timer.count(currentDLMode, dlCount);
          } else {
            //No blocks left in the current page.
            break;
          }
        }

        //Read values
        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }

          case RLEBPDecoder.MODE_PACKED: {
            writeFromPacked();
            break;
          }

          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
        }

        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch(Exception e){
      // Wraps any failure, including an unknown mode, with the column description and the slot
      // reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  /**
   * An RLE level run needs only its count and repeated level, because every slot of the run is
   * handled alike.
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Unpacks a bit-packed level block and compresses it into the list of value-bearing positions,
   * anchored at the current output slot.
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int[] valueIndex = unpackedDLOutputIndices;
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Position i is stored at the current end of the list but kept only when its level is 1, since
    // only then does currentIndex advance. Levels [1,0,1,1] give positions [0,2,3] and size 3; a
    // level-0 entry is overwritten by the next position.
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
    // Handles the smaller of the rest of the batch and the rest of the block; whatever is left of
    // the block waits for the next read.
    final int n = Math.min(remainingToProduce(), dlCount);

    if(n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * Fills toWrite slots from outputIndex for a bit-packed level block. It writes one dictionary
   * value at each value-bearing position inside that range, taking ids from the id stream,
   * possibly across several id blocks.
   */
  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException{
    Preconditions.checkState(toWrite <= dlCount);
    final int expectedOutputIndex = outputIndex+toWrite;
    int localOutputIndex = outputIndex;
    int lastOutputIndexSet = localOutputIndex - 1;
    while(toWrite > 0) {
      // Positions of this level block still unwritten; when none remain, every slot left in the
      // range is null and is skipped.
      final int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;

      // Makes sure there are at least some non-null entries to read. If not, we know the rest of this batch has null values only
      if (nonNullDLsRemaining <= 0) {
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      //ensure one values header is available
      readFromValuesDecoderIfRequired();

      // The window spans at most valuesCount slots. A window of n slots holds at most n
      // value-bearing positions, so the id block cannot be overdrawn. Positions past the window
      // wait for the next pass, which reads a fresh id header if needed.
      final int n = Math.min(toWrite, valuesCount);
      final int lastI = localOutputIndex + n;

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // An RLE id run stands for a single dictionary value, so its offset is looked up once
          // and reused for every position in the window.
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for (int i = unpackedDLCurrentOutputIndicesIndex; i < unpackedDLOutputIndicesSize; ++i) {
            final int indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[i];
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
          //Loop while the next index is less than localOutputIndex+n
          for (int i = unpackedDLCurrentOutputIndicesIndex; i < unpackedDLOutputIndicesSize; ++i) {
            final int indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[i];
            if (indexToSet < lastI) {
              // Each position consumes the next unpacked id in order.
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

        default: {
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
      }

      // Advances over the whole window, including the null slots in it, which are not written.
      localOutputIndex = lastI;
      toWrite -= n;
    }

    // The windows and the early skip together must cover exactly the toWrite slots requested.
    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d",
        expectedOutputIndex, localOutputIndex);
    //Updating output index for consistency.
    outputIndex = localOutputIndex;

    //Making sure the last index to set is set to null
    if(lastOutputIndexSet != localOutputIndex - 1){
      // Example: for range 10..19 with the last value written at 17, slot 19 gets setNull; other
      // null slots in the range are left as they are.
      ValueWriters.setNull(outputMutator, localOutputIndex-1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    // Bounded like writeFromPacked. A run of level 1 writes n values; any other level just
    // advances over n null slots.
    final int n = Math.min(remainingToProduce(), dlCount);

    if(n > 0) {
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        outputIndex += n;
      }

      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * Writing RLE block read.
   *
   * Values header needs to be advanced so those values can be read and used for writing.
   * @param toWrite - Number of values that need to be written
   */
  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException{
    Preconditions.checkState(toWrite <= dlCount);
    Preconditions.checkState(rleDLValue == 1);

    final int expectedOutputIndex = outputIndex+toWrite;
    int localOutputIndex = outputIndex;

    // Each pass fills min(toWrite, valuesCount) consecutive slots from the current id block, so
    // 1000 non-null slots over fresh id blocks of 600 and 400 take two passes.
    while(toWrite > 0) {
      final int n;
      final int loopStartingOutputIndex = localOutputIndex;

      //ensure one values header is available
      readFromValuesDecoderIfRequired();

      n = Math.min(toWrite, valuesCount);

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
          }
          break;
        }

        case RLEBPDecoder.MODE_PACKED: {
          // Works on a local copy of the read position and stores it back after the loop.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < loopStartingOutputIndex + n) {
            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localUnpackedValuesCurrentIndex++;
            localOutputIndex++;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        }

        default: {
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
      }

      toWrite -= n;
      valuesCount -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex, "Output index is not at expected location. expected %d, actual %d",
        expectedOutputIndex, localOutputIndex);
    //Updating output index for consistency.
    outputIndex = localOutputIndex;
  }

  /**
   * Reads the header of a new block if a new block is required. When this method is called,
   * at least one value must be available to the caller
   *
   * One of RLE/Packed is read depending on the block.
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

      default: {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }

  /**
   * Slots still open in this batch, counted up to maxEvalCount.
   */
  private int remainingToProduce(){
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both streams' block state for error reports; levels are reported with bit width
    // 1, ids with the decoder's bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the block iterator; BitSimpleReader's close releases the dictionary lookup
    // buffer.
    AutoCloseables.close(pageBlockIterator);
  }
}
