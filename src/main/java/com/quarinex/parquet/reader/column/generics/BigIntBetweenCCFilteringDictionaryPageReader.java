/*
 * Reads a dictionary-encoded 64-bit integer column and copies into the output vector only the
 * non-null values whose dictionary id passes a range filter, with each id's result precomputed in
 * dictionaryFilterResults. read pulls definition-level runs from the page block iterator and,
 * inside each run, dictionary-id runs from the id decoder. A value is emitted only when its level
 * is 1 and its id's filter byte is 1. Each output slot gets an entry in deltas counting the rows
 * skipped since the previous emitted row. Run counters, decoder positions and the pending delta
 * persist across read calls, so each call resumes in the middle of a run.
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

/**
 * The delta for the first row emitted in a call includes rows skipped in earlier calls, because
 * currentDelta is reset only on emission or by setCurrentDelta.
 */
public class BigIntBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Indexed by output slot; each entry holds how many input rows were dropped, as null or filtered
   * out, just before the row in that slot.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed with an id to DictionaryUtils.getDictionaryValueOffset to get the position of that id's
   * value inside dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id; a byte equal to 1 keeps values with that id, and any other
   * byte drops them.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  /**
   * Next output slot to fill; read returns it so the caller knows how many slots are now used.
   */
  private int outputIndex;

  private RLEBPDecoder valuesDecoder;

  private int currentDLMode; // 0 -> RLE, 1 -> BitPack
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[8 * 127];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1 levels left in the current bit-packed level run; once it reaches zero,
   * writeFromPacked skips the rest of the run without reading the id decoder.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;// 0 -> RLE, 1 -> BitPack
  private int totalValuesCount;
  /**
   * Dictionary ids not yet consumed from the current id run; zero makes
   * readFromValuesDecoderIfRequired load the next run.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[8 * 127];
  private int unpackedValuesIndex;
  /**
   * Rows passed over since the last emitted value; it is written into deltas at each emission and
   * then reset to 0.
   */
  protected int currentDelta;

  public BigIntBetweenCCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer,
                                                      ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults, NullableBigIntVector output,
                                                      int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction if the values decoder gives no dictionary id decoder.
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

  /**
   * maxEvalCount is fixed at construction for this reader, so any attempt to change it throws.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Loops until maxEvalCount - outputIndex reaches zero or the iterator has no more level blocks,
   * and loads a new level run only once the previous one is fully consumed (dlCount == 0). For
   * example, a call starting at 10 with maxEvalCount 15 and enough passing rows returns 15.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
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
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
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

    // Sums the levels to count the non-null entries, which treats each level as 0 or 1; for
    // example, levels 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks the unpacked levels and consumes one dictionary id per level of 1. Capping n by
   * valuesCount keeps a stretch from running past the current id run. At most one value is emitted
   * per level, so also capping n by remainingToProduce keeps outputIndex within maxEvalCount.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // An RLE id run repeats a single id, so its filter result and dictionary offset are
          // looked up once for the whole stretch.
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;

          int rleValueOffset = 0;
          if (filterOnRLEValue) {
            rleValueOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }
          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Subtracting dl (0 or 1) counts down both the non-null total and the id run only for
            // non-null rows.
            remainingNonNullCount -= dl;
            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue(dictionaryBuffer, rleValueOffset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta++;
            }
            valuesCount -= dl;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            if (dl == 1) {
              remainingNonNullCount--;

              int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              if (dictionaryFilterResults.getByte(value) == 1) {
                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
        // No non-null levels remain in this run, so the rest of the rows are nulls; they are added
        // to the delta in bulk and, with assertions on, checked to be 0.
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // After the loop, neither counter may have gone negative.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A repeated level of 0 makes the whole run null, so no ids are consumed and the run is
    // skipped at once even if the output is full, since skipping writes nothing.
    if (rleDLValue == 0) {
      // all nulls, nothing to write
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // Every row here is non-null, so each row consumes exactly one id; n is the longest stretch
    // covered by the level run, the id run and the free output.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;

        int rleValueOffset = 0;
        if (filterOnRLEValue) {
          rleValueOffset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for (int i = 0; i < n; i++) {
            ValueWriters.readWriteValue(dictionaryBuffer, rleValueOffset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex++;
          }
        } else {
          // A failing repeated id drops the whole stretch at once; for example, n = 50 adds 50 to
          // currentDelta.
          currentDelta += n;
        }
        valuesCount -= n;
        break;
      case RLEBPDecoder.MODE_PACKED:
        for (int i = 0; i < n; i++) {
          int value = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (dictionaryFilterResults.getByte(value) == 1) {
            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
   * Loads a new id run only after the current one is used up, so ids decoded in an earlier call
   * are consumed first.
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
   * Output slots still free before maxEvalCount; for example, maxEvalCount 4096 and outputIndex
   * 4000 leave 96.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount,
        rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
