/*
 * Decodes one dictionary-encoded page of a nullable double column and writes only the values whose
 * dictionary ID has byte 1 in a filter buffer. Definition-level blocks come from the page block
 * iterator, and dictionary-ID blocks come from its values decoder; each block is either an RLE run
 * or a bit-packed group, and writeFromRLE and writeFromPacked handle the combinations. Nulls and
 * rejected IDs only raise currentDelta. Each accepted value is written at outputIndex, the
 * accumulated delta is stored at that index in deltas, and the delta restarts at zero. Positions
 * in both block streams live in fields, so read can stop at maxEvalCount and a later call resumes
 * mid-block.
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

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * Page reader for dictionary encoded DOUBLE data that keeps only the values whose dictionary ID passes a filter.
 * <p>
 * Accepts a predicate as a set of valid dictionary IDs (represented by a 1-byte vector).
 */
public class Float8EqFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  /**
   * Output cap fixed at construction; read stops when outputIndex reaches it.
   */
  private final int maxEvalCount;

  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  // Definition Level params
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Entries of the current definition-level block not yet consumed; at 0, read loads the next
   * block.
   */
  private int dlCount;
  /**
   * Level repeated across the whole current RLE definition-level block.
   */
  private int rleDLValue;

  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null entries still ahead in the current bit-packed level block. At 0 the rest of the block
   * is skipped as nulls without touching the ID decoder.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;

  private int totalValuesCount;
  /**
   * IDs left in the current dictionary-ID block; at 0 the next header is read.
   */
  private int valuesCount;

  // RLE block params
  private int rleValuesValue; // the dictionary ID

  // Bitpacking block params
  private final int[] unpackedValues = new int[1016];
  /**
   * Next unread position in unpackedValues, used only for bit-packed ID blocks.
   */
  private int unpackedValuesIndex;

  /**
   * Rows passed over, whether null or rejected by the filter, since the last value was written.
   */
  protected int currentDelta;

  public Float8EqFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults,
                                               NullableFloat8Vector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);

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
    // The cap is fixed by the constructor for this reader, so a cap from the caller is refused.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the next free output index. It stops before the cap only when the page has no more
    // level blocks.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new level block is loaded only after the current one is fully used, so one block can
        // span several read calls.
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
                throw new UnsupportedOperationException(
                  "Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            break;
          }
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;

          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;

          default:
            throw new UnsupportedOperationException(
              "Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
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
    // Each unpacked level is 0 for null or 1 for present, so their sum is the non-null count; for
    // example, levels 1,0,1,1 give 3.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the unpacked levels or when the output is full; the remaining positions
    // stay in fields for the next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // Read the next block of dictionary IDs if required
        readFromValuesDecoderIfRequired();

        // Bounding n by valuesCount ensures the loop never takes more IDs than the current block
        // holds, since each entry takes at most one ID. Example: 8 levels left, 3 IDs left and
        // room for 100 gives n = 3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // For an RLE ID run, the filter byte and the dictionary offset are fetched once and
            // reused for every non-null entry in the run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // Subtracting the level, which is 0 or 1, consumes a run ID only for non-null
              // entries.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                // not filtered out and not null
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                // The index of this value in deltas records how many rows were passed over since
                // the previous written value.
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Null entries and rejected entries both just extend the gap.
                currentDelta++;
              }

              valuesCount -= dl;
            }

            break;
          }

          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];

              if (dl == 1) {
                // not null
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex++];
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
                // null
                currentDelta++;
              }
            }

            break;
          }

          default:
            throw new UnsupportedOperationException(
              "Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;

      } else {
        // All remaining items are nulls, skip them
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

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An all-null run writes nothing, so it is used up whole whatever the output room.
    if (rleDLValue == 0) {
      // All null, skip them
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // All non-null, read them through the dictionary IDs
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // Same bound as in writeFromPacked; here every entry is non-null, so each one takes exactly
      // one ID.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // One filter check decides the whole slice: either n copies of one dictionary value are
          // written, or the delta grows by n.
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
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
            // Example: delta 0, filter accepting only ID 2, IDs 2,5,2. The first 2 is written at k
            // with delta 0, the 5 raises the delta to 1, and the next 2 is written at k+1 with
            // delta 1.
            final int dictionaryId = unpackedValues[unpackedValuesIndex++];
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
        }

        default:
          throw new UnsupportedOperationException(
            "Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new header is read only once the current ID block is used up; a bit-packed block is
    // unpacked whole and its index reset.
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
        // Bitpacked
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);

        break;

      default:
        throw new UnsupportedOperationException(
          "Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the output before the fixed cap.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoders' block state for error and trace reports. The definition levels
    // are described with a bit width of 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ",
        currentDLMode, totalDLCount, dlCount, rleDLValue,
        unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ",
        currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the dictionary, lookup and filter buffers are passed
    // in and left to the caller.
    AutoCloseables.close(
      pageBlockIterator
    );
  }
}
