/*
 * Decodes one dictionary-encoded BIGINT column page and applies a precomputed per-dictionary-id
 * filter, copying only the values that pass into the output vector. read drives the loop, pulling
 * definition-level blocks (run-length or bit-packed) from the page block iterator. For each
 * defined row it pulls a dictionary id from the id decoder, and each side refills only when its
 * pending count reaches zero. An id passes when its byte in the filter results buffer is 1; its
 * value is then located through the lookup buffer and copied from the dictionary buffer. Each
 * written row records in deltas how many records were skipped before it, and the running skip
 * count carries across read calls.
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

public class BigIntGtFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output row, the number of input records skipped between the previous written row and this
   * one, set at the same index as the output vector.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the position of its value inside dictionaryBuffer; it is resolved
   * through DictionaryUtils.getDictionaryValueOffset.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id: a byte of 1 means rows with that id pass the filter, and any other
   * value means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  // Dictionary id decoder
  private RLEBPDecoder valuesDecoder;

  // common
  private int outputIndex;

  // Definition/repetition levels stuff
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Scratch space that the bit-packed definition-level decoder unpacks into; unpackedDLValuesIndex
   * walks it up to unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  /**
   * Defined values still ahead in the current bit-packed definition-level block; once it reaches
   * zero the rest of the block is known to be nulls, and no dictionary ids are read for it.
   */
  private int remainingNonNullCount;

  // Dictionary id stuff
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Records skipped since the last written row; it carries across read calls and can be handed
   * over by the parent through setCurrentDelta.
   */
  protected int currentDelta;
  @Override
  public void setCurrentDelta(int delta) { this.currentDelta = delta; }

  @Override
  public int getCurrentDelta() { return this.currentDelta; }

  public BigIntGtFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                               ArrowBuf dictionaryBuffer,
                                               ArrowBuf dictionaryLookupBuffer,
                                               ArrowBuf dictionaryFilterResults,
                                               NullableBigIntVector output,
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
    // Construction fails with a NullPointerException when the values decoder has no dictionary id
    // decoder, because every value here is resolved through a dictionary id.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder
        ());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Output is filled from startOutputIndex until maxEvalCount rows are written or the page runs
    // out of blocks, and the next free index is returned; e.g. start 0, limit 4096, and a page
    // that ends after 300 passing rows returns 300.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // (re)fill the definition levels buffer if needed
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
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // unexpected but we should break anyway
            break;
          }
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
      // Any failure, including an illegal mode, is rethrown with the column description and the
      // output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer
        .describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it wrote, and all of them become pending.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Compute the number of non-null values in this set.
    int nonNullCount = 0;
    // Levels are 0 or 1 here, so their sum counts the defined values; e.g. levels 1,0,1,1 give 3.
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
        // n limits how many definition levels are consumed this pass to the smallest of the
        // pending levels, the pending ids and the room left in the output; a null row uses a level
        // but no id.
        n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // A run repeats one dictionary id, so the filter check and the value lookup happen
            // once for the whole run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              // dl is 0 or 1, so subtracting it uses up an id only for defined rows, while null
              // rows just add to the skip count.
              remainingNonNullCount -= dl;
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
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              if (dl == 1) {
                --remainingNonNullCount;
                int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;
                // Only defined rows take the next unpacked id, so unpackedValuesIndex advances
                // more slowly than unpackedDLValuesIndex when there are nulls.
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // There are only null values remaining.
        n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // check if we have only nulls to push in this block
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    int n;
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every row in this run is defined, so each level uses exactly one dictionary id, and n
      // takes the smallest of the pending levels, the pending ids and the room left in the output.
      n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // When the run's id is rejected, currentDelta simply grows by n and nothing is copied.
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if(filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; ++i) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;
            if(dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            } else {
              currentDelta++;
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
    // A new id block header is read only after the previous block's ids are used up; a packed
    // block is unpacked all at once and then read through unpackedValuesIndex.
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

  private int remainingToProduce() {
    // Rows that may still be written; e.g. maxEvalCount 4096 with outputIndex 4000 leaves 96.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Dictionary ids are reported with the decoder's bit width, and definition levels with width
    // 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();

  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the dictionary buffers, output vector and deltas
    // passed in are left open.
    AutoCloseables.close(pageBlockIterator);
  }
}
