/*
 * Decodes one dictionary-encoded page of timestamp-millisecond values, writing only rows whose
 * dictionary entry passed the precomputed filter and noting, for each written row, how many rows
 * were skipped before it. Definition levels and dictionary ids each arrive as blocks that are
 * either one repeated value (RLE) or a packed list. `read` fetches a definition-level block via
 * `readFromRLE`/`readFromPacked` and consumes it via `writeFromRLE`/`writeFromPacked`. Those pull
 * id blocks on demand through `readFromValuesDecoderIfRequired`. All block positions are kept in
 * fields, so a block cut off by a full batch resumes on the next `read`. The caller must set the
 * skip count before `read` and collect it afterwards.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Implements {@linkplain PageReader} for dictionary encoded pages of type TimeStampMilli.
 */
public class TimeStampMilliLtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output row skip counts, written at the same index as each output value.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer; // Buffer with the dictionary values
  private final ArrowBuf dictionaryLookupBuffer; // Buffer with lookup offsets into the dictionary
  /**
   * Byte per dictionary id; the value 1 means the entry passes the filter.
   */
  private final ArrowBuf dictionaryFilterResults; // Filtered results of the dictionary lookups

  private final ColumnDecodingTracer tracer;

  /**
   * Decodes the dictionary ids of non-null rows, one id per definition level equal to 1.
   */
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  private int currentDLMode;
  /**
   * Counters for the current definition-level block: `totalDLCount` is its size, `dlCount` how
   * many levels remain unconsumed.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Definition levels of the current packed block; `unpack` reports how many entries it filled.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null levels still pending in the current packed block; once zero, the rest of the block is
   * skipped in bulk as nulls.
   */
  private int remainingNonNullCount;
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids remaining in the current id block; zero triggers reading the next id block.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows filtered out or null since the last written row, later stored as that row's delta.
   */
  protected int currentDelta;

  public TimeStampMilliLtFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableTimeStampMilliVector output,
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
    // Fails fast if the page supplies no dictionary id decoder.
    this.valuesDecoder = Preconditions.checkNotNull(
      pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
    //this should never be called
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Reads rows from the page until the batch is full or the page is exhausted.
   *
   * @return the output index after reading
   */
  @Override
  public int read(int startOutputIndex) {
    // Stored in a field because the helper methods advance it and `remainingToProduce` reads it.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is read only after the previous one is fully used, so
        // partial blocks survive across `read` calls.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // no more data to read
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
          // The block's level count is recorded against its mode for the timing metrics.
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
      // Failures report the column and the output index reached.
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  /**
   * Reads a run-length encoded definition level block from the PageBlockIterator's dlDecoder
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // An RLE block repeats `rleDLValue` for `totalDLCount` rows, so no per-row levels are stored.
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;

    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // `unpack` returns how many levels it wrote into `unpackedDLValues`.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // compute count of non-null entries in DL block
    int nonNullCount = 0;
    // Summing counts the non-null rows, since each level is 0 or 1. Levels 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // `n` counts definition levels to process, bounded by the levels left, the ids left and
        // batch room. With 8 levels, 5 ids and room for 100, n is 5; null levels consume no id, so
        // ids never run short.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // An RLE id block repeats one id, so its filter result and dictionary offset are
            // looked up once for the whole run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                // Read the value from the dictionary
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);

                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                // Null rows and rows whose entry failed the filter both add to the skip count.
                ++currentDelta;
              }

              // Only non-null rows use an id, so the id count drops by the level, 0 or 1.
              valuesCount -= dl;
            }
            break;
          }

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;

              if (dl == 1) {
                --remainingNonNullCount;
                int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;

                // If the value is not filtered out, read it from the dictionary
                if (dictionaryFilterResults.getByte(value) == 1) {
                  // Read the value from the dictionary
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);

                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                } else {
                  ++currentDelta;
                }
              } else {
                // A null row consumes no dictionary id.
                ++currentDelta;
              }
            }
            break;

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;
      } else {
        // Only null levels remain, so up to the batch room they are skipped without reading ids.
        final int n = Math.min(remainingToProduce(), dlCount);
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

    // Guards that no counter was consumed past its block.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of null levels writes nothing; all of it becomes skipped rows.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Every level in this run is non-null, so each consumes one dictionary id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;

          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);

            for (int i = 0; i < n; ++i) {
              // Read the value from the dictionary
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);

              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            // The repeated entry failed the filter, so the whole chunk of `n` rows is skipped at
            // once.
            currentDelta += n;
          }

          valuesCount -= n;
          break;

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; ++i) {
            int value = unpackedValues[unpackedValuesIndex];
            ++unpackedValuesIndex;
            --valuesCount;

            // If the value is not filtered out, read it from the dictionary
            if (dictionaryFilterResults.getByte(value) == 1) {
              // Read the value from the dictionary
              int offset2 = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset2, outputMutator, outputIndex);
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

      // `dlCount` and `valuesCount` fall by the same `n` here, since each non-null row uses one
      // id.
      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * The next id block is read only once the current one is used up, so an id block may span
   * several definition-level blocks and `read` calls.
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
        // Read all entries and keep them in a buffer till they are consumed
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Rows still fitting in the batch; every write loop stops when this reaches zero.
    return maxEvalCount - outputIndex;
  }



  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both decoders; levels are reported at bit width 1, ids at the
    // decoder's bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext(
        "DL: ",
        currentDLMode,
        totalDLCount,
        dlCount,
        rleDLValue,
        unpackedDLValues,
        1))
      .putAll(newRLEBPContext(
        "Dictionary Ids: ",
        currentValuesMode,
        totalValuesCount,
        valuesCount,
        rleValuesValue,
        unpackedValues,
        valuesDecoder.getValueBitWidth()))
      .build();
  }

  /**
   * Only the block iterator is closed; output and deltas are left to their owner.
   */
  @Override
  public void close() throws Exception {
    // The dictionary buffers are not owned by this page reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
