/*
 * Decodes a column of date-millisecond values stored as dictionary ids, keeps only rows whose id
 * is flagged in a precomputed filter-result buffer, and writes the matching dictionary values into
 * the output vector with no gaps. read loops until maxEvalCount output slots are filled or blocks
 * run out. Whenever the current definition-level run is used up, it loads the next run through
 * readFromRLE or readFromPacked. It then consumes that run with writeFromRLE or writeFromPacked,
 * which pull dictionary-id runs on demand through readFromValuesDecoderIfRequired. Run counters
 * persist across read calls, so a run can be resumed mid-way. currentDelta counts the rows skipped
 * since the last written row and is stored into deltas at each written index.
 */
package com.quarinex.parquet.reader.column.generics;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.exec.util.AssertionUtil;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class DateMilliBetweenOOPotentialCorruptFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each output index, this holds the number of rows skipped (nulls or non-matches) just
   * before that row was written.
   */
  protected final SimpleIntVector deltas ;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed with a dictionary id to DictionaryUtils to get the position of that id's value inside
   * dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Indexed by dictionary id, a byte of 1 means rows with that id are written to the output and
   * any other value means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  // Dictionary Ids
  private RLEBPDecoder valuesDecoder;
  /**
   * This is the next output slot to fill, and remainingToProduce measures how much room is left
   * from it.
   */
  private int outputIndex;

  // DL
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Counts the entries of the current definition-level run not yet consumed; when it reaches 0,
   * read fetches the next block.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Counts the 1 entries left in the unpacked definition-level run, so writeFromPacked can skip an
   * all-null tail in one step instead of entry by entry.
   */
  private int remainingNonNullCount;

  // Values
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Counts the dictionary ids left in the current id run; at 0, readFromValuesDecoderIfRequired
   * loads the next id run.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  protected int currentDelta;

  public DateMilliBetweenOOPotentialCorruptFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableDateMilliVector output,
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
    // Construction fails at once if the values decoder offers no dictionary-id decoder, so later
    // reads never meet a null decoder.
    this.valuesDecoder = checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
    // maxEvalCount is final for this reader, so any attempt to change it is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");

  }

  @Override
  public int read(int startOutputIndex) {
    // Only the output position restarts here; the definition-level and id run state carries over
    // from the previous call.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new block is read only once the current run is fully consumed, which lets a run left
        // partly unread by an earlier call be resumed.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE: // RLE run
                readFromRLE();
                break;
              case RLEBPDecoder.MODE_PACKED: // bit-packed run
                readFromPacked();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // When no blocks remain, the loop ends early and the returned index is below
            // maxEvalCount.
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
      // Any failure is rethrown with the column description and the output index reached, which
      // locates the failing row.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills the shared array and returns how many entries are valid; that count bounds all
    // later indexing into the array.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = this.totalDLCount;
    this.unpackedDLValuesSize = this.totalDLCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    int nonNullCount = 0;
    // Each entry is treated as 0 or 1, so the sum is the number of non-null rows; for example,
    // entries 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // have some non-nulls, first check against dictionary ids
        readFromValuesDecoderIfRequired();
        // n is bounded by the definition-level entries left, the ids left and the output room; for
        // example, dlCount 8, valuesCount 3 and room 100 give n = 3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // All rows in an id run share one id, so the filter lookup and dictionary offset are
            // computed once for the whole batch.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              remainingNonNullCount -= dl;
              if (dl == 1) {
                if (filterOnRLEValue) {
                  ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  // no match, record skipped
                  currentDelta++;
                }
              } else {
                //record skipped
                // a null value, just record skipped records so far
                currentDelta = currentDelta + 1;
              }
              // Subtracting dl means only non-null rows consume an id, while null rows leave the
              // id run untouched.
              valuesCount -= dl;
            }
            break;
          }

          case RLEBPDecoder.MODE_PACKED: {
            // Each non-null row takes the next unpacked id in order, and a null row advances only
            // the definition-level index.
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  // no match, record skipped
                  currentDelta++;
                }
              } else {
                //record skipped
                // a null value, just record skipped records so far
                currentDelta++;
              }
            }
            break;
          }

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // n counts definition-level entries, null ones included, so dlCount drops by the whole
        // batch.
        dlCount -= n;
      } else {
        // there are no more non-null values at this position, we can skip the max amount
        int n = Math.min(remainingToProduce(), dlCount);
        // When assertions are enabled, this verifies that every skipped entry really is null.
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
    // Negative counts would mean more entries were consumed than the runs held.
    checkArgument(dlCount >= 0);
    checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run value of 0 marks the whole run as null, so it is counted as skipped in one step.
    if (rleDLValue == 0) {
      // remaining are all nulls
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // Every row in the batch shares the run's id, so the batch is either all written or all
          // added to currentDelta.
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1){
              int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // no match, record skipped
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
    checkArgument(dlCount >= 0);
    checkArgument(valuesCount >= 0);
  }

  /**
   * Loads the next id run only when the current one is empty; an RLE run keeps its single id, and
   * a packed run is unpacked into unpackedValues with its read index reset to 0.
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
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * This is the output room left before maxEvalCount is reached, and every write loop stops at 0.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Combines the definition-level run state, at bit width 1, and the dictionary-id run state, at
    // the decoder's bit width, into one diagnostic map.
    return ImmutableMap.<String, Object>builder()
            .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues,
                1))
            .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues,
                valuesDecoder.getValueBitWidth()))
            .build();
  }

  @Override
  public void close() throws Exception {
    // Closing releases the page block iterator, which also supplies both decoders.
    AutoCloseables.close(pageBlockIterator);
  }

}
