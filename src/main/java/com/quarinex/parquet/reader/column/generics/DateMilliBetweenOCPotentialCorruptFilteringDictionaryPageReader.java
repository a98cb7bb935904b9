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

/**
 * Reads one dictionary-encoded page by walking definition-level runs. For each non-null row it
 * checks the precomputed filter byte for that dictionary id. Only passing values are written, each
 * with the number of rows skipped (nulls or filtered out) since the previous written value.
 */
public class DateMilliBetweenOCPotentialCorruptFilteringDictionaryPageReader extends PageReader {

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
   * Holds the levels of one bit-packed definition-level run as unpacked by the decoder.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  protected int currentDelta;

  public DateMilliBetweenOCPotentialCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer,
                                                                         ArrowBuf dictionaryFilterResults, NullableDateMilliVector output, int maxEvalCount, SimpleIntVector deltas,
                                                                         Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction if the page has no dictionary id decoder.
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
    // The batch size is fixed when the reader is constructed.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Returns when the batch is full or the page has no more blocks. Progress through the
      // current runs is kept in fields, so the next call resumes mid-run.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition-level run is read only after the current one is fully consumed.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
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
      return outputIndex;

    } catch (Exception e) {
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

    // Levels are treated as 0 or 1, so their sum is the non-null count. For example, levels
    // 1,0,1,1 give 3 non-null values.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // Once no non-null rows remain in this run, the rest is handled as nulls in bulk without
      // touching the id decoder.
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is bounded by the levels left, the ids left in the current id run, and the room left
        // in the batch. Each level consumes at most one id, so the ids cannot run out within n.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            // An RLE id run repeats one id, so its filter result and dictionary offset are looked
            // up once for all n rows.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // Null rows consume no dictionary id, so the id count drops only by the level.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                --remainingNonNullCount;
                int value = unpackedValues[unpackedValuesIndex++];
                --valuesCount;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
        // Every remaining level in this run is 0. For example, 5 nulls add 5 to the delta, and the
        // index advances past them.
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

    // A negative count would mean a run was consumed past its end.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of nulls emits nothing, so the whole run goes into the delta regardless of the room
    // left in the batch. For example, a run of 100 nulls adds 100.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
    } else {
      // Every row in a non-null RLE run consumes exactly one dictionary id.
      while (dlCount > 0 && remainingToProduce() > 0) {
        readFromValuesDecoderIfRequired();
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              for (int i = 0; i < n; ++i) {
                ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              }
            } else {
              // Rows whose id fails the filter count as skipped.
              currentDelta += n;
            }
            valuesCount -= n;
          break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; ++i) {
              int dictionaryId = unpackedValues[unpackedValuesIndex++];
              --valuesCount;
              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                 offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
                 ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id run is fetched only when the current one is exhausted, so id runs can span
    // definition-level runs and read calls.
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
    // Reports decoder state for error messages. Definition levels use a bit width of 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here. The dictionary buffers belong to the reader that
    // created this page reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
