/*
 * Decodes a dictionary-encoded, nullable int column and keeps only the rows whose dictionary id
 * has byte 1 in dictionaryFilterResults. For each kept row it writes the value into output and
 * records in deltas how many rows were skipped before it. read takes definition-level blocks (RLE
 * or bit-packed) from pageBlockIterator, and for each non-null row it takes the next dictionary id
 * from valuesDecoder, whose own blocks are loaded only when the previous one runs out. All block
 * counters and currentDelta live in fields, so a later read call resumes in the middle of a block.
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

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;

public class IntLtFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * Receives, at each written output index, the number of source rows (nulls or rejected values)
   * skipped since the previous written row.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer;
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;

  private RLEBPDecoder valuesDecoder;
  private int outputIndex;

  // definition levels
  private int currentDLMode;
  private int totalDLCount;
  private int dlCount;
  private int rleDLValue;
  /**
   * Holds one unpacked bit-packed block of definition levels; only the first unpackedDLValuesSize
   * entries are valid for the current block.
   */
  private final int[] unpackedDLValues = new int[1016];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  /**
   * Number of 1s still unconsumed in the current packed definition-level block; when it reaches 0
   * the rest of the block is known to be null and is skipped in bulk.
   */
  private int remainingNonNullCount;

  // dictionary ids
  private int currentValuesMode;
  private int totalValuesCount;
  private int valuesCount;
  private int rleValuesValue;
  private final int[] unpackedValues = new int[1016];
  private int unpackedValuesIndex;

  /**
   * Running count of rows skipped since the last written value; it is reset to 0 whenever a value
   * is written, and it can carry across read calls.
   */
  protected int currentDelta;

  public IntLtFilteringDictionaryPageReader(
      PageBlockIterator pageBlockIterator,
      ArrowBuf dictionaryBuffer,
      ArrowBuf dictionaryLookupBuffer,
      ArrowBuf dictionaryFilterResults,
      NullableIntVector output,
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
    // Guava's checkNotNull fails at construction if the values decoder offers no dictionary-id
    // decoder, so a page that is not dictionary encoded is rejected early.
    this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
    this.tracer = tracer;
    this.deltas = deltas;
  }

  @Override
  public void setCurrentDelta(int delta) {
    currentDelta = delta;
  }

  @Override
  public int getCurrentDelta() {
    return this.currentDelta;
  }

  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    // Note: This method is not expected to be called on a filtered reader.
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  @Override
  public int read(int outputIndex) {
    // outputIndex advances only for kept rows, so one call may scan many rejected or null rows
    // before filling up to maxEvalCount.
    this.outputIndex = outputIndex;

    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();

        // A new definition-level block is read only after the previous one is fully consumed; when
        // no blocks remain, the loop ends and returns fewer rows than requested.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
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
          } else {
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

      return this.outputIndex;
    } catch (Exception e) {
      // Every failure, including the illegal-mode exceptions above, is rethrown with the column
      // description and the output index reached so far.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), this.outputIndex), e);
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
    // This sums the definition levels, which count as non-null markers here, so the loop below can
    // tell when only nulls remain.
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) {
        // non-null values remain in this block
        readFromValuesDecoderIfRequired();
        // n bounds the rows handled in this pass by the rows left in the DL block, the ids left in
        // the current id run, and the output capacity. Each row writes at most one value and uses
        // at most one id, so neither can overrun.
        int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // In an RLE id run every non-null row has the same id, so the filter byte and
            // dictionary offset are looked up once for the whole run.
            boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
            int offset = 0;

            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }

            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only rows with dl == 1 use an id from the run, so valuesCount and
              // remainingNonNullCount drop by dl rather than by 1.
              remainingNonNullCount -= dl;

              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                this.deltas.set(this.outputIndex, this.currentDelta);
                tracer.skippedRecords(this.currentDelta);
                this.currentDelta = 0;
                outputIndex++;
              } else {
                currentDelta++;
              }

              valuesCount -= dl;
            }
          }
          break;
          case RLEBPDecoder.MODE_PACKED:
            for (int i = 0; i < n; i++) {
              int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;

              // Null rows use no dictionary id, so unpackedValuesIndex advances only for non-null
              // rows. For example, with DLs [1,0,1] and ids [4,9], the ids are 4 and then 9.
              if (dl == 1) {
                --remainingNonNullCount;
                int value = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                --valuesCount;

                boolean filterOnValue = dictionaryFilterResults.getByte(value) == 1;

                if (filterOnValue) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                  ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                  this.deltas.set(this.outputIndex, this.currentDelta);
                  tracer.skippedRecords(this.currentDelta);
                  this.currentDelta = 0;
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
        // If capacity runs out first, n is smaller than dlCount, and the remaining nulls are
        // counted on the next call.
        int n = Math.min(remainingToProduce(), dlCount);

        // only nulls remain in this block
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; i++) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }

        currentDelta += n;
        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }

    // Guava's checkArgument guards the invariant that neither counter is driven negative by the
    // min-bounded passes above.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  private void writeFromRLE() throws IOException {
    // An RLE block of zeros is all nulls. It produces no output, so the whole block goes into
    // currentDelta regardless of the remaining capacity.
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // In an all-non-null block every row uses one id, so rows and ids advance together.
      int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = (dictionaryFilterResults.getByte(rleValuesValue) == 1);
          int offset = 0;

          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);

            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              this.deltas.set(this.outputIndex, this.currentDelta);
              tracer.skippedRecords(this.currentDelta);
              this.currentDelta = 0;
              outputIndex++;
            }
          } else {
            currentDelta += n;
          }

          // When the run's id is rejected, all n rows are skipped in one step without looking at
          // each row.
          valuesCount -= n;
        }
        break;
        case RLEBPDecoder.MODE_PACKED:
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            --valuesCount;

            boolean filterOnValue = dictionaryFilterResults.getByte(dictionaryId) == 1;

            if (filterOnValue) {
              int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              this.deltas.set(this.outputIndex, this.currentDelta);
              tracer.skippedRecords(this.currentDelta);
              this.currentDelta = 0;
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
    // A new id block is read only when the current one is exhausted, so a run can span several
    // definition-level blocks and several read calls.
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
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      default:
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
    }
  }

  private int remainingToProduce() {
    // This counts free output slots, not source rows; rejected rows never reduce it.
    return maxEvalCount - outputIndex;
  }

  @Override
  public Map<String, Object> getCurrentState() {
    final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    // Builds a diagnostic map of both decoders' positions. Definition levels are given bit width
    // 1, and dictionary ids use the decoder's own width.
    builder.putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1));
    builder.putAll(newRLEBPContext(
        "Dictionary Ids: ",
        currentValuesMode,
        totalValuesCount,
        valuesCount,
        rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()));

    return builder.build();
  }

  @Override
  public void close() throws Exception {
    // Only pageBlockIterator is closed here; the buffers and vectors passed in are not closed by
    // this reader.
    AutoCloseables.close(pageBlockIterator);
  }
}
