/*
 * Reads one float column whose pages are dictionary encoded, and keeps only rows whose dictionary
 * id is marked 1 in a filter byte buffer indexed by id. read pulls definition-level blocks from
 * the page block iterator, each either a run (RLE) or a bit-packed batch. It pairs them with runs
 * or batches of dictionary ids, which it decodes only when needed from the values decoder. Each
 * accepted value is read from the dictionary buffer into the output vector. At that output
 * position, the deltas vector records how many rows were skipped since the previous accepted row.
 * Block and run counters live in fields, so a call that stops at maxEvalCount resumes mid-block on
 * the next call.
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

public class Float4BetweenCCFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;

  private final int maxEvalCount;

  private final ReaderTimer timer;

  /**
   * Per output position, the number of rows skipped (nulls or values failing the filter) just
   * before the row written there.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Given to DictionaryUtils.getDictionaryValueOffset to turn a dictionary id into the position of
   * its value inside dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Indexed by dictionary id; a byte equal to 1 means rows with that id are written, and any other
   * byte means they are skipped.
   */
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  /**
   * State of the current definition-level block: its mode, its size as decoded, the entries not
   * yet consumed (dlCount) and, for RLE, the repeated level; a dlCount of 0 makes read fetch a new
   * block.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of level-1 entries still ahead in the current packed block; once it reaches 0 the rest
   * of the block is skipped as nulls without decoding any dictionary ids.
   */
  private int remainingNonNullCount;

  /**
   * State of the current dictionary-id run, kept apart from the level state because id runs and
   * level blocks end at independent points; valuesCount is how many ids of the run are not yet
   * consumed.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written row; it carries over between blocks and between read
   * calls, and is reset to 0 each time a row is written.
   */
  protected int currentDelta;

  public Float4BetweenCCFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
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
    this.outputMutator = output.getMutator();

    this.maxEvalCount = maxEvalCount;

    this.timer = new ReaderTimer(metrics);

    // Only the dictionary-id decoder is kept, and construction fails with a NullPointerException
    // if the values decoder exposes none.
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
    // Throws on every call, so maxEvalCount, and with it remainingToProduce, stays as given to the
    // constructor.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Output positions from startOutputIndex up to maxEvalCount are filled; the returned index is
    // one past the last written row, so getting startOutputIndex back means no row passed or no
    // blocks were left.
    outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // Handle current block exhaustion
        if (dlCount == 0) {
          // Try to read a new block
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          // A new level block is fetched only once the previous one is fully consumed, and
          // readFromRLE or readFromPacked load its counts into the fields.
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

        // Write any values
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
        // Each pass writes as far as the current block and remainingToProduce allow; the loop then
        // either reads the next block or ends because the output limit is reached.
        timer.endBlock(currentDLMode);
      }

      return outputIndex;

    } catch (Exception e) {
      // Every failure, including the illegal-mode exceptions above, is rethrown unchecked with the
      // column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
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
    // unpack fills unpackedDLValues and returns how many entries it wrote, which becomes both the
    // block size and the read limit.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;

    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Count the non-null entries in this block
    int nonNullCount = 0;
    // Summing the levels counts the non-null rows because each level is 0 or 1 here; for example,
    // levels 1,0,1,1 give 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Write all of the current packed values out. If we run out before we
    // get to write every value, that's okay, as we will loop in read and come back around.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {

      // While non-null rows remain, dictionary ids are needed; otherwise the else branch skips the
      // rest of the block as nulls.
      if (remainingNonNullCount > 0) {

        // There are values to write

        readFromValuesDecoderIfRequired();

        // Number of values that we can write, this can be no larger than:
        // 1) the number of values left
        // 2) number of values left in scope (dlCount)
        // 3) number of references left (remainingToProduce)
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        // Worked bound: with dlCount 8, valuesCount 3 and remainingToProduce 10, n is 3. Each
        // level entry consumes at most one id and writes at most one row, so n entries cannot
        // overrun the id run or the output limit, even when some of them are null.
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // In an id run every non-null row shares one id, so the filter byte and the dictionary
            // offset are looked up once for the whole slice.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level (0 or 1) consumes an id only for a non-null row, so nulls in
              // this slice leave the id run untouched.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);

                // The delta stored at the written position tells the caller how many rows were
                // skipped just before it, and then the counter restarts.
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
              // Packed ids are read in step with the levels: the id index advances only on a
              // non-null entry.
              if (dl == 1) {
                remainingNonNullCount--;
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

        // dlCount drops by all n entries, whether each was null, rejected or written.
        dlCount -= n;

      } else {

        // Only nulls
        int n = Math.min(remainingToProduce(), dlCount);

        // Nothing is written in this branch; the nulls are only counted into currentDelta, and
        // with assertions enabled the skipped entries are checked to be level 0.
        if (AssertionUtil.ASSERT_ENABLED) {
          // Verify the remaining values are in fact nulls
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        // Use current delta for all these null values. so no need of setting the delta for now
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // A negative counter here would mean a slice took more entries than the block or the id run
    // held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {

    // An RLE block of level 0 is entirely null, so its whole length goes into currentDelta and no
    // dictionary ids are consumed.
    if (rleDLValue == 0) {
      // can safely skip this block as all of these are null
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    // Write this values out.
    while (dlCount > 0 && remainingToProduce() > 0) {

      // There are values to write

      readFromValuesDecoderIfRequired();

      // Number of values that we can write, this can be no larger than:
      // 1) the number of values left
      // 2) number of values left in scope (dlCount)
      // 3) number of references left (remainingToProduce)
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      // Every entry in this block is non-null, so n is the smallest of the id run, the level block
      // and the output room; for example, dlCount 100, valuesCount 40 and room 64 give 40.
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // When the run's id fails the filter, all n rows are skipped at once by adding n to
          // currentDelta, while the id run still drops by n.
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            for (int i=0;i < n;++i) {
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

        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;

            // Each packed id is tested separately against its own filter byte.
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
    // The next dictionary-id header is read only after the current run is used up, so one run can
    // span several level blocks and read calls.
    if (valuesCount > 0) {
      // Still have decoded values available, no need to decode anything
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
        // The index restarts at 0 for each newly unpacked batch of ids.
        unpackedValuesIndex = 0;

        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;

      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the output; every write path bounds its work by this.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Diagnostic snapshot of both decoders' positions; levels are reported with bit width 1, ids
    // with the decoder's own width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the buffers and vectors passed in are not released
    // here.
    AutoCloseables.close(pageBlockIterator);
  }
}
