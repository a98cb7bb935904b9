/*
 * Decodes one dictionary-encoded page of a nullable string column into an Arrow varchar vector.
 * read() works through two run streams at once: definition-level blocks from the page block
 * iterator say which output slots hold a value, and dictionary-id runs from the values decoder say
 * which dictionary entry each of those slots takes. Each id is mapped to an offset through the
 * lookup buffer, and the entry at that offset in the dictionary buffer is written to the output
 * slot. Progress in both streams is kept in fields, so a block or run cut short by the batch limit
 * resumes on the next read() call.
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

import org.apache.arrow.vector.NullableVarCharVector;

/**
 * For reading dictionary encoded pages.
 */
public class VarCharSimpleDictionaryPageReader extends PageReader {
  /**
   * Size of the scratch arrays that packed definition-level blocks and packed dictionary-id runs
   * are unpacked into.
   */
  private static final int UNPACK_LENGTH = 1016;
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  /**
   * Output index at which read() stops; it stops earlier only when the page has no blocks left.
   */
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Exclusive upper bound that checkDictionaryId enforces on ids read from the values decoder.
   */
  private final int dictionarySize;
  private final ReaderTimer timer;
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output slot to fill; slots with no value are skipped by advancing it, and
   * remainingToProduce is measured against it.
   */
  private int outputIndex;

  // DL mode
  private int currentDLMode;
  /**
   * Size of the current definition-level block, with dlCount positions still unconsumed;
   * rleDLValue is the level repeated by an RLE block, where 1 means every position has a value.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  // DL Unpacking
  private final int[] unpackedDLValues = new int[UNPACK_LENGTH];
  // positions of the non-null entries within the current DL block
  private final int[] unpackedDLOutputIndices = new int[UNPACK_LENGTH];
  /**
   * Output slot that position 0 of the current packed definition-level block maps to; entries of
   * unpackedDLOutputIndices are added to it.
   */
  private int unpackedDLOutputIndicesRef;
  /**
   * Number of valid entries in unpackedDLOutputIndices; unpackedDLCurrentOutputIndicesIndex is the
   * next of them to be written.
   */
  private int unpackedDLOutputIndicesSize;
  private int unpackedDLCurrentOutputIndicesIndex;

  // values mode
  private int currentValuesMode;
  /**
   * Length of the current dictionary-id run and how many of its ids are still unused;
   * rleValuesValue is the id repeated by an RLE run.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;

  // values unpacking
  private final int[] unpackedValues = new int[UNPACK_LENGTH];
  /**
   * Next unused id in unpackedValues while a packed id run is current.
   */
  private int unpackedValuesCurrentIndex;

  /**
   * Passes Integer.MAX_VALUE as the dictionary size, so ids are in effect checked only for being
   * non-negative.
   */
  public VarCharSimpleDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, NullableVarCharVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, Integer.MAX_VALUE, output, maxEvalCount, metrics, tracer);
  }

  public VarCharSimpleDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, int dictionarySize, NullableVarCharVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionarySize = dictionarySize;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
  }

  @Override
  public int read(int startOutputIndex) {
    // The dictionary-id decoder is fetched again on every call, and it must be non-null before any
    // block is processed.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      // A packed block can still be in progress from the previous call; subtracting the old end
      // position re-expresses its origin relative to the new call, and evalNextBatch starts each
      // batch at slot 0. Example: the origin is 900 and the previous batch ended at 1000, so the
      // origin becomes -100 and block position 150 lands at slot 50.
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is read only after the current one is fully consumed; with
        // no blocks left, the loop ends and returns the slots reached so far.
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
        // Writes as many positions of the current block as the batch still allows; a block larger
        // than the room left stays partly consumed in dlCount for the next call.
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
      // Any failure is rethrown unchecked with the column description and the slot reached, and
      // the original exception is kept as the cause.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  /**
   * Loads an RLE definition-level block: a count of positions that all share one level.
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
   * Unpacks a bit-packed definition-level block and lists the block positions that have a value.
   * Each position is stored at the current end of the list, and the end moves forward by its
   * level, so an entry with level 0 is overwritten by the next one. Example: levels [1,0,1,1] give
   * indices [0,2,3] and a size of 3.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);

    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);

    int[] valueIndex = unpackedDLOutputIndices;
    // The block starts at the current output slot, so block position i maps to slot ref + i.
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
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

    // Consumes min(room left in the batch, positions left in the block) positions of the packed
    // block.
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  /**
   * Fills the next toWrite positions of a packed block. Each pass takes a window no longer than
   * the ids left in the current run, so the window holds at most that many non-null positions and
   * valuesCount cannot drop below zero. Positions in the window without a value are skipped, and
   * once the block's non-null positions are exhausted the remaining positions are only stepped
   * over.
   */
  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    int expectedOutputIndex = outputIndex + toWrite;

    int localOutputIndex = outputIndex;
    // Stays one below the start if no slot gets written, which the check on the last slot at the
    // end relies on.
    int lastOutputIndexSet = localOutputIndex - 1;

    while (toWrite > 0) {
      int nonNullDLsRemaining = unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // Every value in this block has been written, so the remaining positions are nulls and only
      // move the index.
      if (nonNullDLsRemaining <= 0) {
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      readFromValuesDecoderIfRequired();
      final int n = Math.min(toWrite, valuesCount);
      int lastI = localOutputIndex + n;
      int indexToSet;
      int offset;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // An RLE id run repeats one id, so its dictionary offset is looked up once for the whole
          // window.
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize &&
            (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize &&
            (indexToSet = unpackedDLOutputIndicesRef + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex]) < lastI) {
            // A packed id run looks up each id in turn; unpackedValuesCurrentIndex advances in
            // step with valuesCount.
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
            unpackedValuesCurrentIndex++;
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      // The whole window is consumed, null positions included, even when it held fewer than n
      // non-null entries.
      toWrite -= n;
      localOutputIndex = lastI;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex,
      "Output index is not at expected location. expected %d, actual %d",
      expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
    // If the last slot of the range was not written, setNull is called on it so that the range
    // ends with an explicit null entry.
    if (lastOutputIndexSet != localOutputIndex - 1) {
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      // Level 1 in an RLE block means every position has a value. Any other level means all of
      // them are null and are only skipped; they stay null because evalNextBatch clears the
      // validity buffer at the start of each batch.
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
   * Writes toWrite consecutive non-null slots, taking ids from as many id runs as needed. Example:
   * with toWrite 10 and 4 ids left in the run, it writes 4, reads the next header, and then writes
   * up to 6 more from the new run.
   */
  private void writeFromRLEFromValuesDecoder(int toWrite) throws IOException {
    Preconditions.checkState(toWrite <= dlCount);
    Preconditions.checkState(rleDLValue == 1);
    int expectedOutputIndex = outputIndex + toWrite;

    int localOutputIndex = outputIndex;
    while (toWrite > 0) {
      int loopStartingOutputIndex = localOutputIndex;
      readFromValuesDecoderIfRequired();
      final int n = Math.min(toWrite, valuesCount);
      int offset;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          while (localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          // Uses a local copy of the packed id position inside the loop and stores it back
          // afterwards.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < loopStartingOutputIndex + n) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[localUnpackedValuesCurrentIndex], outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localOutputIndex++;
            localUnpackedValuesCurrentIndex++;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      valuesCount -= n;
      toWrite -= n;
    }

    Preconditions.checkState(expectedOutputIndex == localOutputIndex,
      "Output index is not at expected location. expected %d, actual %d",
      expectedOutputIndex, localOutputIndex);
    outputIndex = localOutputIndex;
  }

  /**
   * Reads the next id run header only when the current run is used up. Ids are range-checked while
   * the run is loaded, so an id outside the dictionary fails here before any value is written for
   * it.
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
        // An empty RLE run carries no id that needs checking.
        if (totalValuesCount > 0) {
          checkDictionaryId(rleValuesValue);
        }
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        valuesDecoder.unpack(unpackedValues);
        // Only as many ids as fit in the unpack array are checked.
        final int unpackedCount = Math.min(totalValuesCount, unpackedValues.length);
        for (int i = 0; i < unpackedCount; i++) {
          checkDictionaryId(unpackedValues[i]);
        }
        unpackedValuesCurrentIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private void checkDictionaryId(int id) {
    Preconditions.checkArgument(id >= 0 && id < dictionarySize,
      "Dictionary id %s is out of range for dictionary of size %s.", id, dictionarySize);
  }

  /**
   * Room left in the batch; read() stops when it reaches zero.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the state of both streams for diagnostics; definition levels are reported with a bit
    // width of 1 and dictionary ids with the decoder's width.
    return ImmutableMap.<String, Object>builder().
      putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1)).
      putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth())).
      build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the page block iterator; the lookup buffer is released by
    // VarCharSimpleReader.close.
    AutoCloseables.close(pageBlockIterator);
  }
}
