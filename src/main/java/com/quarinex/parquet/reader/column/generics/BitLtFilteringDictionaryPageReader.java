/*
 * Decodes a dictionary-encoded column page by page and writes into a bit vector only the values
 * whose dictionary id passes a per-id filter, recording in deltas how many rows were skipped
 * before each kept value. read drives the loop: whenever the current definition-level (DL) block
 * is used up, it pulls the next block from the page iterator and sets up the DL counters, then
 * writes through the RLE path or the bit-packed path. The write paths pull dictionary-id blocks
 * from a separate decoder only when needed, so DL blocks and id blocks advance independently and
 * either one may span the other. Output stops once outputIndex reaches maxEvalCount, and
 * currentDelta carries over between calls.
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
 * Extends PageReader with a fixed evaluation limit: setMaxEvalCount is rejected, so the limit
 * given at construction holds for the reader's lifetime.
 */
public class BitLtFilteringDictionaryPageReader extends PageReader {

  // size of the buffers holding the values unpacked from a single block
  private static final int MAX_PRODUCED_VALUES_PER_RLE = 8 * 127 + 8;

  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  /**
   * Exclusive upper bound on outputIndex; remainingToProduce is maxEvalCount minus outputIndex, so
   * a read call never writes at or past this slot.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;

  /**
   * For each output slot, holds the number of rows skipped since the previous kept value; it is
   * set at the same outputIndex where that value is written.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed to DictionaryUtils.getDictionaryValueOffset to turn a dictionary id into an offset
   * within dictionaryBuffer, which is then handed to ValueWriters.readWriteValue.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id; only a byte equal to 1 makes a non-null row be emitted, and
   * any other byte counts the row as skipped.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  // DL fields
  // current output index based on the currently read value
  private int outputIndex;
  // current DL mode
  private int currentDLMode;
  // current number of Ds requested
  private int totalDLCount;
  // current number of Ds remaining after read
  private int dlCount;
  // current RLE value of Ds
  private int rleDLValue;

  // unpacked values of the bit-packed DL block
  private final int[] unpackedDLValues = new int[MAX_PRODUCED_VALUES_PER_RLE];
  /**
   * Number of DL entries unpacked for the current bit-packed block; unpackedDLValuesIndex walks
   * from 0 up to it while dlCount falls by the same amount.
   */
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of ones still ahead in the current bit-packed DL block; once it reaches zero the rest
   * of the block must be nulls, so it is skipped in bulk without touching the dictionary-id
   * decoder.
   */
  private int remainingNonNullCount;

  // Values fields

  // RLE decoder of the dictionary ids
  private RLEBPDecoder valuesDecoder;

  // current Values mode
  private int currentValuesMode;
  // current number of Values requested
  private int totalValuesCount;
  // current number of Values remaining after read
  private int valuesCount;
  // current RLE value of Values
  private int rleValuesValue;

  // unpacked values of the bit-packed Values block
  private final int[] unpackedValues = new int[MAX_PRODUCED_VALUES_PER_RLE];
  /**
   * Position of the next unconsumed id in unpackedValues; it is reset to 0 only when a new
   * bit-packed id block is unpacked, so it can carry across DL blocks.
   */
  private int unpackedValuesIndex;

  /**
   * Rows (null or filtered out) seen since the last emitted value; written to deltas at the next
   * emit and then reset, and kept across read calls so a skip run can span calls.
   */
  protected int currentDelta;

  public BitLtFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableBitVector output,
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

    // The dictionary-id decoder is fetched once and reused for every block; checkNotNull makes
    // construction fail if the values decoder returns none.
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
    // The limit is final in this reader, so any attempt to change it fails immediately.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Only outputIndex is reset per call; the DL and id counters are fields, so a block left
    // partly consumed by the previous call resumes exactly where it stopped.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // if there are no more definition levels to consume following the current page, we move to the next page
        // This will loop until we find data to consume, goes when there is no pages left
        if (dlCount == 0) {
          // With no blocks left, the loop exits early and the returned index may be below
          // maxEvalCount.
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE: { // RLE
              readFromRLE();
              break;
            }
            case RLEBPDecoder.MODE_PACKED: { // bit-packed
              readFromPacked();
              break;
            }
            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
          }

          // dlCount has just been set from the new block, so the timer records the block's full
          // size.
          timer.count(currentDLMode, dlCount);
        }

        // Reached both after loading a fresh block and when a previous call left dlCount non-zero
        // because it hit maxEvalCount.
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
      // Any failure, including the Preconditions checks and the illegal-mode errors, is rethrown
      // unchecked with the column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  // Stateless from the reader perspective,
  // prepare counters so writing block can start writing from the current counter values
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  // Stateless from the reader perspective,
  // prepare counters so writing block can start writing from the current counter values
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.unpack(unpackedDLValues);

    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // With levels of 0 or 1, as writeFromPacked assumes, the sum is the number of non-null rows;
    // for example, unpacked levels 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // gets complex because each iteration must keep three counters values in sync which decrement independently
    // note that a conditional read may occur from the data decoder in this block
    // both dl and val values are each encoded in a rle or bp manner individually
    // thus the individual values must be kept as these can be across pages

    int n;
    // the strategy here is to perform the computation on the individual counter and only synchronise the counters only
    // when the minimum is known, i.e. before iteration
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // use current counters
      if (remainingNonNullCount > 0) {
        // read a new block from the value decoder only when the current one is exhausted
        readFromValuesDecoderIfRequired();
        // fetch the minimum from the two counters
        n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        // switch on the current mode
        switch (currentValuesMode) {
          // n is the smallest of the DL entries left, the ids left in the current id block and the
          // output room, so one pass never crosses a block boundary of either decoder. With a
          // repeated id, the filter check and the offset lookup run once for the whole pass. For
          // example, dlCount 5, valuesCount 3 and room 10 give n 3.
          case RLEBPDecoder.MODE_RLE: { // RLE
            // Load and check dictionary filter
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              // Both remainingNonNullCount and valuesCount fall only by dl, so null entries
              // consume no ids and the two counters stay in step.
              remainingNonNullCount -= dl;
              // A non-null row whose id passes is emitted along with the skip count that preceded
              // it; null or rejected rows only grow currentDelta.
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                // The tracer receives each gap before currentDelta is reset to 0.
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }

              // use and free the value from the acquired counters
              valuesCount -= dl;
            }
            break;
          }
          // Each non-null entry consumes the next unpacked id and checks the filter for that id
          // alone; null entries leave unpackedValuesIndex untouched.
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount--;

                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(this.dictionaryBuffer, offset, outputMutator, outputIndex);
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
        // The n DL entries walked in this pass are subtracted once here, matching the advance of
        // unpackedDLValuesIndex in either branch.
        dlCount -= n;
      } else {
        // if the remaining non null count is zero then any further dl is also zero
        // so we can shift by this value once

        n = Math.min(remainingToProduce(), dlCount);
        // The all-zero check runs only when assertions are enabled, because it loops over every
        // skipped entry.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0; // must be 0
          }
        }

        // All n entries are nulls, so they are added to the skip count in one step and consume no
        // ids.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // The counters must never go negative; a negative value would mean the DL and id blocks fell
    // out of step.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE DL run of 0 is all nulls: the whole remaining run is added to currentDelta at once,
    // without reading ids and regardless of the output room left.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Otherwise every row in the run is non-null, so each DL entry consumes exactly one id and n
    // comes off both counters.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          // Load and check dictionary filter
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // All n rows share one id, so each row receives the same dictionary value; the first
            // row gets the pending delta and the rest get 0.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A rejected repeated id skips all n rows in one step.
            currentDelta += n;
          }

          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: { // bit-packed
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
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
   * A new id block is loaded only once valuesCount reaches zero, so one id block can serve several
   * DL blocks and several read calls.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    // if there are still data remaining then continue read exhausting current value decoder
    if (valuesCount > 0) {
      return;
    }

    // read next block
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: { // RLE
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: { // bit-packed
        // unpackedValues is sized by MAX_PRODUCED_VALUES_PER_RLE (8 * 127 + 8 = 1024 entries);
        // unpackedValuesIndex restarts at 0 for the new block.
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
    // For example, maxEvalCount 4096 and outputIndex 4000 leave room for 96 more values.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the positions of both decoders; DL entries are described with bit width 1, and ids
    // with the width of the id decoder.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page iterator is closed; the dictionary buffers and vectors passed in are not
    // closed by this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
