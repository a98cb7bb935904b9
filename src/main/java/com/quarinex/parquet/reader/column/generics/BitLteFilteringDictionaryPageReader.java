/*
 * Decodes one dictionary-encoded page of a boolean column, walking two run-length/bit-packed
 * streams together: definition levels (DL) and dictionary ids. For each row whose DL is 1 and
 * whose dictionary id has a filter-result byte of 1, it copies the dictionary value into output at
 * outputIndex and stores the skipped-row count in deltas. Every null or rejected row adds one to
 * currentDelta. The position within the current DL block and within the current id block is kept
 * in fields, so read can stop as soon as maxEvalCount is reached and resume on the next call. The
 * caller owns currentDelta, setting it before read and reading it back afterwards.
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

import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;

public class BitLteFilteringDictionaryPageReader extends PageReader {
  private final PageBlockIterator pageBlockIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  protected final SimpleIntVector deltas;

  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // Definition Levels Mode
  private int currentDLMode;
  /**
   * Size of the current DL block, while dlCount is how many of its rows are still unprocessed.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one unpacked bit-packed DL group; unpackedDLValuesIndex walks it in step with dlCount.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int remainingNonNullCount;// number of non-null values left in the current DL block

  // Values Mode
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Ids left in the current dictionary-id block; when it reaches 0,
   * readFromValuesDecoderIfRequired loads the next block.
   */
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Rows skipped since the last emitted value, including nulls, filtered-out rows and any count
   * carried in from earlier pages.
   */
  protected int currentDelta;

  public BitLteFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                           ArrowBuf dictionaryBuffer,
                                           ArrowBuf dictionaryLookupBuffer,
                                           ArrowBuf dictionaryFilterResults,
                                           NullableBitVector output,
                                           int maxEvalCount,
                                           SimpleIntVector deltas,
                                           Metrics.ColMetrics metrics,
                                           ColumnDecodingTracer tracer) {

    super();
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);


    // Dictionary pages carry their values as dictionary ids, so an id decoder must exist.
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
   * The output limit is fixed at construction and shared with the other fields, so changing it
   * afterwards is rejected.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Reading continues from the caller's output position; the returned index equals it when the
    // page is exhausted.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        this.timer.startBlock();

        // A new DL block is read only once the current one is fully used, which preserves a partly
        // consumed block across calls.
        if (dlCount == 0) {
          if (!pageBlockIterator.hasNextBlock()) {
            break;
          }

          this.currentDLMode = pageBlockIterator.readNextBlock();
          switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE:
            this.readFromRLE();
            break;
          case RLEBPDecoder.MODE_PACKED:
            this.readFromPacked();
            break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
          this.timer.count(currentDLMode, dlCount);
        }

        switch (currentDLMode) {
        case RLEBPDecoder.MODE_RLE:
          this.writeFromRLE();
          break;
        case RLEBPDecoder.MODE_PACKED:
          this.writeFromPacked();
          break;
        default:
          throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
        }

        this.timer.endBlock(currentDLMode);
      }
      // The caller compares this with startOutputIndex to tell an exhausted page from one that
      // filled the batch.
      return outputIndex;
    } catch (Exception e) {
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
  }

  private void readFromRLE() {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    // unpack fills unpackedDLValues and returns how many levels it decoded.
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    int nonNullCount = 0;
    // Summing levels counts non-null rows because this class treats DL 1 as non-null and 0 as
    // null; for example, levels 1, 0, 1, 1 give 3.
    for(int i = 0; i < totalDLCount; ++i) {
      nonNullCount += unpackedDLValues[i];
    }
    this.remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {

    while ((unpackedDLValuesIndex < unpackedDLValuesSize) && (remainingToProduce() > 0)) {
      // Without any non-null rows left in the block, no dictionary ids are consumed, so the values
      // decoder is not touched.
      if(remainingNonNullCount > 0) {
        readFromValuesDecoderIfRequired();

        // n counts DL entries. Each entry consumes at most one id, so bounding by valuesCount
        // keeps the id block from overrunning; for example, dlCount 8, valuesCount 3 and room 100
        // give n = 3.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // get a flag indicating whether the rle value passes the filter
            boolean filterOnRLEValue = (this.dictionaryFilterResults.getByte(rleValuesValue) == 1) ? true : false;
            // perf optimization - get the dictionary value referenced by the rle value if it passes the filter
            int offset = 0;
            if(filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, rleValuesValue, this.outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              // dl is 0 or 1, so subtracting it counts down only the non-null rows.
              remainingNonNullCount -= dl;
              if(dl == 1 && filterOnRLEValue) {// process further only if this value is non-null and passes the filter condition
                // copy the dictionary value to the output buffer location indicated by this.outputIndex
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                // The delta is stored before being reset, so each output slot records the rows
                // skipped just before it.
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                ++outputIndex;
              }else{
                // A null row and a row whose value fails the filter both count as skipped.
                ++currentDelta;
              }
              // Only non-null rows consume an id from the RLE run.
              valuesCount -= dl;
            }
            break;
          }

          case RLEBPDecoder.MODE_PACKED:

            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              ++unpackedDLValuesIndex;
              if (dl == 1) {
                --remainingNonNullCount;
                // In packed id mode, each non-null row takes the next unpacked id, which is
                // bounds-checked before indexing the filter results.
                final int value = checkedDictionaryId(unpackedValues[unpackedValuesIndex]);
                ++unpackedValuesIndex;
                --valuesCount;
                // get the flag indicating whether the dictionary entry identified by "value" passes the filter
                if(this.dictionaryFilterResults.getByte(value) == 1) {
                  // perf optimization - get the dictionary value corresponding to "value" if it passes the filter above
                  int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, value, this.outputMutator);
                  // copy the dictionary value to the output buffer location indicated by "outputIndex"
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  deltas.set(outputIndex, currentDelta);
                  tracer.skippedRecords(currentDelta);
                  currentDelta = 0;
                  ++outputIndex;
                }else {
                  ++currentDelta;
                }
              }else {
                ++currentDelta;// for null values
              }
            }

            break;

          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        // The DL entries processed above are all removed from the block together.
        dlCount -= n;
      }else{ // only null values remain in this block; they are skipped
        // Only nulls remain, so up to the output room of them are skipped at once without decoding
        // values.
        final int n = Math.min(this.remainingToProduce(), this.dlCount);

        // The per-entry check runs only with assertions on, to confirm the non-null count is
        // really exhausted.
        if (AssertionUtil.ASSERT_ENABLED) {
          for(int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        this.currentDelta += n;
        this.dlCount -= n;
        this.unpackedDLValuesIndex += n;
      }
    }

    // A negative count would mean more entries were consumed than the block held.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }


  private void writeFromRLE() throws IOException {
    // An RLE DL run of 0 is an all-null run, so every row is skipped at once and no ids are
    // consumed, whatever the output room.
    if (this.rleDLValue == 0) {
      this.currentDelta += dlCount;
      this.dlCount = 0;
      return;
    }

    // In an RLE run of non-null rows, every row consumes one id, so n is both a row count and an
    // id count.
    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();

      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          // Every row of an RLE id run has the same id, so the filter byte and dictionary offset
          // are looked up once for the whole stretch.
          boolean filterOnRLEValue = (this.dictionaryFilterResults.getByte(rleValuesValue) == 1) ? true : false;
          int offset = 0;
          if(filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, rleValuesValue, this.outputMutator);
            for(int i = 0; i < n; ++i) {
              // copy the dictionary value to the output buffer location indicated by this.outputIndex
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }
          }else{
            // The whole stretch fails the filter, so all n rows are added to the skip count.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }

        case RLEBPDecoder.MODE_PACKED:
          // read the dictionary index from the values decoder

          for (int i = 0; i < n; i++) {
            int dictionaryId = checkedDictionaryId(unpackedValues[unpackedValuesIndex]);
            ++unpackedValuesIndex;
            valuesCount--;
            // get the flag indicating whether the dictionary entry identified by "value" passes the filter
            if(this.dictionaryFilterResults.getByte(dictionaryId) == 1) {
              // perf optimization - get the dictionary value corresponding to "value" if it passes the filter above
              int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, dictionaryId, this.outputMutator);
              // copy the dictionary value to the output buffer location indicated by "outputIndex"
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              ++outputIndex;
            }else{
              ++currentDelta;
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
   * A new id block is read only when the current one is used up, so a run can span several DL
   * blocks and calls.
   */
  private void readFromValuesDecoderIfRequired() throws IOException {
    if (valuesCount > 0) {
      return;
    }

    currentValuesMode = valuesDecoder.readHeader();
    totalValuesCount = valuesDecoder.getCount();
    valuesCount = totalValuesCount;
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        // An RLE id is checked once here, while packed ids are checked as each one is used.
        rleValuesValue = checkedDictionaryId(valuesDecoder.getRLEValue());
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // Space left in output for this batch; every loop stops when it reaches 0.
    return maxEvalCount - outputIndex;
  }

  private int checkedDictionaryId(int dictionaryId) {
    // Ids are bounds-checked against the filter-results capacity, one byte per dictionary entry;
    // for example, with capacity 4, id 4 throws.
    if (dictionaryId < 0 || dictionaryId >= dictionaryFilterResults.capacity()) {
      throw new IllegalStateException("Dictionary id " + dictionaryId + " is outside the dictionary of size "
        + dictionaryFilterResults.capacity());
    }
    return dictionaryId;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    // DL values are reported with bit width 1, and dictionary ids with the decoder's own bit
    // width.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed; the dictionary buffers are passed in and shared
    // across pages, so they are not released here.
    AutoCloseables.close(pageBlockIterator);
  }
}
