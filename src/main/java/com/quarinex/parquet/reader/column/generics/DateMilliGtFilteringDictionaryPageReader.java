/*
 * Decodes one dictionary-encoded page of a nullable date-milli column and writes only the values
 * whose dictionary entry has status byte 1 in dictionaryFilterResults. read() alternates between
 * loading the next definition-level (DL) run, which is RLE or bit-packed, and draining it.
 * Dictionary ids are pulled from valuesDecoder only when the current id run is used up, so an id
 * run can span several DL runs and the reverse. Each written value is stored at outputIndex with
 * currentDelta in deltas, and the delta is then reset; nulls and filtered-out values only increase
 * the delta. The caller sets the delta before read and reads it back after, so counts carry across
 * pages.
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

/**
 * Reader for dictionary encoded fixed length values with support for definition levels (DL).
 */
public class DateMilliGtFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * A value is written only when the byte at its dictionary id equals 1.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  // Dictionary Id decoder
  private RLEBPDecoder valuesDecoder;
  /**
   * Next slot of both output and deltas; read starts it at the caller's index and returns where it
   * stopped.
   */
  private int outputIndex;

  // DL decoder fields
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  // Packed DL values
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  // Non-null count of packed DL values
  private int remainingNonNullCount;

  // Values decoder fields
  private int currentValuesMode;
  /**
   * Same run state as the DL fields, but for the dictionary id stream.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;

  // Packed values
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows passed over since the last value written.
   */
  protected int currentDelta;

  public DateMilliGtFilteringDictionaryPageReader(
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
    outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    timer = new ReaderTimer(metrics);
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL run is fetched only when the current one is used up. Running out of blocks ends
        // the page, and the caller then sees no progress.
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
    // unpack fills unpackedDLValues and returns how many levels it produced.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Levels are used as 0 for null and 1 for a value, so their sum is the non-null count; levels
    // 1, 0, 1, 1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // Each DL entry consumes at most one id, so limiting n by valuesCount keeps the id run
        // from underflowing. With dlCount 8, valuesCount 5 and room 100, n is 5 and the loop comes
        // back for the remaining 3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // Every id in an RLE id run is the same, so the filter byte and dictionary offset are
          // looked up once for all n entries.
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }
          for (int i = 0; i < n; i++) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Subtracting dl means a null entry consumes no id and no non-null count.
            remainingNonNullCount -= dl;
            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // Not-null but filtered OUT OR is-null
              currentDelta++;
            }
            valuesCount -= dl;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; i++) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;

            if (dl == 1) {
              remainingNonNullCount--;
              final int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              if (dictionaryFilterResults.getByte(value) == 1) {
                final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Not-null but filtered OUT
                currentDelta++;
              }
            } else {
              // Is-null
              currentDelta++;
            }
          }
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // Matches the n entries already advanced in unpackedDLValuesIndex.
        dlCount -= n;
      } else {
        // Only nulls remain in this run, so up to the remaining room is added to the delta at once
        // without touching ids. With assertions enabled, each skipped level is checked to be 0.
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

    // A negative count here would mean more levels or ids were consumed than the run held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A repeated level of 0 makes the whole remaining run null. Nothing is written, so the entire
    // run is added to the delta regardless of room; dlCount 40 adds 40.
    if (rleDLValue == 0) {
      // All are nulls
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Here every DL entry is non-null, so each entry consumes exactly one id.
    while ((dlCount > 0) && (remainingToProduce() > 0)) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        // An RLE id run is kept or dropped as a whole; a dropped run of n ids just adds n to the
        // delta.
        boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
        int offset = 0;
        if (filterOnRLEValue) {
          offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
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
        valuesCount -= n;
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        for (int i = 0; i < n; i++) {
          final int dictionaryId = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
            deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex++;
          } else {
            // Filtered out
            currentDelta++;
          }
        }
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

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A partly used id run carries over to the next DL run and the next read call; a new header is
    // read only at 0.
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
      // unpackedValuesIndex restarts at 0 because unpack refills the buffer from its start.
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the batch; every drain loop stops when it reaches 0.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both streams' run state: mode, run size, remaining count, RLE value and unpacked
    // buffer. DL values are described with a bit width of 1, and ids use the decoder's bit width.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed here; the dictionary buffers and vectors are passed
    // in and are not closed by this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
