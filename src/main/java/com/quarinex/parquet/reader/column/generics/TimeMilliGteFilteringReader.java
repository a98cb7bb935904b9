/*
 * Reads a time-milli column batch by batch, keeping only values that pass a greater-or-equal
 * filter, by chaining per-page readers. The constructor sizes the deltas vector for one batch and,
 * for dictionary-encoded columns, evaluates the filter once per dictionary entry so dictionary
 * pages can look up precomputed results. evalNextBatch opens a reader for each page, dictionary or
 * plain depending on that page, hands it the pending skip count and reads the count back. Rows in
 * pages skipped by statistics are added to that skip count.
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
import com.quarinex.parquet.reader.filter.TimeMilliGteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column Reader that pushes a greater-or-equal filter on the time-milli vector
 */
public class TimeMilliGteFilteringReader implements ColumnReader {

  private final TimeMilliGteFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  /**
   * Output rows per batch, and also the capacity given to deltas.
   */
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  //Dictionary related variables
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary index to the byte offset of its entry in dictionaryBuffer.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last written row, handed from one page reader to the next.
   */
  private int currentDelta;
  /**
   * One byte per dictionary entry, holding that entry's filter result.
   */
  private ArrowBuf dictionaryFilterResult;

  public TimeMilliGteFilteringReader(TimeMilliGteFilter filter,
                                     PageIterator pageIterator,
                                     NullableTimeMilliVector output,
                                     int maxEvalCount,
                                     SimpleIntVector deltas,
                                     Metrics.ColMetrics metrics, ColumnDecodingTracer tracer){
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Pins capacity to exactly one byte per entry, since the allocated buffer can be larger
        // than requested.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // evaluate the filter once per dictionary entry
        for(int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = TimeMilliGteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // Summing the stored statuses gives the count reported to the tracer as entries passing
          // the filter.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // Dictionary read failures become unchecked, naming the column.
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
      // Clears every validity bit, so slots not written in this batch read as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // The skip count starts again for each batch. A batch fills only right after a row is
      // written, which resets the count, so no skipped rows are pending from the last one.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Values the iterator skipped by statistics before this page count toward the next
            // written row's delta.
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // read keeps going while room remains, so an unchanged index means the page is exhausted;
        // it is closed and the next page opened. A page that ends exactly as the batch fills is
        // kept until the next batch finds it empty.
        if(oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex) {
      // Any failure is wrapped by the tracer together with the field and the current page reader's
      // state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }

    return outputIndex;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page picks its reader by its own encoding; both readers share the output and deltas
    // vectors and maxEvalCount.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeMilliGteFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeMilliGteFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    // Both vectors get the same count, keeping each written value aligned with its delta.
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try{
      // The finally block clears the fields even if a close throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);

    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
