package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.BitEqFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBitVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader for a boolean equality filter. It walks pages, picks a plain or dictionary page
 * reader for each, and returns the count of matching rows per batch.
 */
public class BitEqFilteringReader implements ColumnReader {

  private final BitEqFilter filter;
  private final PageIterator pageIterator;
  private final NullableBitVector output;
  private final NullableBitVector.Mutator outputMutator;
  private final SimpleIntVector deltas;

  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public BitEqFilteringReader(
      BitEqFilter filter,
      PageIterator pageIterator,
      NullableBitVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // One delta slot for every possible output row.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer =
            DictionaryUtils.createDictionaryOffsetLookup(
                dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // One byte per dictionary entry holds that entry's filter result, so dictionary pages can
        // use a lookup instead of evaluating again.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset =
              DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus =
              BitEqFilter.evaluate(
                  valuesDecoder,
                  offset,
                  filter.rangeStart,
                  filter.rangeEnd,
                  outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The statuses are summed as the count of entries that pass.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException(
            "Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    long skippedUsingStats;

    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity so that slots not written in this batch read as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Deltas count from the batch start, so rows skipped before the first match are attributed
      // to that match.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {

            skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }

            // Rows skipped using page statistics are folded into the pending delta of the next
            // match.
            currentDelta += skippedUsingStats;

            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // Passes the delta in and reads it back so that skip counts carry across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // The loop condition leaves room in the batch, so a call that produces nothing means the
        // page is exhausted.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }

        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }

      // The value count of both output and deltas equals the number of matches written.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(
          ex,
          output.getField(),
          currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BitEqFilteringDictionaryPageReader(
          pageBlockIterator,
          dictionaryBuffer,
          dictionaryLookupBuffer,
          dictionaryFilterResult,
          output,
          maxEvalCount,
          deltas,
          metrics,
          tracer);
    }

    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new BitEqFilteringPageReader(
        filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are cleared in finally so that they are dropped even if a close throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
