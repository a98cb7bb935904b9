/*
 * Decodes one dictionary-encoded page of a nullable bit column and emits only the rows whose
 * dictionary id passed a filter already evaluated per id. read walks definition-level blocks from
 * the page iterator, and each block is either an RLE run or a bit-packed run. Dictionary ids come
 * from a second RLE or bit-packed stream that is refilled only when empty, so one id run may span
 * several level blocks and several read calls. Level and id counters, both unpack buffers and
 * currentDelta persist between calls, so a batch can stop at maxEvalCount and resume mid-run. Each
 * emitted row stores its skip count in deltas at the same index.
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

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Dictionary encoded page reader for bits, with the filter already evaluated once per dictionary
 * entry. Only rows whose entry passed are written; each written value records in deltas how many
 * rows were skipped before it.
 */
public class BitBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  /**
   * Exclusive bound on output indexes for every read call. It is fixed here, because
   * setMaxEvalCount rejects any change.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Parallel to output: deltas[i] is the number of rows skipped just before output row i was
   * written.
   */
  protected final SimpleIntVector deltas;

  // Dictionary decoding context
  private final ArrowBuf dictionaryBuffer; // dictionary values
  private final ArrowBuf dictionaryLookupBuffer; // dict index -> offset of the value in dictionaryBuffer
  private final ArrowBuf dictionaryFilterResults; // one 0/1 byte per dict entry: the filter result
  private final ColumnDecodingTracer tracer;

  // Values decoder (dictionary ids)
  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot. It is set from the caller's argument on each read and returned when the
   * batch ends.
   */
  private int outputIndex;

  // Definition levels context
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels of the current block still to consume; zero makes read fetch the next block.
   * totalDLCount keeps the block's full size for getCurrentState.
   */
  private int dlCount;
  private int rleDLValue;
  /**
   * Filled by dlDecoder.unpack, which returns how many entries it wrote. unpackedDLValuesSize
   * holds that count and unpackedDLValuesIndex the next entry to read.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  // non-null levels left in the current bit-packed run; at zero the rest of the run is nulls
  private int remainingNonNullCount;

  // Dictionary ids context
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id run. It is decremented only for non-null rows, since nulls carry no
   * id. Zero makes readFromValuesDecoderIfRequired load the next run.
   */
  private int valuesCount;
  private int rleValuesValue;
  /**
   * Ids of a bit-packed run, read in order from unpackedValuesIndex. In RLE mode, rleValuesValue
   * is the single repeated id instead.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  // the number of rows ignored since the last written row
  protected int currentDelta;

  /**
   * checkNotNull throws NullPointerException when the values decoder has no dictionary-id decoder,
   * so construction fails before read could use it.
   */
  public BitBetweenCCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults, NullableBitVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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
  public void setCurrentDelta(int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * Rejects any change, because maxEvalCount is final and set only by the constructor.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Fills output from startOutputIndex toward maxEvalCount and returns the next free index. A
   * return equal to startOutputIndex, with space left, means the page has no level blocks left.
   * Each pass loads a level block only if the previous one is used up, then lets writeFromRLE or
   * writeFromPacked consume as much of it as output space allows.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level run is read only when the previous one is fully consumed.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          // mode 0: RLE run, mode 1: bit-packed run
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
          // Counts the new block's level entries under its mode. startBlock and endBlock bracket
          // every pass, including passes that only continue an earlier block.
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
      return outputIndex;
    } catch (Exception e) {
      // Any failure is rethrown with the column and the output index reached. This includes the
      // IllegalArgumentException from the closing checks of the write methods.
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
    // Levels are 0 or 1, so their sum is the number of non-null rows in the run.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    // Example: levels [1,0,1,0,0] give 2. Once both non-null rows are consumed, writeFromPacked
    // treats the last two levels as nulls without loading another id run.
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Consumes the unpacked levels in chunks. While non-null rows remain, it makes sure an id run is
   * loaded and handles up to n rows against it. Once none remain, it skips the trailing nulls in
   * one step. It stops early when output is full, and the index and counters say where to resume.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // There are values to decode
        readFromValuesDecoderIfRequired();
        // only read min(dlValues, dataValues, maxEvalCount) values, so the id run is never overrun
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // repeated dictionary id: the filter result and the offset are looked up once
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Null rows consume no dictionary id, so both counters drop by the level, not by one.
              remainingNonNullCount -= dl;
              // Example: levels [1,0,1] against an RLE id run of 5 copies of an id whose filter
              // byte is 1. n is 3, rows 0 and 2 are written (the second with delta 1), and
              // valuesCount falls from 5 to 3.
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            // packed dictionary ids, one for each non-null row
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only a non-null row takes the next packed id. A null row leaves
              // unpackedValuesIndex where it is.
              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
              } else {
                currentDelta++;
              }
            }
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // dlCount falls by n in both id modes, matching the n entries the loop advanced the level
        // index by.
        dlCount -= n;
      } else {
        // There are NULLs only left in this run; they consume no ids
        final int n = Math.min(remainingToProduce(), dlCount);
        // Checked only when assertions are enabled: every skipped level must be 0, as
        // remainingNonNullCount promised.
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
    // A negative counter throws IllegalArgumentException, which read rethrows with the column
    // name.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Handles an RLE level run. Any level other than 0 counts as non-null, so every row of such a
   * run consumes one id.
   */
  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      // whole run is null: nothing to emit
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // With a level of 1 every entry is non-null, so dlCount and valuesCount fall together.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Example: a run of 10 levels of 1 against a packed id run of 8. The first pass handles 8
      // rows and empties the id run, and the second pass loads a new run for the last 2.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          // The filter result of a repeated id is read once. A failing id skips all n rows at once
          // without touching output.
          if (filterOnRLEValue) {
            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; i++) {
            final int value = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(value) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta++;
            }
          }
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Loads the next id run only after the current one is used up. A run may span several DL blocks
   * and read calls.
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
        // Packed ids are consumed from index 0 on. An RLE run leaves unpackedValues and its index
        // untouched.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Free output slots in this batch. The write loops and read all stop when it reaches 0.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Merges the level and id decoding states into one map: levels are reported with bit width 1,
   * ids with the id decoder's own width.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount,
            rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount,
            rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  /**
   * Closes only the page iterator. The dictionary buffers, output and deltas are not released
   * here.
   */
  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
