/*
 * Decodes one dictionary-encoded BIGINT page and emits only rows whose dictionary id has a passing
 * byte in the precomputed per-id filter results. Definition levels and dictionary ids each arrive
 * as a sequence of RLE or bit-packed blocks, and the reader walks both streams in step. A row with
 * level 1 consumes one id, and a null row consumes none. A passing row's value is copied from the
 * dictionary into the output at outputIndex, and deltas gets the current skip count; null or
 * failing rows only increase currentDelta. All decoder positions live in fields, so read can stop
 * mid-block when the batch fills and resume on the next call.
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

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class BigIntGteFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // DLs
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels still to handle in the current level block. Zero makes read fetch the next block header
   * before writing.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016]; // multiple of 8 values (bit widths 1-8 all work without remainder)
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Level-1 entries left in the current bit-packed level block. Once this reaches zero, the rest
   * of the block is nulls and is skipped without touching the id stream.
   */
  private int remainingNonNullCount;

  // Dictionary Ids
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids not yet consumed in the current id block. Zero makes readFromValuesDecoderIfRequired read
   * a new id header; a partly used block carries over between calls.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016]; // multiple of 8 values (bit widths 1-8 all work without remainder)
  private int unpackedValuesIndex;
  /**
   * Rows dropped since the last emitted row. The owner sets it before read and reads it back
   * afterwards, so a run of dropped rows can continue across pages.
   */
  protected int currentDelta;


  public BigIntGteFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                ArrowBuf dictionaryBuffer,
                                                ArrowBuf dictionaryLookupBuffer,
                                                ArrowBuf dictionaryFilterResults,
                                                NullableBigIntVector output,
                                                int maxEvalCount,
                                                SimpleIntVector deltas,
                                                Metrics.ColMetrics metrics,
                                                ColumnDecodingTracer tracer)
  {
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

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(final int startOutputIndex) {
    // Returns the new output index. The loop stops when the batch is full or the page has no level
    // blocks left, so if the batch had room on entry, returning startOutputIndex means the page is
    // drained.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only after the previous one is fully used; its header fixes
        // the mode the write step follows.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE: // RLE
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED: // bit-packed
                readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
          } else {
            break;
          }
          timer.count(currentDLMode, dlCount);
        }
        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            writeFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            writeFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    // In an RLE level run every row shares one level; writeFromRLE treats a level of 0 as an
    // all-null run.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    // Summing the unpacked levels counts the present rows, treating levels as 0 or 1 as the write
    // paths do. For example, [1,0,1,1] gives 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    int n;
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is capped by the levels left, the ids left in the current id block and the batch room.
        // Null rows use no id, so this cap keeps id consumption within the block. For example,
        // levels [1,0,1,1], an id run of 5 and room 10 give n = 4.
        n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch(currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            // read 'rleValuesValue' from values dictionaryIdBuffer
            // filter out values based on filter-criteria and
            // accumulate 'delta'
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              remainingNonNullCount -= dl;
              // Trace with levels [1,0,1,1], a passing id and an incoming delta d: rows 0, 2 and 3
              // are written with deltas d, 1 and 0.
              if (dl == 1 && filterOnRLEValue) { // non-null value and passes the filter criteria
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0; // reset delta
                ++outputIndex;
              } else {
                currentDelta += 1;
              }
              // Only present rows take an id from the run, so the id count drops by dl.
              valuesCount -= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            // consume the next dictionary ids from 'unpackedValues'
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // A null row consumes no id from unpackedValues and only adds to the delta.
              if (dl == 1) {
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0; // reset delta
                  ++outputIndex;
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
        // dlCount counts levels, not ids, so it drops by all n rows handled.
        dlCount -= n;
      } else { // all the items are nulls, just increment delta and continue
        // Only nulls remain, so up to the batch room they are added to the delta in one step
        // without reading ids.
        n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i=0; i<n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Checks that neither counter went past the end of its block.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run with level 0 is entirely null. It adds to the delta, consumes no ids and produces no
    // output, so batch room does not limit it.
    if (rleDLValue == 0) { // for all nulls case
      currentDelta += dlCount; // all nulls, simply add to delta
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every row in this run is present, so each row consumes exactly one id and n is bounded by
      // both counts and the batch room.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch(currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          // read 'rleValuesValue' from values dictionaryIdBuffer
          // filter out values based on filter-criteria and
          // accumulate 'delta'
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // read the value 'n' times
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0; // reset delta
              ++outputIndex;
            }
          } else {
            // A failing RLE id drops all n rows at once.
            currentDelta += n;
          }
          valuesCount -= n;
        }
        break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          // consume the next 'n' dictionary ids from 'unpackedValues'
          for (int i = 0; i < n; ++i) {
            int value = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            // Each id is checked separately, since ids in a packed block can differ.
            if (dictionaryFilterResults.getByte(value) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0; // reset delta
              ++outputIndex;
            } else {
              ++currentDelta;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A partly consumed id block is kept, so ids continue across level blocks, read calls and
    // batches.
    if (valuesCount > 0) {
      return;
    }
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch(currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        valuesDecoder.unpack(unpackedValues);
        // Unpacked ids are consumed in order from unpackedValuesIndex, and the cap on n keeps
        // reads within totalValuesCount.
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the batch; read and both write paths stop when it reaches zero.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoder states, with level values reported at bit width 1 and ids at the id
    // decoder's bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here. The dictionary buffers, output and deltas come from
    // the caller and are left open.
    AutoCloseables.close(pageBlockIterator);
  }
}
