/*
 * Reads a timestamp-millisecond column into an Arrow vector one batch at a time while applying a
 * range filter held in TimeStampMilliBetweenOOFilter. For dictionary-encoded columns the
 * constructor runs the filter once per dictionary entry and keeps one result byte per entry, which
 * dictionary pages reuse instead of testing each value again. evalNextBatch clears validity, then
 * drives one page reader per page block. It threads a running skip count (currentDelta) through
 * those readers, so rows skipped by statistics or left pending at a page's end carry into the next
 * page. Page readers share this class's output and deltas vectors, and close releases them
 * together with the dictionary lookup and filter buffers.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliBetweenOOFilteringReader implements ColumnReader {
  private final TimeStampMilliBetweenOOFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;

  /**
   * Per-output-row skip counts shared with every page reader; allocated for maxEvalCount entries
   * up front and given the batch's row count as its value count after each batch.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private ArrowBuf dictionaryFilterResult;
  private PageReader currentPageReader;
  /**
   * Input rows still to skip before the next output row; reset at the start of each batch and
   * passed from one page reader to the next.
   */
  private int currentDelta;

  public TimeStampMilliBetweenOOFilteringReader(
    TimeStampMilliBetweenOOFilter filter,
    PageIterator pageIterator,
    NullableTimeStampMilliVector output,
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
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps a dictionary id to the offset of its value inside dictionaryBuffer; used both by
        // the filter loop below and by dictionary page readers.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        // One byte per dictionary entry holds that entry's filter status, indexed by dictionary
        // id.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        // evaluate the filter once per dictionary entry
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = TimeStampMilliBetweenOOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The statuses are summed and reported as the passing count, so statuses 1, 0, 1 over
          // three entries report 2.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // For plain-encoded columns dictionaryFilterResult is also never assigned and stays null.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Every slot starts as null, so any slot a page reader leaves unwritten stays null in the
      // batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          // Running out of pages is the only way to exit before the batch is full, so a count
          // below maxEvalCount means the column has no pages left.
          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows skipped by page statistics join the pending skip, so the next page reader starts
          // past them.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no rows means the page is used up: the reader is closed, and the next
        // pass opens the following page with the delta it left behind.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer attaches the field and the current page reader's state to the failure before it
      // is rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each block chooses its own decoding: dictionary pages reuse the precomputed per-entry
    // results, while plain pages get the filter itself to test values.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliBetweenOOFilteringDictionaryPageReader(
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
    return new TimeStampMilliBetweenOOFilteringPageReader(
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
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // The fields are nulled even if closing throws, so later calls see no page reader or
      // buffers.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
