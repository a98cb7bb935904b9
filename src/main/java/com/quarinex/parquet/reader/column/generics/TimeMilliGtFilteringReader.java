/*
 * Reads a time-in-millis column batch by batch, writing only values that pass a range filter into
 * the output vector and recording in a parallel deltas vector how many rows were skipped before
 * each written value. When the column has a dictionary, the constructor evaluates the filter once
 * per dictionary entry and keeps one status byte per entry, so dictionary-encoded pages can test
 * rows by id lookup. evalNextBatch walks pages from the page iterator, creates a dictionary or
 * plain page reader for each, and carries the running skip count across page boundaries. close
 * releases the current page reader, the iterator, the deltas vector and the dictionary side
 * buffers.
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
import com.quarinex.parquet.reader.filter.TimeMilliGtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Reader which supports filtering during read for time in millis.
 */
public class TimeMilliGtFilteringReader implements ColumnReader {

  private final TimeMilliGtFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  /**
   * For each output row, the number of input rows skipped since the previous written row; sized to
   * maxEvalCount in the constructor.
   */
  private final SimpleIntVector deltas;

  private final int maxEvalCount;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Running count of rows skipped since the last written value; it is reset at the start of each
   * batch and passed into and back out of each page reader.
   */
  private int currentDelta;
  /**
   * One byte per dictionary id holding that entry's filter status; it stays null when the column
   * is not dictionary encoded.
   */
  private ArrowBuf dictionaryFilterResult;

  public TimeMilliGtFilteringReader(TimeMilliGtFilter filter, PageIterator pageIterator, NullableTimeMilliVector output,
                                       int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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

        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        // Builds a per-id offset table into the dictionary bytes, so an entry can be located by
        // its id without rescanning the dictionary.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each dictionary entry is evaluated only once here, and the statuses are summed into the
        // count the tracer reports as entries passing.
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = TimeMilliGtFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared across the whole buffer up front, so any slot the page readers do not
      // write stays null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {

          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          // Rows the iterator skipped using page statistics never reach a page reader, so they are
          // added to the delta carried to the next written value.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;

          currentPageReader = newPageReader();
        }

        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);

        currentDelta = currentPageReader.getCurrentDelta();
        // A read that writes nothing means the page ran out of rows, so that reader is closed and
        // the next pass opens a new page; a reader that filled the batch is kept for the next
        // call.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Example: with maxEvalCount 4096 and only 10 rows passing before the pages run out, both
      // vectors get a count of 10 and 10 is returned; any return below maxEvalCount means the
      // pages ran out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    }
    catch (Exception ex) {
        throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is checked per page rather than once per column, so dictionary and plain pages
    // can be mixed within one column.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeMilliGtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
              dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeMilliGtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex){
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor(){
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    // The finally block drops the references to the page reader and side buffers even when one of
    // the closes throws.
    try {
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }

}
