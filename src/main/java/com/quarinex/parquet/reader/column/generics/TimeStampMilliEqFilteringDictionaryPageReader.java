/*
 * Decodes one dictionary-encoded page and emits only the rows whose dictionary id has a flag of 1
 * in a precomputed one-byte-per-entry table. For each such row it copies the entry's value from
 * the dictionary buffer into the timestamp output. Definition levels arrive as RLE or bit-packed
 * runs from the page block iterator, and dictionary ids arrive as separate RLE or bit-packed runs
 * from the values decoder. The two streams advance together, with one id consumed per non-null
 * row. Each emitted row stores in deltas the number of rows skipped before it, and the running
 * count travels through setCurrentDelta and getCurrentDelta. Partially used runs persist in
 * fields, so a read call that fills the batch resumes exactly where it stopped.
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

public class TimeStampMilliEqFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  /**
   * Decodes the page's dictionary ids; the constructor rejects a null decoder.
   */
  private RLEBPDecoder valuesDecoder;

  /**
   * Points at the next output slot to fill; each read starts it from its argument.
   */
  private int outputIndex;

  // Decoder modes used below: 0 = RLE, 1 = bit-packed.
  private int currentDLMode;
  /**
   * Holds the length of the current definition-level run; dlCount is the number of its rows not
   * yet processed.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Counts the 1 entries left in the current bit-packed definition-level run, which lets an
   * all-null tail be skipped in bulk.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  /**
   * Holds the length of the current dictionary-id run; valuesCount is the number of its ids not
   * yet consumed.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  protected int currentDelta;

  public TimeStampMilliEqFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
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
    // The batch limit is fixed at construction for this reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      while ((remainingToProduce() > 0)) {
        timer.startBlock();

        // Reload the current DL block.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // No more data to process.
            break;
          }
        }

        // Writing may stop early when the batch fills, leaving dlCount above zero for the next
        // call.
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

      // A return equal to startOutputIndex tells the caller this page has no more blocks.
      return outputIndex;
    } catch (Exception e) {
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
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    int nonNullCount = 0;
    // Definition level 1 marks a non-null row, so the sum counts non-null rows; levels 0, 1, 1, 0
    // give 2.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {

    while (unpackedDLValuesIndex < unpackedDLValuesSize) {
      if (remainingToProduce() <= 0) {
        break;
      }

      // Only nulls remain in this run, so up to the room left in the batch they are added to the
      // delta at once without touching the id stream.
      if (remainingNonNullCount <= 0) {
        int n = Math.min(remainingToProduce(), dlCount);

        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;

        dlCount -= n;
        unpackedDLValuesIndex += n;
        continue;
      }

      readFromValuesDecoderIfRequired();
      // n is bounded by the definition levels left, the ids left in the current id run and the
      // output room; for example, 8, 3 and 100 give 3. Null rows use no ids, so the bound by ids
      // is never exceeded.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // An RLE id run repeats one id, so its flag and dictionary offset are looked up once for
          // the whole span.
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1 ? true : false;

          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }

          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Subtracting dl means only non-null rows reduce the non-null count and, below, the
            // ids left.
            remainingNonNullCount -= dl;

            // When the dictionary value of the current row passes the evaluation of the predicate and
            // the `dl`, definition level, is 1, meaning the row is non-null, copy the row into the output mutator.
            // Otherwise, ignore this row. `dl` = 0, means this row holds a null value.
            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
            else {
              // Null rows and rows whose id fails both count as skipped.
              currentDelta++;
            }
            valuesCount -= dl;
          }
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          // Bit-packed ids are read in order and advanced only on non-null rows, keeping ids
          // aligned with the rows that carry them.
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
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }

    // Neither run may be consumed past its end.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {

    // An RLE run of level 0 is all nulls, so the whole run, whatever its length, is added to the
    // delta and finished without using any output room.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Here every row is non-null, so each row consumes exactly one id and n counts rows and ids
    // alike.
    while ((dlCount > 0) && (remainingToProduce() > 0)) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1 ? true : false;

          if (filterOnRLEValue) {
            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A failing repeated id skips all n rows in a single addition.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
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

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id run is fetched only when the current one is used up, so partial runs survive across
    // read calls.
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
      case RLEBPDecoder.MODE_PACKED: {
        // Fills unpackedValues with the run's ids; getCount above gives how many are valid.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Room left in this batch; once it reaches zero, read and both write paths stop.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshots both run decoders for error reports; definition levels are described with bit
    // width 1.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }


  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed, because the dictionary buffers, output and deltas
    // are shared with the column reader that owns them.
    AutoCloseables.close(pageBlockIterator);
  }
}
