/*
 * Reads a dictionary-encoded, optional date-milli column and copies into the output vector only
 * the rows whose dictionary id is marked as passing in a precomputed per-id result buffer. read()
 * pulls definition-level blocks from the page block iterator. For each non-null row it draws a
 * dictionary id from a second RLE/bit-packed decoder. Either decoder can be mid-block when read()
 * returns, so their counters persist across calls. Each accepted row's value is copied from the
 * dictionary buffer, and the deltas vector records how many input rows were skipped before it.
 * currentDelta holds that running count, and a caller may seed it or read it back.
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

/**
 * Filtering page reader for optional columns with Dictionary encoding.
 */
public class DateMilliLteFilteringDictionaryPageReader extends PageReader {

  private final PageBlockIterator pageBlockIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  /**
   * Output index at which read() stops; remainingToProduce() is measured against this absolute
   * index, not against the rows produced in one call.
   */
  private final int maxEvalCount;
  private final ReaderTimer timer;
  /**
   * For each accepted output row, the number of input rows (nulls or rejected values) skipped
   * since the previous accepted row.
   */
  protected final SimpleIntVector deltas;
  private final ArrowBuf dictionaryBuffer;
  private final ArrowBuf dictionaryLookupBuffer; // maps dictionary indices to byte offsets
  /**
   * One byte per dictionary id; only the value 1 counts as passing, so the buffer must cover every
   * id the values decoder can produce.
   */
  private final ArrowBuf dictionaryFilterResults;
  private final ColumnDecodingTracer tracer;
  /**
   * Dictionary id decoder obtained once at construction; it keeps its own block position
   * independently of the definition-level decoder.
   */
  private RLEBPDecoder valuesDecoder;
  /**
   * Next output slot; set from startOutputIndex on each read() and returned as the new end.
   */
  private int outputIndex;

  // Definition level decoding variables
  private int currentDLMode;
  /**
   * Size of the current definition-level block; dlCount counts down from it as rows are consumed.
   */
  private int totalDLCount;
  private int dlCount;
  /**
   * Definition level repeated across the current RLE block; 0 means the whole run is null.
   */
  private int rleDLValue;
  /**
   * Filled by unpack() with one bit-packed block of definition levels; only the first
   * unpackedDLValuesSize entries are valid.
   */
  private final int[] unpackedDLValues = new int[512 * 2 - 8];
  private int unpackedDLValuesSize;
  private int unpackedDLValuesIndex;
  private int remainingNonNullCount; // number remaining non-null rows. Used to skip past null rows quickly.

  // Dictionary id decoding variables
  private int currentValuesMode;
  private int totalValuesCount;
  /**
   * Dictionary ids left in the current values block; when it reaches zero,
   * readFromValuesDecoderIfRequired() fetches the next header.
   */
  private int valuesCount;
  /**
   * Dictionary id repeated for every row of the current RLE values run.
   */
  private int rleValuesValue;
  private final int[] unpackedValues = new int[512 * 2 - 8];
  /**
   * Read position in unpackedValues, advanced once for each non-null row.
   */
  private int unpackedValuesIndex;
  /**
   * Rows skipped since the last accepted row; it carries across blocks and read() calls until the
   * next accepted row stores it in deltas and resets it.
   */
  protected int currentDelta;


  /**
   * Create a PageReader.
   *
   * @param pageBlockIterator PageBlockIterator
   * @param dictionaryBuffer Buffer from decoded dictionary
   * @param dictionaryIdToOffsetBuffer Buffer mapping dictionary id to offset of the value in the dictionaryBuffer
   * @param dictionaryFilterResults buffer where each entry represents whether the dictionary value passes the filter condition
   * @param output NullableDateMilliVector where output will be written
   */
  public DateMilliLteFilteringDictionaryPageReader(
    PageBlockIterator pageBlockIterator,
    ArrowBuf dictionaryBuffer,
    ArrowBuf dictionaryIdToOffsetBuffer,
    ArrowBuf dictionaryFilterResults,
    NullableDateMilliVector output,
    int maxEvalCount,
    SimpleIntVector deltas,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer)
  {
    this.pageBlockIterator = pageBlockIterator;
    this.dictionaryBuffer = dictionaryBuffer;
    this.dictionaryLookupBuffer = dictionaryIdToOffsetBuffer;
    this.dictionaryFilterResults = dictionaryFilterResults;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.timer = new ReaderTimer(metrics);
    // Fails at construction if the iterator's values decoder supplies no dictionary id decoder.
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
   * The evaluation limit is fixed at construction; this reader rejects any attempt to change it.
   */
  @Override
  public void setMaxEvalCount(int maxEvalCount) {
    throw new UnsupportedOperationException("not expected to call this for filtered reader");
  }

  /**
   * Decodes until maxEvalCount is reached or the page has no more definition-level blocks, and
   * returns the output index reached.
   */
  @Override
  public int read(int startOutputIndex) {
    this.outputIndex = startOutputIndex;
    // Decode
    try {
      while (remainingToProduce() > 0) {
        timer.startBlock();
        // A new definition-level block is read only after the previous one is fully consumed, so
        // one block can span several read() calls.
        if (dlCount == 0) {
          if (pageBlockIterator.hasNextBlock()) {
            currentDLMode = pageBlockIterator.readNextBlock();
            switch (currentDLMode) {
              case RLEBPDecoder.MODE_RLE: {
                readFromRLE();
                break;
              }
              case RLEBPDecoder.MODE_PACKED: {
                readFromPacked();
                break;
              }
              default: {
                throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
              }
            }
            timer.count(currentDLMode, dlCount);
          } else {
            // Page exhausted: return with an output index below maxEvalCount.
            break;
          }
        }
        // At this point, dlCount > 0
        switch (currentDLMode) {
          case RLEBPDecoder.MODE_RLE: {
            writeFromRLE();
            break;
          }
          case RLEBPDecoder.MODE_PACKED: {
            writeFromPacked();
            break;
          }
          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
          }
        }
        timer.endBlock(currentDLMode);
      }
    } catch (Exception e) {
      // Any failure, including an illegal mode, is rethrown with the column description and the
      // output index reached.
      throw new RuntimeException(String.format("Error decoding column %s at index %d.",
          Describer.describe(output.getField()), outputIndex), e);
    }
    return outputIndex;
  }

  /**
   * An RLE block only supplies a count and one repeated level; nothing is unpacked.
   */
  private void readFromRLE() {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.getCount();
    dlCount = totalDLCount;
    rleDLValue = dlDecoder.getRLEValue();
    tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
  }

  /**
   * Unpacks the block and sums its levels, so writeFromPacked() can tell when only nulls remain
   * and skip them without reading ids.
   */
  private void readFromPacked() throws IOException {
    RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
    totalDLCount = dlDecoder.unpack(unpackedDLValues);
    dlCount = totalDLCount;
    unpackedDLValuesSize = dlCount;
    unpackedDLValuesIndex = 0;
    tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

    // Optimization to avoid iterating over definition levels unnecessarily in case of null values
    int nonNullCount = 0;
    for (int i = 0; i < totalDLCount; i++) {
      nonNullCount += unpackedDLValues[i];
    }
    remainingNonNullCount = nonNullCount;
  }

  /**
   * Walks the unpacked levels and draws a dictionary id for each non-null row. Example: levels
   * [1,0,1,1], packed ids [3,5,3], only id 3 passing, currentDelta 0 at output 0. Id 3 is written
   * to slot 0 with delta 0. The null raises currentDelta to 1, and id 5 is rejected, raising it to
   * 2. The last id 3 is written to slot 1 with delta 2.
   */
  private void writeFromPacked() throws IOException {
    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
      if (remainingNonNullCount > 0) { // optimization
        readFromValuesDecoderIfRequired();
        // n is capped by the ids left in the values block; nulls consume no id, so fewer than n
        // ids may actually be used in a batch.
        final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
        switch (currentValuesMode) {
          case RLEBPDecoder.MODE_RLE: {
            // Every row in an RLE id run carries the same id, so the filter check and dictionary
            // offset are computed once for the batch.
            boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
            int offset = 0;
            if (filterOnRLEValue) {
              offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            }
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              // Only rows with level 1 reduce remainingNonNullCount and valuesCount, so nulls
              // never consume a dictionary id.
              remainingNonNullCount -= dl;
              if (dl == 1 && filterOnRLEValue) {
                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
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
          case RLEBPDecoder.MODE_PACKED: {
            for (int i = 0; i < n; i++) {
              final int dl = unpackedDLValues[unpackedDLValuesIndex];
              unpackedDLValuesIndex++;
              if (dl == 1) {
                --remainingNonNullCount;
                final int v = unpackedValues[unpackedValuesIndex];
                unpackedValuesIndex++;
                --valuesCount;
                if (dictionaryFilterResults.getByte(v) == 1) {
                  int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, v, outputMutator);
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
          }
          default: {
            throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
          }
        }

        // dlCount is reduced once per batch because the loops index unpackedDLValues directly
        // instead of counting down.
        dlCount -= n;

      } else {
        // Only nulls remain in this block: they are added to currentDelta in bulk without touching
        // the values decoder.
        final int n = Math.min(remainingToProduce(), dlCount);
        // With assertions enabled, confirms that every level skipped here is 0.
        if (AssertionUtil.ASSERT_ENABLED) {
          for (int i = 0; i < n; ++i) {
            assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
          }
        }
        currentDelta += n;

        dlCount -= n;
        unpackedDLValuesIndex += n;
      }
    }
    // Guards that neither counter was driven below zero by the batch arithmetic.
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }

  /**
   * Handles an RLE definition-level run. A null run is added whole to currentDelta. Otherwise
   * every row is non-null and consumes one dictionary id.
   */
  private void writeFromRLE() throws IOException {
    if (rleDLValue == 0) {
      currentDelta += dlCount;
      dlCount = 0;
      return;
    }

    while (dlCount > 0 && remainingToProduce() > 0) {
      readFromValuesDecoderIfRequired();
      // Each batch stays within both the definition-level run and the current id block; a spent id
      // block is replaced first.
      final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
      switch (currentValuesMode) {
        case RLEBPDecoder.MODE_RLE: {
          boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
          int offset = 0;
          if (filterOnRLEValue) {
            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
            // For an accepted RLE id run, the same value is written n times; only the first row
            // gets the pending delta and the rest get 0.
            for (int i = 0; i < n; i++) {
              ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
              deltas.set(outputIndex, currentDelta);
              tracer.skippedRecords(currentDelta);
              currentDelta = 0;
              outputIndex++;
            }
          } else {
            // For a rejected run, all n rows are skipped at once.
            currentDelta += n;
          }
          valuesCount -= n;
          break;
        }
        case RLEBPDecoder.MODE_PACKED: {
          for (int i = 0; i < n; i++) {
            int dictionaryId = unpackedValues[unpackedValuesIndex];
            unpackedValuesIndex++;
            valuesCount--;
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
        }
        default: {
          throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
      }

      dlCount -= n;
    }
    Preconditions.checkArgument(dlCount >= 0);
    Preconditions.checkArgument(valuesCount >= 0);
  }


  /**
   * Reads the next dictionary-id block only when the current one is exhausted, so an id block can
   * be shared across several definition-level blocks and read() calls.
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
        rleValuesValue = valuesDecoder.getRLEValue();
        tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
        break;
      }
      case RLEBPDecoder.MODE_PACKED: {
        valuesDecoder.unpack(unpackedValues);
        unpackedValuesIndex = 0;
        tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
        break;
      }
      default: {
        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
      }
    }
  }


  /**
   * Output slots left before maxEvalCount; it shrinks only when a row is accepted.
   */
  private int remainingToProduce() {
    return maxEvalCount - outputIndex;
  }

  /**
   * Snapshot of both decoders' positions for diagnostics; definition levels are reported with bit
   * width 1, and ids with the id decoder's width.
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
   * Closes only the page block iterator; the dictionary, lookup, filter-result and output buffers
   * are left to their owner.
   */
  @Override
  public void close() throws Exception {
    AutoCloseables.close(pageBlockIterator);
  }
}
