/*
 * Reads one nullable variable-length binary column chunk that is stored with dictionary encoding,
 * and writes into the output vector only the rows whose dictionary id passes a per-id filter
 * table, packed densely from the start index. read pulls definition-level blocks from the page
 * block iterator. For each level of 1 it pulls a dictionary id from the id decoder, and it refills
 * the level stream and the id stream separately, so their blocks need not line up. Each null or
 * rejected row adds one to currentDelta. Each written value stores that count in deltas at its
 * output slot and then resets it. Decoder positions live in fields, so consecutive read calls
 * resume in the middle of a block.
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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;

public class VarBinaryBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed with an id to DictionaryUtils.getDictionaryValueOffset to find where that id's bytes
   * start in dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id: a byte of 1 means rows with that id are written, and any
   * other byte means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;
  /**
   * For each written output slot, holds the number of rows (nulls or rejected ids) skipped just
   * before it.
   */
  protected final SimpleIntVector deltas;

  private int outputIndex;

  // DL state
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the levels of the current bit-packed DL block, read as 0 for null and 1 for present;
   * only the first unpackedDLValuesSize entries are valid.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Counts the 1 levels not yet consumed in the current packed block; once it reaches 0, the rest
   * of the block is skipped without touching the id decoder.
   */
  private int remainingNonNullCount;

  // DictionaryIds state
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Counts the ids left in the current id block; 0 makes readFromValuesDecoderIfRequired read a
   * new header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Counts the rows skipped since the last written value; the count carries across read calls and
   * is exposed by the getter and setter so a caller can continue it.
   */
  protected int currentDelta;

  public VarBinaryBetweenCCFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableVarBinaryVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics colMetrics,
      ColumnDecodingTracer tracer) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(colMetrics);
    // The id decoder is fetched once, here, so the values decoder must already yield a dictionary
    // id decoder when the reader is built; checkNotNull fails construction otherwise.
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
    // maxEvalCount is final and fixed at construction, so changing it is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Returns the index after the last written value, so the number produced is the return value
   * minus startOutputIndex; fewer values come back when the iterator runs out of blocks.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is read only once the previous one is fully consumed; otherwise the loop
        // keeps writing from the block left over from an earlier call.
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

  /**
   * An RLE block is one level repeated getCount times, so only the count and that level are kept.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Unpacks the whole DL block and sums it; because levels are 0 or 1, the sum is the number of
   * ids the block will consume (levels 1,0,1,1 give 3).
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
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

  /**
   * Take levels 1,0,1,1 and packed ids 5,7,5, with only id 5 passing. The first pass takes n =
   * min(4, 3) = 3 levels: it writes id 5 with delta 0, then counts the null and the rejected 7, so
   * currentDelta is 2. The second pass takes the last level and writes id 5 with delta 2.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize
        && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // we need to be a little careful here to check both valuesCount and dlCount
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        // n levels consume at most n ids, so the valuesCount bound keeps this pass inside the
        // current id block; a later pass refills it.
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            {
              // check if the value needs to be included or not
              final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;

              int offset = 0;
              if (filterOnRLEValue) {
                offset =
                    DictionaryUtils.getDictionaryValueOffset(
                        dictionaryLookupBuffer,
                        rleValuesValue,
                        outputMutator); // save the offset instead of reading it in the loop
              }

              for (int i = 0; i < n; i++) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                unpackedDLValuesIndex++;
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
                // valuesCount falls by dl, so null levels inside this run use up no ids.
                valuesCount -= dl;
              }
            }
            break;

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount -= 1;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount -= 1;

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

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount = dlCount - n;
      } else {
        // Every level left in this block is 0, so the levels are added to currentDelta in bulk and
        // no output is written.
        final int n = Math.min(remainingToProduce(), dlCount);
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

    // Checks that neither counter went below zero, which would mean levels and ids fell out of
    // step.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of null levels consumes no ids, so the whole run counts as skipped, even past
    // remainingToProduce, without reading the id decoder.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Every level in this run is 1, so each level consumes exactly one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // we need to be a little careful here to check both valuesCount and dlCount
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          {
            // check if the value needs to be included or not
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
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
              // A rejected RLE id adds its whole span to currentDelta at once.
              currentDelta += n;
            }
            valuesCount -= n;
          }
          break;

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount -= 1;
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

  /**
   * Starts a new id block only once the current one is used up, so one DL block can span several
   * id blocks and one id block can span several DL blocks.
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
        // Packed ids are consumed from unpackedValuesIndex, which restarts at 0 for each block.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;

        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Gives how many more values may be written before maxEvalCount; every write loop stops when it
   * reaches 0.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /** Gets the current state of the reader for debugging purpose. */
  @Override
  public Map<String, Object> getCurrentState() {
    // Reports DL state with bit width 1 and dictionary id state with the decoder's own bit width.
    return ImmutableMap.<String, Object>builder()
        .putAll(
            newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(
            newRLEBPContext(
                "Dictionary Ids: ",
                currentValuesMode,
                totalValuesCount,
                valuesCount,
                rleValuesValue,
                unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the page block iterator; the buffers, output vector and deltas passed to the
    // constructor are not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
