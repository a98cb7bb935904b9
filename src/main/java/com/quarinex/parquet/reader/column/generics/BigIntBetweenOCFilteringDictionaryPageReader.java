/*
 * Decodes one dictionary-encoded column of 64-bit integers block by block. It keeps only non-null
 * rows whose dictionary id is flagged in a per-id filter buffer, and copies their values into the
 * output vector. read drives the loop: when the current definition-level run is spent it pulls the
 * next one from pageBlockIterator, then hands it to writeFromRLE or writeFromPacked, which pull
 * dictionary-id runs through readFromValuesDecoderIfRequired. All decoding position (remaining
 * level and id counts, unpacked buffers and their indexes) lives in fields, so a later read call
 * resumes where the previous one stopped. Every accepted row records in deltas how many rows were
 * skipped before it, and currentDelta carries that count across calls.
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

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class BigIntBetweenOCFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;

  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;

  /**
   * Exclusive upper bound for outputIndex; read stops once this many output slots are filled.
   */
  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per output slot, the number of rows skipped (nulls or filtered-out values) just before the row
   * written to that slot.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 means rows with that id pass the filter.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // DL related
  private int currentDLMode;
  /**
   * Definition levels of the current block: totalDLCount is its size and dlCount how many are
   * still unconsumed; rleDLValue is meaningful only in RLE mode.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Filled by the level decoder's unpack in packed mode, then read from unpackedDLValuesIndex up
   * to unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of non-null levels still ahead in the current packed block; once zero, the rest are
   * nulls and no more ids need reading.
   */
  private int remainingNonNullCount;

  // Values
  private int currentValuesMode;
  /**
   * Dictionary-id run state, mirroring the level fields: valuesCount is how many ids of the
   * current run are still unconsumed.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last accepted row; it survives between read calls and is exposed
   * through the delta accessors.
   */
  protected int currentDelta;

  public BigIntBetweenOCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                      ArrowBuf dictionaryBuffer,
                                                      ArrowBuf dictionaryLookupBuffer,
                                                      ArrowBuf dictionaryFilterResults,
                                                      NullableBigIntVector output,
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
    // Only the dictionary-id decoder is kept, and construction fails at once if the values decoder
    // does not supply one.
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
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // outputIndex starts at startOutputIndex and is what read returns, so the caller learns where
    // the next call should begin.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new level block is fetched only after the previous one is fully consumed; a partly
        // consumed block from an earlier call is continued instead.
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

        // Writing may stop early when the output is full, leaving dlCount above zero for the next
        // iteration or call.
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


    } catch (Exception e) {
      // Any failure, including the illegal-mode exceptions, is rethrown with the column and the
      // output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
              Describer.describe(output.getField()), outputIndex), e);
    }

    return outputIndex;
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
    unpackedDLValuesSize = dlCount; // Lead to check if there's more data to get
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Pre-process that packed block to get the number of non-null nonRepeated values required
    int nonNullCount = 0;
    // Each level adds its own value, so levels [1,0,1,1] sum to 3 non-null rows.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the unpacked levels or when the output is full, whichever comes first.
    while (unpackedDLValuesIndex < unpackedDLValuesSize &&
        remainingToProduce() > 0) {
      // Non-null rows remain, so a dictionary-id run must be available before any level is
      // consumed.
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // Each level consumes at most one id, so capping n by valuesCount keeps the batch inside
        // the current id run. Example: levels [1,0,1,1] against an RLE id run of 3 give n = 3;
        // those levels use 2 ids, leaving valuesCount 1 and dlCount 1, and the next pass takes the
        // last level with n = 1.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // One filter check and one offset lookup serve the whole run, since every id in it is
            // the same.
            final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              // Null levels subtract 0, so only non-null rows reduce this count and valuesCount
              // below.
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
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount -= 1;

                // Packed ids are taken one per non-null level, in order.
                final int value = unpackedValues[unpackedValuesIndex];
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
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // Subtracted once per batch, since the loops above advance only the index.
        dlCount -= n;
      } else {
        // No non-null values left;
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        // These nulls are skipped in bulk without touching the values decoder, so no header is
        // read past the last id of the page.
        currentDelta += n;

        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Guards that no batch consumed more levels or ids than its run held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An all-null run is skipped whole, even when the output is already full.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 &&
              remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // Every level here is non-null, so each row consumes exactly one id and n rows use n ids.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // Writes n copies of the same dictionary value, each with its own delta; only the
            // first can carry a nonzero skip count.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // A rejected run is skipped without touching the output.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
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
    // A run with ids left is kept; a new header is read only after the previous run is exhausted.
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
        // The whole packed group is unpacked at once and then read through unpackedValuesIndex.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Slots left before maxEvalCount; zero or less ends every loop.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both decoders; the last argument is 1 for levels and the id decoder's
    // bit width for ids.
    return ImmutableMap.<String, Object>builder()
            .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
            .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues,
                    valuesDecoder.getValueBitWidth()))
            .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page iterator is closed; the buffers and vectors passed in are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
