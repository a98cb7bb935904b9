/*
 * Decodes one dictionary-encoded data page of a nullable BIGINT column and writes only the values
 * whose dictionary entry passed the filter, using the per-id result bytes computed by the caller.
 * Two RLE/bit-packed streams are walked side by side: definition levels say whether each record is
 * null, and the dictionary-id stream supplies one id per non-null record. Nulls and failing values
 * are never written; they only raise currentDelta, which is stored in deltas next to the following
 * written value and exchanged with the caller between pages. read can stop partway through a block
 * when the batch fills and resume on the next call, because every cursor lives in fields.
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

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class BigIntLteFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each output index, the number of records skipped immediately before that value.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  /**
   * Cursor over the current definition-level block: its mode, full size, entries still to consume,
   * and either the run value or the unpacked levels with their index.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null entries left in the current bit-packed level block; once it reaches zero, the rest of
   * the block is known to be nulls and is skipped in bulk.
   */
  private int remainingNonNullCount;

  /**
   * Matching cursor over the current dictionary-id run; valuesCount counts ids not yet consumed.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Records skipped since the last written value, set by the caller before read and collected
   * after it.
   */
  protected int currentDelta;

  private final ColumnDecodingTracer tracer;

  public BigIntLteFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                ArrowBuf dictionaryFilterResults,
                                       NullableBigIntVector output, int maxEvalCount, SimpleIntVector deltas,
                                       Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // The dictionary-id decoder of the page must exist, and construction fails here if it does
    // not.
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
    // The batch size for this filtered reader is fixed at construction and cannot be changed
    // afterwards.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // A block left half-done by the previous call is resumed first, because dlCount is still
      // non-zero; a new level block is read only once the current one is consumed.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // End of page: returns whatever was produced, possibly nothing, which the caller takes
            // as the page being exhausted.
            break;
          }

          currentDLMode = pageBlockIterator.readNextBlock();
          // mode 0: RLE, mode 1: bit-packed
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
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
        }

        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch (Exception e) {
      // The output index in the message is the position reached when decoding failed.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    // In an RLE level block all count entries share one level, so a single value describes the
    // whole block.
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    // Marks how many entries of the shared array belong to this block.
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    int nonNullCount = 0;
    // Summing the levels gives the non-null count when levels are 0 or 1, which is what the write
    // paths assume.
    for (int index = 0; index < totalDLCount; ++index) {
      nonNullCount += unpackedDLValues[index];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Writing values is more consistent and readable if we keep the values in the DL decoder separate from the
    // non-null index in the values decoder. Each are advanced on their own, then effectively we write from one and
    // dereference with the other.
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      if (remainingNonNullCount > 0) {
        // We will always have some non-nulls to read... easy case
        readFromValuesDecoderIfRequired();

        // n is capped by valuesCount as well as dlCount, so it never takes more ids than the
        // current run holds even if every entry is non-null; when nulls are present fewer ids are
        // used and the run is continued on the next turn.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // The whole id run shares one id, so the filter byte and the dictionary offset are
            // looked up once for all n entries.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              // lookup dictionary offset only once if the value passes the filter
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int index = 0; index < n; ++index) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex += 1;
              // Worked example: with levels 1, 0, 1 against a passing run and currentDelta 2, the
              // first value is written with delta 2, the null raises the delta to 1, and the third
              // value is written with delta 1.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex += 1;
              } else {
                currentDelta += 1;
              }

              // A null subtracts 0, so only non-null entries use up the id run.
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            for (int index = 0; index < n; ++index) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex += 1;

              // Each non-null entry takes the next unpacked id; a failing id and a null both just
              // add one to the delta.
              if (dl == 1) {
                remainingNonNullCount -= 1;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex += 1;
                valuesCount -= 1;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex += 1;
                } else {
                  currentDelta += 1;
                }
              } else {
                currentDelta += 1;
              }
            }
            break;
          }
          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
          }
        }
        // Keeps dlCount in step with unpackedDLValuesIndex, which advanced by n above.
        dlCount -= n;
      } else {
        // We have to consume some nulls; the remaining non-null count will stay at 0 until the next DL block.
        // Nulls are skipped and counted in the current delta.
         int n = Math.min(remainingToProduce(), dlCount);
         if(AssertionUtil.ASSERT_ENABLED) {
          for (int index = 0; index < n; ++index) {
            assert unpackedDLValues[unpackedDLValuesIndex + index] == 0;
          }
        }

        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Guards that neither stream was consumed past the count of its current block.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // This is actually easy. The writing segment is almost identical to packed block reading.
    // We have to check if the RLE value is a null. If it is, then we can just decrement and ignore. If not, then we
    // can deference both the dictionary value index and the values at once and write the value.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Every entry in this run is non-null, so each one consumes exactly one id, and n takes the
    // minimum of remaining levels, remaining ids and batch room.
    while ((dlCount > 0) && (remainingToProduce() > 0)) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            // lookup dictionary offset only once if the value passes the filter
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int index = 0; index < n; ++index) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            }
          } else {
            // A failing run skips all n records without touching the dictionary.
            currentDelta += n;
          }

          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          for (int index = 0; index < n; ++index) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex += 1;
            valuesCount -= 1;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            } else {
              currentDelta += 1;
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
    // A new id run is fetched only when the current one is used up, so a partly consumed run
    // carries over across calls to read.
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
        // Packed ids overwrite the shared array and are read from its start.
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
    // Room left in the batch, measured against the output index shared with the column reader.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
            unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the lookup and filter buffers are closed by the
    // column reader that passed them in.
    AutoCloseables.close(pageBlockIterator);
  }
}
