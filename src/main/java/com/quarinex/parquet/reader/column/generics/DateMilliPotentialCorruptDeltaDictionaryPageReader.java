/*
 * Reads values for chosen rows only: deltas is an input here, and deltas.get(i) tells how many
 * source rows to skip before filling output slot i. Two streams advance independently.
 * Definition-level blocks say whether each row is present, and dictionary-id blocks from the id
 * decoder hold one id only for each present row. Skipping rows therefore consumes ids only for
 * skipped rows with level 1. Present rows have their id resolved through dictionaryLookupBuffer
 * and written with the potential-corrupt correction. The caller must call setMaxEvalCount and
 * setCurrentDelta before read, and fetch getCurrentDelta after it so that leftover skips carry
 * into the next page.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Decodes one dictionary-encoded page of date-milli values into output, correcting the entries
 * that may be corrupt (day numbers above the corruption threshold). Definition level 1 means a
 * present value and anything else a null. Before each output slot, deltas gives the number of
 * source rows to skip.
 */
public class DateMilliPotentialCorruptDeltaDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator mutator;
  private final ReaderTimer timer;
  /**
   * Raw dictionary values shared with the caller. close does not release this buffer or the lookup
   * buffer.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps each dictionary id to its value's offset in dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;

  /**
   * Exclusive upper bound on output indexes. It is set through setMaxEvalCount, not the
   * constructor.
   */
  private int maxEvalCount;

  /**
   * Read-only here: the slot at each output index gives the skip count for that slot.
   */
  protected final SimpleIntVector deltas;
  /**
   * Id decoder for this page, fetched again at the start of every read.
   */
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output slot, reset from the argument at every read call.
   */
  private int outputIndex;

  // DL
  private int currentDLMode;
  /**
   * Length of the current level block, kept for state reports.
   */
  private int totalDLCount;
  /**
   * Levels not yet consumed in the current block, counting both skipped and taken rows.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  // DI
  private int currentValuesMode;
  /**
   * Length of the current id block, kept for state reports.
   */
  private int totalValuesCount;
  /**
   * Ids left in the current id block. Zero makes the next id access load a new block.
   */
  private int valuesCount;
  /**
   * The single id repeated across an RLE id block.
   */
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  /**
   * Next unread id in unpackedValues. It stays within the block because valuesCount limits how
   * many ids are taken.
   */
  private int unpackedValuesIndex;

  /**
   * Source rows still to skip before the next output slot. It is carried across read calls and,
   * through the caller, across pages.
   */
  protected int currentDelta;

  public DateMilliPotentialCorruptDeltaDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                            ArrowBuf dictionaryBuffer,
                                                            ArrowBuf dictionaryLookupBuffer,
                                                            NullableDateMilliVector output,
                                                            SimpleIntVector deltas,
                                                            Metrics.ColMetrics metrics,
                                                            ColumnDecodingTracer tracer) {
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
    // An unchanged return value means the page ran out of level blocks before any slot was filled.
    this.outputIndex = startOutputIndex;
    // The id decoder must be an RLEBPDecoder, and the null check fails fast before any state
    // changes.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // dlCount of zero means the current definition-level run is consumed. With no
        // block left the read returns, and an unchanged index tells the caller the page is
        // done.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            // Mode 0 is an RLE run of one repeated level. Mode 1 is a bit-packed group
            // held in unpackedDLValues.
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
            timer.count(currentDLMode, dlCount);
          } else {
            break;
          }
        }
        // The write methods check dlCount and the remaining slots themselves, so they also run
        // right after a block is loaded.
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
    } catch (Exception e) {
      // Catches every exception, including the mode errors thrown above, and adds the column and
      // output index.
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(output.getField()),
              outputIndex),
          e);
    }
  }

  /**
   * An RLE level block is never expanded. Only its length and its repeated level are kept.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * unpack reports how many levels it decoded, and that count is both the remaining count and the
   * walk bound.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * Writes a packed block.
   */
  private void writeFromPacked() throws Exception {
    // Each pass skips currentDelta levels and then takes one. Requiring currentDelta < dlCount
    // keeps both the skipped levels and the taken one inside this block.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount) {
      // The skip leaves unpackedDLValuesIndex on the level of the row to emit. For example, levels
      // 1,0,1,1 with delta 1 skip one id and return level 0.
      final int dl = skipDeltaToNextUnpackedDL();
      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        // A null row consumes no id, only a slot.
        outputIndex++;
      }
      // These two lines account for the taken level. The skipped levels were already counted
      // inside skipDeltaToNextUnpackedDL.
      unpackedDLValuesIndex++;
      dlCount--;
      // On a full batch the delta is zeroed rather than read, because
      // deltas.get(maxEvalCount) would fall past the batch's slots.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        // Pick up the skip count belonging to the next output slot.
        currentDelta = deltas.get(outputIndex);
      }
    }
    // Runs when the loop stopped because the delta reaches past this group. Otherwise its own
    // condition makes it do nothing.
    skipPackedRemainder();
  }

  /**
   * Requires currentDelta < dlCount, which the caller's loop checks. That keeps lastI inside the
   * group, so the returned level exists and is not consumed here.
   */
  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    // Only rows with level 1 carry a dictionary id, so the sum of the skipped levels is the
    // number of ids to discard. For example, levels 1,0,1 with delta 3 discard 2 ids.
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    skipDictionaryIdValues(valuesToSkip);
    // The caller advances past this level after emitting it.
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  /**
   * Skips the rest of the packed block when the current delta reaches past it.
   */
  protected final void skipPackedRemainder() throws Exception {
    // When the delta reaches past the block, every remaining level and its ids are dropped and
    // the leftover delta carries over. For example, dlCount 4 and delta 6 leave delta 2.
    if (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta >= dlCount) {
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
    // A run of level 1 has a value on every row and needs id handling. Any other run is all
    // nulls and consumes no ids.
    if (rleDLValue == 1) {
      writeFromRLESpecific();
      return;
    }

    // Each pass emits one null slot. The condition keeps the skipped rows and the emitted row
    // inside this run.
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Drops the skipped rows plus the one null row being emitted. For example, dlCount 10
      // and delta 3 leave 6.
      dlCount -= currentDelta + 1;
      // A null slot is only stepped over, and nothing is written to it.
      outputIndex++;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        currentDelta = deltas.get(outputIndex);
      }
    }
    // The rest of a null run is skipped without touching the id stream.
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * Splitting a run this way never needs its levels expanded: each pass drops currentDelta ids and
   * then writes the next one.
   */
  protected void writeFromRLESpecific() throws Exception {
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // In an all-present run every skipped row has an id, so exactly currentDelta ids are
      // dropped.
      skipDictionaryIdValues(currentDelta);
      // For example, dlCount 10 and delta 3 drop three ids and write the fourth, leaving 6.
      dlCount -= currentDelta + 1;
      writeCurrentDictionaryIdToOutput();
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      } else {
        currentDelta = deltas.get(outputIndex);
      }
    }
    // If the next delta is past the run, the whole rest of the run is dropped and the leftover
    // delta carries over.
    skipRLERemainder();
  }

  /**
   * A skip can span several id blocks. In RLE mode only the count drops, while packed mode must
   * also move its read index.
   */
  private void skipDictionaryIdValues(int toSkip) throws Exception {
    while (toSkip > 0) {
      readFromValuesDecoderIfRequired();
      // A skip larger than the current block takes what that block has and then loads the next.
      final int canSkip = Math.min(toSkip, valuesCount);
      toSkip -= canSkip;
      valuesCount -= canSkip;
      if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
        unpackedValuesIndex += canSkip;
      }
    }
  }

  /**
   * Consumes exactly one id and fills exactly one output slot. The id is mapped through the
   * lookup buffer to its value's offset in the dictionary.
   */
  private void writeCurrentDictionaryIdToOutput() throws Exception {
    // Ensures the current id block has at least one id left before one is taken.
    readFromValuesDecoderIfRequired();
    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE: {
      // An RLE id block repeats one id, so every row it covers gets the same dictionary value.
      final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(
          dictionaryLookupBuffer, rleValuesValue, mutator);
      ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, mutator, outputIndex);
      break;
    }
    case RLEBPDecoder.MODE_PACKED: {
      final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(
          dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);
      ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, mutator, outputIndex);
      unpackedValuesIndex++;
      break;
    }
    default: {
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
    }
    // Both counters move together: one id consumed, one slot filled.
    valuesCount--;
    outputIndex++;
  }

  /**
   * The next id block is loaded only once the current one is exhausted, so id blocks and level
   * blocks advance independently.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }
    // readHeader starts the next id block and reports its mode. Its count then refills
    // valuesCount.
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
      // A packed id block is expanded in full, and reading restarts at index 0.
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
   * Will skip at most the number of values in the dlCount (the remainder of the current run)
   */
  protected final void skipRLERemainder() throws Exception {
    // Used only for all-present runs. There, the rest of the run equals dlCount ids.
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      skipDictionaryIdValues(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * maxEvalCount starts at 0. Until setMaxEvalCount is called this stays non-positive, and read
   * returns its start index unchanged.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Combines the level state with the id state, reporting the ids at the decoder's own bit
    // width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page's block iterator is owned here. The dictionary buffers and vectors belong to
    // the caller.
    AutoCloseables.close(pageBlockIterator);
  }
}
