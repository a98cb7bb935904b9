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

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Used to read Float4Gte filter and dict encoded data operation.
 * *
 * The fundamental idea of optimization used here is to not read the non-matching values.
 * To implement  the following approach is used:
 * 1. For each value, pre-evaluate the filter condition and cache filter result in a lookup list unique by dict value id.
 * 2. Read the dict ID's encoded using RLE (Run Length Encoding) and check if each value matches the filter condition by looking up the associated value in the list created in step 1.
 *
 * For RLE runs of dict ids whose value does not pass the filter, the whole run is skipped without decoding the values.
 *
 * Basic data structure used:
 * 1. Output vector holding the matching values, with deltas holding the number of records skipped before each of them.
 * 2. A buffer called dictionaryFilterResults that maps a dictionary id to filter test result (1 - true, 0 - false).
 *
 */
public class Float4GteFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final int maxEvalCount;

  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;

  /**
   *  A buffer indexed by dictionary id that contains byte value of 1 if the filter matches the associated dictionary
   *  value, 0 otherwise.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // Definition Level
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  /**
   * Must be large enough for the biggest bit-packed group the decoder unpacks in one call.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   *  The remaining count of non-null values in the DL array that has not been read into output vector.
   */
  private int remainingNonNullCount;

  // Dictionary Values
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;

  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over since the last written value, null or filtered out alike; the owning reader
   * carries it across pages through the setter and getter.
   */
  protected int currentDelta;

  public Float4GteFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryLookupBuffer,
    ArrowBuf dictionaryFilterResults,
    NullableFloat4Vector output,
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
    this.valuesDecoder =
       Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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

  //We do not use this as we currently use row count rather than length bytes. So we pass an evaluation count for each
  //page in the constructor.
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Resumes at the caller's index, since several pages can fill one batch.
    outputIndex = startOutputIndex;
    try {
      // Stops when the batch is full or the page has no more blocks; returning the same index it
      // started with tells the caller the page is exhausted.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A nonzero dlCount means a definition-level run was left part-way when the previous batch
        // filled, so it is continued instead of reading a new header.
        if (dlCount == 0) { // Need to load DL
          // Load next DL block header
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }

          // The main part of this implementation.
          // If RLE header, then condition is applied on the dict value associated with the RLE'd id.
          // If value is 0, then all values in the run are skipped.
          // If value is 1, then we must read all the DL values and check if they are 0 or not.
          // The idea here is to not do the DL calculation when we dont need to...
          // ...and to not read the Vals when we dont need to.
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
          timer.count(currentDLMode, dlCount);
        }

        // Begin read from block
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
      } // while

      return outputIndex;
    }catch(Exception e){
      // Wraps the failure with the column description and the output index at which decoding
      // stopped.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // Read header
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;

    // Definition levels are handled as 0 for null and 1 for present, so this single value decides
    // whether the whole run is null.
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // unpack returns how many levels this group holds, not the array length.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    int nonNullCount = 0;
    // Because each level is 0 or 1, the sum is the non-null count; levels 1,0,1,1,0,0,1,0 give 4.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // Enter here if there is any non-null values left to be read.
      if (remainingNonNullCount > 0) {
        // Load Ids with filter results
        readFromValuesDecoderIfRequired();

        // Get lowest count
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            // Write DL * Ids as Vals
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              // Subtracting the level counts only present rows, since nulls contribute 0.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) { // Non-null and matching
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }

              // Only non-null rows consume a dictionary id.
              valuesCount -= dl;
            }
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0 ; i < n ; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount--;

                // Write based on the lookup results associated with the right valid dictionary value id
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                boolean filterResult = dictionaryFilterResults.getByte(value) == 1;
                if (filterResult) {
                  offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
              } else {
                // Null value.
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // n counts level entries consumed, nulls included.
        dlCount -= n;
      } else {
        // All entries are 0 or are null. We can skip.
        // At this point value buffer has not been read. So we dont have to increment
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        // Values not modified.
        // No values to read.

        // Advance offsets
        currentDelta += n;

        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    } // while

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An all-null run uses no output slots and no ids, so the whole run is skipped at once
    // regardless of the space left in the batch.
    if (rleDLValue == 0) {
      // All values in the RLE block are nulls.
      // Advance current delta to skip all the values.
      // No dict values to skip.
      // At this point value buffer has not been read. So we dont have to increment
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // All dict Ids are required. So read them.
    while ((dlCount > 0) && (remainingToProduce() > 0)) {
      // Load Ids with filter test results
      readFromValuesDecoderIfRequired();

      // Get lowest count
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          // Write DL * Ids as Vals
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // Skip all values in this block.
            // At this point value buffer has not been read. So we dont have to increment
            currentDelta += n;
          }

          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0 ; i < n ; i++) {
            // Write based on the lookup results associated with the right valid dictionary value id
            int value = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            boolean filterResult = dictionaryFilterResults.getByte(value) == 1;
            if (filterResult) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      dlCount -= n;
    } // while

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id header is read only after the current run is used up, so a run split across calls
    // or batches picks up where it left off.
    if (valuesCount <= 0) {
      currentValuesMode = valuesDecoder.readHeader();
      // Got new header
      totalValuesCount = valuesDecoder.getCount();
      valuesCount = totalValuesCount;

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          rleValuesValue = valuesDecoder.getRLEValue();
          tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          valuesDecoder.unpack(unpackedValues);
          unpackedValuesIndex = 0;
          tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }

  private int remainingToProduce() {
    // Space left in the output batch; 0 ends every loop that writes.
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
    // Dictionary, lookup and filter-result buffers are only borrowed here; the reader that created
    // them closes them.
    AutoCloseables.close(pageBlockIterator);
  }
}
