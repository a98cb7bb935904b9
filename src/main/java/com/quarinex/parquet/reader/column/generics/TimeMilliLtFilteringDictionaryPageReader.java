/*
 * Decodes a dictionary-encoded column and keeps only rows whose dictionary id is marked 1 in a
 * per-id filter result buffer. Kept values are written densely into the output vector, starting at
 * an index the caller supplies. read drives the loop: when the current definition-level run is
 * used up, it fetches the next run (RLE or bit-packed) from the page block iterator. writeFromRLE
 * or writeFromPacked then consume that run, pulling dictionary-id runs on demand through
 * readFromValuesDecoderIfRequired. All run state lives in fields, so a read can stop mid-run at
 * maxEvalCount and resume on the next call.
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

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeMilliLtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Indexed by output slot: holds the number of source rows skipped before the row written at that
   * slot.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed with a dictionary id to DictionaryUtils.getDictionaryValueOffset to find where that
   * id's value sits in dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id, read with getByte(id); a byte equal to 1 means rows carrying that
   * id are kept.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition levels left unconsumed in the current run; read fetches a new run only when this is
   * 0.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1 levels still ahead in the current bit-packed run; once it is 0 the rest of the run
   * is nulls and can be skipped without touching the id decoder.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id run; at 0, readFromValuesDecoderIfRequired reads the
   * next id header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Source rows passed over since the last written row (nulls and filtered-out values alike); it
   * survives across read calls and is exposed through setCurrentDelta/getCurrentDelta.
   */
  protected int currentDelta;

  public TimeMilliLtFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableTimeMilliVector output,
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
    // checkNotNull makes construction fail at once if the iterator has no dictionary id decoder,
    // instead of failing later inside read.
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
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      while (this.remainingToProduce() > 0) {
        this.timer.startBlock();

        // A run can outlive one read call, so a new run is fetched only after the previous one is
        // fully consumed.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            this.currentDLMode = pageBlockIterator.readNextBlock();
            // mode 0 is RLE, mode 1 is bit-packed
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

            this.timer.count(currentDLMode, this.dlCount);
          } else {
            // End of rowgroup iteration
            break;
          }
        }

        // The write step also runs for a run left partly consumed by a previous call, not only for
        // a freshly fetched one.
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

        this.timer.endBlock(this.currentDLMode);
      }

      return this.outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(this.output.getField()), this.outputIndex),
          e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * unpack fills unpackedDLValues and returns how many levels it produced; the index restarts at 0
   * for the new run.
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // writeFromPacked treats levels as 1 (non-null) or not, so the sum counts non-null rows; e.g.
    // levels 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // We have either read a series of nulls or a series of packed values

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {

      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n is capped by levels left, ids left in the current id run and room in the batch; e.g.
        // dlCount 8, valuesCount 3, room 100 gives n = 3, so the id run cannot be overrun.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            {

              // Simple filtering option
              boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
              int offset = 0;
              if (filterOnRLEValue) {
                offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer, rleValuesValue, outputMutator);
              }

              for (int i = 0; i < n; i++) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                unpackedDLValuesIndex++;
                // A null level subtracts 0, so only non-null rows reduce the non-null count and,
                // below, the id run.
                remainingNonNullCount -= dl;
                if (dl == 1 && filterOnRLEValue) {
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
                  this.deltas.set(this.outputIndex, this.currentDelta);
                  tracer.skippedRecords(this.currentDelta);
                  this.currentDelta = 0;
                  outputIndex++;
                } else {
                  this.currentDelta++;
                }

                valuesCount -= dl;
              }
              break;
            }
          case RLEBPDecoder.MODE_PACKED:
            {
              for (int i = 0; i < n; i++) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                unpackedDLValuesIndex++;
                if (dl == 1) {
                  remainingNonNullCount--;
                  int value = unpackedValues[unpackedValuesIndex];
                  unpackedValuesIndex++;
                  valuesCount--;

                  // Only non-null rows take an id from unpackedValues; null rows add to
                  // currentDelta without advancing unpackedValuesIndex.
                  if (dictionaryFilterResults.getByte(value) == 1) {
                    int offset =
                        DictionaryUtils.getDictionaryValueOffset(
                            dictionaryLookupBuffer, value, outputMutator);
                    ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
                    this.deltas.set(this.outputIndex, this.currentDelta);
                    tracer.skippedRecords(this.currentDelta);
                    this.currentDelta = 0;
                    outputIndex++;
                  } else {
                    this.currentDelta++;
                  }
                } else {
                  this.currentDelta++;
                }
              }
              break;
            }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;
      } else {
        // No non-null levels remain in this run, so the rest are nulls: they are added to
        // currentDelta in bulk and the id decoder is not read.
        int n = Math.min(remainingToProduce(), dlCount);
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

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * In an RLE level run every row shares one level: 0 makes the whole run null, otherwise each row
   * consumes one dictionary id.
   */
  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      // All nulls
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          {
            // Simple filtering option
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, rleValuesValue, outputMutator);
              for (int i = 0; i < n; i++) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
                this.deltas.set(this.outputIndex, this.currentDelta);
                tracer.skippedRecords(this.currentDelta);
                this.currentDelta = 0;
                ++outputIndex;
              }
            } else {
              currentDelta += n;
            }

            valuesCount -= n;
            break;
          }
        case RLEBPDecoder.MODE_PACKED:
          {
            for (int i = 0; i < n; i++) {
              final int dictionaryId = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;

              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                int offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer, dictionaryId, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, this.outputMutator, outputIndex);
                this.deltas.set(this.outputIndex, this.currentDelta);
                tracer.skippedRecords(this.currentDelta);
                this.currentDelta = 0;
                outputIndex++;
              } else {
                this.currentDelta++;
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
   * Keeps the current id run while ids remain; otherwise it reads the next header and either
   * unpacks the ids into unpackedValues or stores the single repeated id.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_PACKED:
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      case RLEBPDecoder.MODE_RLE:
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Room left in this batch; read and both write methods stop once this reaches 0.
   */
  private int remainingToProduce() {
    return this.maxEvalCount - this.outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(
            newRLEBPContext(
                "DL: ",
                this.currentDLMode,
                this.totalDLCount,
                this.dlCount,
                this.rleDLValue,
                this.unpackedDLValues,
                1))
        .putAll(
            newRLEBPContext(
                "Dictionary Ids: ",
                this.currentValuesMode,
                this.totalValuesCount,
                this.valuesCount,
                this.rleValuesValue,
                this.unpackedValues,
                valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
