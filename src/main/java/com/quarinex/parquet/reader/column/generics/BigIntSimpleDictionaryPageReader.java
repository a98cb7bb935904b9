/*
 * Decodes one dictionary-encoded page of a nullable bigint column into an Arrow vector, taking
 * definition-level runs from the page block iterator and dictionary-id runs from its id decoder.
 * read loads the next definition-level block whenever the current one is used up, then hands it to
 * the RLE or packed writer. Each writer pulls dictionary-id runs on demand through
 * readFromValuesDecoderIfRequired and copies dictionary values into the non-null positions. All
 * block and run state lives in fields, so a block only partly written when a batch fills up is
 * resumed by the next read call.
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

import org.apache.arrow.vector.NullableBigIntVector;

/**
 * Reads a dictionary encoded bigint page, using the definition levels to
 * decide which output positions receive values.
 */
public class BigIntSimpleDictionaryPageReader extends PageReader {

  /**
   * Source of the page's definition-level blocks and of the values decoder that yields dictionary
   * ids.
   */
  private final PageBlockIterator pageBlockIterator;

  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ColumnDecodingTracer tracer;
  /**
   * Dictionary values, and the buffer DictionaryUtils uses to turn a dictionary id into an offset
   * into them; both belong to the column reader, which closes the lookup buffer.
   */
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ReaderTimer timer;

  /**
   * Set at the start of each read call from the page's values decoder; getCurrentState also reads
   * its bit width.
   */
  private RLEBPDecoder valuesDecoder;

  /**
   * Next output position to fill; it persists between read calls so the packed base can be shifted
   * when a new batch starts.
   */
  private int outputIndex;

  // dl values
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Definition levels of the current packed block, as unpacked by the decoder; reused for every
   * packed block.
   */
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Positions within the current packed block whose definition level is 1, in order; only the
   * first unpackedDLOutputIndicesSize entries are valid.
   */
  private final int[] unpackedDLOutputIndices =
      new int[1016];
  /**
   * Output index that position 0 of the current packed block maps to, so entry k lands at
   * unpackedDLOutputIndicesRef + unpackedDLOutputIndices[k].
   */
  private int unpackedDLOutputIndicesRef;
  private int unpackedDLOutputIndicesSize;
  /**
   * Next entry of unpackedDLOutputIndices still waiting for a value.
   */
  private int unpackedDLCurrentOutputIndicesIndex;

  // dict val values
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  /**
   * Dictionary ids of the current packed id run, consumed from unpackedValuesCurrentIndex on.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesCurrentIndex;

  public BigIntSimpleDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      NullableBigIntVector output,
      int maxEvalCount,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    super();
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
    this.valuesDecoder =
        Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    // The packed base was recorded against the previous batch's positions; subtracting the last
    // outputIndex lines leftover positions up with the new batch. Example: a 120-entry block
    // started at 900 and the batch ended at 1000, so the base becomes -100 and block entries 100
    // to 119 map to 0 to 19 when the column reader restarts at 0.
    if (currentDLMode == RLEBPDecoder.MODE_PACKED) {
      unpackedDLOutputIndicesRef -= outputIndex;
    }
    this.outputIndex = startOutputIndex;
    try {
      // Stops when the batch is full or, through the break below, when the page has no more
      // definition-level blocks; the returned index tells the caller how far it got.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only once every level of the current one has been written.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE: {
                readFromRLE();
                break;
              }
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
        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }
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
      // Wraps any failure with the column and the output position reached.
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    Preconditions.checkArgument(dlCount >= 0);
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    int count = dlDecoder.unpack(unpackedDLValues);
    Preconditions.checkArgument(count >= 0, "Unpacked page has %d values.", count);
    int[] valueIndex = unpackedDLOutputIndices;
    // Position 0 of the block maps to the output index current at unpack time.
    unpackedDLOutputIndicesRef = outputIndex;
    int currentIndex = 0;
    // Builds the list of non-null positions without branching: i is always stored at the current
    // slot, but the slot only advances when the level is 1, so a null position is overwritten by
    // the next one. Levels [1,0,0,1] give slots [0,3] and a size of 2; this relies on levels being
    // 0 or 1.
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

    // Writes no further than the batch allows; leftover levels stay in dlCount for the next batch.
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {
      writeFromPackedFromValuesDecoder(n);
      dlCount -= n;
      Preconditions.checkArgument(dlCount >= 0);
    }
  }

  private void writeFromPackedFromValuesDecoder(int toWrite) throws IOException {
    // toWrite counts output positions, null or not, in this stretch of the block.
    Preconditions.checkState(toWrite <= dlCount);
    int expectedOutputIndex = outputIndex + toWrite;
    int localOutputIndex = outputIndex;
    int lastOutputIndexSet = localOutputIndex - 1;
    while (toWrite > 0) {
      // we need to do any values by getting a block, unfortunately.
      int nonNullDLsRemaining =
          unpackedDLOutputIndicesSize - unpackedDLCurrentOutputIndicesIndex;
      // Every non-null position of the block is already filled, so the rest of the stretch is only
      // skipped and stays null in the validity buffer the column reader clears.
      if (nonNullDLsRemaining <= 0) {
        // no non-null positions left, the rest of the block is null.
        localOutputIndex += toWrite;
        toWrite = 0;
        break;
      }

      // read values into current dl block
      readFromValuesDecoderIfRequired();

      // write values to buffer
      int n = Math.min(toWrite, valuesCount);
      // n is capped by the ids left in the current run; since at most n positions below lastI can
      // be non-null, the loops below never take more ids than the run holds, and positions that
      // turn out null leave ids for the next pass.
      int lastI = localOutputIndex + n;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // A run of one repeated id needs a single offset lookup for all its positions.
          int offset =
              DictionaryUtils.getDictionaryValueOffset(
                  dictionaryLookupBuffer,
                  rleValuesValue,
                  outputMutator);

          int indexToSet;
          // Fills only the block's non-null positions that fall before lastI, consuming one id per
          // position.
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
              && (indexToSet =
              unpackedDLOutputIndicesRef
                  + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex])
              < lastI) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          int indexToSet;
          while (unpackedDLCurrentOutputIndicesIndex < unpackedDLOutputIndicesSize
              && (indexToSet =
              unpackedDLOutputIndicesRef
                  + unpackedDLOutputIndices[unpackedDLCurrentOutputIndicesIndex])
              < lastI) {
            // Packed runs hold a different id per value, so each gets its own lookup.
            int offset =
                DictionaryUtils.getDictionaryValueOffset(
                    dictionaryLookupBuffer,
                    unpackedValues[unpackedValuesCurrentIndex],
                    outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, indexToSet);
            lastOutputIndexSet = indexToSet;
            valuesCount--;
            unpackedDLCurrentOutputIndicesIndex++;
            unpackedValuesCurrentIndex++;
          }
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      // The stretch up to lastI is done whether its positions got values or stayed null.
      localOutputIndex = lastI;
      toWrite -= n;
    }
    // Each pass moves the position by its n, so the total must equal the requested amount.
    Preconditions.checkState(
        expectedOutputIndex == localOutputIndex,
        "Output index is not at expected location. expected %d, actual %d",
        expectedOutputIndex,
        localOutputIndex);
    outputIndex = localOutputIndex;
    // If the final position of the stretch received no value, it is passed explicitly to
    // ValueWriters.setNull.
    if (lastOutputIndexSet != localOutputIndex - 1) {
      ValueWriters.setNull(outputMutator, localOutputIndex - 1, dictionaryBuffer);
    }
  }

  private void writeFromRLE() throws IOException {
    int n = Math.min(remainingToProduce(), dlCount);
    if (n > 0) {

      // A level of 1 marks every position in the run as non-null; any other level leaves the
      // positions unwritten, so they read as null from the cleared validity buffer.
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
    while (toWrite > 0) {
      int loopStartingOutputIndex = localOutputIndex;
      // read as much as we can from the current rle block
      readFromValuesDecoderIfRequired();

      // write values to buffer
      int n = Math.min(toWrite, valuesCount);
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          int offset =
              DictionaryUtils.getDictionaryValueOffset(
                  dictionaryLookupBuffer,
                  rleValuesValue,
                  outputMutator);
          // Same id for the whole run: one lookup, then consecutive writes up to n positions.
          while (localOutputIndex < loopStartingOutputIndex + n) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            ++localOutputIndex;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          // Works on a local copy of the run index and stores it back once the loop ends.
          int localUnpackedValuesCurrentIndex = unpackedValuesCurrentIndex;
          while (localOutputIndex < loopStartingOutputIndex + n) {
            int offset =
                DictionaryUtils.getDictionaryValueOffset(
                    dictionaryLookupBuffer,
                    unpackedValues[localUnpackedValuesCurrentIndex],
                    outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, localOutputIndex);
            localUnpackedValuesCurrentIndex++;
            ++localOutputIndex;
          }
          unpackedValuesCurrentIndex = localUnpackedValuesCurrentIndex;
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      // Every position here is non-null, so positions written and ids consumed are both n.
      valuesCount -= n;
      toWrite -= n;
    }
    Preconditions.checkState(
        expectedOutputIndex == localOutputIndex,
        "Output index is not at expected location. expected %d, actual %d",
        expectedOutputIndex,
        localOutputIndex);
    outputIndex = localOutputIndex;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id run is read only after the current one is used up, so one run can span several
    // writes and batches.
    if (valuesCount > 0) {
      // we have values.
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
        // Unpacks the run into unpackedValues and restarts consumption at its first id.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesCurrentIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // maxEvalCount is an absolute position limit, not a count for this call.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both the definition-level and dictionary-id decoding state, the levels with a bit
    // width of 1.
    return ImmutableMap.<String, Object>builder()
        .putAll(
            newRLEBPContext(
                "DL: ",
                currentDLMode,
                totalDLCount,
                dlCount,
                rleDLValue,
                unpackedDLValues,
                1))
        .putAll(
            newRLEBPContext(
                "Dictionary Ids: ",
                currentValuesMode,
                totalValuesCount,
                valuesCount,
                rleValuesValue,
                unpackedValues,
                valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only this page's block iterator; the dictionary buffers stay open for the column's
    // other pages.
    AutoCloseables.close(pageBlockIterator);
  }
}
