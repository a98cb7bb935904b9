/*
 * Decodes one nullable VarBinary column from dictionary-encoded pages and keeps only rows whose
 * dictionary id passes a precomputed per-id filter. read walks definition-level blocks from the
 * page block iterator. For each non-null row it takes the next id from a second RLE/bit-packed
 * decoder, checks that id's byte in dictionaryFilterResults, and copies a matching dictionary
 * value into the output vector. For every written row, the deltas vector records how many rows
 * were skipped since the previous written row. The state of both decoders and the running delta
 * lives in fields, so a read that stops mid-block on a full output resumes there on the next call.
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

/**
 * Filtering dict page reader for VarBinary columns with a lessThan filter applied.
 */
public class VarBinaryLtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Parallel to the output vector: the entry at index i holds the number of rows skipped (nulls or
   * ids failing the filter) just before the row written at output index i.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; only a value of 1 lets rows with that id be written, and anything
   * else turns them into skipped rows.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private int outputIndex; // index to write in the output
  private RLEBPDecoder valuesDecoder; // decoder for dictionary ids if within this buffer

  private int currentDLMode; // packed or rle for DL
  private int totalDLCount; // the number of definitions within packed block or rle block
  private int dlCount; // the number of defnition levels, not all are writes
  private int rleDLValue;

  // packed DL values when in packed mode
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null rows left in the current packed DL block; once it reaches zero, writeFromPacked skips
   * the rest of the block without touching the dictionary id decoder.
   */
  private int remainingNonNullCount;

  private int currentValuesMode; // packed or rle for data values
  private int totalValuesCount; // total number of values (current block)
  private int valuesCount; // total values remaining
  private int rleValuesValue; // in case of rle the dict id for this buffer

  private final int[] unpackedValues = new int[1016];
  /**
   * Next unread position in unpackedValues; it is reset to 0 whenever a new packed id block is
   * unpacked.
   */
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written row; it survives across read calls and can be read or
   * replaced through getCurrentDelta and setCurrentDelta.
   */
  protected int currentDelta;

  public VarBinaryLtFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryLookupBuffer,
    ArrowBuf dictionaryFilterResults,
    NullableVarBinaryVector output,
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
    // The dictionary id decoder is fetched once here and used for the reader's whole life; a null
    // decoder fails at construction rather than during read.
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
    // maxEvalCount is final and fixed by the constructor, so any later change is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader"); // set in c'tor
  }

  @Override
  public int read(int startOutputIndex) {
    // outputIndex counts only rows written, not rows scanned. The loop therefore ends once the
    // output reaches maxEvalCount or the blocks run out, and the returned value is the next free
    // output index.
    this.outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new DL block is read only when the previous one is fully consumed; a block left partly
        // done by a full output is continued on the next call.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_PACKED: // packed
                readFromPacked();
                break;
              case RLEBPDecoder.MODE_RLE: // rle
                readFromRLE();
                break;
              default:
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);

          } else {
            break; // we have read everything we had
          }
        }
        switch (currentDLMode) {
          case RLEBPDecoder.MODE_PACKED: // packed
            writeFromPacked();
            break;
          case RLEBPDecoder.MODE_RLE: // rle
            writeFromRLE();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      // Any failure, including the Preconditions checks in the write methods, is rethrown with the
      // column description and the output index reached.
      String message = String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex);
      throw new RuntimeException(message, e);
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
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Definition levels are treated as 0 or 1 here, so their sum is the number of non-null rows in
    // the block; for example, [1,0,1,1] gives 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }


  /**
   * Each non-null DL entry consumes the next dictionary id, while null entries consume none; the
   * method stops when the block or the output room runs out.
   */
  private void writeFromPacked() throws IOException {
    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      if (remainingNonNullCount > 0) {
        // read values only if required
        readFromValuesDecoderIfRequired();

        // n bounds both the DL entries and the ids consumed. Each entry uses at most one id and
        // writes at most one row, so valuesCount stays non-negative and outputIndex never passes
        // maxEvalCount. Example: DL [1,0,1,1] and ids [5,7,5] with only id 5 passing give n =
        // min(4,3,room) = 3. Row 0 is written with delta 0, and the null and id 7 raise
        // currentDelta to 2. Row 3 is handled on the next pass and written with delta 2.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_PACKED: // packed
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;

                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  // The offset of this id's value is taken from dictionaryLookupBuffer, and the
                  // value is copied from dictionaryBuffer into the output at outputIndex.
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

                  // Keep track of deltas. The delta is the number of rows/values skipped before the current row/value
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

          case RLEBPDecoder.MODE_RLE: // rle
            // A run of one repeated id is tested and its offset looked up once for the whole run;
            // each DL entry then only decides between writing that value and counting a skip.
            final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // dl is 0 or 1, so subtracting it here and from valuesCount below consumes an id
              // only for non-null rows.
              remainingNonNullCount -= dl;

              if ((dl == 1) && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

                // Keep track of deltas. The delta is the number of rows/values skipped before the current row/value
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Null or not matching the filter, use the delta logic instead
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // no non-null found so safe to skip
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) { // For debugging issues
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // These checks throw IllegalArgumentException if a counter went negative, and read wraps that
    // with the column context.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run with definition level 0 is all null and consumes no ids, so the whole run becomes
    // skipped rows at once.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Every row in this run is non-null, so each DL entry consumes exactly one id and n can be
    // drawn from both counts directly.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_PACKED: // packed
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

              // Keep track of deltas. The delta is the number of rows/values skipped before the current row/value
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // This dictionary id does not match the filter use the delta logic instead
              currentDelta++;
            }
          }
          break;

        case RLEBPDecoder.MODE_RLE: // rle
          final boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          // A failing run skips n rows with one addition, while a passing run writes the same
          // value n times from one offset lookup.
          if (filterOnRLEValue) {
            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

              // Keep track of deltas. The delta is the number of rows/values skipped before the current row/value
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // No matches update the delta state
            currentDelta += n;
          }
          valuesCount -= n;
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
   * Loads the next id block only when the current one is used up. A packed block is unpacked into
   * unpackedValues, and an RLE block keeps its single id in rleValuesValue.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_PACKED: // packed
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;

      case RLEBPDecoder.MODE_RLE: // rle
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the DL decoder state with bit width 1, and the dictionary id decoder state with that
    // decoder's own bit width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the buffers and vectors passed to the constructor
    // are not closed here.
    AutoCloseables.close(pageBlockIterator);
  }
}
