/*
 * Decodes one dictionary-encoded date-millisecond page for the filtering reader, walking
 * definition levels and dictionary ids run by run and copying into the output only non-null rows
 * whose id has pass byte 1, using the potential-corrupt offset lookup and value writer. Both
 * streams arrive as RLE or bit-packed runs, and every run position lives in fields, so a read call
 * that stops because the batch is full resumes at the same place on the next call. Each kept value
 * stores in deltas the rows skipped before it, and that running count goes to and from the caller
 * between calls.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class DateMilliGtePotentialCorruptFilteringDictionaryPageReader extends PageReader {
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


  /**
   * Yields the dictionary ids of the page's non-null rows.
   */
  private RLEBPDecoder valuesDecoder;

  // Number of output values produced at any given point
  private int outputIndex;

  // Current Definition Level batch properties
  private int currentDLMode;
  /**
   * totalDLCount is the size of the current definition-level run and dlCount the entries of it not
   * yet processed; zero means a new block must be read.
   */
  private int totalDLCount;
  private int dlCount;

  /**
   * Level repeated by an RLE definition-level run; 0 means every row of the run is null.
   */
  private int rleDLValue;
  /**
   * Filled by unpack for a bit-packed definition-level run; unpackedDLValuesIndex is the next
   * level to consume and unpackedDLValuesSize how many were unpacked.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null rows left in the current packed run; once it reaches 0, the rest of the run is
   * skipped without reading any ids.
   */
  private int remainingNonNullCount;

  // Current Values batch properties
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id run; reaching 0 makes the next call read a new header.
   */
  private int valuesCount;

  private int rleValuesValue;
  /**
   * Ids from a bit-packed id run, consumed in order through unpackedValuesIndex.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows skipped since the last kept value, set by the caller before each read and read back
   * afterwards.
   */
  protected int currentDelta;

  public DateMilliGtePotentialCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                  ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                  ArrowBuf dictionaryFilterResults,
                                                  NullableDateMilliVector output,
                                                  int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer){
    super();
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction if the page offers no dictionary id decoder.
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
    // The batch size is fixed at construction for this filtered reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Starts at the caller's output index and returns the new one; returning it unchanged tells
    // the caller the page is exhausted.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // The current level run is fully consumed, so the next block is loaded; with none left,
        // read returns what it has.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          } else {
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

            timer.count(currentDLMode, dlCount);
          }
        }

        // Consumes as much of the current level run as the free output slots allow.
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
    } catch (Exception ex) {
      // Wraps any failure with the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
                                  Describer.describe(output.getField()), outputIndex), ex);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount,  rleDLValue);

  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it wrote into the array.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Levels are summed as a count of non-null rows, so each level counts as 0 or 1; for example,
    // levels 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;

  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the unpacked levels or when the batch is full, keeping the index for the
    // next call.
    while(unpackedDLValuesIndex < unpackedDLValuesSize) {

      if (remainingToProduce() <= 0) {
        break;
      }

      if(remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n never exceeds the levels left, the ids left in the id run or the free output slots;
        // for example, 10 levels, 4 ids and 100 free slots give n = 4.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {

          case RLEBPDecoder.MODE_RLE: // RLE

            // One id repeats across the whole run, so its pass byte and offset are looked up once
            // for all n rows.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only non-null rows consume an id, so dl is subtracted from both the non-null and
              // id counters.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);

                // The kept value carries the rows skipped since the previous kept value, then the
                // count restarts; for example, two nulls and one failing id before it give a delta
                // of 3.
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
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // In a packed id run, each non-null row takes the next id in order, and null rows
              // take none.
              if (dl == 1) {
                remainingNonNullCount -= 1;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount -= 1;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int off = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, off, outputMutator, outputIndex);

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
        // No non-null rows remain in this run, so the remaining levels are skipped in bulk as null
        // rows, bounded by the free output slots.
        int n = Math.min(remainingToProduce(), dlCount);
        if(AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i< n ; ++i) {
            assert(unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Neither counter may drop below zero after the block is processed.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // All values in this run are null; skip them.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Every row of this run is non-null, so each row consumes one id.
    while(dlCount > 0 && remainingToProduce() > 0) {

      readFromValuesDecoderIfRequired();

      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE

          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // The same value is written n times; only the first copy gets the accumulated delta
            // and the rest get 0, so currentDelta 3 and n 2 give deltas 3, 0.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);

              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // The repeated id fails the filter, so all n rows count as skipped.
            currentDelta += n;
          }

          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for(int i =0; i< n; ++i) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            if(dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int off = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, off, outputMutator, outputIndex);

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
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Ids left over from a run are used before a new header is read, so one id run can span
    // several level runs and read calls.
    if(valuesCount > 0) {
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
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce(){
    // Free output slots left in the current batch.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState(){
    // Reports the run state of both decoders; levels use a bit width of 1 and ids use the
    // decoder's own width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception{
    // Only the page block iterator is closed; the dictionary buffers are passed in and not closed
    // here.
    AutoCloseables.close(pageBlockIterator);
  }

}
