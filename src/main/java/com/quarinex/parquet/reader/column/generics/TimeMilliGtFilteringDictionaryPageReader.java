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

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Same as {@link TimeMilliGtFilteringPageReader} except
 * that values are read from the dictionary.
 */
public class TimeMilliGtFilteringDictionaryPageReader extends PageReader {
  /**
   * Sums of the DL entries are used as non-null counts below, so every definition level is assumed
   * to be 0 (null) or 1 (non-null).
   */
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  // RLEBPDecoder for the dictionary ids
  private RLEBPDecoder valuesDecoder;  // non-null

  private int outputIndex; // the next location in output that is ready to be filled in

  // State for the DLs from the current page.
  private int currentDLMode; // meaningless when page decoder is empty
  private int totalDLCount; // meaningless when page decoder is empty
  private int dlCount; // dlCount<=totalDLCount
  private int rleDLValue; // meaningful when currentDLMode is RLE
  /**
   * Holds one unpacked DL block. Only the first unpackedDLValuesSize entries are valid, as set by
   * the count unpack returns.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize; // meaningful when currentDLMode is bit-packed
  private int unpackedDLValuesIndex; // meaningful when currentDLMode is bit-packed
  /**
   * Lets writeFromPacked tell whether any dictionary ids are still needed for this DL block. At 0,
   * the rest of the block is nulls.
   */
  private int remainingNonNullCount; // no. of unread non-null values in unpackedDLValues[unpackedDLValuesIndex..unpackedDLValuesSize-1]

  // State for the values from the current page.
  private int currentValuesMode; // meaningless when page decoder is empty
  private int totalValuesCount; // meaningless when page decoder is empty
  private int valuesCount; // valuesCount<=totalValuesCount
  private int rleValuesValue; // meaningful when currentValuesMode is RLE
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex; // 0-based index within unpackedValues

  /**
   * Rows skipped (nulls or filtered out) since the last written row. get/setCurrentDelta carry it
   * across read calls and readers.
   */
  protected int currentDelta;

  /**
   * @param pageBlockIterator     PageBlockIterator for underlying Parquet encoding.
   * @param dictionaryBuffer      dictionary contents
   * @param dictionaryLookupBuffer  for every dictionary id (index) an offset into
   *                                dictionaryBuffer
   * @param dictionaryFilterResults for every dictionary id (index) a boolean (byte) value
   *                         indicating whether or not that value should be returned
   * @param output                Output TimeMilliVector
   * @param maxEvalCount          must be at least 1, no more the number of values in the output TimeMilliVector
   * @param deltas for each output record the number of records skipped before it
   * @param metrics metric logger
   */
  public TimeMilliGtFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults,
                                                  NullableTimeMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    // Every write below goes through this cached mutator.
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Get the Parquet dictionary encoding scheme
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
      // maxEvalCount is fixed when the reader is built.
      throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // maxEvalCount is an absolute output index, not a count from here. For example, start 100 and
    // maxEvalCount 4096 allow at most 3996 rows.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new DL block is fetched only after the previous one is fully consumed. A partly
        // consumed block stays in the fields for the next call.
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
          }
          else {
            // The page is exhausted, so the returned index can be below maxEvalCount.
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

      // Index just past the last written row. Rows that are skipped or filtered out only add to
      // currentDelta.
      return outputIndex;
    }
    catch (Exception e) {
      // Any failure is rethrown unchecked with the column and the output index where it happened.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(this.output.getField()),
        this.outputIndex),
        e);
    }
  }

  private void readFromRLE() {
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
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Adding the 0/1 levels gives the non-null count. For example, DLs 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  // Exactly one of the following methods is invoked for each DL column block (or partial block).
  // They rely on the current-state fields, and update them.

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // Before we can read DL values from unpackedDLValues,
        // we need to have some unread values in unpackedValues.
        // (If there are some unread ones, we might as well read them here too,
        // keeping the following loops simple.)
        readFromValuesDecoderIfRequired(); // ==> valuesCount>0

        // ==> dlCount>0 && valuesCount>0
        // Limit the number of reads to what's available in:
        //   dlCount - the DL block
        //   valuesCount - the values block
        //   remainingToProduce()
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        // We walk unpackedDLValues[unpackedDLValuesIndex..unpackedDLValuesIndex+n-1];
        // outputIndex is only advanced for rows that pass the filter.
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            // One filter lookup serves the whole id run, and the dictionary offset is looked up
            // only when the value passes.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
           if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only a non-null row (dl == 1) uses up an id of the run.
              remainingNonNullCount -= dl;

              // Null rows and rejected rows both count as skipped.
              if (dl == 1 && filterOnRLEValue) {
                // Write the RLE value.
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                // Records how many rows were skipped before this written row, then the count
                // restarts.
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);

                currentDelta = 0;
                outputIndex++;
              }
              else {
                currentDelta++;
              }

              valuesCount -= dl; // which will always be 1 or 0
            }
            break;
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;

                // Ids are taken only for non-null rows, so unpackedValuesIndex advances more
                // slowly than unpackedDLValuesIndex.
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offsetInner = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offsetInner, outputMutator, outputIndex);
                  this.deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);

                  currentDelta = 0;
                  outputIndex++;
                }
                else {
                  currentDelta++;
                }
              }
              else {
                currentDelta++;
              }
            }

            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // n counts DL entries walked, whatever their level.
        dlCount -= n;
      }
      else {
        // We can read and handle all the null values together.
        final int n = Math.min(remainingToProduce(), dlCount);
        // The all-null claim is checked only when assertions are enabled.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert this.unpackedDLValues[this.unpackedDLValuesIndex + i] == 0;
          }
        }

        currentDelta += n;

        dlCount -= n; // ==> dlCount>=0
        unpackedDLValuesIndex += n;
      }
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      // all nulls
      this.currentDelta += dlCount;
      dlCount = 0;
    }
    else {
      // all non-nulls
      while (dlCount > 0 && remainingToProduce() > 0) {
        readFromValuesDecoderIfRequired(); // ==> valuesCount>0

        // ==> dlCount>0 && valuesCount>0
        // Limit the number of reads to what's available in:
        //   dlCount - the DL block
        //   valuesCount - the values block
        //   remainingToProduce()
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            // The filter decision for a single run value is made once for the whole run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              for (int i = 0; i < n; i++) {
                // Write the RLE value.
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

                this.deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);

                currentDelta = 0;
                outputIndex++;
              }
            } else {
              // The whole slice fails, so it is skipped in one step.
              currentDelta += n;
            }
            // The ids are consumed whether or not they passed.
            valuesCount -= n;
            break;
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dictionaryId = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;

              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                final int offsetInner = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offsetInner, outputMutator, outputIndex);

                this.deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);

                currentDelta = 0;
                outputIndex++;
              }
              else {
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // Here every DL is 1, so the rows walked equal the ids consumed.
        dlCount -= n; // dlCount is reduced by the number of non-null values in this RLE run

      }
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Read the next block of dictionary ids from the ids decoder
   * once all values of the current block have been consumed.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    // Unread ids, and the mode they were decoded in, carry over between DL blocks and read calls.
    if (valuesCount > 0) {
      // the current block still has unread values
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
        // The valid entry count is totalValuesCount from getCount, not the array length.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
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
    // Only the page iterator is closed. The dictionary buffers, output and deltas vectors are left
    // to the caller.
    AutoCloseables.close(pageBlockIterator);
  }
}
