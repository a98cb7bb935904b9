/*
 * Decodes one dictionary-encoded page of a filtered timestamp column, streaming definition levels
 * and dictionary ids in step and writing only non-null rows whose id passed the precomputed
 * filter. Level blocks are either RLE runs or bit-packed groups, and ids come from a separate
 * decoder with the same two modes, so each write method switches on the id mode inside the level
 * mode. Decoding state lives in fields, so a block left half-used when the batch fills resumes on
 * the next read call. currentDelta is exchanged with the owning column reader through
 * setCurrentDelta and getCurrentDelta, and each written row stores it in deltas.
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

public class TimeStampMilliGtFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  /**
   * One byte per dictionary id; a value of 1 means that entry passes the filter.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  // Dictionary Ids decoders
  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  private int currentDLMode;
  private int totalDLCount;
  /**
   * Levels of the current block not yet consumed; zero makes read load the next block.
   */
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds the levels of one bit-packed block, walked by unpackedDLValuesIndex up to
   * unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null levels left in the current packed block, precomputed so that all-null stretches can
   * take a bulk path.
   */
  private int remainingNonNullCount;

  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current id block; zero makes readFromValuesDecoderIfRequired load the next
   * one.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last written row, counting both nulls and values rejected by the
   * filter.
   */
  protected int currentDelta;

  public TimeStampMilliGtFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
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
    // Construction fails if the page's values decoder has no dictionary id decoder.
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
  public void setMaxEvalCount(int maxEvalCount) {
    // The batch limit is fixed at construction and cannot be changed afterwards.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Returns the output index after this page's rows; the loop stops when the batch is full or
    // the page has no more blocks.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new level block is read only once the previous one is fully consumed, so partial
        // blocks survive across calls.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
            case RLEBPDecoder.MODE_RLE:
              // RLE
              readFromRLE();
              break;
            case RLEBPDecoder.MODE_PACKED:
              // Packed
              readFromPacked();
              break;
            default:
              throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          timer.count(this.currentDLMode, this.dlCount);
        }

        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: {
            // RLE
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            // Packed
            writeFromPacked();
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }
        timer.endBlock(currentDLMode);
      }
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Precompute the nonNullCount so that we can reduce branches during processing
    int nonNullCount = 0;
    // Levels here are 0 or 1, so summing them counts non-null entries; e.g. levels 1,0,1,1 give 3.
    for (int i = 0; i < this.totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (this.remainingNonNullCount > 0) {
        // There are some non-null entries in the decoder
        readFromValuesDecoderIfRequired();
        // n is capped by the levels left, the ids left and the room in the batch; e.g. 40 levels,
        // 25 ids and 100 free slots give n = 25.
        int n = Math.min(Math.min(this.dlCount, this.valuesCount), remainingToProduce());
        switch (this.currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // RLE
            boolean filterOnRLEValue = this.dictionaryFilterResults.getByte(this.rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, this.rleValuesValue, this.outputMutator);
            }

            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              // Only non-null levels use up an id from the run; nulls just add to the delta.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(this.dictionaryBuffer, offset, this.outputMutator, this.outputIndex);
                this.deltas.set(outputIndex, this.currentDelta);
                tracer.skippedRecords(this.currentDelta);
                this.currentDelta = 0;
                outputIndex++;
              } else {
                this.currentDelta++;
              }
              this.valuesCount -= dl;
            }
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            // Packed
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                remainingNonNullCount--;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                this.valuesCount--;
                if (this.dictionaryFilterResults.getByte(value) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, value, this.outputMutator);
                  ValueWriters.readWriteValue(this.dictionaryBuffer, offset, this.outputMutator, this.outputIndex);
                  this.deltas.set(outputIndex, this.currentDelta);
                  tracer.skippedRecords(this.currentDelta);
                  this.currentDelta = 0;
                  outputIndex++;
                } else {
                  this.currentDelta++;
                }
              } else {
                // Null row: no id is consumed, and only the delta grows.
                this.currentDelta++;
              }
            }
            break;
          }
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        this.dlCount -= n;
      } else {
        // All nulls, nothing to do just track the number of values processed for a non-null filter
        int n = Math.min(remainingToProduce(), this.dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        this.currentDelta += n;
        this.dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Neither counter may go negative after a pass.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(this.valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE run of nulls consumes no ids and writes nothing, so the whole run goes into the delta
    // at once regardless of batch space; e.g. a run of 50 nulls raises currentDelta by 50.
    if (this.rleDLValue == 0) {
      // This is just nulls
      this.currentDelta += this.dlCount;
      this.dlCount = 0;
      return;
    }

    while (this.dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // In a non-null RLE run, every level consumes one id, so levels and ids advance by the same
      // n.
      int n = Math.min(Math.min(this.dlCount, this.valuesCount), remainingToProduce());
      switch (this.currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // RLE
          // evaluate filter for the value -- if true then lookup value once and read into vector using mutator
          // or else just increment skip count
          boolean filterOnRLEValue = this.dictionaryFilterResults.getByte(this.rleValuesValue) == 1;
          int offset = 0;
          // Passing run: all n rows get the same value, and only the first can carry a nonzero
          // delta since it resets after each write; e.g. a delta of 4 with n = 3 yields deltas 4,
          // 0, 0.
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, this.rleValuesValue, this.outputMutator);
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(this.dictionaryBuffer, offset, this.outputMutator, this.outputIndex);
              this.deltas.set(outputIndex, this.currentDelta);
              tracer.skippedRecords(this.currentDelta);
              this.currentDelta = 0;
              outputIndex++;
            }
          } else {
            // Rejected run: all n rows are counted as skipped.
            this.currentDelta += n;
          }
          this.valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          // Packed
          // for each value, evaluate filter and read based on result
          for (int i = 0; i < n; i++) {
            // Each packed id is looked up in the filter bytes; only passing ids pay for the offset
            // lookup and value copy.
            final int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            this.valuesCount--;
            if (this.dictionaryFilterResults.getByte(dictionaryId) == 1) {
              int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, dictionaryId, this.outputMutator);
              ValueWriters.readWriteValue(this.dictionaryBuffer, offset, this.outputMutator, this.outputIndex);
              this.deltas.set(outputIndex, this.currentDelta);
              tracer.skippedRecords(this.currentDelta);
              this.currentDelta = 0;
              outputIndex++;
            } else {
              this.currentDelta ++;
            }
          }
          break;
        }
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
      this.dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(this.valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // Ids are loaded only when the current id block is spent, so an id block can span several
    // level blocks.
    if (valuesCount > 0) {
      return;
    }

    this.currentValuesMode = valuesDecoder.readHeader();
    this.totalValuesCount = valuesDecoder.getCount();
    this.valuesCount = totalValuesCount;

    switch (this.currentValuesMode) {
      case RLEBPDecoder.MODE_RLE:
        // RLE
        this.rleValuesValue = this.valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      case RLEBPDecoder.MODE_PACKED:
        // Packed
        valuesDecoder.unpack(unpackedValues);
        this.unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + this.currentValuesMode);
    }
  }

  /**
   * Returns the number of items remaining to be read until we have reached max eval count.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // Snapshot of both decoders' state for error reports; levels are reported with bit width 1.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", this.currentDLMode, this.totalDLCount, this.dlCount, this.rleDLValue, this.unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", this.currentValuesMode, this.totalValuesCount, this.valuesCount, this.rleValuesValue, this.unpackedValues, this.valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the block iterator is closed; the dictionary buffers are passed in and are not closed
    // here.
    AutoCloseables.close(this.pageBlockIterator);
  }
}
