/*
 * Decodes a dictionary-encoded time-millisecond column into a vector and produces only the rows
 * picked by a per-output delta vector. read() fetches definition-level blocks from the page
 * iterator and walks them; each block is either run-length or bit-packed. Each delta gives how
 * many levels to pass over before the next row to produce. A level of 1 uses one dictionary id,
 * which is looked up and written, and other levels leave the slot unwritten. The unspent delta and
 * any partly used level or id block persist across calls, so setMaxEvalCount and the current delta
 * must be set before read.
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

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeMilliDeltaDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator mutator;

  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ColumnDecodingTracer tracer;

  /**
   * Output index at which read stops; remainingToProduce is measured against it.
   */
  private int maxEvalCount;
  /**
   * Indexed by output position: the entry read once outputIndex reaches a slot is the number of
   * input rows to pass over before the row produced there.
   */
  protected final SimpleIntVector deltas;

  /* Values decoder state */
  private RLEBPDecoder valuesDecoder;
  /**
   * Next vector slot to fill; it advances for every produced row, whether a value or a null.
   */
  private int outputIndex;

  /* Definition levels decoder state */
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels not yet consumed in the current DL block; zero makes read fetch the next block.
   */
  private int dlCount;
  private int rleDLValue;
  /**
   * Levels of the current bit-packed block; only the first unpackedDLValuesSize entries belong to
   * it.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  /* Values decoder state */
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id run; zero makes readFromValuesDecoderIfRequired load the
   * next run.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows still to pass over before the next produced row; it may exceed the current block, and the
   * excess then carries into the next block or the next read call.
   */
  protected int currentDelta;

  public TimeMilliDeltaDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      NullableTimeMilliVector output,
      SimpleIntVector deltas,
      Metrics.ColMetrics colMetrics,
      ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.output = output;
    this.mutator = output.getMutator();
    this.timer = new ReaderTimer(colMetrics);
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int count) {
    this.maxEvalCount = count;
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    // Fetched on every call; Preconditions.checkNotNull throws a NullPointerException when there
    // is no dictionary-id decoder.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    try {
      // Stops once maxEvalCount rows are produced or the pages run out, whichever comes first.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A block is fetched only when the current one is used up, so a block left part-way by the
        // previous pass or call is resumed.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // No more blocks (i.e. pages) to read from
            break;
          }

          this.currentDLMode = pageBlockIterator.readNextBlock();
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
        }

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
    } catch(Exception e) {
      // Any failure, including an illegal mode, is rethrown with the column description and the
      // output index reached.
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex),
        e);
    }

    // A value below maxEvalCount means the pages ran out before the limit.
    return outputIndex;
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    this.tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills unpackedDLValues and returns how many levels it wrote.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;
    this.tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws Exception {
    // Each pass serves one selected row whose skip fits inside the block; otherwise
    // skipPackedRemainder consumes the rest of the block and carries the remaining delta.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount) {
      // Seek to the next value that we have to read
      int dl = skipDeltaToNextUnpackedDL();

      // Level 1 means a value is present, so one id is consumed and written;
      // writeCurrentDictionaryIdToOutput advances outputIndex itself.
      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        this.outputIndex++;
      }

      unpackedDLValuesIndex++;
      dlCount--;

      // At the limit the next delta is not read, and currentDelta restarts at zero for the next
      // call.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }

      currentDelta = deltas.get(outputIndex);
    }

    skipPackedRemainder();
  }

  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    // Example: levels [1,0,1,1] at index 0 with currentDelta 2 skip one id (1+0), move the index
    // to 2, cut dlCount by 2, and return level 1 for the row to produce.
    int lastI = this.unpackedDLValuesIndex + this.currentDelta;

    for (int i = this.unpackedDLValuesIndex; i < lastI; i++) {
      valuesToSkip += this.unpackedDLValues[i];
    }

    this.unpackedDLValuesIndex = lastI;
    this.dlCount -= this.currentDelta;

    // Only passed-over rows that have a value own an id in the values stream, so the sum of their
    // levels is the count of ids to skip.
    skipDictionaryIdValues(valuesToSkip);
    return this.unpackedDLValues[this.unpackedDLValuesIndex];
  }

  protected final void skipPackedRemainder() throws Exception {
    // Runs when the delta reaches past the block. Example: currentDelta 7 with 4 levels left skips
    // the ids of those 4 levels and leaves currentDelta 3 for the next block.
    if (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta >= dlCount) {
      int valuesToSkip = 0;
      int lastI = this.unpackedDLValuesIndex + dlCount;

      for (int i = this.unpackedDLValuesIndex; i < lastI; i++) {
        valuesToSkip += this.unpackedDLValues[i];
      }

      skipDictionaryIdValues(valuesToSkip);

      this.currentDelta -= this.dlCount;
      this.unpackedDLValuesIndex = lastI;
      this.dlCount = 0;
    }
  }

  private void writeFromRLE() throws Exception {
    // A run of level 1 is all present values; any other run value yields nulls and consumes no
    // ids.
    if (this.rleDLValue == 1) {
      writeFromRLESpecific();
    } else {
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        // Removes the passed-over rows plus the produced one; for example, 10 levels with delta 3
        // leave 6.
        dlCount -= (currentDelta + 1);
        outputIndex++;
        if (remainingToProduce() == 0) {
          currentDelta = 0;
          return;
        }
        currentDelta = deltas.get(outputIndex);
      }

      // The delta is longer than the rest of the null run, so the surplus carries over and the
      // block is used up.
      if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  protected void writeFromRLESpecific () throws Exception {
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // In an all-present run every passed-over row owns one id, so the delta itself is the number
      // of ids to skip.
      skipDictionaryIdValues(currentDelta);

      dlCount -= currentDelta + 1;
      writeCurrentDictionaryIdToOutput();
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return;
      }
      currentDelta = deltas.get(outputIndex);
    }

    skipRLERemainder();
  }

  private void skipDictionaryIdValues(int toSkip) throws Exception {
    // A skip may span several id runs; each pass takes at most what the current run holds.
    while (toSkip > 0) {
      /* Ensure a values block is available */
      readFromValuesDecoderIfRequired();

      int canSkip = Math.min(toSkip, this.valuesCount);
      toSkip -= canSkip;
      valuesCount -= canSkip;

      // RLE runs repeat one id and need only the count to shrink; packed runs must also move the
      // read position.
      if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
        unpackedValuesIndex += canSkip;
      }
    }
  }

  private void writeCurrentDictionaryIdToOutput() throws Exception {
    /* Ensure a values block is available */
    readFromValuesDecoderIfRequired();

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        // The id is mapped through the lookup buffer to an offset in dictionaryBuffer, and the
        // value at that offset is written at outputIndex.
        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, mutator);
        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
        break;
      }

      case RLEBPDecoder.MODE_PACKED: {
        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);
        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
        unpackedValuesIndex++;
        break;
      }
      default: {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }

    // Each written row consumes exactly one id from the current run.
    valuesCount--;
    outputIndex++;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // The next id run is loaded only once the current one is used up, so ids are never fetched
    // before they are needed.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        rleValuesValue = valuesDecoder.getRLEValue();
        this.tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        this.tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default: {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }

  /**
   * RLE counterpart of skipPackedRemainder: in an all-present run each remaining level is one id
   * to skip.
   */
  protected final void skipRLERemainder() throws Exception {
    if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
      skipDictionaryIdValues(dlCount);

      this.currentDelta -= dlCount;
      dlCount = 0;
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState () {
    // Definition levels are reported with bit width 1, and ids with the decoder's own width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
