/*
 * Decodes one dictionary-encoded page into the output vector, writing only the cells selected by
 * the deltas. Definition levels arrive in RLE or bit-packed blocks; a level of 1 means the cell
 * has a dictionary id in the values stream, and any other level means a null. For each output slot
 * the reader passes over currentDelta cells and discards the ids of skipped non-null cells so both
 * streams stay aligned. It then either copies the dictionary entry for the next id or leaves the
 * slot null. Decoding state lives in fields between read calls, so one page can span several
 * batches.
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
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.arrow.vector.ValueVector;

/**
 * Reader for dictionary encoded pages that skips values according to deltas.
 */
public class DeltaDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final BaseValueVector output;
  private final ValueVector.Mutator mutator;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive upper output index for the current batch, set by the column reader before each read.
   */
  private int maxEvalCount;
  protected final SimpleIntVector deltas;
  // DL decoder variables
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Cells of the current DL block not yet consumed; 0 makes read load the next block.
   */
  private int dlCount;
  private int rleDLValue;
  /**
   * Levels of a bit-packed DL block, walked by unpackedDLValuesIndex up to unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  // Dictionary value id variables
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current values block; at 0 the next header is read on demand.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Cells still to pass over before the next output cell, carried across blocks and handed back to
   * the column reader.
   */
  protected int currentDelta;

  public DeltaDictionaryPageReader(final PageBlockIterator pageBlockIterator,
                                   final ArrowBuf dictionaryBuffer,
                                   final ArrowBuf dictionaryLookupBuffer,
                                   final BaseValueVector output,
                                   final SimpleIntVector deltas,
                                   final Metrics.ColMetrics metrics,
                                   final ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.mutator = output.getMutator();
    this.timer = new ReaderTimer(metrics);
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    this.maxEvalCount = maxEvalCount;
  }

  /**
   * Returns the output index where this page stopped, either because the batch reached
   * maxEvalCount or because no DL blocks remain; an unchanged index tells the caller the page is
   * done.
   */
  @Override
  public int read(final int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    // The id decoder is fetched on each call and must exist for a dictionary page.
    valuesDecoder = Preconditions.checkNotNull(this.pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    try {
      while (remainingToProduce() > 0) {
        // startBlock timer
        timer.startBlock();
        if (dlCount == 0) {
          // DL view is exhausted
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          // populate the view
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
        // fill output values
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
        // endBlock Timer
        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      // Any failure, checked or not, is rethrown with the column and the output index where
      // decoding stopped.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(output.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  /**
   * Helper for reading RLE
   */
  private void readFromRLE() {
    // In an RLE block every cell shares rleDLValue, so only the count and that value are kept.
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Helper for reading packed
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills unpackedDLValues and returns how many levels it wrote.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * Helper for WritePacked for Dictionary encoded
   */
  private void writeFromPacked() throws Exception {
    // Runs while the target cell lies inside this block. Example: levels [1,0,1,1,0] with delta 2:
    // the two skipped levels sum to 1, so one id is discarded; the level at index 2 is 1, so its
    // value is written and dlCount drops from 5 to 2.
    while (unpackedDLValuesIndex < unpackedDLValuesSize &&
        remainingToProduce() > 0 &&
        currentDelta < dlCount) {
      // Get the next non-null to read or write
      int dl = skipDeltaToNextUnpackedDL();
      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        // A null target still takes an output slot; its validity bit stays cleared.
        this.outputIndex++;
      }
      unpackedDLValuesIndex++;
      dlCount--;
      if (remainingToProduce() == 0) {
        // The batch is full; the next batch starts from a delta the column reader sets again.
        currentDelta = 0;
        // return the control as this batch is exhausted
        return;
      }
      // deltas is indexed by output slot, so the skip before the next value is read at the index
      // just advanced.
      currentDelta = deltas.get(outputIndex);
    }

    // Handles the case where the loop stopped because the delta reaches past this block.
    skipPackedRemainder();
  }

  /**
   * Passes over currentDelta cells and returns the level of the cell after them. When levels are 0
   * or 1, the sum counts the skipped non-null cells, and that many ids are discarded so the next
   * id belongs to the target. Callers keep currentDelta below dlCount, so the returned index stays
   * inside the block.
   */
  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }

    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;

    // ensure the next value is a valid value
    skipDictionaryIdValues(valuesToSkip);

    return unpackedDLValues[unpackedDLValuesIndex];
  }

  /**
   * When currentDelta covers all cells left, their ids are discarded and the rest of the delta
   * carries into the next block. Example: delta 7 with 3 cells left gives delta 4 and dlCount 0.
   */
  protected final void skipPackedRemainder() throws Exception {
    // Complete the remaining values
    if (unpackedDLValuesIndex < unpackedDLValuesSize &&
        remainingToProduce() > 0 &&
        currentDelta >= dlCount) {
      //  skip this packed set
      int valuesToSkip = 0;
      final int lastI = unpackedDLValuesIndex + dlCount;
      for (int i = unpackedDLValuesIndex; i < lastI; i++) {
        valuesToSkip += unpackedDLValues[i];
      }

      skipDictionaryIdValues(valuesToSkip);

      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  /**
   * Helper for WriteRLE for Dictionary encoded
   * This is similar to writeFromPacked but requires less computation
   */
  private void writeFromRLE() throws Exception {
    // A non-null run needs ids skipped and written; a null run only moves the output index.
    if (rleDLValue == 1) {
      // this element is not a null in this set
      writeFromRLESpecific();
      return;
    }

    // Null run: these cells have no ids, so each target costs currentDelta + 1 cells and one
    // output slot. Example: dlCount 10 with delta 3 leaves dlCount 6.
    while (dlCount > 0 && remainingToProduce() > 0 &&
        currentDelta < dlCount) {

      dlCount -= (currentDelta + 1);

      // output unchanged validity buffer here
      this.outputIndex++;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        // return the control as this batch is exhausted
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }

    // The delta reaches past this run, so it shrinks by the run length and carries on.
    if (dlCount > 0 && remainingToProduce() > 0 &&
        currentDelta >= dlCount) {
      //  skip this set
      currentDelta -= dlCount;

      dlCount = 0;
    }
  }

  /**
   * Every cell in this run is non-null, so passing over currentDelta cells means discarding
   * exactly currentDelta ids before writing the next one.
   */
  protected void writeFromRLESpecific() throws Exception {
    while (dlCount > 0 && remainingToProduce() > 0 &&
        currentDelta < dlCount) {

      skipDictionaryIdValues(currentDelta);

      dlCount -= (currentDelta + 1);
      writeCurrentDictionaryIdToOutput();

      if (remainingToProduce() == 0) {
        currentDelta = 0;
        // return the control as this batch is exhausted
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }

    skipRLERemainder();
  }

  /**
   * Discards ids across as many values blocks as needed; an RLE block only loses count, while a
   * packed block also moves its index. Example: 5 to skip with 3 left takes 3, loads the next
   * header, then takes 2.
   */
  private void skipDictionaryIdValues(final int toSkip) throws Exception {
    int toSkipCount = toSkip;
    while (toSkipCount > 0) {
      readFromValuesDecoderIfRequired();

      int canSkip = Math.min(toSkipCount, valuesCount);
      toSkipCount -= canSkip;
      valuesCount -= canSkip;

      if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
        unpackedValuesIndex += canSkip;
      }
    }
  }

  /**
   * Write the dictionary value for the next dictionary id into the output.
   * Handles both RLE(variant) and Packed Mode.
   */
  private void writeCurrentDictionaryIdToOutput() throws Exception {

    // The target cell's id may be the first of a new values block.
    readFromValuesDecoderIfRequired();

    switch (currentValuesMode) {
      // Each id becomes a byte offset through the lookup buffer, and ValueWriters copies that
      // dictionary entry into slot outputIndex.
      case RLEBPDecoder.MODE_RLE: {
        //write rleValuesValue
        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, mutator);

        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
        break;
      }

      case RLEBPDecoder.MODE_PACKED: {
        // write unpackedValues[unpackedValuesIndex]
        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);

        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);

        unpackedValuesIndex += 1;
        break;
      }

      default: {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
    // Both counters move together, keeping exactly one id per written non-null cell.
    valuesCount--;
    outputIndex++;
  }

  /**
   * Cache up another block if we've reached the end of the current one.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new header is read only once the current block is used up.
    if (valuesCount > 0) {
      // data is still available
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
        // unpack fills unpackedValues; totalValuesCount from getCount says how many entries are
        // valid.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default: {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }

  /**
   * Same as skipPackedRemainder for a non-null RLE run, where the number of ids to discard equals
   * dlCount.
   */
  protected final void skipRLERemainder() throws Exception {
    if (dlCount > 0 &&
        remainingToProduce() > 0 &&
        currentDelta >= dlCount) {

      skipDictionaryIdValues(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * Room left in this batch; 0 ends every loop.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Reports the DL and dictionary id decoder states as one map, with the DL bit width given as 1.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the column reader closes the lookup buffer.
    AutoCloseables.close(pageBlockIterator);
  }
}
