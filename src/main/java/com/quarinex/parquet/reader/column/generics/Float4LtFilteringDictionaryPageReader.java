/*
 * Reads a dictionary-encoded float column and writes only the records whose dictionary id passes a
 * precomputed filter. read walks definition-level blocks from the page block iterator. For each
 * non-null record it pulls a dictionary id from a second RLE/bit-packed decoder and checks that
 * id's byte in the filter results. On a match it copies the float from the dictionary buffer into
 * the output vector and stores in the deltas vector how many records were skipped before it. Block
 * positions, counts and the running skip count live in fields, so successive read calls resume
 * exactly where the previous one stopped.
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

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;

public class Float4LtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output slot, the number of input records skipped since the previous written record; filled
   * in step with the output vector.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Passed with a dictionary id to DictionaryUtils.getDictionaryValueOffset to find where that
   * id's value sits in dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id, indexed directly by the id; a byte of 1 means the id passes the
   * filter.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  // For values decoder
  private RLEBPDecoder valuesDecoder;
  /**
   * Next slot to write in output and deltas; read returns it, and remainingToProduce measures the
   * limit against it.
   */
  private int outputIndex;

  // For DL decoder
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the definition levels of the current bit-packed block, consumed from
   * unpackedDLValuesIndex up to unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Sum of the definition levels not yet passed in the current packed block; with levels of 0 or 1
   * this is the count of non-null records left, and at zero the rest of the block is nulls, so no
   * ids need decoding.
   */
  private int remainingNonNullCount;

  // For RLE and packed block read
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids still unconsumed in the current id block; at zero,
   * readFromValuesDecoderIfRequired reads the next id block header.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Records skipped since the last write; it persists across read calls and is reset to zero on
   * each write, so the first record of a batch can carry skips from the previous batch.
   */
  protected int currentDelta;

  public Float4LtFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableFloat4Vector output,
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
    // Guava's checkNotNull makes construction fail with a NullPointerException if the values
    // decoder has no dictionary id decoder.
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
  public void setMaxEvalCount(int maxCount) {
    // The evaluation limit is fixed at construction, so this reader rejects any change to it.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Read a batch of records for a column, writing only the values that pass the dictionary filter.
   * Reading stops when the maximum evaluation count is reached or the blocks run out.
   *
   * @return the output index after the last written record
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Each pass handles one stretch of the current DL block; the loop ends when maxEvalCount
      // slots are filled or the iterator has no more blocks. Example: start 0 and maxEvalCount
      // 4096 allow at most 4096 written records in this call.
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new block is loaded only once the previous one is fully consumed; a partly used block
        // carries over into the next read call.
        if (dlCount == 0) {
          // we have read all the records in our current set of blocks, read next set of blocks.
          if (pageBlockIterator.hasNextBlock()) {
            this.currentDLMode = pageBlockIterator.readNextBlock();
          } else {
            break;
          }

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

        // Both write paths stop early once remainingToProduce reaches zero, leaving dlCount above
        // zero so the next iteration or call continues the same block.
        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            writeFromPacked();
            break;
          }
          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
        }

        timer.endBlock(currentDLMode);
      }

      return outputIndex;
    } catch (Exception e) {
      // Any failure, including the illegal-mode exceptions above, is rethrown with the column
      // description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  /**
   * Read RLE block into our internal block structure.
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // The levels are summed so writeFromPacked can tell when the rest of the block holds only
    // nulls.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // Non-null records remain, so dictionary ids are needed; otherwise the else branch skips the
      // remaining null levels without touching the id decoder.
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // write up to remainingToProduce in this block.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE:
            // In an RLE id run all non-null records share one id, so the filter byte and the
            // dictionary offset are looked up once for the whole stretch.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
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
              // Subtracting dl means null records, with dl 0, consume no dictionary id.
              valuesCount -= dl;
            }
            break;

          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; ++i) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount -= 1;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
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
        // n DL entries were consumed above, null or not.
        dlCount -= n;
      } else {
        // Only null levels remain here, as the assertion checks when assertions are enabled; each
        // one counts as a skipped record.
        final int n =  Math.min(remainingToProduce() , dlCount);
        if(AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex+i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }

    }
    // Guards that no counter went negative from consuming more entries than a block held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A null RLE run only adds to the skip count; no dictionary ids are read for it.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      // write up to remainingToProduce in this block.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // A passing RLE id run writes n copies of the same dictionary value; only the first
            // carries the accumulated skip count, and the rest get delta 0.
            for (int i = 0; i < n; ++i, ++outputIndex) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
            }
          } else {
            currentDelta += n;
          }
          valuesCount -= n;
          break;

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; ++i) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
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
    // A new id block header is decoded only once the current block is exhausted, so a partly
    // consumed block is kept across calls.
    if (valuesCount > 0) {
      return;
    }
    this.currentValuesMode = valuesDecoder.readHeader();
    this.totalValuesCount = valuesDecoder.getCount();
    this.valuesCount = totalValuesCount;

    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        this.rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;

      case RLEBPDecoder.MODE_PACKED:
        // Packed ids are unpacked into unpackedValues and consumed from index 0.
        valuesDecoder.unpack(unpackedValues);
        this.unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Zero stops the loops in read and in both write methods.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports both decoders' positions; DL entries are described with a bit width of 1, ids with
    // the values decoder's bit width.
    return ImmutableMap.<String, Object>builder().
        putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1)).
        putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth())).
        build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the dictionary buffers and vectors passed in are not
    // released here.
    AutoCloseables.close(pageBlockIterator);
  }

}
