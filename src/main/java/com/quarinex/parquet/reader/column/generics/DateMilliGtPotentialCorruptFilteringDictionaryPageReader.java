/*
 * Decodes a dictionary-encoded date-millisecond column page by page. It copies to the output
 * vector only the non-null rows whose dictionary id is marked as passing in a per-id filter result
 * table. read drives the work: it pulls definition-level blocks from the page iterator and walks
 * them alongside dictionary-id blocks from the values decoder. Either stream may be run-length or
 * bit-packed, so all four mode combinations are handled. Each written row records in deltas how
 * many rows were skipped before it, counted in currentDelta, which persists across calls and can
 * be seeded or read back through the delta accessors. Block counters for both streams are fields,
 * so a call that stops at maxEvalCount resumes exactly where the previous one left off.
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

public class DateMilliGtPotentialCorruptFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;

  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per-output-row count of input rows skipped (nulls or filtered out) since the previous written
   * row, indexed by output position.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id to the position of its value in dictionaryBuffer, resolved through
   * DictionaryUtils.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; 1 means rows with that id pass and are copied, any other byte
   * means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  /**
   * State of the current definition-level block: its mode, its full size, how many levels are
   * still unconsumed, the repeated level of a run-length block, and for a packed block the
   * unpacked levels with their count and read cursor.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  /**
   * Number of 1 levels not yet consumed in the current packed block; at zero the rest of the block
   * is nulls and is skipped without touching the values decoder.
   */
  private int remainingNonNullCount;

  /**
   * Same bookkeeping for the current dictionary-id block; valuesCount reaching zero triggers the
   * next header read.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last row written; stored into deltas and reset to zero on each write.
   */
  protected int currentDelta;

  public DateMilliGtPotentialCorruptFilteringDictionaryPageReader(final PageBlockIterator pageBlockIterator,
                                                                  final ArrowBuf dictionaryBuffer,
                                                                  final ArrowBuf dictionaryLookupBuffer,
                                                                  final ArrowBuf dictionaryFilterResults,
                                                                  final NullableDateMilliVector output,
                                                                  final int maxEvalCount,
                                                                  final SimpleIntVector deltas,
                                                                  final Metrics.ColMetrics metrics,
                                                                  final ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();

    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);

    // Fails at construction if the values decoder has no dictionary-id decoder, rather than on the
    // first read.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int delta) {
    this.currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // The evaluation limit is fixed at construction for this reader, so changing it is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // outputIndex is the next output slot; the loop stops when it reaches maxEvalCount or the page
    // runs out of level blocks, and its final value is returned so the caller sees how far filling
    // got.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is fetched only once the previous one is fully consumed; a block left
        // part-way by an earlier call is resumed here.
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
    } catch(Exception e) {
      // Any failure, unchecked ones included, is rewrapped with the column description and the
      // output index reached, to locate the failing row.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }

    return outputIndex;
  }

  /**
   * A run-length block repeats one level dlCount times: 0 means a run of nulls, 1 a run of present
   * values.
   */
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

    // Summing the 0/1 levels gives the block's present-value count, e.g. levels [1,0,1,1] give 3,
    // which lets writeFromPacked skip an all-null tail cheaply.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Consumes levels until the block ends or the output limit is hit, leaving the cursor
    // mid-block for the next call in the latter case.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // A batch never crosses the end of the level block, the current id block or the output
        // limit; e.g. 10 levels left, 4 ids left and 100 free slots give n = 4.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // In a run-length id block every present row carries the same id, so the filter test
            // and dictionary lookup are done once for the whole batch.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              // Subtracting the level itself lowers the present-value count only for present rows,
              // since null levels are 0.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                // Store how many rows were skipped before this one, e.g. one null and one rejected
                // row give 2, then restart the count.
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                currentDelta++;
              }
              valuesCount -= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; ++i) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              // Only present rows consume an id from the packed block; nulls just extend the skip
              // count.
              if (dl == 1) {
                --remainingNonNullCount;
                final int value = unpackedValues[unpackedValuesIndex];
                ++unpackedValuesIndex;
                --valuesCount;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                } else {
                  currentDelta++;
                }
              } else {
                currentDelta++;
              }
            }
          }
          break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        dlCount -= n;
      } else {
        // only nulls remain in this block, skip them
        final int n = Math.min(remainingToProduce(), dlCount);
        // Under assertions, checks that the skipped tail really holds only null levels.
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

    // Neither counter may go negative; a negative value means levels and ids fell out of step.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of nulls needs no ids and is added to the skip count whole, regardless of the output
    // limit.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
    } else {
      while (dlCount > 0 && remainingToProduce() > 0) {
        readFromValuesDecoderIfRequired();

        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);

              for (int i = 0; i < n; ++i) {
                ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              }
            } else {
              // Rejected rows of a run-length id block are skipped as one batch, e.g. n = 5 adds 5
              // to currentDelta.
              currentDelta += n;
            }
            valuesCount -= n;
          }
          break;
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; ++i) {
              // Each present row takes the next id in order from the unpacked block.
              final int dictionaryId = unpackedValues[unpackedValuesIndex];
              ++unpackedValuesIndex;
              --valuesCount;

              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
                ValueWriters.readWriteValuePotentialCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              } else {
                currentDelta++;
              }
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

  /**
   * Reads the next id block header only when the current one is used up, so an id block persists
   * across batches and calls.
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
        // Ids are unpacked into the buffer from its start, so the cursor is reset to match.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;

        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Free output slots left before maxEvalCount; zero or less ends writing.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both block streams for diagnostics; levels are one bit wide, ids use the decoder's
    // bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page iterator is closed; the buffers and vectors passed in are not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
