/*
 * Reads one page's bit column encoded with dictionary ids and writes only the rows whose
 * dictionary entry passes a precomputed filter. Each row's verdict comes from a byte per
 * dictionary id in dictionaryFilterResults, not from evaluating the predicate per row. read pulls
 * definition-level blocks from the page block iterator and handles each block in RLE or bit-packed
 * mode. Inside a non-null stretch it also pulls dictionary-id blocks, again RLE or packed, from a
 * second decoder. The cursors of both streams live in fields, so a call to read can stop mid-block
 * and the next call resumes there. For every written row, deltas records how many input rows were
 * skipped before it.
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

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * PageReader that computes predicate for bits during the read.
 */
public class BitBetweenOCFilteringDictionaryPageReader extends PageReader {

  /**
   * Source of the definition-level blocks and their decoder; it also supplies the dictionary-id
   * decoder the constructor takes.
   */
  private final PageBlockIterator pageBlockIterator;

  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;

  /**
   * Upper bound on outputIndex; because it counts written rows, any number of filtered-out rows
   * can be consumed before it is reached.
   */
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Indexed by output position, each entry holds the count of input rows skipped just before that
   * output row.
   */
  protected final SimpleIntVector deltas;

  // The following are used for the lookup of values in the dictionary
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults; //A buffer of 0 1 values. Index is the dict position, value is evaluation result.

  private final ColumnDecodingTracer tracer;

  //
  // Current state
  //
  // *** Definition levels ***
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output position to write; it only advances when a row passes the filter.
   */
  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Reused for every packed block; unpack fills it and unpackedDLValuesSize marks how many entries
   * are valid.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  // number of values remaining to be retrieved for non-null definition levels
  private int remainingNonNullCount;

  // *** Values ***
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id block; zero makes readFromValuesDecoderIfRequired load
   * the next block.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  // this is the number of rows ignored since the last written row
  protected int currentDelta;

  public BitBetweenOCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                        ArrowBuf dictionaryBuffer,
                                        ArrowBuf dictionaryLookupBuffer,
                                        ArrowBuf dictionaryFilterResults,
                                        NullableBitVector output,
                                        int maxEvalCount,
                                        final SimpleIntVector deltas,
                                        Metrics.ColMetrics metrics,
                                        ColumnDecodingTracer tracer) {
    super();
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction, not mid-read, if the values decoder has no dictionary id decoder.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int delta) {
    currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // The output limit is fixed at construction, so changing it later is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {

      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A zero dlCount means the previous definition-level block is used up, so the next block
        // header must be read before anything can be written.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock() == false) {
            // Running out of blocks ends the call early, returning fewer rows than maxEvalCount
            // allows.
            break;
          }

          // Deal with definition levels.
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

          // The timer is charged with the full block size once, when the block is loaded, not per
          // partial write.
          timer.count(currentDLMode, dlCount);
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
      // Any failure, including the illegal-mode exceptions above, is rethrown with the column
      // description and the output index where it happened.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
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
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Count the # of non-nulls.

    final int[] dls = unpackedDLValues;
    int nonNullCount = 0;

    // Summing the levels gives the non-null count only because each definition level here is 0 or
    // 1.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += dls[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {

    // The loop stops either when the packed block is used up or when the output limit is hit; in
    // the second case the cursors keep the position for the next read.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {

      // First check if there are non-null values.
      if (remainingNonNullCount > 0) {

        // Deal with dictionary ids.
        readFromValuesDecoderIfRequired();

        // Pick a count.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        // Copy them.

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // If we can filter on the dictionary value, filter only on one.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1 ? true : false;

            //Only read values, and get dict positions.
            int dictPos = 0;
            if (filterOnRLEValue) {
              // The dictionary offset is looked up once per chunk and reused for each row written
              // from this run.
              dictPos = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting dl keeps the non-null count exact, since a null row has dl 0 and
              // leaves it unchanged.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, dictPos, outputMutator, outputIndex);

                this.deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }

              // Only non-null rows consume a dictionary id, so valuesCount drops by dl, not by one
              // per row.
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            // For example, with levels [1,0,1,1], ids [3,5,7], filter bytes 1 for ids 3 and 7 and
            // 0 for id 5, and currentDelta 0: id 3 is written with delta 0, the null row and id 5
            // each raise currentDelta, and id 7 is written with delta 2.
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int dictPos = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, dictPos, outputMutator, outputIndex);
                  this.deltas.set(outputIndex, currentDelta);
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
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;

      } else {
        // No non-null values remaining - just skip
        final int n = Math.min(remainingToProduce(), dlCount);
        // The per-row check that the skipped levels are all zero runs only when assertions are
        // enabled.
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

    // Both counters must never go negative after the block loop.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // If it's a null... just skip them.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Each pass handles as many rows as the current id block, the run and the output room all
    // allow, then loads a new id block if needed.
    while (dlCount > 0 && remainingToProduce() > 0) {
      // Deal with dictionary ids.
      readFromValuesDecoderIfRequired();
      // Pick a count.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      // Copy them.
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          //Only read values, and get dict positions.
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1 ? true : false;
          if (filterOnRLEValue) {
            int dictPos = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            //Just copy a single value.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, dictPos, outputMutator, outputIndex);
              this.deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // Just skip.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          //Only read values, and get dict positions.
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int dictPos = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, dictPos, outputMutator, outputIndex);
              this.deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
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

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Check if we have a current dictionary id block.
    if (valuesCount > 0) {
      return;
    }

    // Nope... load the next dictionary id block.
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
    // Counts output room, not input rows left, so reading stops as soon as maxEvalCount rows have
    // passed the filter.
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
    // Closing the reader closes the page block iterator.
    AutoCloseables.close(pageBlockIterator);
  }
}
