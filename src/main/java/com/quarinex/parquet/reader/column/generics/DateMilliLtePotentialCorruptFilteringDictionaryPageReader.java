/*
 * Decodes one dictionary-encoded page of millisecond dates, reading definition levels and
 * dictionary ids block by block, where each block is either an RLE run or a bit-packed group. A
 * non-null row is written only when its dictionary id has pass byte 1 in dictionaryFilterResults.
 * Each written value is stored at outputIndex along with currentDelta, which then resets to zero.
 * Null rows and rejected rows only increase currentDelta. read alternates between loading the next
 * definition-level block and writing from it, and id blocks are loaded only when non-null rows
 * need them. The caller must set the delta before read and take it back afterwards, because it
 * carries across calls.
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

public class DateMilliLtePotentialCorruptFilteringDictionaryPageReader extends PageReader {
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

  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the definition levels of the current bit-packed block; unpackedDLValuesIndex is the next
   * level to consume and unpackedDLValuesSize is how many are valid.
   */
  private final int[] unpackedDLValues = new int[8 * 127];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * This counts the level-1 entries not yet consumed in the current packed block. When it reaches
   * zero, the rest of the block is null and is skipped in bulk without touching the id decoder.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * The number of dictionary ids left in the current id block; when it is zero, the next id header
   * is read.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[8 * 127];
  private int unpackedValuesIndex;

  /**
   * The number of rows skipped since the last written row; it is carried between calls through
   * setCurrentDelta and getCurrentDelta.
   */
  protected int currentDelta;

  public DateMilliLtePotentialCorruptFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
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
    // The batch limit is fixed at construction because the filtered loop depends on it through
    // remainingToProduce.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Writing starts at the caller's index, and the returned index tells the column reader how
    // many rows this call added.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A dlCount of zero means the current level block is used up, so the next one is loaded
        // before writing continues.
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
            // With no blocks left, read returns early; an index unchanged since entry tells the
            // column reader to close this page.
            break;
          }
        }
        switch (currentDLMode){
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
      // The error message names the column and the output index reached, which helps locate the
      // failing row.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    // An RLE block repeats one level rleDLValue for totalDLCount rows, so no per-row array is
    // filled.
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

    // Perhaps we can calculate this as the values are unpacked and accumulated
    int nonNullCount = 0;
    // A level of 1 marks a non-null row, so summing the levels counts the non-null rows. For
    // example, the levels 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is limited by the levels left, the ids left, and the room left in the batch. Each
        // level uses at most one id, so consuming n levels never uses more than valuesCount ids.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode){
          case RLEBPDecoder.MODE_RLE:
            {
              // Every row in an RLE id run has the same id, so its pass byte and dictionary offset
              // are looked up once for the whole run.
              final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue)==1;
              int offset = 0;
              if (filterOnRLEValue) {
                offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              }
              for (int i = 0; i < n; ++i) {
                int dl = unpackedDLValues[unpackedDLValuesIndex];
                ++unpackedDLValuesIndex;
                remainingNonNullCount -= dl;
                // Only a non-null row whose id passes is written. A null row or a rejected row
                // only adds one to the delta.
                if ((dl == 1) && filterOnRLEValue) {
                  ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                } else {
                  ++currentDelta;
                }
                // A null level is 0, so subtracting dl uses an id only for non-null rows.
                valuesCount -= dl;
              }
            }
            break;
          case RLEBPDecoder.MODE_PACKED:
            {
              for (int i = 0; i < n; ++i) {
                int dl = unpackedDLValues[unpackedDLValuesIndex];
                ++unpackedDLValuesIndex;
                if (dl == 1) {
                  --remainingNonNullCount;
                  int value = unpackedValues[unpackedValuesIndex];
                  ++unpackedValuesIndex;
                  --valuesCount;
                  if (dictionaryFilterResults.getByte(value)==1) {
                    int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, value, outputMutator);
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
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // The n levels handled above are removed from the current level block.
        dlCount -= n;
      } else {
        // all remaining entries are null; only the delta advances
        final int n = Math.min(remainingToProduce(), dlCount);
        // This check runs only when assertions are enabled and confirms that every remaining level
        // is 0.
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
    // These checks fail if a block's counters were consumed past zero.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  // handle things in bulk when we have RLE values
  private void writeFromRLE() throws IOException {
    // An RLE level of 0 marks the whole run as null, so all its rows go into the delta at once and
    // no ids are consumed. For example, a run of 50 nulls adds 50.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // In a run of level 1, every row is non-null and uses exactly one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode){
        case RLEBPDecoder.MODE_RLE:
          {
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue)==1;
            // A passing id writes the same dictionary value n times, each with its own delta. A
            // failing id skips all n rows in one addition.
            if (filterOnRLEValue) {
              int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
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
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          {
          for (int i = 0; i < n; ++i) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;
            // In a packed id block each row has its own id, so the pass byte is checked row by
            // row.
            if (dictionaryFilterResults.getByte(dictionaryId)==1) {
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
    // Ids are read lazily, so a new header is read only after the current id block is used up.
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
        // The bit-packed ids are unpacked into unpackedValues, and consumption restarts at index
        // 0.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // The tracer reports this snapshot of both decoders' positions when an error occurs;
    // definition levels are shown with bit width 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator belongs to this reader; the shared dictionary buffers are
    // released by the column reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
