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

/*
 * Filtering dictionary page reader for date milli values that may be stored in a potentially corrupt form.
 */
public class DateMilliEqPotentialCorruptFilteringDictionaryPageReader extends PageReader {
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
  private RLEBPDecoder valuesDecoder;

  // Run variables
  private int outputIndex;

  // DL run
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one unpacked bit-packed run of definition levels. unpackedValues does the same for
   * dictionary ids.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1s left in the current packed DL run. Once it reaches zero, the rest of the run is
   * known to be null and can be skipped in bulk.
   */
  private int remainingNonNullCount;

  // Values run
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Input rows seen since the last row written, both nulls and values failing the filter. The
   * count is stored into deltas for each written row and then reset. For example, null,
   * non-matching, matching gives the matching row a delta of 2.
   */
  protected int currentDelta;

  public DateMilliEqPotentialCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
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

    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder()
      .getDictionaryIdDecoder());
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
    // Batch size is fixed at construction, and maxEvalCount bounds every read.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Writes matching non-null rows from startOutputIndex until the batch is full or the page has no
   * blocks left. Returning startOutputIndex unchanged signals that the page is exhausted. DL and
   * value run state persists across calls, so a run cut off by a full batch resumes on the next
   * call.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new DL block is read only once the current one is used up. Mode 0 is an RLE run and
        // mode 1 a bit-packed run.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }

          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE: {
              readFromRLE();
              break;
            }

            case RLEBPDecoder.MODE_PACKED: {
              readFromPacked();
              break;
            }

            default: {
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
          }
          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }

          case RLEBPDecoder.MODE_PACKED: {
            writeFromPacked();
            break;
          }

          default: {
            throw new UnsupportedOperationException("Illegal mode: "+currentDLMode);
          }
        }

        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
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

    // Summing gives the non-null count because definition levels here are 0 or 1, matching the DL
    // bit width of 1 reported in getCurrentState.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      // try to process non-null values as a batch
      if (remainingNonNullCount > 0) {
        // if at this point, there is no value run, read it
        readFromValuesDecoderIfRequired();
        // n is also bounded by valuesCount: n DL entries consume at most n dictionary ids, so this
        // step cannot overrun the values run.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            // The RLE run repeats one dictionary id, so its filter result and offset are looked up
            // once. The offset is only used when the id passes.
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer,
                rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              // Null rows (dl 0) consume no dictionary id, so valuesCount and
              // remainingNonNullCount drop only by dl.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                ++currentDelta;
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
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer,
                    value, outputMutator);
                  ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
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

        dlCount -= n;
      } else {
        // Only nulls remain in this packed run, so they are added to the delta without touching
        // the values decoder.
        int n = Math.min(remainingToProduce(), dlCount);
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

    // A negative count would mean more entries were consumed than the run held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An all-null RLE run writes nothing, so it is skipped whole, regardless of how much batch
    // space remains.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // In a non-null RLE run, every row consumes one dictionary id.
    while ((dlCount > 0) && (remainingToProduce() > 0)) {
      // try to process non-null values as a batch
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; ++i) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            } else {
              ++currentDelta;
            }
          }
          break;
        }
        default: {
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
      }

      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Value runs are independent of DL runs. A new header is read only when the current run is
    // spent, so one values run may span several DL runs and several read calls.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default: {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both decoder runs; DL values use bit width 1 and dictionary ids use the decoder's
    // bit width.
    return ImmutableMap.<String, Object>builder().
      putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1)).
      putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth())).
      build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
