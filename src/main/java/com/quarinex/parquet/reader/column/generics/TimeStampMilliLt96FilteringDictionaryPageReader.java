/*
 * Reads a dictionary-encoded timestamp column and keeps only rows whose dictionary id passes a
 * precomputed filter. Each passing value is copied into the output vector, and a parallel vector
 * records how many rows were skipped before it. read drives the loop: it pulls definition-level
 * blocks from the page block iterator and hands each to writeFromRLE or writeFromPacked. Those two
 * methods pull dictionary-id blocks lazily through readFromValuesDecoderIfRequired. All block
 * positions and the running skip count live in fields, so a read that stops at maxEvalCount
 * resumes exactly where it left off on the next call.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeStampMilliLt96FilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Receives, at each written output index, the number of rows skipped (nulls or filter rejects)
   * since the previously written row.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id, through DictionaryUtils.getDictionaryValueOffset96, to the offset of
   * that id's value inside dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id; a byte of 1 means the id passes the filter, and any other
   * byte rejects it.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition levels not yet consumed in the current block; when it reaches zero, read fetches
   * the next block.
   */
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Count of 1-valued levels left in the current packed block; once it is zero, the rest of the
   * block is known to be null and is skipped in bulk.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id block; zero triggers a refill in
   * readFromValuesDecoderIfRequired.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written value; it carries over between read calls through the
   * getter and setter.
   */
  protected int currentDelta;

  public TimeStampMilliLt96FilteringDictionaryPageReader(
    final PageBlockIterator pageBlockIterator,
    final ArrowBuf dictionaryBuffer,
    final ArrowBuf dictionaryLookupBuffer,
    final ArrowBuf dictionaryFilterResults,
    final NullableTimeStampMilliVector output,
    final int maxEvalCount,
    final SimpleIntVector deltas,
    final Metrics.ColMetrics metrics,
    final ColumnDecodingTracer tracer
  ) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction with NullPointerException if the values decoder yields no dictionary
    // id decoder.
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
    // The output limit is fixed at construction, so changing it later is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // outputIndex is an absolute slot compared against maxEvalCount, so maxEvalCount is an
    // exclusive end index, not a count. Starting at 10 with maxEvalCount 25 allows at most 15
    // writes.
    outputIndex = startOutputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new level block is fetched only after the previous one is fully consumed; otherwise
        // the leftover from an earlier call continues first.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            // The page has no more blocks, so return with fewer outputs than allowed.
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
    } catch (Exception e) {
      // Any failure, including the Preconditions checks in the writers, is rethrown with the
      // column and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }

    // The returned value is the next free slot; the number of rows written is this value minus
    // startOutputIndex.
    return outputIndex;
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    // An RLE block repeats one level: 0 makes the whole run null, and 1 gives every row in it a
    // value.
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

    // Summing the levels counts the non-null rows. This lets writeFromPacked skip an all-null tail
    // without reading any ids.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // dlCount stays equal to unpackedDLValuesSize minus unpackedDLValuesIndex, since each branch
    // advances the index and lowers dlCount by the same n.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n caps the levels walked in this pass at what remains in the level block, the id block
        // and the output room. Null levels take no id, so at most n ids are used and valuesCount
        // cannot go negative.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // In an RLE id block every non-null row has the same id, so the filter check and the
            // dictionary lookup are done once for the whole run.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level itself counts down only non-null rows; valuesCount is
              // lowered the same way below, so nulls consume no id.
              remainingNonNullCount -= dl;

              // Example: levels 1,0,1 with a passing RLE id and currentDelta 0 write two rows with
              // deltas 0 and 1, leaving currentDelta at 0.
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, this.currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Nulls and rejected rows both add to the skip count.
                currentDelta++;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;
                final int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, this.currentDelta);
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
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        // No non-null rows remain in this block, so up to n levels are skipped without touching
        // the id decoder.
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            // This is just for verification. Works only when assertion is enabled.
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // A negative count would mean more levels or ids were consumed than the blocks held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A run of null rows produces nothing, so the whole remainder is added to the skip count at
    // once, whatever the output room.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every level in this run is non-null, so each row takes one id and n bounds ids, levels and
      // outputs alike.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // If the repeated id fails, the n rows are skipped in bulk. If it passes, its value is
          // copied n times: the first copy gets the pending delta and the rest get 0.
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, this.currentDelta);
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
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, this.currentDelta);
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
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Refills only after the current id block is exhausted, so a block partly used in one call is
    // finished in the next.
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
        // Unpacked ids go into the reusable unpackedValues array and are read from index 0.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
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
    // Combines the level-decoder state (bit width 1) and the dictionary-id decoder state into one
    // map; ImmutableMap's builder rejects duplicate keys when build is called.
    return ImmutableMap.<String, Object> builder()
      .putAll(newRLEBPContext("DL: ",
        currentDLMode,
        totalDLCount,
        dlCount,
        rleDLValue,
        unpackedDLValues,
        1))
      .putAll(newRLEBPContext("Dictionary Ids: ",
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
    // Only the page block iterator is closed; the dictionary buffers and the output and deltas
    // vectors are not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
