/*
 * Decodes a column of dictionary-encoded 96-bit timestamps one page block at a time, keeping only
 * rows whose dictionary id is marked as passing in dictionaryFilterResults and writing them
 * densely into a NullableTimeStampMilliVector. read pulls definition-level blocks from the
 * PageBlockIterator, and the write methods then consume dictionary-id runs from the id decoder in
 * step with those levels. For each written row, the number of rows skipped since the previous
 * written row goes into deltas at the same output index. Level and id decoder positions and
 * currentDelta live in fields, so a later read call resumes exactly where the previous one
 * stopped.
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

public class TimeStampMilliLte96FilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Holds, for each output row, how many input rows were skipped before it; it is written at the
   * same index as the value.
   */
  protected final SimpleIntVector deltas;


  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * Holds one byte per dictionary id, where 1 means rows carrying that id pass the filter and are
   * written.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the levels of the current bit-packed block: unpackedDLValuesIndex is the next one to
   * consume and unpackedDLValuesSize is the block length.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Counts the non-null levels not yet consumed in the current packed level block.
   */
  private int remainingNonNullCount;
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;
  /**
   * Counts the rows skipped since the last written row; it carries over between read calls and is
   * exposed through getCurrentDelta and setCurrentDelta.
   */
  protected int currentDelta;

  public TimeStampMilliLte96FilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                          ArrowBuf dictionaryBuffer,
                                                          ArrowBuf dictionaryLookupBuffer,
                                                          ArrowBuf dictionaryFilterResults,
                                                          NullableTimeStampMilliVector output,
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
    // Dictionary ids are read through the id decoder of the iterator's values decoder, and
    // construction fails at once if there is none.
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
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    outputIndex = startOutputIndex;
    try {
      // The loop runs until maxEvalCount rows are written or the page has no further block; a
      // partly consumed block keeps dlCount above zero, so the next call continues it instead of
      // reading a new header.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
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

        // The write step runs both right after a new header and for a block left over from an
        // earlier call.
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
      throw new RuntimeException(String.format(
        "Error decoding column %s at index %d.",
        Describer.describe(output.getField()), outputIndex), e);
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
    // The loop treats each level as 0 or 1, so their sum is the number of non-null entries;
    // writeFromPacked relies on it to stop reading ids once only nulls remain.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      // While non-null entries remain, ids must be read alongside the levels; otherwise the rest
      // of the block is all nulls and is skipped without touching the id decoder.
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is capped by the levels left, the ids left in the current id run and the output room;
        // e.g. dlCount 10, valuesCount 4 and room 100 give n 4, and the outer loop then loads the
        // next id run.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE:
          // Every id in an RLE id run is the same, so the filter byte and the dictionary offset
          // are looked up once for the whole run.
          final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }
          for (int i = 0; i < n; ++i) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Subtracting dl, which is 0 or 1, counts down the non-null entries here and the ids
            // below without a branch, so null entries consume no id.
            remainingNonNullCount -= dl;
            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
              // The row gets the count of rows skipped since the last written row, and then the
              // counter restarts.
              this.deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // Null rows and rows whose id fails the filter are both counted as skipped.
              currentDelta++;
            }
            valuesCount -= dl;
          }
          break;
        case RLEBPDecoder.MODE_PACKED:
          // todo :: we might want to tightly couple value and dl decoders to eliminate loops for skipping values
          for (int i = 0; i < n; ++i) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            if (dl == 1) {
              remainingNonNullCount--;
              // An id is taken only for a non-null level, which keeps the id index aligned with
              // the non-null entries.
              int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              if (dictionaryFilterResults.getByte(value) == 1) {
                offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, value, outputMutator);
                ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
                this.deltas.set(outputIndex, currentDelta);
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
        dlCount -= n;
      } else {
        // remainingNonNullCount <= 0
        final int n = Math.min(remainingToProduce(), dlCount);
        // With assertions enabled, this checks that the levels being skipped really are all null.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // All n null rows are skipped in one step; e.g. currentDelta 3 and n 5 give 8.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }

    }
    // A negative count here would mean more levels or ids were consumed than the block held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE level of 0 means every row in the run is null, so it needs no ids and is skipped
    // whole, even beyond the output room, since skipping writes nothing.
    if (rleDLValue == 0) {
      // all values are nulls. Stay at the same offset and advance fully.
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Every level here is 1, so each row consumes exactly one id and n can be subtracted from
      // both counts.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
        if (filterOnRLEValue) {
          final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          for (int i = 0; i < n; ++i) {
            ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
            this.deltas.set(outputIndex, currentDelta);
            tracer.skippedRecords(currentDelta);
            currentDelta = 0;
            outputIndex++;
          }
        } else {
          // A run of an id that fails the filter skips all n rows at once.
          currentDelta += n;
        }
        valuesCount -= n;
        break;
      case RLEBPDecoder.MODE_PACKED:
        for (int i = 0; i < n; ++i) {
          int value = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (dictionaryFilterResults.getByte(value) == 1) {
            int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, value, outputMutator);
            ValueWriters.readWriteValue96(dictionaryBuffer, offset, outputMutator, outputIndex);
            this.deltas.set(outputIndex, currentDelta);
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
    // A new id header is read only after the current run is used up; a partly used run carries
    // over into the next level block and the next read call.
    if (valuesCount <= 0) {
      currentValuesMode = valuesDecoder.readHeader();
      totalValuesCount = valuesDecoder.getCount();
      valuesCount = totalValuesCount;
      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        // unpackedValuesIndex restarts at 0 and walks the new run as the writes consume ids.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }

  private int remainingToProduce() {
    // Gives the output room left; read, both write loops and every n cap stop at zero.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Reports the state of both the level stream and the id stream, passing a bit width of 1 for
    // levels and the id decoder's own width for ids.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
        unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }

}
