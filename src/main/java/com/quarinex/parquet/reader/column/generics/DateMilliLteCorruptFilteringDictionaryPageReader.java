/*
 * Reads one dictionary-encoded page of a date-milli column and writes into the output vector only
 * values whose dictionary id has a passing byte in a precomputed filter table. For each written
 * value, it stores in deltas the number of rows passed over before it. Definition levels arrive in
 * RLE or bit-packed blocks. A level of 1 consumes one dictionary id from a second RLE or
 * bit-packed stream; a level of 0 consumes none. read alternates between loading a level block and
 * writing from it, and stops when maxEvalCount outputs exist or blocks run out. Partial block
 * positions stay in fields, so the next read call resumes mid-block. Rejected values and nulls
 * both add to currentDelta, which the caller sets before each read and reads back afterwards.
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

public class DateMilliLteCorruptFilteringDictionaryPageReader extends PageReader {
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
  private int outputIndex; // index of next output entry
  private int currentDLMode;
  /**
   * Size of the current definition-level block; dlCount is how many of its levels are still
   * unprocessed.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one bit-packed block of levels; unpackedDLValuesIndex walks it while
   * unpackedDLValuesSize marks its end.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1 levels still unconsumed in the current packed block. At zero, the rest of the
   * block is known to be all null.
   */
  private int remainingNonNullCount;
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id block. When zero, readFromValuesDecoderIfRequired loads
   * the next block.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows passed over since the last written value; copied into deltas at each write and then
   * reset.
   */
  protected int currentDelta;

  public DateMilliLteCorruptFilteringDictionaryPageReader(
      final PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      final NullableDateMilliVector output,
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
    // A page handled here must have a dictionary-id decoder, so a missing one fails at
    // construction.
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
    // The batch size is fixed at construction for this reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      while (true) {
        if (remainingToProduce() > 0) {
          timer.startBlock();

          // A zero dlCount means the current level block is used up, so the next one is loaded
          // before writing.
          if (dlCount == 0) {
            if (pageBlockIterator.hasNextBlock()) {
              currentDLMode = pageBlockIterator.readNextBlock();
            } else {
              break;
            }
            // mode 0 is RLE, mode 1 is bit-packed
            switch (currentDLMode) {
            case RLEBPDecoder.MODE_PACKED:
              readFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE:
              readFromRLE();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          }

          switch (currentDLMode) {
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }

          // After one write pass, the loop runs again if space remains: either the block ended and
          // a new one loads, or the batch is full and the loop exits.
          timer.endBlock(currentDLMode);
        } else {
          break;
        }
      }

      return outputIndex;
    } catch (final Exception ex) {
      throw new RuntimeException(
          String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), ex);
    }
  }

  private void readFromRLE() {
    // An RLE block repeats one level for totalDLCount rows.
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
    // Summing the 0/1 levels gives the non-null count: levels 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // there are non-null values, decode them using valuesDecoder
        readFromValuesDecoderIfRequired();
        // n is bounded by the levels left, the ids left in the current id block, and the space
        // left in the batch. For example, dlCount 8, valuesCount 3 and 10 free slots give n = 3.
        // Because null levels consume no id, a pass may use fewer than n ids.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            if (dl == 1) {
              remainingNonNullCount--;
              final int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              // Only ids whose filter byte is 1 are written; any other id just adds one to the
              // skip count.
              if (dictionaryFilterResults.getByte(value) == 1) {
                final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, value, outputMutator);
                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
        case RLEBPDecoder.MODE_RLE:
          // Every id in an RLE run is the same, so the filter test and offset lookup happen once
          // for the whole run.
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }
          for (int i = 0; i < n; i++) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Subtracting the level directly relies on levels being 0 or 1.
            remainingNonNullCount -= dl;
            if (dl == 1) {
              if (filterOnRLEValue) {
                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
            valuesCount -= dl;
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // no more non-null values remaining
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
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A level of 0 for the whole RLE block means all rows are null. They all go into the delta,
    // and no ids are consumed.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      // we have valid DLs here, decode the value
      readFromValuesDecoderIfRequired();
      // Every level here is 1, so each of the n rows consumes one id.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_PACKED:
        for (int i = 0; i < n; i++) {
          final int dictionaryId = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
            final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex++;
          } else {
            currentDelta++;
          }
        }
        break;
      case RLEBPDecoder.MODE_RLE:
        // The whole run passes or fails together; a failing run adds n to the delta at once.
        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
        if (filterOnRLEValue) {
          final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for (int i = 0; i < n; i++) {
            ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id block is read only after the current one is fully consumed. A packed block is
    // unpacked and its index reset; an RLE block keeps its single id.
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
   * Free slots left in the batch; the output reaches maxEvalCount and no further.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @SuppressWarnings("boxing")
  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object> builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the block iterator. The dictionary, lookup and filter buffers are passed in by
    // the column reader and released by its close.
    AutoCloseables.close(pageBlockIterator);
  }
}
