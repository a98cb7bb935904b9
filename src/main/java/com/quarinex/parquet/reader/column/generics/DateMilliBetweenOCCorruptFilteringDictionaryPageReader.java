/*
 * Decodes one dictionary-encoded data page of a date-millisecond column and writes only the rows
 * whose dictionary id passes the precomputed filter result byte. Definition levels come block by
 * block from the page block iterator's level decoder, and dictionary ids come from a separate
 * decoder. Each block is either an RLE run of one value or a bit-packed array, and writeFromPacked
 * and writeFromRLE handle the combinations of level and id modes. Null or failing rows increment
 * currentDelta; each written value stores currentDelta in deltas at its slot and resets it to 0.
 * Because every decoder position lives in fields, read resumes where the previous call stopped.
 * Once the page is exhausted, read returns its argument unchanged.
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

public class DateMilliBetweenOCCorruptFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each output slot, the number of rows skipped immediately before that value.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // Definition levels info
  private int currentDLMode;
  /**
   * totalDLCount is the size of the current definition-level block. dlCount is how many of its
   * positions are not yet consumed, and is kept across read calls.
   */
  private int totalDLCount;
  private int dlCount;
  /**
   * The single level repeated by an RLE definition-level block.
   */
  private int rleDLValue;
  private final int unpackedDLValues[] = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1-levels still unconsumed in the current packed level block. When it reaches 0, the
   * rest of the block is known to be null and can be skipped without reading ids.
   */
  private int remainingNonNullCount;

  // Dictionary Ids
  private int currentValuesMode;
  /**
   * valuesCount is how many ids in the current id block are not yet consumed. Id blocks are
   * independent of level blocks, so one id block can span several level blocks or read calls.
   */
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int unpackedValues[] = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Set by the caller before read and read back after it, so skip counts continue across pages.
   */
  protected int currentDelta;

  public DateMilliBetweenOCCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                                   ArrowBuf dictionaryBuffer,
                                                                   ArrowBuf dictionaryLookupBuffer,
                                                                   ArrowBuf dictionaryFilterResults,
                                                                   NullableDateMilliVector output,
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
    timer = new ReaderTimer(metrics);
    // A dictionary page must supply an id decoder; construction fails immediately if it does not.
    valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
    // The batch size is fixed at construction.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Writing starts at the caller's index so this page's values follow those already written to
    // the batch by earlier pages.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only once the previous one is fully consumed; otherwise a
        // block left over from an earlier call continues.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
            case RLEBPDecoder.MODE_PACKED: // bit-packed
              readFromPacked();
              break;
            case RLEBPDecoder.MODE_RLE: // RLE
              readFromRLE();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // With no blocks left, the loop ends and outputIndex stays where it was, which tells
            // the caller the page is done.
            break; // None left to read
          }
        }

        switch (currentDLMode) {
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          writeFromPacked();
          break;
        case RLEBPDecoder.MODE_RLE: // RLE
          writeFromRLE();
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }

      // return the outputIndex (which is the total number of slots entered in the vector)
      return outputIndex;
    }catch(Exception e){
      // The column and the output index reached are included to locate the decoding failure.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();

    // An RLE level block needs no unpacking; writeFromRLE branches on rleDLValue alone.
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // The levels are unpacked into the array, and the count returned becomes the block size.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    int nonNullCount = 0;

    // Summing the levels counts the non-null rows; for example, levels 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }

    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Walks the unpacked levels one by one until the block ends or the batch is full.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is bounded by the unconsumed levels, the unconsumed ids and the room left in the
        // batch. For example, dlCount 8, valuesCount 3 and room 100 give n = 3.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch(currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            // With an RLE id run, one filter test and one offset lookup serve the whole run. The
            // offset is looked up only when the id passes.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
              for (int i = 0; i < n; ++i) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                ++unpackedDLValuesIndex;
                // A null level consumes no id, so valuesCount drops by the level, which is 0 or 1.
                remainingNonNullCount -= dl;
                if (dl == 1 && filterOnRLEValue) {
                  ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta); // current batch of filtered records + contiguous null records
                  currentDelta = 0;
                  ++outputIndex;
                } else {
                  currentDelta++;
                }
                valuesCount -= dl;
            }
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
              // With packed ids, each non-null level takes the next unpacked id and tests it on
              // its own.
              for (int i = 0; i < n; ++i) {
                final int dl = unpackedDLValues[unpackedDLValuesIndex];
                ++unpackedDLValuesIndex;
                if(dl == 1) {
                  --remainingNonNullCount;
                  final int value = unpackedValues[unpackedValuesIndex];
                  ++unpackedValuesIndex;
                  --valuesCount;
                  if (dictionaryFilterResults.getByte(value) == 1) {
                    final int dictOffset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, value, outputMutator);
                    ValueWriters.readWriteValueCorrupt(dictionaryBuffer, dictOffset, outputMutator, outputIndex);
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta); // current batch of filtered records + contiguous null records
                    currentDelta = 0;
                    ++outputIndex;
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
        // Reduce the number of Nullable values we expect for next batch
        dlCount -= n;
      } else {
        // If there are no pending (non-null) values for this batch, skip all
        final int n = Math.min(remainingToProduce(), dlCount);
        // Only null rows remain in this block, so up to n of them are skipped at once; the
        // assertion loop checks that every one of them has level 0.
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

    // Both counters must never go below zero once the loop stops.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of null definition levels has no values to write; all its positions are skipped.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // In a non-null RLE level run, every position consumes exactly one id.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Get current count
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch(currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          // When both the levels and the ids are runs, all n rows are written or all are skipped.
          // For example, n = 5 with a failing id adds 5 to currentDelta.
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; ++i) {
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta); // current batch of filtered records + contiguous null records
              currentDelta = 0;
              ++outputIndex;
            }
          } else {
            currentDelta += n;
          }
          // Reduce the number of values we expect for next batch
          valuesCount -= n;
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
            for (int i = 0; i < n; ++i) {
              // Each position takes the next unpacked id, and that id is tested against its filter
              // byte.
              final int dictionaryId = unpackedValues[unpackedValuesIndex];
              ++unpackedValuesIndex;
              --valuesCount;
              if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                final int dictOffset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, dictOffset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta); // current batch of filtered records + contiguous null records
                currentDelta = 0;
                ++outputIndex;
              } else {
                currentDelta++;
              }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      // Reduce the number of Nullable values we expect for next batch
      dlCount -= n;
    }

    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * A new id block is read only when the current one is used up; its state is shared by both write
   * methods.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch(currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        // The ids are unpacked into the array, and the read index restarts at its beginning.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Room left in the batch, counting slots written by earlier pages as well.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState(){
    // Decoder state for error reports. The level bit width is passed as 1, and the id bit width
    // comes from the decoder.
    return ImmutableMap.<String, Object>builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed here; the dictionary buffers, the output vector and
    // deltas are passed in from outside and are not closed.
    AutoCloseables.close(pageBlockIterator);
  }
}
