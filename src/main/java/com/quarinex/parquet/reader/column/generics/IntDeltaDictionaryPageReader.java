/*
 * Decodes a dictionary-encoded int column into an output vector, producing only the rows picked by
 * a delta vector. Definition-level blocks, each RLE or bit-packed, come one at a time from the
 * page block iterator. For each produced row, a level of 1 reads the next dictionary id, maps it
 * through the lookup buffer to an offset in the dictionary buffer, and writes that value; any
 * other level leaves the slot unwritten. Levels that are passed over still consume their ids, so
 * the id decoder stays aligned with the levels. setMaxEvalCount must be called before read.
 * currentDelta carries any leftover skip distance across blocks and across read calls.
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

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class IntDeltaDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator mutator;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;
  /**
   * Exclusive upper bound on outputIndex; read stops producing once outputIndex reaches it.
   */
  private int maxEvalCount;
  /**
   * Indexed by output position: the entry at i is the number of definition levels to pass over
   * before producing row i.
   */
  protected final SimpleIntVector deltas;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels of the current block not yet consumed; zero makes read fetch the next block.
   */
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one bit-packed block of levels; unpackedDLValuesIndex is the cursor and
   * unpackedDLValuesSize the block length.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id run; when it reaches zero, the next skip or write reads a new
   * header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Levels still to pass before the next produced row; when a block ends first, the remainder
   * carries into the next block.
   */
  protected int currentDelta;

  public IntDeltaDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, NullableIntVector output, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    super();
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
  public int getCurrentDelta() {
    return currentDelta;
  }
  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public void setMaxEvalCount(int evalCount) {
    this.maxEvalCount = evalCount;
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    // Fetched on every call and required to be non-null; both skipping and writing pull ids from
    // it.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is fetched only after the current one is used up; with no blocks left, read
        // returns early with an outputIndex below maxEvalCount.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }
          switch (currentDLMode) {
          case RLEBPDecoder.MODE_PACKED:
            readFromPacked();
            break;
          case RLEBPDecoder.MODE_RLE:
            readFromRLE();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          timer.count(currentDLMode, dlCount);
        }
        switch (currentDLMode) {
        case RLEBPDecoder.MODE_PACKED:
          writeFromPacked();
          break;
        case RLEBPDecoder.MODE_RLE:
          writeFromRLE();
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      // Any failure is rethrown with the column description and the output index reached, which
      // locates the failing row.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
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
    // unpack fills the array and returns how many levels the block holds.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws Exception {
    // currentDelta < dlCount guarantees the target level lies inside this block; otherwise
    // skipPackedRemainder consumes the rest.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount) {
      final int dl = skipDeltaToNextUnpackedDL();
      // writeCurrentDictionaryIdToOutput advances outputIndex itself, so only the null branch
      // increments it here.
      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        outputIndex++;
      }

      unpackedDLValuesIndex++;
      dlCount--;
      // The delta for the next position is not read once the batch is full; the next call starts
      // from delta 0 unless setCurrentDelta changes it.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }
    skipPackedRemainder();
  }

  /**
   * Sums the skipped levels, because each level of 1 owns one id. Example: levels [1,0,1,1] at
   * index 0 with currentDelta 2 skip 1 id, move to index 2, drop dlCount from 4 to 2, and return
   * level 1.
   */
  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI;) {
      valuesToSkip += unpackedDLValues[i];
      i++;
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    skipDictionaryIdValues(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  protected final void skipPackedRemainder() throws Exception {
    // The leftover distance carries on: currentDelta 5 with dlCount 3 leaves 2 to pass in the next
    // block.
    if (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta >= dlCount) {
      //there are less dl values remaining than currentDelta, consume all from the unpackedDLValues
      int valuesToSkip = 0;
      final int lastI = unpackedDLValuesIndex + dlCount;
      for (int i = unpackedDLValuesIndex; i < lastI;) {
        valuesToSkip += unpackedDLValues[i];
        i++;
      }
      skipDictionaryIdValues(valuesToSkip);
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  private void writeFromRLE() throws Exception {
    // In a run of 1s every level carries an id, so ids must be skipped and written; any other run
    // carries no ids, so only the counters move.
    if (rleDLValue == 1) {
      writeFromRLESpecific();
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Each produced row uses its delta levels plus its own, e.g. dlCount 10 with currentDelta 2
      // leaves 7.
      dlCount -= (currentDelta + 1);
      outputIndex++;
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      //there are less dl values remaining than currentDelta, consume all
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  protected void writeFromRLESpecific() throws Exception {
    // Example: dlCount 10, currentDelta 2 skips 2 ids, leaves dlCount 7 and writes the third id; a
    // next delta of 9 is at least 7, so skipRLERemainder skips 7 ids and carries 2.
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
   * Spans id runs, reading new headers as needed; in an RLE run, skipping only lowers the count,
   * while a packed run also moves the unpacked cursor.
   */
  private void skipDictionaryIdValues(int toSkip) throws Exception {
    while (toSkip > 0) {
      readFromValuesDecoderIfRequired(); //populate valuesCount, mode, etc.
      final int canSkip = Math.min(toSkip, valuesCount);
      toSkip -= canSkip;
      valuesCount -= canSkip;
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_PACKED:
        unpackedValuesIndex += canSkip;
        break;
      default:
        break;
      }
    }
  }

  /**
   * Writes the id under the shared cursor to outputIndex, then consumes it and advances
   * outputIndex.
   */
  private void writeCurrentDictionaryIdToOutput() throws Exception {
    readFromValuesDecoderIfRequired(); //populate valuesCount, mode, etc.
    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE: {
      final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, mutator);
      ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
      break;
    }
    case RLEBPDecoder.MODE_PACKED: {
      final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);
      ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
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
   * Shared by skipping and writing so both move the same cursor; a header is read only when the
   * current run is exhausted.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      //still values left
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
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    }
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  protected final void skipRLERemainder() throws Exception {
    // Every remaining level in this run is 1, so all dlCount of them own ids that must be skipped.
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      skipDictionaryIdValues(dlCount);
      currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Definition levels are reported with bit width 1, ids with the decoder's width.
    return ImmutableMap.<String, Object>builder().putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                                 .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                                 .build();
  }


  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
