/*
 * Decodes a dictionary-encoded column of doubles and copies into the output vector only the rows
 * whose dictionary id is flagged 1 in dictionaryFilterResults, walking definition-level blocks and
 * dictionary-id blocks side by side. read drives the loop: when the current definition-level block
 * is used up it pulls the next one from pageBlockIterator, then writeFromRLE or writeFromPacked
 * consumes it, calling readFromValuesDecoderIfRequired whenever the current id block runs out. For
 * every row written, deltas records how many rows were skipped since the previous written row
 * (currentDelta), and currentDelta then restarts at zero. Decoding state stays in fields, so a
 * read stopped by maxEvalCount resumes mid-block on the next call.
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
 * Dictionary page reader with a value filter to check against each value. If no match it will skip
 * current and future levels (def levels & dictIds) until a match is found.
 */
public class Float8BetweenCCFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output index, the number of input rows skipped just before that row was written.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the position of its value in dictionaryBuffer, through
   * DictionaryUtils.getDictionaryValueOffset.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 means that dictionary value passes the filter.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // Definition level decoding state
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the definition levels of one bit-packed block; unpackedDLValuesIndex walks it and
   * unpackedDLValuesSize is its used length.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of level-1 entries still ahead in the current packed block; once it reaches zero, the
   * rest of the block is skipped without reading dictionary ids.
   */
  private int remainingNonNullCount; // not nulls

  // Dictionary id decoding state
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written row; it carries across blocks and across read calls.
   */
  protected int currentDelta;

  public Float8BetweenCCFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableFloat8Vector output,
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
    // Dictionary ids come from the id decoder of the page's values decoder, and construction fails
    // at once if there is none.
    this.valuesDecoder =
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
    // The output limit is fixed at construction, so this reader rejects any change to it.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the index just past the last value written, so the caller can tell how many rows
    // passed.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition-level block is loaded only after the previous one is fully consumed, so
        // a block cut short by the output limit is finished on the next call.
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
            // Without further blocks the loop ends early and fewer than maxEvalCount values may be
            // produced.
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

    // Summing the levels counts the non-null rows, because the code reads each level as 0 (null)
    // or 1 (present); for example, levels 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount = nonNullCount + unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) { // Apply filter
        readFromValuesDecoderIfRequired();
        // n is bounded by the levels left in the block, the ids left in the current id block and
        // the free output space; with dlCount 10, valuesCount 4 and 100 free slots, n is 4.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            {
              // Every id in an RLE run is the same, so the filter and the dictionary offset are
              // looked up once for the whole run.
              final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
              int offset = 0;

              if (filterOnRLEValue) {
                offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer, rleValuesValue, outputMutator);
              }

              for (int i = 0; i < n; i++) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex++];
                // Only a level of 1 consumes an id, so subtracting dl keeps both the non-null
                // count and the id count in step, with nulls consuming nothing.
                remainingNonNullCount = remainingNonNullCount - dl;

                if (dl == 1 && filterOnRLEValue) {
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  // The skip count is stored against this row before it is reset, so every written
                  // row knows the gap in front of it.
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  // we have a null, or the value is not in the dictionary match
                  currentDelta++;
                }

                valuesCount = valuesCount - dl;
              }

              break;
            }
          case RLEBPDecoder.MODE_PACKED:
            // In packed id mode, an id is taken from unpackedValues only for a non-null row.
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                --remainingNonNullCount;
                final int value = unpackedValues[unpackedValuesIndex++];
                --valuesCount;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset =
                      DictionaryUtils.getDictionaryValueOffset(
                          dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex++;
                } else {
                  // the value is not in the dictionary match
                  currentDelta++;
                }
              } else {
                // we have a null
                currentDelta++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // n counts definition levels consumed, whatever the id mode.
        dlCount = dlCount - n;
      } else { // No need to apply filter
        // Every remaining level in the block is 0, so these rows only add to currentDelta and no
        // ids are read.
        final int n = Math.min(remainingToProduce(), dlCount);

        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        currentDelta += n; // no values means all fields are null
        dlCount = dlCount - n;
        unpackedDLValuesIndex = unpackedDLValuesIndex + n;
      }
    }

    // Neither counter may go below zero; a negative count would mean levels and ids fell out of
    // step.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of level 0 is all nulls: the whole run is added to currentDelta and the block ends at
    // once, even if no output space is left.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // In a run of level 1, every row consumes one id, so dlCount and valuesCount fall by the same
    // n.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          {
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;

            if (filterOnRLEValue) {
              offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, rleValuesValue, outputMutator);

              // A matching RLE id writes the same dictionary value to n consecutive output slots.
              for (int i = 0; i < n; i++) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              }
            } else { // the value doesn't match the filter
              currentDelta += n;
            }

            valuesCount = valuesCount - n;
            break;
          }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex++];
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // the value is not in the dictionary match
              currentDelta++;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }

      dlCount = dlCount - n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Id blocks and definition-level blocks have separate boundaries, so a new id block header is
    // read only when the current one is exhausted.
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
        // The index restarts at the head of the freshly unpacked ids.
        unpackedValuesIndex = 0;

        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);

        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // For example, with maxEvalCount 4096 and outputIndex 4000, 96 slots remain.
    return this.maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Gives a diagnostic snapshot of both decoders; definition levels are reported with bit width
    // 1 and ids with the id decoder's width.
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
    // Only the page iterator is closed here; the dictionary buffers and vectors passed in are not
    // released by this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
