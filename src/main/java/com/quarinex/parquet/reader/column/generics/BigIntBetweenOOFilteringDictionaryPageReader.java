/*
 * Decodes one dictionary-encoded page of a nullable BigInt column and writes only the rows whose
 * dictionary id passed the precomputed filter table. Definition levels and dictionary ids each
 * arrive as runs that are either RLE (one repeated value) or bit-packed (an unpacked array). read
 * walks both streams together: a definition level of 1 uses up one dictionary id, and 0 is a null.
 * Run positions, counts and the unpacked arrays are kept in fields, so a call that fills the batch
 * partway through a run picks up exactly there on the next call. The caller must call
 * setCurrentDelta before read and getCurrentDelta after it, so the gap of skipped rows carries
 * across calls.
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

public class BigIntBetweenOOFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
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
  /**
   * Size of the current definition-level run; dlCount is how much of it remains.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  /**
   * Number of valid entries in unpackedDLValues for the current bit-packed run; the array can be
   * longer than the run.
   */
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Count of 1s still unread in the current bit-packed level run. At 0, the rest of the run is
   * nulls and can be skipped without reading dictionary ids.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids still unused in the current id run; when it reaches 0,
   * readFromValuesDecoderIfRequired loads a new run.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  protected int currentDelta;

  public BigIntBetweenOOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults, NullableBigIntVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // This reader works only with a dictionary-id decoder and fails here if the page has none.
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
    // The batch limit is fixed when the reader is built; for filtered readers only the constructor
    // sets it.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level run is read only once the current one is used up, so a call that stopped
        // partway continues the leftover run first.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              readFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // The page is out of blocks; returning an unchanged outputIndex tells the caller that
            // this page is finished.
            break;
          }
        }

        switch (currentDLMode) {
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          writeFromPacked();
          break;
        case RLEBPDecoder.MODE_RLE: // RLE
          writeFromRLE();
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }

      return this.outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), this.outputIndex), e);
    }
  }

  /**
   * One level value repeated getCount times; a value of 0 makes the whole run null.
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
    int nonNullCount = 0;
    // Each level is 0 or 1, so their sum is the non-null count. For example, levels [1,0,1,1] give
    // 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Each step takes n rows, the smallest of the levels left, the ids left and the batch room left.
   * For example, with levels [1,0,1], ids [2,5], only id 5 passing and a gap of 0: id 2 fails (gap
   * 1), the null adds one (gap 2), and id 5 is written with delta 2.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            if (dl == 1) {
              remainingNonNullCount--;
              int valIdx = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              // check against filter result
              if (passesFilter(valIdx)) {
                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, valIdx, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }
            } else {
              // This is a null value
              currentDelta++;
            }
          }
          break;
        case RLEBPDecoder.MODE_RLE: { // RLE
          // An RLE id run repeats one id, so the filter flag and value offset are looked up once
          // for the whole run.
          boolean filterOnRLEValue = passesFilter(rleValuesValue);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }
          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Only non-null rows use up an id from the run, so the counters drop by the level
            // value, which is 0 or 1.
            remainingNonNullCount -= dl;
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
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // Every remaining level in this run is 0, so the rows can be skipped in bulk by adding
        // them to the gap.
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for(int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // This is a null value
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Here the level is constant. With a non-zero level, each row is non-null and uses up exactly
   * one dictionary id, so n can advance both streams together.
   */
  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      // This means that all the values are nulls
      currentDelta += dlCount; // skipped nulls are part of the gaps
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        for (int i = 0; i < n; i++) {
          int valIdx = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (passesFilter(valIdx)) {
            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, valIdx, outputMutator);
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
      case RLEBPDecoder.MODE_RLE: { // RLE
        boolean filterOnRLEValue = passesFilter(rleValuesValue);
        int offset = 0;
        if (filterOnRLEValue) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for (int i = 0; i < n; i++, outputIndex++) {
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
          }
        } else {
          // The repeated id fails, so all n rows are skipped together and added to the gap.
          currentDelta += n;
        }
        valuesCount -= n;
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

  /**
   * Loads a new id run only after the current one is used up; partially used runs keep their
   * position across read calls.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = this.valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_PACKED: // bit-packed
      // The number of ids unpacked comes from getCount, read just above; unpack's return value is
      // not used.
      this.valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    case RLEBPDecoder.MODE_RLE: // RLE
      rleValuesValue = this.valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  private boolean passesFilter(int dictId) {
    // Throws if a decoded id falls outside the filter table, whose capacity was cut to the
    // dictionary size.
    Preconditions.checkElementIndex(dictId, dictionaryFilterResults.capacity(), "Dictionary id");
    return dictionaryFilterResults.getByte(dictId) == 1;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // A diagnostic snapshot of both streams; definition levels are reported with a bit width of 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is released; the dictionary and filter buffers are passed in by the
    // caller and are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
