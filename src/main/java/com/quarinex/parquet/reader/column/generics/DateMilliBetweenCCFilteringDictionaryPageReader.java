/*
 * Reads a dictionary-encoded date-millisecond column and keeps only the rows whose dictionary id
 * is marked 1 in dictionaryFilterResults, copying each match from dictionaryBuffer into the output
 * vector. read walks definition-level blocks from the page block iterator. For non-null rows it
 * pulls dictionary ids from a second RLE/bit-packed decoder, and each side is refilled only when
 * its count runs out. Each written value also gets an entry in deltas: the number of rows skipped
 * since the previous written value, tracked in currentDelta. Block counters and indexes live in
 * fields, so a call that stops at maxEvalCount leaves a half-used block for the next read call to
 * resume.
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

public class DateMilliBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  /**
   * Output index at which read stops; it is fixed for this reader because setMaxEvalCount is
   * rejected.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each output index, how many rows were skipped (null or filtered out) just before that
   * value was written.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 means the id passes the filter, and only then is its
   * value looked up and copied.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Definition levels of the current bit-packed block; unpackedDLValuesIndex marks how far the
   * write loop has consumed them.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null levels not yet consumed in the current bit-packed block; once it reaches zero, the
   * rest of the block is skipped in bulk as nulls.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  /**
   * Repeated dictionary id of the current RLE id run; a bit-packed id run is held in
   * unpackedValues instead.
   */
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over since the last written value; callers carry it between readers through
   * getCurrentDelta and setCurrentDelta.
   */
  protected int currentDelta;

  public DateMilliBetweenCCFilteringDictionaryPageReader(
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
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // The dictionary id decoder is required, since every non-null row is resolved through it.
    valuesDecoder =
        Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is loaded only once the current one is used up, so a block
        // left partly consumed by an earlier call is resumed instead.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();
          // mode 0 = RLE, mode 1 = bit-packed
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
          String.format(
              "Error decoding column %s at index %d.",
              Describer.describe(output.getField()), outputIndex),
          e);
    }
  }

  /**
   * An RLE level block repeats one level dlCount times, so nothing is unpacked.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    int nonNullCount = 0;
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(this.totalDLCount, unpackedDLValues);
    // Summing the levels gives the non-null count when the levels are 0 or 1; the write loops
    // treat 1 as a present row and anything else as null.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n bounds the rows handled in this pass by the levels left, the ids left in the current
        // id run and the outputs still allowed. For example, dlCount 5, valuesCount 4 and 3
        // outputs left give n = 3. Fewer values are written when rows fail the filter, and the
        // outer loop then continues.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            {
              // The whole id run shares one id, so the filter check and the offset lookup are done
              // once for all n rows.
              boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
              int offset = 0;
              if (filterOnRLEValue) {
                offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer, rleValuesValue, outputMutator);
              }
              for (int i = 0; i < n; i++) {
                int dl = unpackedDLValues[unpackedDLValuesIndex++];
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

                // Only non-null rows consume an id from the run, which is why the level is
                // subtracted rather than 1.
                valuesCount -= dl;
              }
            }
            break;

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                remainingNonNullCount--;
                // A bit-packed id run is consumed one id per non-null row; null rows leave
                // unpackedValuesIndex unchanged.
                int value = unpackedValues[unpackedValuesIndex++];
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset =
                      DictionaryUtils.getDictionaryValueOffset(
                          dictionaryLookupBuffer, value, outputMutator);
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
        // only nulls remain in this block; they just add to the skip delta
        int n = Math.min(remainingToProduce(), dlCount);
        // This check runs only with assertions enabled: every level in the skipped range must be
        // null.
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
    // Neither counter may go negative; a negative value would mean more levels or ids were
    // consumed than the blocks held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      // for a filtered column reader, nulls just add to the skip delta
      currentDelta = currentDelta + dlCount;
      dlCount = 0;
      return;
    }
    // In a non-null RLE level run every row needs an id, so ids and levels are consumed in step.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          {
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, rleValuesValue, outputMutator);

              for (int i = 0; i < n; i++) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              }
            } else {
              currentDelta += n;
            }

            // The id run is consumed whether or not its id passed the filter.
            valuesCount -= n;
          }
          break;

        case RLEBPDecoder.MODE_PACKED:

          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex++];
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, dictionaryId, outputMutator);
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
   * Loads the next dictionary id run only when the current one is exhausted, so id runs that do
   * not line up with level blocks continue across them.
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
   * Counts the written values still allowed before maxEvalCount, not the rows scanned.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
        .putAll(
            newRLEBPContext(
                "DL: ",
                currentDLMode,
                totalDLCount,
                dlCount,
                rleDLValue,
                unpackedDLValues,
                1))
        .putAll(
            newRLEBPContext(
                "Dictionary Ids: ",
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
    AutoCloseables.close(pageBlockIterator);
  }
}
