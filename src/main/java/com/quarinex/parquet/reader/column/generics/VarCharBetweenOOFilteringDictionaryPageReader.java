/*
 * Decodes one dictionary-encoded varchar page for the range-filtering reader: it walks the dl
 * stream from the page block iterator and, for each entry with a dl of 1, takes the next
 * dictionary id from the id decoder, checks that id's precomputed filter byte and copies matching
 * strings from the dictionary buffer into the output. Both streams arrive as RLE or bit-packed
 * runs, and the fields below record the position in the current run of each, so read can stop
 * mid-run when the batch fills and resume on the next call. currentDelta counts rows not written,
 * nulls and rejected values alike; each written value stores it in deltas and resets it. The owner
 * must call setCurrentDelta before read and getCurrentDelta after.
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

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;

public class VarCharBetweenOOFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id, 1 when that entry passes the filter; it is indexed directly by
   * decoded ids.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  private RLEBPDecoder valuesDecoder;

  private int outputIndex;

  // definition level data of the current block
  private int currentDLMode;
  private int totalDLCount;
  /**
   * dl entries still unprocessed in the current run; zero makes read fetch the next block.
   */
  private int dlCount;
  // predecoded value
  private int rleDLValue;

  // predecoded values
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Count of dl values equal to 1 still ahead in the unpacked run; once it reaches zero the rest
   * of the run is handled without reading ids.
   */
  private int remainingNonNullCount;

  // previous values data.
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids still unconsumed in the current id run; a new run is read only when this reaches zero.
   */
  private int valuesCount;
  private int rleValuesValue;

  // predecoded values
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  protected int currentDelta;

  public VarCharBetweenOOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                       ArrowBuf dictionaryBuffer,
                                                       ArrowBuf dictionaryLookupBuffer,
                                                       ArrowBuf dictionaryFilterResults,
                                                       NullableVarCharVector output,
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
    // Fails at construction when the page offers no id decoder, rather than during read.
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
    // The batch size is fixed at construction for this reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    try {
      // Loops until the batch is full or the page has no blocks left; read returns the start index
      // unchanged only when the page is exhausted, which the owner takes as the end of the page.
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A partly consumed dl run is kept across read calls and only replaced once dlCount
        // reaches zero.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
            // all decoded
            break;
          }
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
      throw new RuntimeException(
          String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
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
    // dl values are 0 or 1 here, so the sum is the non-null count: unpacked values 1,0,1,1 give 3.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize
      && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();
        // n is bounded by dl entries left, ids left in the current run and room in the batch:
        // dlCount 8, valuesCount 3 and room 100 give n = 3.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: { // RLE
            final boolean filterOnRLEValue;

            // Since the values are RLE encoded, same value(dictionaryId) applies to all entries
            // No need to evaluate the filter for each entry.
            filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0; // offset of the value in the dictionary buffer
            if (filterOnRLEValue) {
              // The offset is only looked up when the value will actually be written.
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,
                rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex += 1;
              // A dl of 0 consumes no id, so remainingNonNullCount and valuesCount fall only for
              // entries with a dl of 1.
              remainingNonNullCount -= dl;
              if (dl == 1) {
                if (filterOnRLEValue) {
                  ValueWriters.readWriteValue(dictionaryBuffer,
                    offset, outputMutator, this.outputIndex);
                  this.deltas.set(this.outputIndex, this.currentDelta);
                  tracer.skippedRecords(this.currentDelta);
                  this.currentDelta = 0;
                  this.outputIndex++;
                } else {
                  this.currentDelta ++;
                }
              } else {
                this.currentDelta ++;
              }
              valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: // bit-packed
            // Ids are taken from the unpacked run in order, one per entry with a dl of 1.
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex += 1;
              if (dl == 1) {
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                if (dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,
                    value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer,
                    offset, outputMutator, this.outputIndex);
                  this.deltas.set(this.outputIndex, this.currentDelta);
                  tracer.skippedRecords(this.currentDelta);
                  this.currentDelta = 0;
                  this.outputIndex++;
                } else {
                  this.currentDelta ++;
                }
              } else {
                this.currentDelta ++;
              }
            }
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        // dlCount drops by every entry processed, null or not.
        dlCount -= n;
      } else {
        // All remaining entries in this run are nulls, so they are added to the delta in one step,
        // limited to the room left in the batch.
        int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          // we didn't get to read values before since there were no non-null entries.
          // make sure all dl's are zeroes
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        // Nulls only grow the delta: five nulls followed by a matching value give that value a
        // delta of 5.
        this.currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE run with dl 0 is entirely null, so the whole run is added to the delta without
    // reading any ids or using batch room.
    if (rleDLValue == 0) {
      this.currentDelta += this.dlCount;
      this.dlCount = 0;
      return;
    }
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // With a nonzero RLE dl every entry carries an id, so n is bounded by dlCount, valuesCount
      // and the room left.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: { // RLE
          final boolean filterOnRLEValue;

          // Since the values are RLE encoded, same value(dictionaryId) applies to all entries
          // No need to evaluate the filter for each entry.
          filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0; // offset of the value in the dictionary buffer
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,
              rleValuesValue, outputMutator);

            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer,
                offset, outputMutator, this.outputIndex);
              this.deltas.set(this.outputIndex, this.currentDelta);
              tracer.skippedRecords(this.currentDelta);
              this.currentDelta = 0;
              this.outputIndex++;
            }
          } else {
            // A rejected RLE id run is skipped in one step by adding its length to the delta.
            this.currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: { // bit-packed
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
            // Each unpacked id is checked against its own filter byte, since ids in a bit-packed
            // run can differ.
            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,
                dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer,
                offset, outputMutator, this.outputIndex);
              this.deltas.set(this.outputIndex, this.currentDelta);
              tracer.skippedRecords(this.currentDelta);
              this.currentDelta = 0;
              this.outputIndex++;
            } else {
              this.currentDelta ++;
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
    // The current id run is kept until all its ids are consumed, so runs can span several dl
    // blocks and read calls.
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
        // Refills unpackedValues with the new run and restarts the read position at zero.
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Room left in the batch; every write loop stops when this reaches zero.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Gives a snapshot of both run states for error reports; dl values are reported with a bit
    // width of 1, ids with the decoder's width.
    return ImmutableMap.<String, Object> builder()
        .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
        .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
            unpackedValues, valuesDecoder.getValueBitWidth()))
        .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed here; the dictionary buffers passed in are released by the
    // column reader.
    AutoCloseables.close(this.pageBlockIterator);
  }
}
