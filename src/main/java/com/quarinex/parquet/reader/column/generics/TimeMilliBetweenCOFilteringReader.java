package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Range-filtering column reader for time-millis values. It fills output and deltas one batch at a
 * time, choosing a plain or dictionary page reader per page and carrying the skip count across
 * pages.
 */
public class TimeMilliBetweenCOFilteringReader implements ColumnReader {
  private final TimeMilliBetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public TimeMilliBetweenCOFilteringReader(TimeMilliBetweenCOFilter filter, PageIterator pageIterator, NullableTimeMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics,  ColumnDecodingTracer tracer){
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // One delta slot for each possible output row of a batch.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // Each dictionary entry is tested once here, so dictionary pages can look up a pass/fail
        // byte by index instead of evaluating every row.
        int dictEntriesPassingFilter = 0;
        // one byte per dictionary entry: 1 if the entry passes the filter, 0 otherwise
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Limits the buffer to exactly one byte per dictionary entry, even if the allocation came
        // back larger.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        for (int i = 0; i < dictionarySize; ++i) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = TimeMilliBetweenCOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
        // Returning here skips the null assignments below, which apply only to columns without a
        // dictionary; dictionaryFilterResult stays null in that case.
        return;
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }
    dictionaryBuffer = null;
    dictionaryLookupBuffer = null;
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      // Set validity buffer to 0
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity bits left over from the previous batch across the whole buffer, so every
      // row of this batch starts out null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          final long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows skipped by page statistics count toward the delta of the next emitted row, just
          // like nulls and filtered rows.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        // The skip count is passed in and read back so it continues across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // With room left in the batch, a reader that produced nothing has run out of blocks, so
        // the next page is opened.
        if (oldOutputIndex == outputIndex) {
          // This page reader is no longer needed, finish it off
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }
        Preconditions.checkState(outputIndex <= maxEvalCount , "Read more than the maximum batch size");
      }
      // Output and deltas always get the same value count.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (final Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeMilliBetweenCOFilteringDictionaryPageReader(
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
    return new TimeMilliBetweenCOFilteringPageReader(
      filter,
      pageBlockIterator,
      output,
      maxEvalCount,
      deltas,
      metrics,
      tracer);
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
      // dictionaryBuffer is not closed here; it comes from the page iterator's dictionary decoder.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // Fields are cleared even if one of the closes throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
