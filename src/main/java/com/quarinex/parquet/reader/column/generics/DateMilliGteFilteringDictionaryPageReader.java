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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Decodes dictionary ids for a DateMilli column and writes only rows whose dictionary entry passed
 * the filter, packed densely into output. For each written row, deltas records how many rows were
 * skipped since the previous written row.
 */
public class DateMilliGteFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private int outputIndex;

  // Definition Levels
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * unpack fills one whole block into this array, so its length caps the block size this reader
   * can hold.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  // Actual Values
  private RLEBPDecoder valuesDecoder;
  private int remainingNonNullCount;
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  // Unpacked dictionary ids of the current bit-packed block
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Counts skipped rows (nulls and filtered-out values) since the last written row. It carries
   * across read() calls and can be handed between readers through get/setCurrentDelta.
   */
  protected int currentDelta;

  public DateMilliGteFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults, NullableDateMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fetched once and fails construction if absent, because the RLE/bit-packed id state below
    // depends on a single decoder.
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
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // The eval limit is fixed at construction because deltas and the output are filled against it.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Reads from the underlying stream and decodes dictionary id/values into the output vector.
   * <p>
   * The decoder will decode up to the max evaluation limit unless no more values are available to read.
   */
  @Override
  public int read(int startOutputIndex) {
    // outputIndex is absolute, so read() returns the index after the last written row, not a
    // count. For example, start 100 with maxEvalCount 4096 allows up to 3996 rows.
    outputIndex = startOutputIndex;

    try {
      /*
       * While there are still records to produce:
       * 1. Read the next block of definition level data if we have no data in existing block.
       * 2. Write dictionary data for the current block mode
       */
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A nonzero dlCount means a block from an earlier call is only partly consumed, so resume
        // it instead of reading a new header.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            /*
             * There are several important variables for the decoder to track:
             * - Current block mode (RLE or BPACKED)
             * - Number of remaining DLs to process (in a previous batch)
             * - Number of total DLs per block per mode (RLE or BPACKED)
             * - Mode specific block state:
             *   - RLE: the repeated DL value (0 or 1)
             *   - BPACKED: integers (unpacked values)
             */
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
            // Out of blocks, so return with fewer rows than the limit allows.
            break; // Break if no blocks to read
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
      // Any failure is rethrown with the column and the output index to locate the bad data.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    // Read the dl count and read the value
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount; // initially set to same size
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Definition levels here are 0 or 1, so their sum is the non-null count. For example, levels
    // 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    // Once this reaches 0, the rest of the block is null and no dictionary ids need to be decoded
    // for it.
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    /*
     * 1. Read the value using the values decoder from the block.
     * 2. Copy the value to the new block.
     * 3. Update outputIndex
     * 4. Update offsets
     */
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // remainingNonNullCount helps save cycles by eliminating nulls from further processing
      if (remainingNonNullCount > 0) {
        // Mode is undetermined until this method is executed.
        readFromValuesDecoderIfRequired();

        // Number of values we should process in the current iteration.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        // n counts DL entries, not values. Nulls consume no id, so valuesCount never goes below
        // the non-nulls among those n entries.
        switch (currentValuesMode) {

          case RLEBPDecoder.MODE_RLE:
            // Every id in an RLE run is the same, so the filter result and the dictionary offset
            // are looked up once for the whole run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1; // passed filter

            // since all values are equal we only need to calculate the offset once.
            int offset = 0;

            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);

                currentDelta = 0;
                ++outputIndex;

              } else {
                ++currentDelta;
              }

              // Only non-null rows consume a dictionary id from the current run.
              valuesCount -= dl;
            }
            break;

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;

              // Null rows take no entry from unpackedValues; they only grow the skip count.
              if (dl == 1) {
                --remainingNonNullCount;

                final int dictionaryId = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;

                if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                  final int offset2 = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset2, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);

                  currentDelta = 0;
                  outputIndex++;
                } else {
                  ++currentDelta;
                }
              } else {
                ++currentDelta;
              }
            }
            break;

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // Every branch above consumed exactly n DL entries.
        dlCount -= n;
      } else {
        // All remaining entries are null, so advance past them without touching the values
        // decoder.
        final int n = Math.min(remainingToProduce(), dlCount);

        // Checked only with assertions on, because the non-null count already rules out any 1
        // here.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }

        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Consuming more than a block held would drive these below zero.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null run writes nothing, so the whole remaining run is folded into the skip count
    // regardless of remainingToProduce.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      // Mode is undetermined until this method is executed.
      readFromValuesDecoderIfRequired();

      // Number of values we should process in the current iteration.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {

        case RLEBPDecoder.MODE_RLE:
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1; // passed filter
          int offset = 0;

          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);

            for (int i = 0; i < n; i++) {
              // Read the value from OffHeap and write to output offHeap.
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);

              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            // The run failed the filter, so all n rows are skipped at once.
            currentDelta += n;
          }

          // With the DL run all 1, each of the n rows consumed one id whether or not it passed.
          valuesCount -= n;
          break;

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset2 = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset2, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);

              currentDelta = 0;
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
    // Ids left in the current block are used before the next header is read. This is what keeps
    // RLE and bit-packed id blocks aligned across DL blocks and read() calls.
    if (valuesCount > 0) {
      return;
    }

    // New values must be read from the stream.
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;

      case RLEBPDecoder.MODE_PACKED:
        // Bulk read the block of values from the RLE stream and buffer them for consumption.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Returns the remaining values to decode for the current read request.
   *
   * @return remaining values to decode
   */
  private int remainingToProduce() {
    // This can be zero or negative if the start index is already at or past the limit; the loops
    // then do nothing.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return new ImmutableMap.Builder<String, Object>()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the iterator is closed here; the dictionary buffers, output and deltas are not closed
    // by this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
