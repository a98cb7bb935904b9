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
 * Decodes one dictionary-encoded page of nullable floats. Definition levels and dictionary ids
 * arrive as runs, either RLE (mode 0) or bit-packed (mode 1). Only non-null rows whose dictionary
 * entry passed the filter are written. Example: rows 5.0 (pass), null, 9.0 (fail), 6.0 (pass) give
 * output [5.0, 6.0] and deltas [0, 2].
 */
public class Float4BetweenCOFilteringDictionaryPageReader extends PageReader{

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // DL related state
  private int currentDLMode;
  /**
   * Run state lives in fields so a run cut short by a full batch resumes on the next read call.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[8 * 127];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Counts the non-null rows left in the current bit-packed level run. Once it reaches zero, the
   * rest of the run is skipped without touching the values decoder.
   */
  private int remainingNonNullCount;
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[8 * 127];
  private int unpackedValuesIndex;

  // holds the count of records which are not read because of condition pushdown
  // and are needed to skip when a filter passes.
  protected final SimpleIntVector deltas;
  protected int currentDelta;

  public Float4BetweenCOFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryLookupBuffer,
    ArrowBuf dictionaryFilterResults,
    NullableFloat4Vector output,
    int maxEvalCount,
    SimpleIntVector deltas,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer
  ) {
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
    // The batch limit is fixed at construction.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int outputIndex) {
    this.outputIndex = outputIndex;

    try {
      // The loop ends on a full batch or when the page has no more blocks. An unchanged return
      // index tells the caller the page is exhausted.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level run is fetched only after the current one is fully consumed.
        if (dlCount == 0) {
          // Alternate packed and RLE modes.
          if (!pageBlockIterator.hasNextBlock()) {
            return this.outputIndex;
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
      return this.outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(
        String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), this.outputIndex),
        e
      );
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

    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      // Levels are treated as 0 or 1, so their sum is the number of non-null rows in the run.
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }


  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is capped by the level run, the id run and the free output slots, so no run and no
        // batch is overrun.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        int i;
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            // The whole id run maps to one dictionary entry, so its filter result and offset are
            // looked up once.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only a non-null row consumes a dictionary id, so valuesCount drops by the level
              // rather than by one per row.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                // same dictionary item at offset for all values
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Nulls and rows that fail the filter both count as skipped.
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          case RLEBPDecoder.MODE_PACKED:
            for (i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;
                // Packed ids are bounds-checked one at a time as they are used.
                int value = checkDictionaryId(unpackedValues[unpackedValuesIndex]);
                unpackedValuesIndex++;
                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
        // The remaining rows of this run are all null, so they are skipped in bulk. The check
        // below runs only with assertions enabled.
        int n = Math.min(remainingToProduce(), dlCount);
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
    // A negative count would mean a run was consumed past its length.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }


  private void writeFromRLE() throws IOException {

    // A zero level in an RLE run makes every row null, so the whole run is skipped at once without
    // needing output space.
    if (rleDLValue == 0) {
      // same delta for all values.
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // Same code as packed - except no offset management
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      int i;
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset =
              DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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
        case RLEBPDecoder.MODE_PACKED:
          for (i = 0; i < n; i++) {
            int dictionaryId = checkDictionaryId(unpackedValues[unpackedValuesIndex]);
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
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


  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id run is read only after the current one is used up.
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        // The RLE id is checked once for the whole run.
        rleValuesValue = checkDictionaryId(valuesDecoder.getRLEValue());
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
    return this.maxEvalCount - this.outputIndex;
  }

  private int checkDictionaryId(int dictionaryId) {
    // Ids at or beyond the filter result buffer's capacity throw IndexOutOfBoundsException before
    // any dictionary byte is read.
    return Preconditions.checkElementIndex(dictionaryId, dictionaryFilterResults.capacity(), "dictionary id");
  }


  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(
        newRLEBPContext(
          "Dictionary Ids: ",
          currentValuesMode,
          totalValuesCount,
          valuesCount,
          rleValuesValue,
          unpackedValues,
          valuesDecoder.getValueBitWidth()
        )
      )
      .build();
  }

  @Override
  public void close() throws Exception {
    // lookup and filter result buffers are released by the parent reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
