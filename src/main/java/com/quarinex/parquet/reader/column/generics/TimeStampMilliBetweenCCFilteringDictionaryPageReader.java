/*
 * Decodes one dictionary-encoded timestamp column and writes into the output vector only the rows
 * whose dictionary id has a byte of 1 in dictionaryFilterResults. read pulls definition-level
 * blocks from the page iterator. For each non-null level it takes the next dictionary id from a
 * second run-length/bit-packed decoder. The two streams advance independently, so their block
 * counters and unpack indexes are kept in fields, and a later read call resumes where the previous
 * one stopped. For each written row, deltas records how many rows were passed over since the
 * previous written row; that count is carried across calls in currentDelta.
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

public class TimeStampMilliBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  /**
   * Upper limit on outputIndex: read and every write loop stop producing once outputIndex reaches
   * it, and setMaxEvalCount refuses to change it.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  /**
   * Decoder of dictionary ids, taken from the page's values decoder in the constructor; it is read
   * only when a non-null definition level needs a value.
   */
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition levels of the current block not yet consumed; zero makes read fetch the next block
   * before writing.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1 entries left in the current bit-packed definition block; once it is zero,
   * writeFromPacked skips the rest as nulls without touching the id decoder.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id block; readFromValuesDecoderIfRequired loads a new block only when
   * this is zero.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  // value of current delta, so long as it fits into int
  protected int currentDelta;

  public TimeStampMilliBetweenCCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf
    dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults, NullableTimeStampMilliVector output, int maxEvalCount, SimpleIntVector deltas,
                                                            Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(colMetrics);
    // checkNotNull makes construction fail if the values decoder has no dictionary id decoder,
    // instead of failing on the first read.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // For this reader the limit is fixed at construction, so any attempt to change it is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Produces rows from startOutputIndex until maxEvalCount is reached or the page iterator runs
   * out, and returns the index after the last row written; the caller passes that back as the next
   * start.
   */
  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition block is read only when the previous one is used up; otherwise the
        // leftover from the last call is written first.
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

          } else {
            // No more blocks, so the method returns what was produced so far, which may be fewer
            // rows than requested.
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
    } catch (Exception e) {
      // Any failure is rethrown with the column description and the output index reached, which
      // locates the row being decoded.
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex),
        e);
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

    // Sums the unpacked levels to know how many ids the block needs. With the one-bit level width
    // reported in getCurrentState, each entry is 0 or 1, so the sum is the non-null count: levels
    // 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Consumes definition entries until the block ends or the output is full; dlCount falls in
    // step with the advance of unpackedDLValuesIndex.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // Some non-null values remaining in this block
        readFromValuesDecoderIfRequired();
        // n is capped by valuesCount as well as dlCount, so no more ids are taken than the current
        // id block holds. Capping by remainingToProduce holds because each entry writes at most
        // one row. With 5 levels left, 3 ids left and room for 10 rows, n is 3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            // In a run of one repeated id, the filter result and its dictionary offset are looked
            // up once for the whole run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Null entries subtract 0, so both remainingNonNullCount and valuesCount drop only
              // for non-null rows.
              remainingNonNullCount -= dl;

              if (dl == 1) {
                if (filterOnRLEValue) {
                  // Copies the dictionary entry at offset into the output row, stores the number
                  // of rows passed over before it, then restarts that count at zero.
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
              } else {
                currentDelta++; //skipping null (definition incomplete value) case
              }

              valuesCount -= dl;
            }

            break;

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount -= 1;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                boolean filterOnValue = dictionaryFilterResults.getByte(value) == 1;
                if (filterOnValue) {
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
                currentDelta++; //skipping null (definition incomplete value) case
              }
            }

            break;

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;
      } else {
        // No non-null values are left in this block, so the remaining entries are nulls that only
        // add to the delta. With 4 levels left and room for 2 rows, 2 are skipped now and 2 are
        // left for the next pass.
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        //skipping null (definition incomplete values) case
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Throws IllegalArgumentException if more levels or ids were consumed than their blocks held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of level 0 means every row in it is null, so all of them are skipped at once without
    // reading ids.
    if (rleDLValue == 0) {
      // Nothing to do (all nulls)
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // A run of level 1 needs one id per row, so each step takes the smallest of the remaining
    // levels, the remaining ids and the room left.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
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
            // The whole run of ids fails the filter, so its n rows are skipped in one step.
            currentDelta += n; //skipping when filter evaluates to false
          }

          valuesCount -= n;
          break;

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            boolean filterOnValue = dictionaryFilterResults.getByte(dictionaryId) == 1;
            if (filterOnValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta++; //skipping when filter evaluates to false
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

  /**
   * Loads the next id block only once the current one is used up, so ids left over from an earlier
   * block or call are consumed first.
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
   * Rows still allowed before maxEvalCount; every write loop stops when this reaches zero.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Reports the position in both streams: definition levels with a width of 1, and dictionary ids
   * with the id decoder's bit width.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  /**
   * Closes only the page iterator; the dictionary buffers and vectors passed to the constructor
   * are not closed here.
   */
  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }

}
