/*
 * Decodes a dictionary-encoded variable-length string column block by block and keeps only the
 * rows whose dictionary id has a 1 in a filter result buffer, copying the matching dictionary
 * entries into the output vector. read loops: when the current definition-level block is used up
 * it fetches the next one from the page block iterator, then hands it to writeFromRLE or
 * writeFromPacked, which pull dictionary ids from the id decoder as needed. All decoding positions
 * live in fields, so a block or id run left half consumed when the output limit is reached resumes
 * on the next read call. For each emitted row, deltas stores how many rows were skipped before it.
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

public class VarCharLtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  /**
   * Exclusive upper bound on outputIndex; read stops producing once outputIndex reaches it.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each output row, the number of input rows skipped since the previous emitted row, set at
   * outputIndex as rows are written.
   */
  protected final SimpleIntVector deltas;

  // dictionary values, their offset lookup, and the filter result (1 = match) per dictionary id
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;

  private final ColumnDecodingTracer tracer;

  /**
   * Decoder for the dictionary id runs that follow the definition levels; obtained once in the
   * constructor.
   */
  private RLEBPDecoder valuesDecoder;
  /**
   * Next free slot in output and deltas during read; also the value read returns.
   */
  private int outputIndex;

  // DL
  private int currentDLMode;
  /**
   * Size of the current DL block as read; dlCount counts down from it as levels are consumed.
   */
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Levels of the current packed DL block, read through unpackedDLValuesIndex up to
   * unpackedDLValuesSize.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Non-null levels not yet consumed in the current packed block, so that a block whose remaining
   * levels are all null is skipped without reading a new id run header.
   */
  private int remainingNonNullCount;

  // Values
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  /**
   * Dictionary id repeated by the current RLE id run.
   */
  private int rleValuesValue;
  /**
   * Ids of the current packed id run, read through unpackedValuesIndex.
   */
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * The delta value between last seen and currently required.
   */
  protected int currentDelta;

  public VarCharLtFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryLookupBuffer,
    ArrowBuf dictionaryFilterResults,
    NullableVarCharVector output,
    int maxEvalCount,
    SimpleIntVector deltas,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer
  ) {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryLookupBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction with a NullPointerException when the values decoder supplies no
    // dictionary id decoder, since every id read goes through it.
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
    // The output limit is fixed at construction for this reader, so changing it is rejected.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int startOutputIndex) {
    // Writing starts at the caller's index, while decoding positions and currentDelta carry over
    // from the previous call.
    this.outputIndex = startOutputIndex;
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        //check if current count reach 0
        if (dlCount == 0) {
          // A new DL block is read only once the previous one is fully consumed; when the iterator
          // is exhausted the loop ends early and fewer rows than requested are returned.
          if (pageBlockIterator.hasNextBlock()) {
            this.currentDLMode = pageBlockIterator.readNextBlock();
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
            // Now the dlCount has been initialized with the pageBlockRecordCount
          } else {
            // no more pageBlocks
            break;
          }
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
      // Any failure, including the precondition checks in the write methods, is rethrown with the
      // column description and the output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
    }
    // Exclusive end of the rows written, e.g. starting at 10 with three matches returns 13.
    return outputIndex;
  }

  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.getCount();
    this.dlCount = totalDLCount;
    this.rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  private void readFromPacked() throws IOException {
    //the decoder tells us the block size here
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    this.totalDLCount = dlDecoder.unpack(unpackedDLValues);

    //number of decoded definition values
    this.dlCount = totalDLCount;
    this.unpackedDLValuesSize = dlCount;
    this.unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    //count the non-null values in this block
    int nonNullCount = 0;
    // Levels are summed as 0 or 1, so the sum is the count of non-null rows, e.g. [1,0,1,1] gives
    // 3.
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    // Stops at the end of the block or when the output is full; the remaining levels stay for the
    // next call.
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        //decode dictionaryId ahead
        readFromValuesDecoderIfRequired();

        // n is bounded by the ids left in the current run as well as by the levels left and the
        // output room, so one pass never reads past an id run; the RLE case walks n levels but
        // consumes only the non-null ones, so valuesCount cannot drop below zero.
        final int toConsume = Math.min(dlCount, valuesCount);
        final int n = Math.min(toConsume, remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // One filter lookup and one offset lookup serve the whole run, since every non-null
            // row in it carries the same id.
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(
                  dictionaryLookupBuffer,
                  rleValuesValue,
                  outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                // Records how many rows were skipped before this one, then resets the counter;
                // e.g. match, miss, null, match gives deltas 0 and 2 when currentDelta starts at
                // 0.
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
              } else {
                // Nulls and filtered-out rows both count as skipped.
                currentDelta++;
              }
              valuesCount -= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              //not null value
              if (dl == 1) {
                remainingNonNullCount--;
                //deal with dictionaryId ahead
                final int dictionaryId = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                valuesCount--;
                final boolean filterOnOffsetValue = dictionaryFilterResults.getByte(dictionaryId) == 1;
                if (filterOnOffsetValue) {
                  final int offset = DictionaryUtils.getDictionaryValueOffset(
                      dictionaryLookupBuffer,
                      dictionaryId,
                      outputMutator);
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
          }
          break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      } else {
        //no dictionaryId element
        // Only null levels remain in this block. They are skipped in bulk, and no run header is
        // read from the values decoder. The assertion checks that each level is 0.
        final int n = Math.min(remainingToProduce(), dlCount);
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
          }
        }
        // Each skipped null adds one to the skip count carried to the next emitted row.
        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // A negative count would mean more levels or ids were consumed than the block held; this fails
    // the read.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // A non-zero level for the whole run means every row in it is non-null and needs an id.
    if (rleDLValue != 0) {
      while (dlCount > 0 && remainingToProduce() > 0) {
        //decode dictionary id ahead
        readFromValuesDecoderIfRequired();

        final int toConsume = Math.min(dlCount, valuesCount);
        final int n = Math.min(toConsume, remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            // When the run's id passes, the same entry is written n times; otherwise all n rows
            // are skipped at once.
            if (filterOnRLEValue) {
              final int offset = DictionaryUtils.getDictionaryValueOffset(
                  dictionaryLookupBuffer,
                  rleValuesValue,
                  outputMutator);
              for (int i = 0; i < n; i++) {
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
          }
          break;
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n;) {
              final int dictionaryId = unpackedValues[unpackedValuesIndex];
              unpackedValuesIndex++;
              valuesCount--;
              final boolean filterOnOffsetValue = dictionaryFilterResults.getByte(dictionaryId) == 1;
              if (filterOnOffsetValue) {
                final int offset = DictionaryUtils.getDictionaryValueOffset(
                    dictionaryLookupBuffer,
                    dictionaryId,
                    outputMutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                deltas.set(outputIndex, currentDelta);
                tracer.skippedRecords(currentDelta);
                currentDelta = 0;
                outputIndex++;
                i++;
              } else {
                currentDelta++;
                i++;
              }
            }
          }
          break;
          default:
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
        dlCount -= n;
      }
    } else {
      //no dictionaryId element
      currentDelta += dlCount;
      dlCount = 0;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void readFromValuesDecoderIfRequired() throws IOException {
    // A new id run header is read only when the current run is used up; valuesCount holds the ids
    // left in it.
    if (valuesCount > 0) {
      return;
    }
    this.currentValuesMode = valuesDecoder.readHeader();
    this.totalValuesCount = valuesDecoder.getCount();
    this.valuesCount = totalValuesCount;

    //update values decoding status
    switch (currentValuesMode) {
      case RLEBPDecoder.MODE_RLE: {
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
      }
      break;
      case RLEBPDecoder.MODE_PACKED: {
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
      }
      break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  /**
   * Output slots still available; zero or less ends the write loops.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }


  @Override
  public Map<String, Object> getCurrentState() {
    // Reports DL state with bit width 1 alongside the id run state, for diagnostics.
    return ImmutableMap.<String, Object>builder()
      .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
      .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
      .build();
  }

  @Override
  public void close() throws Exception {
    // Only the page block iterator is closed here; the buffers and vectors passed in are not.
    AutoCloseables.close(pageBlockIterator);
  }
}
