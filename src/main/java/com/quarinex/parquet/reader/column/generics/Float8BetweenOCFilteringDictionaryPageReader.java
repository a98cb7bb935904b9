/*
 * Reads dictionary-encoded doubles for one column, keeps only rows whose dictionary id is marked 1
 * in dictionaryFilterResults, and copies the kept values from the dictionary into the output
 * vector. read pulls DL blocks from the page block iterator. For non-null rows it pulls dictionary
 * ids from a second RLE/bit-packed decoder, only when the current id block is used up. Both
 * decoders' positions live in fields, so a block left unfinished when maxEvalCount is reached
 * resumes on the next read call. For each kept row, deltas records how many rows were dropped
 * since the previous kept row.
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

public class Float8BetweenOCFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Indexed by output position; each entry holds the count of rows dropped (filtered or null) just
   * before that kept row.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 keeps rows with that id, any other value drops them.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  private int currentDLMode;

  /**
   * totalDLCount is the size of the current DL block as read, while dlCount is what is still
   * unconsumed; a dlCount of 0 makes read fetch the next block.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;

  /**
   * Filled by unpack for bit-packed DL blocks; only the first unpackedDLValuesSize entries are
   * valid, and unpackedDLValuesIndex is the next one to consume.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null entries left in the current bit-packed DL block; once it reaches 0 the rest are nulls
   * and the values decoder is not touched.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;

  private int totalValuesCount;

  /**
   * Dictionary ids left in the current id block; 0 makes readFromValuesDecoderIfRequired load the
   * next header.
   */
  private int valuesCount;

  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows dropped since the last kept row; carried across read calls through the delta accessors,
   * then stored into deltas at the next kept row.
   */
  protected int currentDelta;

  public Float8BetweenOCFilteringDictionaryPageReader(  PageBlockIterator pageBlockIterator,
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
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);

    // Fails fast with a NullPointerException if the iterator's values decoder has no dictionary id
    // decoder.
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
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int evalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex =  startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A fresh DL block is read only after the previous one is fully consumed; otherwise the
        // leftover from an earlier call continues.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            // mode 0 is RLE, mode 1 is bit-packed
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_PACKED:
                readFromPacked();
                break;
              case RLEBPDecoder.MODE_RLE:
                readFromRLE();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // No blocks remain, so the call stops early and returns fewer rows than requested.
            break;
          }
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_PACKED:
            writeFromPacked();
            break;
          case RLEBPDecoder.MODE_RLE:
            writeFromRLE();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe
        (output.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  /**
   * An RLE DL block repeats the single value rleDLValue for getCount rows, so nothing is unpacked.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    final int count = dlDecoder.unpack(unpackedDLValues);
    this.totalDLCount = count;
    this.dlCount = count;
    this.unpackedDLValuesSize = count;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Update the remaining non-null count, used to determine if we'll need to read from valuesDecoder
    int nonNullCount = 0;
    // Example: DLs [1,0,1,1] give remainingNonNullCount 3.
    for (int i = 0; i < count; ++i){
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks the unpacked DL entries, consuming one dictionary id for each entry equal to 1. Each
   * pass takes n = min(dlCount, valuesCount, remainingToProduce()) DL entries; for entries of 0 or
   * 1 a chunk of n consumes at most n ids, so the id block is not overrun, and when it empties the
   * next pass loads a new header.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // Example: 5 DL entries left, 3 ids left and 100 outputs allowed give n = 3; if only 2 of
        // those entries are 1, one id stays for the next pass.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              if (dl == 1) {
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex++];
                valuesCount--;
                // Kept id: the value is copied from the dictionary into output, deltas gets the
                // drop count, and currentDelta restarts at 0.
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
          case RLEBPDecoder.MODE_RLE: {
            // In an RLE id block every id is the same, so the filter byte and the dictionary
            // offset are looked up once for the whole chunk.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex++];
              // Subtracting dl counts only non-null entries, since a null entry carries 0.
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
              valuesCount -= dl;
            }
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        /* No need to read from values decoder if every remaining value is null */
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // Nulls are dropped rows: they only add to currentDelta and advance the DL index.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Neither counter may go below zero after the chunk loop.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * An RLE DL block is either all null (value 0), which drops every row at once, or has any other
   * value, where each row takes one id.
   */
  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Example: dlCount 10, valuesCount 4 and 100 outputs allowed give n = 4; the id block then
      // empties and the next pass reads a new header for the remaining 6 rows.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; ++i) {
            int dictionaryId = unpackedValues[unpackedValuesIndex++];
            valuesCount--;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,
                                                                    dictionaryId, outputMutator);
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
        case RLEBPDecoder.MODE_RLE: {
          // A failing repeated id drops all n rows by adding n to currentDelta without any
          // dictionary lookup.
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
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Loads the next id block only when the current one is used up, so leftover ids from a previous
   * call are consumed first; packed ids are unpacked into unpackedValues from index 0, while RLE
   * keeps just the repeated id.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_PACKED:

        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      case RLEBPDecoder.MODE_RLE:
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Output slots still allowed in this call; read and the write loops stop when it reaches 0.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ",
        currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder
        .getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
