/*
 * Decodes one dictionary-encoded page of a nullable timestamp-millisecond column into an Arrow
 * vector, writing only the rows chosen by a deltas vector, whose entry at each output index gives
 * how many input rows to skip before that row. Definition levels and dictionary ids both arrive as
 * RLE/bit-packed hybrid runs. read pulls definition-level blocks from the page block iterator and,
 * within each block, alternates between skipping rows and writing one row. Only present rows carry
 * a dictionary id, so every skip over definition levels also skips as many ids as there were ones
 * among those levels, keeping both streams aligned. currentDelta is set before read and fetched
 * after it, so a skip that runs past the page's end carries over to the next page.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeStampMilliDeltaDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator mutator;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;

  private final ColumnDecodingTracer tracer;

  /**
   * Set only through setMaxEvalCount; remainingToProduce is measured against it, so read writes
   * nothing while it is at or below the start index.
   */
  private int maxEvalCount;
  protected final SimpleIntVector deltas;

  // Controller fields
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // RLE/BP Hybrid Definition Levels (mode 0 = RLE, mode 1 = bit-packed)
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition levels left in the current block; when it reaches zero, read fetches the next
   * block.
   */
  private int dlCount;
  private int rleDLValue;
  /**
   * Receives bit-packed definition levels; unpackedDLValuesIndex walks it, and an entry of 1 marks
   * a row that has a value.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  // RLE/BP Hybrid Ids (mode 0 = RLE, mode 1 = bit-packed)
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id run; the next run header is read only when this reaches zero.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Counts rows including nulls, since it is measured in definition-level entries rather than ids.
   */
  protected int currentDelta;

  public TimeStampMilliDeltaDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryLookupBuffer,
    NullableTimeStampMilliVector output,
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
    outputIndex = startOutputIndex;

    // The id decoder is fetched again on every read and must exist.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only after the previous one is fully used; with no blocks
        // left, read returns, possibly having added no rows.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentDLMode = pageBlockIterator.readNextBlock();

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
      // The wrapped error names the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    dlCount = totalDLCount = dlDecoder.getCount();
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    dlCount = totalDLCount = dlDecoder.unpack(unpackedDLValues);
    unpackedDLValuesSize = totalDLCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
  }

  private void writeFromPacked() throws Exception {

    // The loop stops when the skip reaches past the block's remaining levels; skipPackedRemainder
    // then consumes the rest of the block.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount) {
      final int dl = skipDeltaToNextUnpackedDL();

      if (dl == 1) {
        writeCurrentDictionaryIdToOutput();
      } else {
        outputIndex++;
      }

      unpackedDLValuesIndex++;
      dlCount--;

      // When the batch fills, the pending skip is zeroed and the unread levels stay in the block
      // for the next read.
      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return; // no space left
      }

      // The delta stored at the new output index becomes the skip before the next row.
      currentDelta = deltas.get(outputIndex);
    }

    skipPackedRemainder();
  }

  /**
   * Passes over currentDelta levels whose sum is the number of ids among them, then skips that
   * many ids. For example, levels 1,0,1,1 from index 0 with currentDelta 2 skip one id, land on
   * index 2 and return 1.
   */
  protected final int skipDeltaToNextUnpackedDL() throws Exception {
    int valuesToSkip = 0;
    final int lastI = unpackedDLValuesIndex + currentDelta;
    for (int i = unpackedDLValuesIndex; i < lastI; ++i) {
      valuesToSkip += unpackedDLValues[i];
    }
    unpackedDLValuesIndex = lastI;
    dlCount -= currentDelta;
    // nulls were all skipped so writer can be positioned on it
    skipDictionaryIdValues(valuesToSkip);
    return unpackedDLValues[unpackedDLValuesIndex];
  }

  protected final void skipPackedRemainder() throws Exception {
    // Runs only when the pending skip covers every level left in the block; for example,
    // currentDelta 5 with 3 levels left skips their ids and leaves 2 to skip in the next block.
    if (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta >= dlCount) {
      int valuesToSkip = 0;
      final int lastI = unpackedDLValuesIndex + dlCount;
      for (int i = unpackedDLValuesIndex; i < lastI; ++i) {
        valuesToSkip += unpackedDLValues[i];
      }
      skipDictionaryIdValues(valuesToSkip);

      // don't materialize the current remainder
      currentDelta -= dlCount;
      unpackedDLValuesIndex = lastI;
      dlCount = 0;
    }
  }

  private void writeFromRLE() throws Exception {
    // An RLE level block is either all present or all null, so each case has its own loop.
    if (rleDLValue == 1) {
      writeFromRLESpecific();
    } else {
      while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
        // Null rows have no ids, so only levels are consumed: with dlCount 10 and currentDelta 3,
        // three rows are skipped, the fourth becomes an unwritten null slot, and dlCount drops to
        // 6.
        dlCount -= currentDelta + 1;
        ++outputIndex; // null values are skipped.

        if (remainingToProduce() == 0) {
          currentDelta = 0;
          return; // no space left
        }

        currentDelta = deltas.get(outputIndex);
      }

      // When the skip outlasts the null run, the run's length is taken off the skip and the block
      // ends.
      if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
        // consume this block and eliminate it from the currentDelta
        currentDelta -= dlCount;
        dlCount = 0;
      }
    }
  }

  /**
   * Every row in this run has an id, so skipping currentDelta rows skips exactly currentDelta ids
   * before the next id is written.
   */
  protected void writeFromRLESpecific() throws Exception {
    while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
      // skip with specialization of null
      skipDictionaryIdValues(currentDelta);

      // materialize using specialization of non-null
      dlCount -= currentDelta + 1;
      writeCurrentDictionaryIdToOutput();

      if (remainingToProduce() == 0) {
        currentDelta = 0;
        return; // no space left
      }

      currentDelta = deltas.get(outputIndex);
    }

    skipRLERemainder();
  }

  private void skipDictionaryIdValues(int toSkip) throws Exception {
    // A skip can span several id runs, each loaded when needed; RLE runs only count down, while
    // packed runs also advance the unpacked index.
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
   * Turns the current id into a dictionary offset through the lookup buffer and copies that value
   * into the output slot; the id run and outputIndex then each advance by one.
   */
  private void writeCurrentDictionaryIdToOutput() throws Exception {
    readFromValuesDecoderIfRequired();

    final int dictionaryId;
    final int offset;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        dictionaryId = rleValuesValue;
        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, mutator);
        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
        break;

      case RLEBPDecoder.MODE_PACKED:
        dictionaryId = unpackedValues[unpackedValuesIndex];
        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, mutator);
        ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);

        unpackedValuesIndex++;
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }

    valuesCount--;
    outputIndex++;
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    // A packed run is unpacked whole into unpackedValues and then consumed from index 0.
    currentValuesMode = valuesDecoder.readHeader();
    valuesCount = totalValuesCount = valuesDecoder.getCount();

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
    // Every row of a present RLE run carries an id, so skipping the rest of the block costs
    // exactly dlCount ids.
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
    // The two maps hold each decoder's run state for error reports; definition levels are given
    // bit width 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the dictionary buffers, output and deltas come from
    // the constructor and are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
