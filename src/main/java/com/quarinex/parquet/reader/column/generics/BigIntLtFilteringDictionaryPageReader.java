/*
 * Reads a dictionary-encoded 64-bit integer column page by page and keeps only the rows whose
 * dictionary id is marked as passing in a per-id result buffer, copying each matching dictionary
 * value into the output vector. read pulls definition-level runs from the page block iterator. A
 * run is either one repeated level (RLE) or an unpacked array (bit-packed), and each run is walked
 * together with dictionary-id runs from a separate decoder that is refilled only when its current
 * run is used up. Each written row records in deltas how many rows were skipped before it (nulls
 * or filtered out), tracked in currentDelta, which can be carried in and out across calls.
 * Decoding positions live in fields, so a read that stops at maxEvalCount resumes mid-run on the
 * next call.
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

public class BigIntLtFilteringDictionaryPageReader extends PageReader {
  //////////////////////////////////////////
  // All fields are to be passed in by our caller
  private final PageBlockIterator pageBlockIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  /**
   * Output index at which read stops; it stays fixed for the reader's lifetime because
   * setMaxEvalCount is rejected.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each written output row, the number of input rows skipped just before it.
   */
  protected final SimpleIntVector deltas;

  // The dictionary for this column
  private final ArrowBuf dictionaryBuffer;

  /**
   * Maps a dictionary id to the position of its value in dictionaryBuffer through
   * DictionaryUtils.getDictionaryValueOffset.
   */
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a byte of 1 lets rows with that id through, and any other value
   * drops them.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  /////////////////////////////////////////////////////////////////
  // these are mutated as we are reading and decoding

  // Our values decoder
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  /**
   * Mode of the current definition-level run; it decides whether writeFromRLE or writeFromPacked
   * consumes the run.
   */
  private int currentDLMode;
  private int totalDLCount;
  /**
   * Definition levels of the current run not yet consumed; when it reaches zero, read fetches the
   * next run.
   */
  private int dlCount;
  private int rleDLValue;

  /**
   * Receives one unpacked bit-packed definition-level run; only the first unpackedDLValuesSize
   * entries are valid.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;

  /**
   * Count of 1s left among the unconsumed entries of the current bit-packed run; at zero the rest
   * of the run is nulls and no dictionary ids are decoded for it.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current id run; at zero, readFromValuesDecoderIfRequired reads the
   * next run header.
   */
  private int valuesCount;
  private int rleValuesValue;
  /**
   * Receives one unpacked bit-packed run of dictionary ids, consumed from unpackedValuesIndex
   * onward.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written row; it is reset to 0 each time a row is written.
   */
  protected int currentDelta;

  //////////////////////////////////////////////////////////////////

  public BigIntLtFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                               ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults,
                                               NullableBigIntVector output, int maxEvalCount, SimpleIntVector deltas,
                                               Metrics.ColMetrics colMetrics, ColumnDecodingTracer tracer) {
    // Dictionary ids come from the values decoder's dictionary-id decoder, and checkNotNull fails
    // construction if that decoder is absent.
    super();

    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(colMetrics);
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
    // maxEvalCount is final here, so changing it after construction is refused.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Writes passing rows from startOutputIndex onward and returns the next free output index, so
   * the difference is the number of rows produced in this call.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition-level run is fetched only after the previous one is fully consumed, so
        // a run cut short by maxEvalCount resumes where it stopped.
        if (this.dlCount == 0) {
          if (!this.pageBlockIterator.hasNextBlock()) {
            break;
          }
          currentDLMode = pageBlockIterator.readNextBlock();

          switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: // RLE
            readFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            readFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }

          timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          writeFromRLE();
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          writeFromPacked();
          break;
        default:
        throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        timer.endBlock(currentDLMode);
      }

      return this.outputIndex;
    } catch (Exception e) {
      // Any failure, including the illegal-mode exceptions, is rethrown with the column
      // description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(this.output.getField()), this.outputIndex), e);
    }
  }

  /**
   * An RLE run repeats the single level rleDLValue for totalDLCount rows, so nothing is unpacked.
   */
  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();

    this.tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();

    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = this.dlCount;
    this.unpackedDLValuesIndex = 0;

    this.tracer.dlBPackedBlockRead(totalDLCount, this.unpackedDLValues);

    // number of non null ones
    int nonNullCount = 0;
    // With levels of 0 or 1, the sum is the number of non-null rows in the run; for example,
    // levels [1,0,1,1] give 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks the unpacked definition levels and uses a dictionary id only for a level of 1, testing
   * it against dictionaryFilterResults. Example: levels [1,0,1], ids [5,7], id 5 passing and 7
   * not, currentDelta 0: row 0 is written with delta 0, the null raises currentDelta to 1, id 7
   * raises it to 2, and the next written row records 2.
   */
  private void writeFromPacked() throws IOException {
    // NOTE ON HOW ROW NUMBERS ARE TRACKED.
    // For every null, we keep on increasing the deltas as an array contains only non-null values
    // Likewise, we maintain a currentDelta variable and start with that many delta
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {

        // get some new values and dictionary ids
        readFromValuesDecoderIfRequired();

        // The step is bounded by the remaining levels, the ids left in the current id run and the
        // output room, so neither run is overrun.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: // RLE
          // In an RLE id run every non-null row carries the same id, so the filter result and the
          // dictionary offset are looked up once for the whole step.
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
          }
          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            // Subtracting the level lowers the non-null and id counts only for non-null rows,
            // because nulls carry no dictionary id.
            remainingNonNullCount -= dl;
            if (dl == 1 && filterOnRLEValue) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            } else {
              // increment row
              currentDelta++;
            }
            valuesCount -= dl;
          }
          break;
        case RLEBPDecoder.MODE_PACKED: // bit-packed
          for (int i = 0; i < n; i++) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            if (dl == 1) {
              remainingNonNullCount--;
              int value = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              if (dictionaryFilterResults.getByte(value) == 1) {
                offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // increment row
                currentDelta++;
              }
            } else {
              // increment row delta
              currentDelta++;
            }
          }
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // Both branches consume exactly n levels, which keeps dlCount in step with
        // unpackedDLValuesIndex.
        dlCount -= n;
      } else {
        //**** special case: all nulls
        int  n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i=0; i<n; i++) {
            assert(unpackedDLValues[unpackedDLValuesIndex + i]==0);
          }
        }

        // With no non-null rows left, the remaining levels are all 0 (checked by assertions when
        // enabled) and are skipped in bulk by adding them to currentDelta.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // A negative count would mean a run was consumed past its end.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * For an RLE definition-level run, level 0 means the whole run is null and only adds to
   * currentDelta; otherwise every row is non-null and consumes one dictionary id.
   */
  private void writeFromRLE() throws IOException {
    // special case: all nulls
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      // we have dl and we need some updated values
      readFromValuesDecoderIfRequired();

      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: // RLE
        // The filter is evaluated once per RLE id run: a passing id writes the same dictionary
        // value n times, and a failing one skips n rows at once.
        boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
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
          // increment row
          currentDelta += n;
        }
        valuesCount -= n;
        break;
      case RLEBPDecoder.MODE_PACKED: // bit-packed
        // In a bit-packed id run each id is tested on its own, so written and skipped rows can
        // alternate within one step.
        for (int i = 0; i < n; i++) {
          int dictId = unpackedValues[unpackedValuesIndex];
          unpackedValuesIndex++;
          valuesCount--;
          if (dictionaryFilterResults.getByte(dictId) == 1) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictId, outputMutator);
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

  /**
   * Reads the next dictionary-id run header only once the current run is exhausted, leaving a
   * partly used run in place. An RLE run keeps its single id in rleValuesValue, while a bit-packed
   * run is unpacked into unpackedValues with the index restarted at 0.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
    case RLEBPDecoder.MODE_RLE: // RLE
      rleValuesValue = valuesDecoder.getRLEValue();
      tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      break;
    case RLEBPDecoder.MODE_PACKED: // bit-packed
      valuesDecoder.unpack(unpackedValues);
      unpackedValuesIndex = 0;
      tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      break;
    default:
      throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Output slots left before maxEvalCount; every write loop stops when this reaches zero.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Diagnostic snapshot of both decoders' run state; levels are reported with a bit width of 1,
   * and dictionary ids with the decoder's own width.
   */
  @Override
  public Map<String, Object> getCurrentState() {
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }


  /**
   * Only the page block iterator is closed; the dictionary buffers and vectors passed in are not
   * released here.
   */
  @Override
  public void close() throws Exception {
    AutoCloseables.close(this.pageBlockIterator);
  }
}
