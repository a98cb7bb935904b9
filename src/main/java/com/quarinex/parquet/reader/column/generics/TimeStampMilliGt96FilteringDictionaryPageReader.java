/*
 * Decodes dictionary-encoded timestamp pages and keeps only the rows whose dictionary id passes a
 * precomputed filter table. Each call to read pulls definition-level blocks from the page block
 * iterator, in RLE or bit-packed form. It pairs each non-null level with the next dictionary id
 * from the id decoder. Kept values are copied out of the dictionary buffer into the output vector.
 * For each kept row it records in deltas how many rows were skipped since the previous kept row.
 * All counters live in fields, so a block only partly used when the output limit is reached
 * resumes on the next call.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeStampMilliGt96FilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  /**
   * Exclusive upper bound on outputIndex, fixed at construction; read stops producing once
   * outputIndex reaches it.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each written output slot, the number of rows (nulls or filtered-out values) passed over
   * since the previous written row.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id, read at the id itself as the index; a byte of 1 means rows with
   * that id are kept, any other value means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  /**
   * Definition-level block state: the mode, the block's total count and how many levels are still
   * unconsumed. For RLE blocks the repeated level is kept, and for packed blocks the unpacked
   * levels with a cursor.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int remainingNonNullCount; // This is the total number of non-null values in unpackedDLValues.

  /**
   * Dictionary-id run state, mirroring the level state; valuesCount is how many ids remain in the
   * current run before the next header must be read.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last write; it carries across blocks and read calls and can be seeded
   * by the caller through setCurrentDelta.
   */
  protected int currentDelta;

  public TimeStampMilliGt96FilteringDictionaryPageReader(
          PageBlockIterator pageBlockIterator,
          ArrowBuf dictionaryBuffer,
          ArrowBuf dictionaryLookupBuffer,
          ArrowBuf dictionaryFilterResults,
          NullableTimeStampMilliVector output,
          int maxEvalCount,
          SimpleIntVector deltas,
          Metrics.ColMetrics metrics,
          ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    timer = new ReaderTimer(metrics);
    // Dictionary ids come from the page values decoder's id decoder; construction fails with a
    // NullPointerException if that decoder is absent.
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
    // The output limit is fixed at construction; attempts to change it afterwards are rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new level block is fetched only when the previous one is fully consumed. A block left
        // part-way because the output filled up is finished by the next call instead.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // Running out of level blocks ends the call early; the returned index then shows fewer
            // rows than the limit.
            break; // There are no more definition levels to process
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
      // Any failure, including runtime exceptions from the decoders, is rethrown with the column
      // description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  /*
   * Set up the dl counters for an RLE block
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /*
   * Unpack the next set of definition levels and count the non-null ones.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Summing the levels counts the non-null rows, since present rows have level 1 and nulls 0.
    // For example, levels [1,0,1,1] give 3. Once that count reaches zero, writeFromPacked skips
    // the remaining nulls without touching the id decoder.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /*
   * Using all the available unpacked {dictionary IDs, DL}-values:
   * - skip over null values
   * - read dictionary IDs in {RLE, packed} mode:
   *    - if the dictionaryId is matched (filtered in): write, set the delta, reset
   *    - if the dictionaryId is not-matched (filtered out): increase the delta
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize
      && remainingToProduce() > 0) {
      // While non-null rows remain in the block, ids must be consumed alongside levels; otherwise
      // the else branch below handles a null-only tail.
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // Levels processed in this pass are capped by the levels left, the ids left in the current
        // run and the output room. For example, 100 levels, 8 ids and room for 50 give 8.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // In an RLE id run every row has the same id, so the filter test and the dictionary
            // offset lookup are done once for the whole pass.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;

              remainingNonNullCount -= dl;

              // Trace with id 5 kept and a run of 5: levels [1,0,1] with a starting delta of 0
              // write slot k with delta 0. The null raises the delta to 1, and the third row
              // writes slot k+1 with delta 1.
              if (dl != 1 || !filterOnRLEValue) {
                // skip
                ++currentDelta;
              } else {
                // write
                ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              }

              // Only a present row (level 1) uses up an id, so nulls leave the run length
              // unchanged.
              valuesCount -= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;

              if (dl == 1) {
                --remainingNonNullCount;

                // Packed ids are consumed in order, one per present row, so unpackedValuesIndex
                // advances only on level 1.
                int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  // write
                  int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                } else {
                  // skip
                  ++currentDelta;
                }
              } else {
                // skip
                ++currentDelta;
              }
            }
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;
      } else {
        // No present rows are left in this block, so the next n levels are all nulls. They are
        // added to the delta in one step; the assertion loop checks this only when assertions are
        // on.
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

    // These checks guard the invariant that counters are never driven below zero by the min-based
    // batching above.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /*
   * Using the RLE'd DL-values:
   * - skip over a run of null values at once
   * - read dictionary IDs in {RLE, packed} mode:
   *    - if the dictionaryId is matched (filtered in): write, set the delta, reset
   *    - if the dictionaryId is not-matched (filtered out): increase the delta
   */
  private void writeFromRLE() throws IOException {
    // An RLE level block of 0 is a run of nulls, so the whole run is added to the delta and no ids
    // are read.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return; // Nothing to do
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // Every row in a level-1 RLE run is present, so each processed level consumes exactly one
      // id. For example, a run of 30 against 10 remaining ids processes 10, then loops to read the
      // next id header.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // write the same value over-and-over, set delta to 0
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            // skip
            currentDelta += n;
          }
          valuesCount -= n;
        }
        break;
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              // write
              int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            } else {
              // skip
              ++currentDelta;
            }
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

  /*
   * If values are still remaining, do nothing, else,
   * Read in the next batch of dictionary-IDs
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id header is read only after the current run is exhausted, so a run can span several
    // level blocks and read calls.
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

  private int remainingToProduce() {
    // Room left in the output. For example, a limit of 4000 and a start index of 3990 leave 10.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Debug snapshot combining level decoder state, with a bit width of 1, and id decoder state,
    // with that decoder's value bit width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
            unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Closing the reader closes the page block iterator it was given.
    AutoCloseables.close(pageBlockIterator);
  }
}
