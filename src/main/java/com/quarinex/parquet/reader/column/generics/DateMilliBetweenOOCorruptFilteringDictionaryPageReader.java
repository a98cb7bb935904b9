/*
 * Decodes one dictionary-encoded date-millisecond column and writes only the rows whose dictionary
 * id passes a precomputed filter into a NullableDateMilliVector. read pulls level blocks from the
 * PageBlockIterator, each either an RLE run or a bit-packed array, and pairs them with
 * dictionary-id blocks from the values decoder. A present level consumes one id and a zero level
 * consumes none. Each id is checked against one byte in dictionaryFilterResults, and passing ids
 * are resolved through dictionaryLookupBuffer into dictionaryBuffer and written. Decoding position
 * lives in fields, so successive read calls resume mid-block, and deltas records for each written
 * row how many input rows were skipped before it.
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

public class DateMilliBetweenOOCorruptFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;

  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Per output row, the number of input rows skipped since the previous written row, stored at the
   * same index as the value in output.
   */
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary id, through DictionaryUtils, to the offset of that id's value in
   * dictionaryBuffer.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id, where 1 means the id's value passes the filter and any other byte
   * drops the row.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  /**
   * Level-block state: the mode, the block size, the entries not yet consumed (dlCount), the run
   * value for RLE, and for packed blocks the unpacked entries with a read cursor. It is kept in
   * fields so one block can span several read calls.
   */
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Present entries (level 1) not yet consumed in the current packed level block; once it is zero
   * the rest of the block is nulls and no dictionary ids are read for it.
   */
  private int remainingNonNullCount;

  /**
   * The same state for the dictionary-id stream, which advances independently of the level stream;
   * valuesCount counts the ids left in its current block.
   */
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Rows skipped since the last written row; it carries across read calls and can be seeded by
   * setCurrentDelta.
   */
  protected int currentDelta;

  public DateMilliBetweenOOCorruptFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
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
    this.timer = new ReaderTimer(metrics);
    // Construction fails if the values decoder has no dictionary id decoder.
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

  /**
   * The output limit of this reader is fixed at construction, so changing it is rejected.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Fills output from startOutputIndex until maxEvalCount is reached or the iterator has no more
   * blocks, then returns the next free output index. A new level block is fetched only when the
   * current one is used up (dlCount == 0); otherwise the write step continues the partly consumed
   * block. For example, with startOutputIndex 10 and maxEvalCount 16, at most six rows are
   * written, though many more input rows may be skipped. Any failure is rethrown as a
   * RuntimeException naming the field and the output index.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();

            // mode 0 is an RLE run, mode 1 is a bit-packed block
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
            // we have no more data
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

      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

    // An RLE level block holds no array, only a count and one repeated level.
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

    // With levels of 0 and 1 the sum counts the present rows; for example, [1,0,1,1] gives 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks the unpacked levels, pairs each level of 1 with the next dictionary id, and adds each
   * null or rejected row to currentDelta; n is bounded by valuesCount because each level takes at
   * most one id. Example with currentDelta 0, levels [1,0,1,1] and one packed id block [5,7,9]
   * where ids 5 and 9 pass: the first pass has n = min(4,3) = 3, writes id 5 with delta 0, then
   * counts the null and the rejected 7 (currentDelta 2). The second pass has n = 1 and writes id 9
   * with delta 2.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // some non-null values remain in this block
        readFromValuesDecoderIfRequired();
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              if (dl == 1) {
                remainingNonNullCount--;

                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;

                valuesCount--;

                if (dictionaryFilterResults.getByte(value) == 1) {
                  final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  // The reset follows the record so the next written row counts only the rows
                  // skipped after this one.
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
          case RLEBPDecoder.MODE_RLE:
          {
            // One filter check and one offset lookup serve the whole run; the lookup is skipped
            // when the id is rejected, and offset then stays unused.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Subtracting the level itself consumes an id only for present rows.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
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
        // all nulls
        int n = Math.min(remainingToProduce(), dlCount);

        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // A negative count would mean more entries were consumed than the block held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * A run of level 0 is all nulls and is skipped whole; a run of any other level takes one
   * dictionary id per row, so dlCount and valuesCount drop together.
   */
  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }
    // Read until the levels have run out or we've eval'd enough
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;

            valuesCount--; // NB: no decrement to dl as always = 1.

            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              currentDelta++;
            }
          }
          break;
        case RLEBPDecoder.MODE_RLE:
        {
          // RLE run: every value has the same dictionary id
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          if (filterOnRLEValue) {
            int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, rleValuesValue, outputMutator);

            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValueCorrupt(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // For a rejected run the rows are skipped without any dictionary lookup.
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
   * Loads the next id block only when the current one is used up; callers call this before
   * computing n so that valuesCount is positive.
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
        // Packed ids are unpacked into unpackedValues and read by cursor, while an RLE block keeps
        // only its repeated id.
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
   * The output rows still allowed in this call; at zero every loop stops, even mid-block, and the
   * position is kept for the next call.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * A snapshot of both decoding streams for diagnostics; levels use bit width 1 and ids use the
   * decoder's bit width.
   */
  @Override
  public Map<String, Object> getCurrentState() {

    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount,
          rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  /**
   * Only the page iterator is closed; the dictionary buffers and the output and deltas vectors are
   * not released here.
   */
  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
