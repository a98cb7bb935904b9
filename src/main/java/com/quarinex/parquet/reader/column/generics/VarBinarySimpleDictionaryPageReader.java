/*
 * Decodes one dictionary-encoded page of a nullable variable-width binary column into an Arrow
 * vector, filling one slice of a batch per read call. Definition levels arrive as RLE or
 * bit-packed blocks from the PageBlockIterator. For each block, non-null positions take dictionary
 * ids from a second RLE/bit-packed decoder, translate each id through the offset lookup buffer,
 * and copy the bytes from the dictionary buffer into the output. Either decoder can stop mid-run
 * when the batch fills, so block and run counters live in fields and the next read resumes from
 * them. Null positions are skipped and keep the state the caller gave them.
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

import org.apache.arrow.vector.NullableVarBinaryVector;

/**
 * VarBinarySimpleReader creates one instance per page and keeps it across batches until a read
 * call produces nothing.
 */
public class VarBinarySimpleDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;

  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;

  /**
   * Exclusive upper bound on output positions within a batch; read stops once outputIndex reaches
   * it.
   */
  private final int maxEvalCount;

  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer; //underlying dictionary values
  private final ArrowBuf dictionaryLookupBuffer; //offsets for dictionary lookup
  private final ReaderTimer timer;
  //For dictionary encoded pages we have values decoder from the block iterator...
  private RLEBPDecoder valuesDecoder;

  /**
   * Absolute position in the output vector that is filled next; it keeps its last value between
   * read calls so that an unfinished packed block can be rebased.
   */
  private int outputIndex;

  /* DL fields */
  private int currentDLMode;
  /**
   * totalDLCount is the size of the current definition-level block and dlCount is the part not yet
   * written; a dlCount of 0 means a new block must be read.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];

  /* Fields when packed or unpacked shall be written */
  private final int[] unpackedDLOutputIndices = new int[1016];
  /**
   * Output position that entry 0 of the packed block maps to; adding an entry number taken from
   * unpackedDLOutputIndices gives the position to write.
   */
  private int unpackedDLOutputIndicesRef;
  /**
   * Number of non-null entries in the current packed block, which is the valid length of
   * unpackedDLOutputIndices.
   */
  private int unpackedDLOutputIndicesSize;
  private int unpackedDLCurrentOutputIndicesIndex;

  /* Values fields*/
  private int currentValuesMode;
  /**
   * totalValuesCount is the length of the current dictionary-id run and valuesCount is the number
   * of ids not yet consumed; a new run header is read only when valuesCount reaches 0, so a run
   * can span writes and read calls.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesCurrentIndex;

  public VarBinarySimpleDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                             ArrowBuf dictionaryBuffer,
                                             ArrowBuf dictionaryLookupBuffer,
                                             NullableVarBinaryVector output,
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
    // A dictionary page needs an id decoder; checkNotNull fails at once with a
    // NullPointerException if there is none.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    //On in the middle of packed? Then we should take that into account while we're looking at valuesIndex array
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // Rebases the mapping so pending entries land at the start of the new batch, which
      // VarBinarySimpleReader begins at 0 after a batch fills. Example: a 20-entry block mapped at
      // ref 90 with maxEvalCount 100 stops at outputIndex 100; ref becomes -10, so entries 10 to
      // 19 map to positions 0 to 9.
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while(remainingToProduce() > 0) {
        //If reader is empty and is expecting to be used with next block.
        timer.startBlock();
        // A new block is read only after the current one is fully written; when none is left the
        // call returns early, and a result equal to startOutputIndex tells the caller the page is
        // done.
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
      // Any decoding failure is rethrown with the column and the output position reached, and the
      // original failure is kept as the cause.
      throw new RuntimeException(
        String.format(
          "Error decoding column %s at index %d.",
          Describer.describe(output.getField()),
          outputIndex
        ), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    // Only a value of 1 makes writeFromRLE produce data; any other value leaves the whole run
    // null.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    //Map each non-null value to its position within the block
    final int[] valueIndex = unpackedDLOutputIndices;
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Stores each entry number at the next free slot and advances the slot by the entry's level,
    // so with levels 0 and 1 a null's slot is overwritten by the following entry. Levels 1,0,1,1
    // give slots 0,2,3 and a size of 3.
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
    // Only as many entries as fit in the batch are consumed; the rest of the block stays pending
    // in dlCount.
    int n = Math.min(remainingToProduce(), dlCount);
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
    int n;
    // Starts just before the range, so a range with no values leaves it there and the final null
    // is caught below.
    int lastOutputIndexSet = localOutputIndex - 1;
    while (toWrite > 0) {
      //How many we can read in this iteration
      int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // Once every non-null entry of the block has been written, the remaining positions are nulls
      // and are passed over without reading ids.
      if (nonNullDLsRemaining <= 0) {
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      readFromValuesDecoderIfRequired();

      //How many we can set in this iteration
      n = Math.min(toWrite, valuesCount);

      int lastI = localOutputIndex + n;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // An RLE id run repeats one id, so its dictionary offset is looked up once and reused
          // for every position.
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          int indexToSet;
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
            && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            --valuesCount; //there was a value to set!
            ++unpackedDLCurrentOutputIndicesIndex;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
            && (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            // A bit-packed id run gives each non-null position its own id, consumed in order.
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            --valuesCount; //there was a value to set!
            ++unpackedDLCurrentOutputIndicesIndex;
            ++unpackedValuesCurrentIndex;
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      // The window advances by all n positions, including nulls that needed no write.
      localOutputIndex = lastI;
      toWrite -= n;
    }
    //Let's check that we have written the right number of values
    Preconditions.checkState(expectedOutputIndex == localOutputIndex
      ,"Output index is not at expected location. expected %d, actual %d"
      , expectedOutputIndex
      , localOutputIndex
    );
    outputIndex = localOutputIndex;
    // Nulls inside the range are otherwise left untouched; only a null at the final position is
    // passed to ValueWriters.setNull.
    if (lastOutputIndexSet != localOutputIndex - 1 ) {
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // A level of 1 means every position in the run holds a value; any other level is a null run.
      if (rleDLValue == 1) {
        writeFromRLEFromValuesDecoder(n);
      } else {
        outputIndex += n; //Keep nulls where they are initially
      }
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    Preconditions.checkState(rleDLValue == 1);
    final int expectedOutputIndex = outputIndex + toWrite;
    int n;
    int localOutputIndex = outputIndex;

    // Each pass fills consecutive positions from the current id run and refills the run when it is
    // empty; unlike the packed case, no position is skipped.
    while (toWrite > 0) {
      int loopStartingOutputIndex = localOutputIndex;

      readFromValuesDecoderIfRequired();

      //How many we can set in this iteration
      n = Math.min(toWrite, valuesCount);
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while(localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            ++localOutputIndex;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          // A local copy is used in the loop and stored back afterwards, so the next pass
          // continues at the following id.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while(localOutputIndex < loopStartingOutputIndex + n) {
            final int offset2 = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset2, outputMutator, localOutputIndex);
            ++localOutputIndex;
            ++localUnpackedValuesCurrentIndex;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      valuesCount -= n;
      toWrite -= n;
    }
    //Let's check that we have written the right number of values
    Preconditions.checkState(expectedOutputIndex == localOutputIndex
      ,"Output index is not at expected location. expected %d, actual %d"
      , expectedOutputIndex
      , localOutputIndex
    );
    outputIndex = localOutputIndex;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Returns while ids remain, so a run can be split across many passes.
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
        // All ids of a bit-packed run are unpacked at once and then read by index.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesCurrentIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Measured from the absolute output position, so a call that starts mid-batch fills only the
    // space that is left.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both decoder states for diagnostics, with definition levels at bit width 1 and ids
    // at the decoder's width; valuesDecoder is assigned by read.
    return ImmutableMap.<String, Object>builder()
      .putAll(
        newRLEBPContext(
          "DL: ",
          currentDLMode,
          totalDLCount,
          dlCount,
          rleDLValue,
          unpackedDLValues,
          1)
      )
      .putAll(
        newRLEBPContext(
          "Dictionary Ids: ",
          currentValuesMode,
          totalValuesCount,
          valuesCount,
          rleValuesValue,
          unpackedValues,
          valuesDecoder.getValueBitWidth())
      )
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the dictionary buffers are passed in by
    // VarBinarySimpleReader, which closes the lookup buffer itself.
    AutoCloseables.close(pageBlockIterator);
  }
}
