/*
 * Reads a nullable dictionary-encoded int column and writes to the output vector only the rows
 * whose dictionary id is marked 1 in dictionaryFilterResults. read drives a loop that pulls
 * definition-level blocks, RLE or bit-packed, from the page block iterator. It consumes dictionary
 * ids from a separate RLE/bit-packed decoder in step with the non-null levels. For each written
 * row it resolves the value offset through dictionaryLookupBuffer, copies the value from
 * dictionaryBuffer, and records in deltas how many input rows were skipped since the previous
 * written row. Block cursors, counts and currentDelta live in fields, so a block left
 * half-consumed when maxEvalCount is reached resumes on the next read call.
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

public class IntBetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableIntVector output;

  private final NullableIntVector.Mutator outputMutator;

  /**
   * Exclusive upper bound on output indexes; read stops once outputIndex reaches it.
   */
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per written row, the number of input rows skipped (nulls or filtered out) just before it,
   * indexed by output position.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;

  /**
   * Looked up by dictionary id to get that value's offset inside dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;

  /**
   * One byte per dictionary id; a byte of 1 lets rows with that id through, any other byte drops
   * them.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  // The decoder for the dictionary ids. This decoder is not closed here and is still owned by
  // the page block iterator
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  /**
   * Mode of the current definition-level block, either RLEBPDecoder.MODE_RLE or MODE_PACKED.
   */
  private int currentDLMode;

  private int totalDLCount;

  /**
   * Definition levels of the current block not yet consumed; zero makes read fetch the next block.
   */
  private int dlCount;

  /**
   * Level repeated by an RLE block; 0 means every row in the block is null.
   */
  private int rleDLValue;

  private final int[] unpackedDLValues = new int[1016];

  private int unpackedDLValuesSize;

  private int unpackedDLValuesIndex;

  /**
   * Non-null levels not yet consumed in the current packed block; once it reaches zero the rest of
   * that block is handled as nulls without touching the id decoder.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;

  private int totalValuesCount;

  /**
   * Dictionary ids left in the current id block; zero makes readFromValuesDecoderIfRequired read a
   * new header.
   */
  private int valuesCount;

  /**
   * Dictionary id repeated by an RLE id block.
   */
  private int rleValuesValue;

  private final int[] unpackedValues = new int[1016];

  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written row; carried across read calls and stored into deltas when
   * the next row is written.
   */
  protected int currentDelta;

  public IntBetweenCCFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableIntVector output,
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
    this.timer = new ReaderTimer(metrics);
    // Fails at construction if the iterator's values decoder offers no dictionary id decoder.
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
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // The evaluation cap is fixed at construction for this reader, so any attempt to change it is
    // rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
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

          // Timing metrics count the whole block once, when it is fetched, not on each write pass
          // over it.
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
              Describer.describe(this.output.getField()), this.outputIndex),
          e);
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

    // calculate the number of non-null values that should be read from the value decoder
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    // writeFromPacked uses this count to tell when the rest of the block holds only nulls, so it
    // can skip them without reading ids.
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks the unpacked levels, pairing each 1 with the next dictionary id; n counts level entries,
   * so n entries may consume fewer than n ids when some are null. Example: levels [1,0,1,1], an
   * RLE id block of id 5 with count 3 whose filter byte is 1, and room for 10 rows: n =
   * min(4,3,10) = 3, entries 1,0,1 write two rows (the second with delta 1), valuesCount drops to
   * 1 and dlCount to 1; the next pass takes n = 1 and writes the last row.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // only read min(dlValues, dataValues, maxEvalCount) values
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // An RLE id block repeats one id, so the filter byte and dictionary offset are looked
            // up once for the whole run.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level itself lowers the non-null and id counts only for non-null
              // rows, keeping the RLE id run in step with the levels.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex += 1;
              } else {
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount -= 1;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount -= 1;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset =
                      DictionaryUtils.getDictionaryValueOffset(
                          dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  outputIndex += 1;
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
        // all remaining values are null
        int n = Math.min(remainingToProduce(), dlCount);
        // With assertions enabled, confirms that every skipped level is 0 before the block is
        // advanced without reading ids.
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
    // Fails if a pass consumed more levels or ids than its block held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Handles a run of identical levels. A null run is added to currentDelta in one step, without
   * checking remainingToProduce, because null rows never take an output slot. Otherwise every row
   * is non-null, so each pass consumes n ids directly: an RLE id run writes all n rows or skips
   * them all, while a packed id run tests each id on its own.
   */
  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      // all rle values are null
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {

      readFromValuesDecoderIfRequired();

      // only read min(dlValues, dataValues, maxEvalCount) values
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      int offset;
      switch (currentValuesMode) {

        case RLEBPDecoder.MODE_RLE:
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          offset = 0;
          if (filterOnRLEValue) {
            offset =
                DictionaryUtils.getDictionaryValueOffset(
                    dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
          break;

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int value = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount -= 1;

            if (dictionaryFilterResults.getByte(value) == 1) {
              offset =
                  DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer, value, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex += 1;
            } else {
              currentDelta += 1;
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
   * Loads the next dictionary id block only when the current one is used up; a packed block is
   * unpacked into unpackedValues with its read index reset, while an RLE block just keeps its
   * repeated id.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    // if valuesCount > 0, then the current block hasn't been completely read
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
        return;
      case RLEBPDecoder.MODE_PACKED:
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        return;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Output slots left before maxEvalCount; for example, a cap of 4096 with outputIndex at 4000
   * leaves 96.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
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
                valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Closes only the page block iterator; the buffers and vectors passed to the constructor are
    // not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
