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
 * Decodes a page of a nullable dictionary-encoded date column and writes only the rows picked by
 * deltas. Before each output slot, deltas says how many source rows to skip. A definition level
 * (DL) of 1 marks a present row, and each present row uses one dictionary id.
 */
public class DateMilliDeltaDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator mutator;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;

  private int maxEvalCount;
  protected final SimpleIntVector deltas;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Source rows still to skip before the next output slot. It carries over across DL blocks and
   * across calls to read.
   */
  protected int currentDelta;

  public DateMilliDeltaDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                   NullableDateMilliVector output, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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
    outputIndex = startOutputIndex;
    // The id decoder must be an RLE/bit-packed decoder. A null one fails here, outside the
    // wrapping try below.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        /*
        Read next block from RLEBP decoders if DL count reached zero.
        Based on the next DL mode, we'll read from RLE or packed block.
         */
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
              throw new UnsupportedOperationException("Illegal mode: "+currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // No blocks are left in the page, so read returns with outputIndex possibly below
            // maxEvalCount.
            break;
          }
        }
        // A block can be left partly used when the output fills. The next call resumes it in the
        // same mode without rereading.
        switch (currentDLMode) {
        case RLEBPDecoder.MODE_RLE:
          writeFromRLE();
          break;
        case RLEBPDecoder.MODE_PACKED:
          writeFromPacked();
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: "+currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
      return outputIndex;
    } catch (Exception e) {
      // Any decoding failure is rethrown with the column and the output slot reached.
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
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  /**
   * Each pass uses currentDelta skipped DL entries plus one selected entry. Example: DLs
   * [1,0,1,1,0] with currentDelta 2 drop one id, then write entry 2's id, leaving index 3 and
   * dlCount 2.
   */
  private void writeFromPacked() throws Exception {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount) {
      final int dl = skipDeltaToNextUnpackedDL();
      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        // DL 0 is a null, so the slot stays unset and no id is used. The write path advances
        // outputIndex itself, so both branches move exactly one slot.
        outputIndex++;
      }
      unpackedDLValuesIndex++;
      dlCount--;
      if (remainingToProduce() == 0) {
        // The output is full, so no pending skip is kept.
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }
    skipPackedRemainder();
  }

  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    // Summing the skipped DLs gives the number of ids to drop, since each DL is 0 or 1. The
    // callers ensure currentDelta < dlCount, so lastI stays inside the block.
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    skipDictionaryIdValues(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  /**
   * The skip runs past this block, so drop its remaining entries and their ids and carry the rest
   * of the delta. Example: dlCount 2 with currentDelta 3 leaves currentDelta 1 for the next block.
   */
  protected final void skipPackedRemainder() throws Exception {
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
    if (rleDLValue == 1) {
      writeFromRLESpecific();
    } else {
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        // A null run uses no ids. Each selected slot takes currentDelta skipped rows plus itself
        // and stays null.
        dlCount -= (currentDelta+1);
        outputIndex++;
        if (remainingToProduce() == 0) {
          currentDelta = 0;
          return;
        }
        currentDelta = deltas.get(outputIndex);
      }
      if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  /**
   * Every row in this run is present, so skipped rows map one to one onto skipped ids.
   */
  protected void writeFromRLESpecific() throws Exception {
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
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
   * A skip can cross several id runs. RLE runs only need their count reduced, while packed runs
   * also move their position.
   */
  private void skipDictionaryIdValues(int toSkip) throws Exception {
    while (toSkip > 0) {
      readFromValuesDecoderIfRequired();
      final int canSkip = Math.min(toSkip, valuesCount);
      toSkip -= canSkip;
      valuesCount -= canSkip;
      // only packed blocks keep a per-value position
      if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
        unpackedValuesIndex += canSkip;
      }
    }
  }

  private void writeCurrentDictionaryIdToOutput() throws Exception {
    // Loads the next id run first if the current one is used up.
    readFromValuesDecoderIfRequired();
    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE: {
      final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, mutator);
      ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
    }
    break;
    case RLEBPDecoder.MODE_PACKED: {
      final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);
      ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
      unpackedValuesIndex++;
    }
    break;
    default:
      throw new UnsupportedOperationException("Illegal mode: "+currentValuesMode);
    }
    valuesCount--;
    outputIndex++;
  }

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
    case RLEBPDecoder.MODE_PACKED: {
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
    }
    break;
    default:
      throw new UnsupportedOperationException("Illegal mode: "+currentValuesMode);
    }
  }

  /**
   * The skip reaches past this run, so drop its remaining ids and carry the rest of the delta.
   */
  protected final void skipRLERemainder() throws Exception {
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      skipDictionaryIdValues(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  /**
   * maxEvalCount is an exclusive end index into the output.
   */
  private int remainingToProduce() {
    return (maxEvalCount - outputIndex);
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the iterator is closed here. The buffers and vectors passed in are not released.
    AutoCloseables.close(pageBlockIterator);
  }
}
