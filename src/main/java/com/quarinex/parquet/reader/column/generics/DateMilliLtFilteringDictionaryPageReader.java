/*
 * Decodes one dictionary-encoded page of a date-millisecond column and emits only rows whose
 * dictionary id has a filter byte of 1. It walks the page's definition levels as RLE or bit-packed
 * runs; for each non-null row it takes the next dictionary id from the id decoder, which is also
 * RLE or bit-packed. For a passing id it copies the dictionary value into the output vector and
 * stores the count of rows skipped before it in the deltas vector. Run counters and indices
 * persist between read calls, so a run cut short when the batch fills resumes on the next call.
 * The caller sets currentDelta before read and collects it afterwards.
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

public class DateMilliLtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  // Max number of values we can read at a time.
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  // The output index for the next read.
  private int outputIndex;

  // DEFINITION LEVELS
  private int currentDLMode;
  /**
   * Number of definition levels in the current run when it was read; dlCount is how many of them
   * are still unconsumed.
   */
  private int totalDLCount;
  private int dlCount;
  /**
   * A value of 0 makes the whole RLE run null; any other value is handled as a run of non-null
   * rows.
   */
  private int rleDLValue;
  /**
   * Holds the levels of the current bit-packed run, consumed in order through
   * unpackedDLValuesIndex.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Count of levels equal to 1 still unconsumed in the current packed run; once it reaches zero
   * the rest of the run takes the all-null fast path.
   */
  private int remainingNonNullCount;

  // VALUES
  private RLEBPDecoder valuesDecoder;
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run; when this reaches zero the next id run header is
   * read.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last emitted value; it is carried in and out by the owning column
   * reader.
   */
  protected int currentDelta;

  public DateMilliLtFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                  ArrowBuf dictionaryBuffer,
                                                  ArrowBuf dictionaryLookupBuffer,
                                                  ArrowBuf dictionaryFilterResults,
                                                  NullableDateMilliVector output,
                                                  int maxEvalCount,
                                                  SimpleIntVector deltas,
                                                  Metrics.ColMetrics metrics,
                                                  ColumnDecodingTracer tracer
                                                  ) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // The page must supply a dictionary id decoder; construction fails without one.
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
    // The batch limit is fixed when the reader is constructed.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level run is read only after the previous one is fully consumed; otherwise a run
        // left unfinished by an earlier call resumes.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // The page has no more level blocks, so the index reached so far is returned.
            break;
          }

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
          // The timer is credited with the new run's mode and its level count.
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
      // The wrapped error names the column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack returns how many levels it wrote into the array, which becomes the length of this
    // run.
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    int nonNullCount = 0;
    // Each level is 0 or 1 here, so the sum counts non-null rows, e.g. levels 1, 0, 1, 1 give 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Consumes levels until the run is used up or the batch is full; a partly consumed run keeps
    // its index for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is bounded by levels left, ids left and batch room, e.g. dlCount 8, valuesCount 3 and
        // 5 slots left give 3; because only non-null rows use ids, this bound never lets the ids
        // run past their run.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch(currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0; // placeholder to avoid calling offset methods for non-matching dictionary entries.
            // The offset is looked up once for the whole RLE id run, and only when that id passes.
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for(int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level counts down the remaining non-null rows.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                // A null row and a row whose id fails the filter both count as skipped.
                ++currentDelta;
              }
              valuesCount -= dl;
            }
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for(int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int dictOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, dictOffset, outputMutator, outputIndex);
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
        // dlCount falls by n, matching the n levels just consumed through unpackedDLValuesIndex.
        dlCount -= n;
      } else {
        // Fast-path. All remaining values are NULLs. No need to unpack/decode values.
        final int n = Math.min(remainingToProduce(), dlCount);
        // With assertions on, this checks that every level on the fast path really is null.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // Null rows produce no output and only add to the skip count.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Neither counter may go negative; a negative value means more levels or ids were consumed
    // than the runs held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null run is consumed whole even when the batch is full, since it writes no output.
    if (rleDLValue == 0) {
      // NULLS. Do nothing.
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // With dlCount 10, valuesCount 4 and 6 slots left, n is 4; the outer loop then reads the
      // next id run for the remaining levels.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            // A failing RLE id run adds all n rows to the skip count with no per-row work.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0; i < n; i++) {
            final int value = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(value) == 1) {
              final int dictOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, dictOffset, outputMutator, outputIndex);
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
    // The current id run is kept until all its ids are consumed.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        this.rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        // The ids of the packed run are unpacked into the array and read from its start.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }

  }

  private int remainingToProduce() {
    // Slots left in the batch; it drops to zero when the output is full.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshots the level and id run state for error reports, with a bit width of 1 for the
    // definition levels.
    return ImmutableMap.<String, Object> builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the dictionary buffers are passed in, and the column
    // reader closes the lookup and filter buffers.
    AutoCloseables.close(pageBlockIterator);
  }
}
