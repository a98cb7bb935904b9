/*
 * Decodes one dictionary encoded int page and keeps only rows whose dictionary id has a passing
 * entry in the precomputed filter result bytes. Two RLE/bit-packed streams are walked together:
 * definition levels mark each row null (0) or present (1), and the id decoder yields one
 * dictionary id per present row. `read` consumes a level block and draws ids only as present rows
 * need them, so either stream can stop mid-block when the batch fills and resume on the next call.
 * A kept row copies its value from the dictionary buffer into the output at `outputIndex` and
 * stores the pending skip count in `deltas`, while null or rejected rows only grow `currentDelta`.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.exec.util.AssertionUtil;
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

/**
 * A Dictionary Page reader with fixed lengths.
 */
public class IntLteFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  /**
   * State of the current definition level block: its mode, full size (`totalDLCount`) and levels
   * not yet consumed (`dlCount`).
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the unpacked levels of a packed block; `unpackedDLValuesIndex` points at the next unread
   * level.
   */
  private final int[] unpackedDLValues = new int[1024 - 8];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Present rows still ahead in the packed level block; once it reaches 0 the remaining levels are
   * nulls and are skipped without reading ids.
   */
  private int remainingNonNullCount;

  /**
   * The same state for the dictionary id stream; `valuesCount` is the number of ids left in the
   * current id block.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1024 - 8];
  private int unpackedValuesIndex;
  /**
   * Rows dropped since the last kept value; the column reader sets it before `read` and collects
   * it afterwards, so it carries across pages.
   */
  protected int currentDelta;

  public IntLteFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableIntVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int count) {
    // The batch limit is final and fixed at construction.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only when the previous one is fully consumed; otherwise the
        // write step below resumes the partly consumed block.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            readFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // bit packed
            readFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          timer.count(currentDLMode, dlCount);
        }
        // we can both be in the middle of RLE or PACKED at the same time values chunked decoding
        switch (currentDLMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          writeFromRLE();
          break;
        case RLEBPDecoder.MODE_PACKED: // bit packed
          writeFromPacked();
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
      return outputIndex;
    } catch (Exception e) {
      // Wraps decoding failures with the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
    }
  }

  /**
   * An RLE block repeats `rleDLValue` for every row in it, so nothing is unpacked.
   */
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
    // Summing the 0/1 levels counts the present rows; e.g. levels 1,0,1,1 give a
    // `remainingNonNullCount` of 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks unpacked levels until the block ends or the batch fills.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0){
        readFromValuesDecoderIfRequired();
        // `n` is capped by the ids left as well as the levels left and the output room, so one
        // pass cannot outrun the current id block; e.g. 10 levels, 4 ids and room for 8 give n =
        // 4.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            // An RLE id block repeats one id, so its filter result and offset are looked up once
            // for all `n` rows.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex += 1;
              remainingNonNullCount -= dl;
              if (dl == 1) {
                if (filterOnRLEValue) {
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex += 1;
                } else {
                  currentDelta += 1;
                }
              } else {
                currentDelta += 1;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: // bit packed
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex += 1;
              if (dl == 1) {
                remainingNonNullCount -= 1;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex += 1;
                valuesCount -= 1;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex += 1;
                } else {
                  currentDelta += 1;
                }
              } else {
                currentDelta += 1;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Fails if either stream was consumed past the end of its block.
    Preconditions.checkArgument(dlCount >=0);
    Preconditions.checkArgument(valuesCount >=0);
  }

  private void writeFromRLE() throws IOException {
    // A level of 0 across the whole run means every row is null, so the entire run goes into the
    // delta at once, with no output room needed.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // Otherwise every row in the run is present and uses up one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if(filterOnRLEValue){
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // All `n` rows share one value, so it is written `n` times; only the first write can
            // carry a nonzero delta, since `currentDelta` is reset after each write.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            }
          } else {
            // The repeated id is rejected, so all `n` rows count as dropped.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: // bit packed
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex += 1;
            valuesCount -= 1;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            } else {
              currentDelta += 1;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >=0);
    Preconditions.checkArgument(valuesCount >=0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id block is read only once the current one is used up, so one id block can span
    // several level blocks and `read` calls.
    if (valuesCount > 0) {
      return;
    }
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE: // RLE
      rleValuesValue = valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    case RLEBPDecoder.MODE_PACKED: { // bit packed
      // The unpacked ids are read from `unpackedValues` starting at index 0.
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    }
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Free output slots left in this batch; every write loop stops when it reaches 0.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // we need to read from dl and value decoder state machines
    return ImmutableMap.<String, Object>builder()
      .putAll(PageReader.newRLEBPContext(
        "DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(PageReader.newRLEBPContext(
        "Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount,
        rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary buffers passed in are shared with the
    // chunk's other pages and are left open here.
    AutoCloseables.close(pageBlockIterator);
  }

}
