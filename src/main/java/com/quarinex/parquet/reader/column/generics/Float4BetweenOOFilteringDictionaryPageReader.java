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

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Decodes one dictionary-encoded page. Definition levels and dictionary ids come as separate
 * RLE/bit-packed runs and are consumed in step. A value is written only when its row is non-null
 * and its dictionary id passed; every other row only raises currentDelta.
 */
public class Float4BetweenOOFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  // see Float4BetweenOCFilteringReader.dictionaryFilterResult
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // DL related
  private int currentDLMode;

  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  /**
   * unpack fills this array in one call, so it must hold a whole bit-packed run.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int remainingNonNullCount; // number of non nulls (i.e. count of unpackedDLValues) that are not yet read from valuesDecoder

  // Values related
  private int currentValuesMode;

  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;

  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  protected int currentDelta;

  public Float4BetweenOOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                      ArrowBuf dictionaryBuffer,
                                                      ArrowBuf dictionaryLookupBuffer,
                                                      ArrowBuf dictionaryFilterResults,
                                                      NullableFloat4Vector output,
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
    // Fails fast if the page gives no dictionary id decoder, rather than later inside read.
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
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // This reader stops at the maxEvalCount given at construction. The column reader manages batch
    // size through the index passed to read.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // A run that is only partly used stays in dlCount and the values fields, and the next call
      // resumes it.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level run is read only after the previous one is fully used.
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
          }
          else {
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
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Definition levels here are only 0 or 1, so their sum is the non-null count. For example,
   * [1,0,1,1] gives 3.
   */
  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    // count non-nulls
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // Each level uses at most one dictionary id, so capping n at valuesCount never overruns
        // the id run. For example, valuesCount 2 and dlCount 5 give n = 2, and the remaining
        // levels are handled on the next pass.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
          {
            // skip further checks if RLE run's value doesn't pass evaluation
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if(filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // Subtracting dl means null rows use neither a non-null slot nor a dictionary id.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                // Rows that are null or fail the filter only add to the skip count.
                ++currentDelta;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: { // bit-packed
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                --remainingNonNullCount;

                final int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;

                if(dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // Reading nulls and all dls are nulls
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Sanity check
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An all-null run produces no output, so it is consumed whole without checking
    // remainingToProduce.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // With a definition level of 1, every row uses one id, so n rows use n ids.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          // skip further checks if RLE run's value doesn't pass evaluation
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;

          int offset = 0;
          if(filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;

          break;
        }
        case RLEBPDecoder.MODE_PACKED: { // bit-packed
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;

            if(dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            } else {
              ++currentDelta;
            }
          }
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);

      }
      dlCount -= n;
    }

    // Sanity check
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // The current set of unpacked / rle values are still not totally consumed
    if (valuesCount > 0) {
      return;
    }

    // Mode 0 is a run of one repeated id; mode 1 is a bit-packed group unpacked into
    // unpackedValues.
    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        this.rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        valuesDecoder.unpack(unpackedValues);
        this.unpackedValuesIndex = 0;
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
    return ImmutableMap
      .<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ",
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
    // Only the page block iterator is closed. The dictionary buffers belong to the column reader
    // and are shared across pages.
    AutoCloseables.close(pageBlockIterator);
  }
}
