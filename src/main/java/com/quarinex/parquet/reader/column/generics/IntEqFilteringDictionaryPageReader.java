/*
 * Decodes one dictionary-encoded int page while applying an equality filter, writing only values
 * whose dictionary id is marked in a per-id result buffer. Definition levels and dictionary ids
 * each arrive as RLE or bit-packed blocks. read pulls the next definition-level block when the
 * current one is used up and writes from it, pulling dictionary-id blocks as they are needed. Each
 * written value stores in deltas the count of rows passed over since the previous written one,
 * nulls and rejected values included, and currentDelta carries that count across calls. Reading
 * stops at the fixed maxEvalCount or when the page's blocks run out.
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

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class IntEqFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  /**
   * Output limit fixed at construction; setMaxEvalCount rejects changes.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  // For each index i, dictionaryFilterResults[i] contains 1 if dictionary[i] satisfies the filter, 0 otherwise
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  /**
   * Next output slot; reset to the start index on each read call and returned as the new end.
   */
  private int outputIndex;

  /**
   * State of the current definition-level block: its mode, its size, how many levels are left, and
   * either its run value or the unpacked levels with a read position.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Count of 1 levels still unread in the current packed block; once it is zero, the rest of the
   * block is nulls and is skipped without touching dictionary ids.
   */
  private int remainingNonNullCount;

  /**
   * Same bookkeeping for the current dictionary-id block; valuesCount reaching zero triggers
   * reading the next block header.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows passed over since the last written value; cleared to zero each time a value is written.
   */
  protected int currentDelta;

  public IntEqFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer,
                                            ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults,
                                            NullableIntVector output, int maxEvalCount, SimpleIntVector deltas,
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
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;

    try {
      // Each pass reads the next definition-level block if the last one is used up, then writes
      // from the current block; having no next block ends the page early.
      while (remainingToProduce() > 0) {
        timer.startBlock();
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
          } else {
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
      // Wraps failures with the column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    // An RLE block repeats rleDLValue dlCount times, so no unpacking is needed.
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
    // Levels are summed as 0 or 1, so the total is the number of non-null rows in the block; for
    // example, [1,0,1,1] gives 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      final int n;
      // Non-null levels remain, so a dictionary-id block must be available; n is capped by the
      // levels left, the ids left in the current id block and the output room.
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            // The filter result is the same for the whole id run, so it and the dictionary offset
            // are looked up once, and the offset is fetched only for a matching id.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            // Example with levels [1,0,1,1], a matching id run and currentDelta 0: the first value
            // is written with delta 0, the null raises currentDelta to 1, the next value is
            // written with delta 1, and the last with delta 0.
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              remainingNonNullCount -= dl;
              if (dl == 1) {
                if (filterOnRLEValue) {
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
              // Only non-null levels consume ids from the run.
              valuesCount -= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // Each non-null level takes the next unpacked id; a rejected id counts as a
              // passed-over row, just like a null.
              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex++];
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
        // No non-null levels remain, so the rest of the block is nulls: they only add to
        // currentDelta, and are checked to be zeros when assertions are on.
        n = Math.min(remainingToProduce(), dlCount);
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
    // A negative count here would mean more levels or ids were consumed than were decoded.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of level 0 is entirely nulls, so the whole run is skipped at once, without checking
    // output room, since nothing is written.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
    } else {
      while (dlCount > 0 && remainingToProduce() > 0) {
        readFromValuesDecoderIfRequired();
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            // Every row in this level run is non-null, so n ids map one-to-one onto n rows.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
              // A matching run writes the same value n times; only the first carries the
              // accumulated delta, and the rest get zero.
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
          }
          break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; i++) {
              // Each row takes one unpacked id; matching ids are looked up and written, and others
              // add one to currentDelta.
              final int dictionaryId = unpackedValues[unpackedValuesIndex++];
              valuesCount--;
              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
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
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new header is read only once the current id block is fully consumed; a packed block is
    // unpacked whole into unpackedValues and its read position reset.
    if (valuesCount <= 0) {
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
  }

  private int remainingToProduce() {
    // Room left in the output; all writing stops when it reaches zero.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoders for error reports; the level width is given as 1, matching the 0
    // or 1 levels summed in readFromPacked.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ",
        currentDLMode,
        totalDLCount,
        dlCount,
        rleDLValue,
        unpackedDLValues,
        1))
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
    // Only the block iterator is closed; the dictionary, lookup and filter buffers handed to the
    // constructor are left to their caller.
    AutoCloseables.close(
      pageBlockIterator
    );
  }
}
