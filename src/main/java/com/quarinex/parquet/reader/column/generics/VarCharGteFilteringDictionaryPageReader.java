/*
 * Filters a dictionary-encoded varchar page through a precomputed byte per dictionary id, copying
 * passing entries into the output and recording in deltas the records skipped before each one.
 * read walks definition-level blocks, each RLE or bit-packed, and for non-null positions pulls
 * dictionary ids from a second RLE or bit-packed stream whose runs are tracked separately, because
 * block boundaries of the two streams need not line up. Null positions and ids whose filter byte
 * is not 1 only increase currentDelta. Both streams keep their position in fields, so a read that
 * stops at maxEvalCount resumes mid-block.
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

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Page reader that applies a precomputed per-dictionary-entry filter result to a dictionary encoded page.
 * Values that pass are written to the output; skipped records are accumulated in deltas.
 */
public class VarCharGteFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  // 1 means a value in a dictionary passed filter, 0 otherwise
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  /**
   * Decoder of the dictionary id stream, read run by run through readFromValuesDecoderIfRequired.
   */
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;
  // DL values
  private int currentDLMode;
  /**
   * For the current level block, totalDLCount is its size, dlCount is the number of entries still
   * unconsumed, and rleDLValue is the repeated level of an RLE block.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  /**
   * Levels of the current bit-packed block, consumed from unpackedDLValuesIndex up to
   * unpackedDLValuesSize.
   */
  private final int unpackedDLValues[] = new int[1016];

  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  private int remainingNonNullCount; // Number of not null values left to be consumed in the current definition level block

  // Dictionary ID values
  private int currentValuesMode;
  /**
   * The same bookkeeping for the current dictionary id run; when valuesCount reaches 0, the next
   * header is read.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;

  private final int unpackedValues[] = new int[1016];

  /**
   * Next unread position in unpackedValues for a bit-packed id run.
   */
  private int unpackedValuesIndex;

  /**
   * Records skipped, null or failing, since the last value written; stored into deltas at each
   * write and then reset to 0.
   */
  protected int currentDelta;

  public VarCharGteFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults,
                                                 NullableVarCharVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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
    // The batch limit is fixed at construction for this reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // outputIndex is a position in the whole batch, so remainingToProduce caps the total output at
    // maxEvalCount across all pages of the batch.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is fetched only when the current one is used up, so a block left
        // partly consumed when the batch filled resumes here.
        if (dlCount == 0) {
          // With no blocks left, the page is done; returning an unchanged index tells the caller
          // so.
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          // New block (mode 0 = RLE, mode 1 = bit-packed)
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
        }

        // New values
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
      // Wrapped with the column description and the batch index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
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
    // unpack fills unpackedDLValues and returns how many levels it produced.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // The code treats each level as 0 (null) or 1 (present), so the sum counts present positions;
    // for levels 1,0,1,1 it is 3. Once this reaches 0, the rest of the block is null and is
    // skipped in one step.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {

    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n stays within the level block, the current id run and the batch; for dlCount 8,
        // valuesCount 5 and 10 slots left, n is 5.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // Every id in an RLE run is the same, so the filter byte and the dictionary offset are
            // looked up once for the run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int off = 0;
            if (filterOnRLEValue) {
              off = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              // Here we process n values from unpacked buffer (not necessary the same as remaining number of values in page)
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              // Only present positions (dl 1) consume an id from the run.
              remainingNonNullCount -= dl;
              if (dl == 1) {
                if (filterOnRLEValue) {
                  ValueWriters.readWriteValue(dictionaryBuffer, off, outputMutator, outputIndex);
                  // The delta stored is the number of records skipped before this value; the count
                  // then restarts, so a currentDelta of 2 yields deltas[outputIndex] = 2.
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
          }
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; ++i) {
              // Here we process n values from unpacked buffer (not necessary the same as remaining number of values in page)
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              if (dl == 1) {
                --remainingNonNullCount;
                int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int off = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, off, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  currentDelta++;
                }
              } else {
                ++currentDelta;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        this.dlCount -= n;
      } else {
        // Current output is not defined
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        this.currentDelta += n;
        this.dlCount -= n;
        this.unpackedDLValuesIndex += n;
      }
    }
    // Neither counter may go negative; a negative value would mean the level and id streams
    // disagree.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE level of 0 makes the whole block null, so it is skipped in full even when the batch
    // is already full, because nulls produce no output.
    if (rleDLValue == 0) {
      // All `dlCount` values in this block are null
      this.currentDelta += this.dlCount;
      this.dlCount = 0;
      return;
    }
    // All values are non-nulls
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every position in this block is present, so each one consumes an id; n is bounded by the
      // level block, the id run and the batch.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int off = 0;
          if(filterOnRLEValue) {
            off = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // A passing run writes n copies of the same entry, and after the first copy each delta
            // is 0; for example, currentDelta 3 and n 4 give deltas 3,0,0,0.
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValue(dictionaryBuffer, off, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            // A failing run skips all n records with one addition.
            this.currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; ++i) {
            // Here we process n values from unpacked buffer (not necessary the same as remaining number of values in page)
            int value = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;
            if (dictionaryFilterResults.getByte(value) == 1) {
              int off = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, off, outputMutator, outputIndex);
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
      this.dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id header is read only when the current run is used up, so one id run can span several
    // level blocks.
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
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth())).build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary buffers passed in are not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
