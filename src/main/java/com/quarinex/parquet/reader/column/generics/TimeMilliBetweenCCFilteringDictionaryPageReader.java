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

/**
 * Reads a dictionary-encoded time-millisecond column page and keeps only the rows whose dictionary
 * id has a byte of 1 in dictionaryFilterResults. Values that pass are packed densely into output.
 * At each written slot, deltas records how many rows were skipped since the previous written row.
 */
public class TimeMilliBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;

  private final int maxEvalCount;

  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  // DL block info.
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * This buffer is reused for every bit-packed definition-level block. unpack fills it, and
   * unpackedDLValuesSize records how many entries are valid.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int remainingNonNullCount;

  // Dictionary id block info.
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Skipped rows are carried across read calls and blocks, and the count resets to 0 whenever a
   * row is written.
   */
  protected int currentDelta;

  public TimeMilliBetweenCCFilteringDictionaryPageReader(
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
    // Construction fails at once if the values decoder has no dictionary id decoder.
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

  @Override
  public void setMaxEvalCount(int count) {
    // For this reader the batch limit is fixed at construction.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Block counters and indexes are fields, so a block left partly consumed when the batch fills
    // is resumed on the next call.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is read only after the current one is drained.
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
            // When the page runs out of blocks, the returned index can be below maxEvalCount.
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
    } catch (Exception ex) {
      // Any failure, including an illegal mode, is rethrown with the column and the output index
      // reached.
      throw new RuntimeException(
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(output.getField()), outputIndex),
          ex);
    }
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

    // Summing the levels counts the non-null rows when each level is 0 or 1. For example, levels
    // [1,0,1,1] give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Pattern for all the following writes.
    // For as long as we have data and there is still room in the batch we'll read from the values
    // decoder until RLE decoder
    // is unsatisfied.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // If non-null values remain in the current packed DL block
      if (remainingNonNullCount > 0) {
        // A new dictionary id block is fetched only when the current one is exhausted.
        readFromValuesDecoderIfRequired();
        // Nulls consume no ids, so bounding by valuesCount stops this pass from using more ids
        // than the values block holds. For example, dlCount 8, valuesCount 3 and room 100 give n =
        // 3, even if some of those 3 rows are null.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            {
              // Dictionary Page + TimeMilli Vector + RLE Values decoder over Value block.
              final boolean filterOnRLEValue =
                  dictionaryFilterResults.getByte(rleValuesValue) == 1;
              int offset = 0;
              // Every row in an RLE run has the same id, so the filter lookup and dictionary
              // offset are computed once per run.
              if (filterOnRLEValue) {
                offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer, rleValuesValue, outputMutator);
              }

              for (int i = 0; i < n; ++i) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                ++unpackedDLValuesIndex;
                // A null subtracts 0, so only non-null rows reduce the non-null and value
                // counters.
                remainingNonNullCount -= dl;

                if (dl == 1 && filterOnRLEValue) {
                  ValueWriters.readWriteValue(
                      dictionaryBuffer, offset, outputMutator, outputIndex);
                  // For example, with levels [1,0,1], where the first id fails and the second
                  // passes, a delta of 2 is stored at this slot.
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
            // Dictionary Page + TimeMilli Vector + Packed Values decoder over Value block.
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;

              if (dl == 1) {
                --remainingNonNullCount;
                final int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset =
                      DictionaryUtils.getDictionaryValueOffset(
                          dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(
                      dictionaryBuffer, offset, outputMutator, outputIndex);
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
        // All n definition-level entries were consumed, whatever their levels.
        dlCount -= n;
      } else {
        // Only nulls left in this block; skip them
        final int n = Math.min(remainingToProduce(), dlCount);
        // This check runs only with assertions enabled. It confirms that when no non-null rows
        // remain, the rest of the block holds only null levels.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            // Confirm this is a null def level.
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // Nulls write nothing, but they count as skipped rows.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // A negative count would mean more entries were consumed than were decoded.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null run produces no output, so it is skipped whole even when the batch has no room left.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every row in this run is non-null, so each row consumes one dictionary id.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          {
            // Dictionary Page + TimeMilli Vector + RLE Values decoder over Value block.
            final boolean filterOnRLEValue =
                dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            // One lookup serves the whole run, because every id in it is the same.
            if (filterOnRLEValue) {
              offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, rleValuesValue, outputMutator);

              for (int i = 0; i < n; ++i) {
                ValueWriters.readWriteValue(
                    dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              }
            } else {
              // A rejected run adds all n rows as skipped.
              currentDelta += n;
            }
            valuesCount -= n;
            break;
          }

        case RLEBPDecoder.MODE_PACKED:
          // Dictionary Page + TimeMilli Vector + Packed Values decoder over Value block.
          for (int i = 0; i < n; ++i) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(
                  dictionaryBuffer, offset, outputMutator, outputIndex);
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
    if (valuesCount > 0) {
      return;
    }
    // Mode 0 is a run of one repeated id. Mode 1 is a bit-packed group, unpacked into
    // unpackedValues and read from index 0.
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
   * This is the number of free slots left in the batch. Zero or less ends read.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Definition levels are reported with bit width 1, while dictionary ids use the decoder's
    // width.
    return ImmutableMap.<String, Object>builder()
        .putAll(
            newRLEBPContext(
                "DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(
            newRLEBPContext(
                "Dictionary Ids: ",
                currentValuesMode,
                totalValuesCount,
                valuesCount,
                rleValuesValue,
                unpackedValues,
                valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the iterator is closed here. The buffers and vectors passed in are not released.
    AutoCloseables.close(pageBlockIterator);
  }
}
