/*
 * Decodes one dictionary-encoded page of a nullable float8 column and keeps only the non-null rows
 * whose dictionary id has status byte 1 in the precomputed filter results. Definition levels and
 * dictionary ids each come as RLE or bit-packed runs. read takes a new level run only when the
 * current one is used up. Non-null rows pull ids through readFromValuesDecoderIfRequired, which
 * starts a new id run only when the current one is empty. Run positions live in fields, so a read
 * that stops when the batch is full resumes mid-run on the next call. The caller sets currentDelta
 * before read and reads it back after; each kept value stores it in deltas and resets it to zero.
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

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;

public class Float8BetweenOOFilteringDictionaryPageReader extends PageReader {

  // Metadata
  private final PageBlockIterator pageBlockIterator;

  // Outputs
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;

  // Allocation & Stats
  private final int maxEvalCount;

  // Dictionary
  private final ReaderTimer timer;
  /**
   * Per output slot, how many rows were skipped before that kept value.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  // RLE/Bit packed values
  private RLEBPDecoder valuesDecoder;

  // Output
  private int outputIndex;

  // Definition Level & Bit-Packed Values
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one unpacked definition-level run; unpack reports how many entries it filled.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Count of 1 levels not yet consumed in the current packed run; once zero, the rest of the run
   * is known to be null and is skipped wholesale.
   */
  private int remainingNonNullCount;

  // Dictionary IDs
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last kept value; it carries over between read calls and between pages
   * through the setter and getter.
   */
  protected int currentDelta;

  public Float8BetweenOOFilteringDictionaryPageReader(final PageBlockIterator pageBlockIterator,
                                               final ArrowBuf dictionaryBuffer,
                                               final ArrowBuf dictionaryLookupBuffer,
                                               final ArrowBuf dictionaryFilterResults,
                                               final NullableFloat8Vector output,
                                               final int maxEvalCount,
                                               final SimpleIntVector deltas,
                                               final Metrics.ColMetrics metrics,
                                               final ColumnDecodingTracer tracer) {

    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(final int currentDelta) {
    this.currentDelta = currentDelta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  /**
   * The batch limit is fixed at construction, so changing it is rejected.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(final int startOutputIndex) {
    // Writing continues at the caller's index; returning that same index tells the caller the page
    // is exhausted.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition-level run is read only after the previous one has been fully consumed.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE: { // run-length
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
            timer.count(currentDLMode, dlCount);
          } else {
            // No blocks left means the page is finished; the loop ends and returns whatever was
            // produced.
            break;
          }
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: { // run-length
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            writeFromPacked();
            break;
          }
          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
        }

        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(output.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // unpack returns how many levels it filled, which becomes the length of this run.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Levels are treated as 0 or 1, so their sum is the run's non-null count.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the unpacked level run or once the batch is full, whichever comes first.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is capped by the levels left, the ids left and the room in the batch. Example: dlCount
        // 8, valuesCount 3, room 100 gives n = 3, so no id run is overread.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // run-length
            // An RLE id run repeats one id, so its filter status and dictionary offset are looked
            // up only once.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // Only rows with level 1 consume a dictionary id, so both counters drop by dl.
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
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                --remainingNonNullCount;
                int value = unpackedValues[unpackedValuesIndex++];
                --valuesCount;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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
          }
          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
          }
        }
        // The level index already advanced inside the loop; dlCount catches up here.
        dlCount -= n;
      } else {
        // Only nulls remain in this run, so they are added to the skip count without decoding any
        // ids.
        int n = Math.min(remainingToProduce(), dlCount);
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

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE level of 0 marks the whole run as null. This adds nothing to the output, so it is not
    // limited by batch room. Example: a run of 50 nulls adds 50 to currentDelta and empties the
    // run.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    } else {
      // Every row in this run is non-null, so each row consumes one dictionary id.
      while (dlCount > 0 && remainingToProduce() > 0) {
        readFromValuesDecoderIfRequired();

        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // run-length
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);

            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              for (int i = 0; i < n; ++i) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              }
            } else {
              // A rejected id repeated n times simply adds n skipped rows.
              currentDelta += n;
            }
            valuesCount -= n;
            break;
          }
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            for (int i = 0; i < n; ++i) {
              int dictionaryId = unpackedValues[unpackedValuesIndex++];
              --valuesCount;
              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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
    }
    // Confirms the run counters never went negative during the writes.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // The current id run still has entries, so no new header is read; this keeps id runs aligned
    // across level runs and read calls.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: { // run-length
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);

        break;
      }
      case RLEBPDecoder.MODE_PACKED: { // bit-packed
        // Unpacked ids are consumed from the start of the array through unpackedValuesIndex.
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
    // Snapshot of both decoders' run state for error reports; definition levels are reported with
    // bit width 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary buffers passed in are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
