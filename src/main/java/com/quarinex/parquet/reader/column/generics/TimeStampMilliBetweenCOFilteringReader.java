/*
 * Produces batches of timestamp-milli values from a column's pages, keeping only rows that pass a
 * filter built from rangeStart and rangeEnd, and records in deltas how many rows were skipped
 * before each kept value. For dictionary encoded columns, the constructor evaluates the filter
 * once per dictionary entry and stores one byte per entry, so dictionary pages can check a row by
 * its id alone. evalNextBatch pulls pages from the page iterator, builds a dictionary or plain
 * page reader for each page, and calls read until the batch is full or the pages run out. The
 * pending skip count is passed into each page reader and read back out, so a delta can span page
 * boundaries. close releases the current page reader, the iterator, deltas and the dictionary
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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliBetweenCOFilteringReader implements ColumnReader {
  private final TimeStampMilliBetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Raw dictionary page bytes taken from the dictionary decoder; null when the column is not
   * dictionary encoded.
   */
  private final ArrowBuf dictionaryBuffer;
  /**
   * Per-entry offsets into dictionaryBuffer, built by DictionaryUtils and handed to every
   * dictionary page reader.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last emitted value; reset to 0 at the start of each batch.
   */
  private int currentDelta;

  /**
   * One byte per dictionary id holding the status evaluate returned for that entry; the same
   * statuses are summed into the count reported as dictEntriesPassingFilter.
   */
  private ArrowBuf dictionaryFilterResult;

  /**
   * Create a filtering reader for the provided column
   */
  public TimeStampMilliBetweenCOFilteringReader(TimeStampMilliBetweenCOFilter filter,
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
    // Sized to maxEvalCount because a batch never emits more values than that, as checked in
    // evalNextBatch.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        // Number of dictionary entries; it bounds the evaluation loop and the size of the filter
        // result buffer.
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator);
        tracer.setDictSize(dictionarySize);

        //Evaluate the filter against the dictionary, updating the dictionaryFilterResult.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Capacity is set to exactly dictionarySize so the buffer reports one byte per dictionary
        // id and no more.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each entry is evaluated once here rather than once per row. For example, if evaluate
        // returns 1 for entries 1 and 3 of a 4-entry dictionary and 0 for the others, the bytes
        // are 0,1,0,1 and the reported count is 2.
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = TimeStampMilliBetweenCOFilter.evaluate(dictionaryBuffer,
            offset,
            filter.rangeStart,
            filter.rangeEnd,
            outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The IOException from reading the dictionary is wrapped in an unchecked exception,
        // because the constructor declares no checked exceptions.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex;
    try {
      //Ensure that validity buffer is zeroed out before doing any additional filtering.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The loop ends when maxEvalCount values have been emitted or no page remains, so a short
      // count means the column is exhausted.
      for (outputIndex = 0, currentDelta = 0; maxEvalCount - outputIndex > 0; ) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          // Rows the iterator passed over using page statistics are added to the pending delta.
          // For example, with 3 rows pending and 100 skipped, the next emitted value gets a delta
          // of at least 103.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }

          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The delta is handed in before read and taken back after it, so the page reader continues
        // the running skip count.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // A read that adds no value is taken as the end of this page; the reader is closed and the
        // next loop pass opens the next page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count, so deltas[i] belongs to output[i].
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch(Exception ex) {
      // The tracer adds decoding status and the current page reader's context to the rethrown
      // exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }

    return outputIndex;
  }

  /**
   * Pages are checked one at a time, because a page can be dictionary or plain encoded; dictionary
   * readers get the shared dictionary buffers, while plain readers get the filter itself.
   */
  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliBetweenCOFilteringDictionaryPageReader(
        pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        dictionaryFilterResult,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilliBetweenCOFilteringPageReader(
        filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
    }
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
      // The finally block clears the references even if one of the closes throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
