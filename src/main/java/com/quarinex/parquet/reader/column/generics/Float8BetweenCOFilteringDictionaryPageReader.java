/*
 * Decodes one dictionary-encoded page of a nullable double column and keeps only rows whose
 * dictionary id has a 1 in the shared filter-result bytes. Definition levels and dictionary ids
 * each arrive as runs of RLE or bit-packed blocks. The position in each is kept in fields, so a
 * batch can stop mid-block and the next read resumes there. Levels are 0 for null and 1 for
 * present, and only present rows consume an id. Kept values are copied from the dictionary; rows
 * dropped since the previous kept value accumulate in currentDelta, which the column reader sets
 * before and reads after each call.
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

public class Float8BetweenCOFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;

  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  // Reusable decoders per block.
  private RLEBPDecoder valuesDecoder;

  /** outputIndex from the current call to read */
  private int outputIndex;

  /** mode of the current block */
  private int currentDLMode;
  /** total dl count of the current block */
  private int totalDLCount;
  /** dl count remaining from the current block */
  private int dlCount;
  /** value of the current block if it is an RLE block */
  private int rleDLValue;
  /** buffer to decode a packed block into */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  /** index into the unpacked array. */
  private int unpackedDLValuesIndex;
  /** number of non-null entries remaining; this is updated per batch in the current block */
  private int remainingNonNullCount;


  /** mode of the current block */
  private int currentValuesMode;
  /** total values count of the current block */
  private int totalValuesCount;
  /** values count remaining from the current block */
  private int valuesCount;
  /** value of the current block if it is an RLE block */
  private int rleValuesValue;
  /** buffer to decode a packed block into */
  private final int[] unpackedValues = new int[1016];
  /** index into the unpacked array. */
  private int unpackedValuesIndex;

  /**
   * Counts rows dropped since the last kept value; it survives across pages through
   * setCurrentDelta and getCurrentDelta.
   */
  protected int currentDelta;

  public Float8BetweenCOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                            ArrowBuf dictionaryBuffer,
                                            ArrowBuf dictionaryLookupBuffer,
                                            ArrowBuf dictionaryFilterResult,
                                            NullableFloat8Vector output,
                                            int maxEvalCount,
                                            SimpleIntVector deltas,
                                            Metrics.ColMetrics metrics,
                                            ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResult;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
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
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // The batch limit is fixed by the constructor argument.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int outputIndex) {
    // Kept in a field because the write helpers advance it as they emit values.
    this.outputIndex = outputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only when the current one is used up. When none remain, the
        // loop ends, and an unchanged return value tells the caller this page is finished.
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
            break;
          }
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
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), this.outputIndex), e);
    }

    return this.outputIndex;
  }

  /**
   * Every level in an RLE block equals rleDLValue, so only the count and that value are kept, with
   * nothing unpacked.
   */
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

    // compute the remaining non null count in this block.
    int nonNullCount = 0;
    // Summing counts present rows because levels are 0 or 1; for example, levels 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /** current mode is bit-packed. values maybe RLE or BP */
  private void writeFromPacked() throws IOException {
    // Consumes levels one at a time from the unpacked array and stops when the block is used up or
    // the batch is full.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n counts level entries, not ids. In the packed id case, only present rows take an id, so
        // at most n ids are used. In the RLE id case, valuesCount drops by each level instead.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            // Every present row in an RLE id block has the same id, so its filter byte and
            // dictionary offset are looked up once for all n rows.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils
                .getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              remainingNonNullCount -= dl;
              // Example with a passing id and currentDelta 0: levels 1,0,1 write the first value
              // with delta 0, count the null as 1, then write the third value with delta 1 and
              // reset to 0.
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }
              valuesCount -= dl;
            }
          }

          break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;

                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils
                    .getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // we are writing an empty set of entries.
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

    // Confirms that no step consumed more levels or ids than the current blocks held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /** current mode is RLE. values maybe RLE or BP */
  private void writeFromRLE() throws IOException {
    // An RLE level of 0 makes the whole block null. All its rows are dropped at once, whatever
    // room is left, since none of them produce output.
    if (rleDLValue == 0) {
      // we are writing an empty set of entries.
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every row here is present, so each takes one id, and n is bounded by the rows left, the
      // ids left and the batch room.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // The same passing value is written n times, each with its own delta; only the first
            // can be non-zero.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A failing RLE id drops all n rows in one step.
            currentDelta += n;
          }
          valuesCount -= n;
        }

        break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta++;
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
   * A new id block header is read only after the previous id block is fully used, so a partly used
   * id block carries over between level blocks and read calls.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;

      case RLEBPDecoder.MODE_PACKED: // bit-packed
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
    // Describes both decoders for error reports, with levels given bit width 1 and ids the
    // decoder's width.
    return ImmutableMap.<String, Object> builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the dictionary, lookup and filter-result buffers are
    // passed in and left to their owner.
    AutoCloseables.close(this.pageBlockIterator);
  }
}
