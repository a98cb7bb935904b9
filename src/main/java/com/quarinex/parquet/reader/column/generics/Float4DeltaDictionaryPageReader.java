/*
 * Decodes a dictionary-encoded float column into a nullable float vector, filling only the rows
 * chosen by a vector of deltas. Definition levels come as RLE or bit-packed blocks from the page
 * block iterator, and dictionary ids come from a separate RLE/bit-packed decoder. The two streams
 * move in step because each defined row (level 1) owns exactly one id. currentDelta counts the
 * rows to pass over before the next row to emit, and after each emitted row the next delta is read
 * from deltas at the new output index. Block and run positions live in fields, so a read call
 * resumes where the last one stopped, and setMaxEvalCount must be called before read.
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
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Dictionary reader for float
 */
public class Float4DeltaDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator mutator;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to a byte offset in dictionaryBuffer through
   * DictionaryUtils.getDictionaryValueOffset; the float is then read from dictionaryBuffer at that
   * offset.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive upper bound on outputIndex for the current read; remainingToProduce is measured
   * against it.
   */
  private int maxEvalCount;
  /**
   * Read at each new output index to get how many rows to skip before the next row to emit.
   */
  protected final SimpleIntVector deltas;

  /* Fields for decoding dictionary ids */

  private RLEBPDecoder valuesDecoder;
  /**
   * Advanced once per selected row, whether a value is written or the row is null; skipped rows do
   * not move it.
   */
  private int outputIndex;

  /* Fields for definition level decoding */
  private int currentDLMode, totalDLCount, dlCount, rleDLValue;
  /**
   * Levels of the current bit-packed DL block; unpackedDLValuesIndex is the next unread level and
   * unpackedDLValuesSize is the block length.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize, unpackedDLValuesIndex;

  /* Fields for dictionary id decoding */
  private int currentValuesMode, totalValuesCount, valuesCount, rleValuesValue;
  /**
   * Ids of the current bit-packed id run, consumed from unpackedValuesIndex; in an RLE run
   * rleValuesValue is used instead and no index moves.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /* Stores the current delta (relative index of the next value / dictionary id) */
  protected int currentDelta;

  public Float4DeltaDictionaryPageReader(
          PageBlockIterator pageBlockIterator,
          ArrowBuf dictionaryBuffer,
          ArrowBuf dictionaryLookupBuffer,
          NullableFloat4Vector output,
          SimpleIntVector deltas,
          Metrics.ColMetrics metrics,
          ColumnDecodingTracer tracer
  ) {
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

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    // The id decoder is fetched again on every call and must be present, so a missing decoder
    // fails here before any state changes.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    try {
      // Ends when maxEvalCount is reached or the page has no more level blocks.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new level block is loaded only after the current one is used up, so a partly consumed
        // block carries over into the next call.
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

      // One past the last emitted row, ready to be the start index of the next call.
      return this.outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills unpackedDLValues and returns how many levels the block holds.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws Exception {
    // Stops when the block is used up, the output is full, or the next selected row lies beyond
    // this block; in that last case skipPackedRemainder carries the skip into the next block.
    while (unpackedDLValuesIndex < unpackedDLValuesSize
            && remainingToProduce() > 0
            && currentDelta < dlCount
      ) {
      final int dl = skipDeltaToNextUnpackedDL();
      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        // Level 0 means null: no id is consumed and the slot is left unset.
        outputIndex++;
      }
      unpackedDLValuesIndex++;
      dlCount--;

      // Returning here with a zero delta means deltas is never read at index maxEvalCount.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }

      currentDelta = deltas.get(outputIndex);
    }

    skipPackedRemainder();
  }

  /**
   * Skips currentDelta rows, adds up their levels to get how many ids to skip, and returns the
   * level of the target row. Example: index 2, delta 3, levels 1,0,1 at 2..4 and 1 at 5 skip two
   * ids and return 1. The caller's loop condition currentDelta < dlCount keeps the target inside
   * the block.
   */
  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;

    skipDictionaryIdValues(valuesToSkip);

    return unpackedDLValues[unpackedDLValuesIndex];
  }

  protected final void skipPackedRemainder() throws Exception {
    // Runs when the next selected row lies past this block: every remaining row is skipped along
    // with its ids, and the delta shrinks by the rows consumed, e.g. dlCount 5 and delta 7 leave
    // delta 2 for the next block.
    if (unpackedDLValuesIndex < unpackedDLValuesSize
        && remainingToProduce() > 0
        && currentDelta >= dlCount
      ) {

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

  private void writeFromRLE() throws Exception {
    // An RLE run of level 1 means every row has an id and is handled separately; any other level
    // is treated as a run of nulls with no ids to skip.
    if (rleDLValue == 1 ) {
      writeFromRLESpecific();
      return;
    }

    while (dlCount > 0
            && remainingToProduce() > 0
            && currentDelta < dlCount
      ) {

      // Uses up the skipped rows plus the selected null row itself.
      dlCount -= (currentDelta + 1);
      outputIndex++;

      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }

      currentDelta = deltas.get(outputIndex);
    }

    // The next selected row is beyond this run, so the rest of the run is dropped and the leftover
    // delta is carried forward.
    if (dlCount > 0
          && remainingToProduce() > 0
          && currentDelta >= dlCount
      ) {
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * Inside an all-defined run, rows and ids match one to one, so the delta is skipped directly in
   * the id stream before the selected id is written.
   */
  protected void writeFromRLESpecific() throws Exception {
    while (dlCount > 0
            && remainingToProduce() > 0
            && currentDelta < dlCount
      ) {

      skipDictionaryIdValues(currentDelta);
      dlCount -= (currentDelta + 1);
      writeCurrentDictionaryIdToOutput();

      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }

      currentDelta = deltas.get(outputIndex);
    }

    skipRLERemainder();
  }

  /**
   * Skips ids across as many id runs as needed, loading each run on demand; only packed runs have
   * an index that must advance.
   */
  private void skipDictionaryIdValues(int toSkip) throws Exception {
    while (toSkip > 0) {
      readFromValuesDecoderIfRequired();

      final int canSkip = Math.min(toSkip, valuesCount);
      toSkip -= canSkip;
      valuesCount -= canSkip;

      if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
        unpackedValuesIndex += canSkip;
      }
    }
  }

  /**
   * Looks up the current id's float in the dictionary and writes it at outputIndex, then uses up
   * one id and one output slot; an RLE run reuses the same id for all its rows.
   */
  private void writeCurrentDictionaryIdToOutput() throws Exception {
    readFromValuesDecoderIfRequired();

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        final int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, this.rleValuesValue, this.mutator);
        ValueWriters.readWriteValue(this.dictionaryBuffer, offset, this.mutator, this.outputIndex);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        final int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, this.unpackedValues[this.unpackedValuesIndex], this.mutator);
        ValueWriters.readWriteValue(this.dictionaryBuffer, offset, this.mutator, this.outputIndex);
        unpackedValuesIndex++;
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }

    valuesCount--;
    outputIndex++;
  }

  /**
   * Loads the next run header only when the current run is used up, so callers can invoke it
   * before every id access.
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
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  protected final void skipRLERemainder() throws Exception {
    if (dlCount > 0
        && remainingToProduce() > 0
        && currentDelta >= dlCount
      ) {
      // Every row in this run is defined, so skipping its dlCount rows skips the same number of
      // ids.
      skipDictionaryIdValues(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * Zero or less means the output window is full.
   */
  private int remainingToProduce() {
    return this.maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Definition levels are reported with bit width 1, and ids with the decoder's bit width.
    return ImmutableMap.<String, Object>builder()
            .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
            .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
            .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the dictionary buffers, deltas and output vector are
    // not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
