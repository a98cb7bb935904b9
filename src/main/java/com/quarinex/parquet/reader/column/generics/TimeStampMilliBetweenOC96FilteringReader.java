/*
 * Reads a timestamp column batch by batch and produces only the rows whose values fall within the
 * filter's range, with a per-row count of skipped rows in deltas. For each page it creates a
 * reader matching that page's encoding. Plain pages evaluate the filter on every value, while
 * dictionary pages use a status byte computed once per dictionary entry in the constructor.
 * evalNextBatch drives the page readers in turn, handing each the running skip count and taking it
 * back. It also adds the values that the page iterator reports as skipped before a page to that
 * count.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenOC96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliBetweenOC96FilteringReader implements ColumnReader {

  private final TimeStampMilliBetweenOC96Filter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public TimeStampMilliBetweenOC96FilteringReader(
      TimeStampMilliBetweenOC96Filter filter,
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
    // deltas holds one slot per possible output row, so it is sized for the largest batch.
    this.deltas.allocateNew(maxEvalCount);

    // Dictionary entries are evaluated once here, so every dictionary page of the column can reuse
    // the per-entry results instead of evaluating each value.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();


        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
                dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Setting the capacity makes the buffer report exactly one byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        // For entry i, the lookup buffer gives the byte offset of its value in the dictionary
        // data, and the filter status found there is stored at byte i. The statuses are also
        // summed for the tracer's passing count.
        for(int i = 0; i < dictionarySize; ++i) {
          final int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = TimeStampMilliBetweenOC96Filter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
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
      //Clear the validity bits before filling a new batch
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // The skip count restarts at zero for every batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          long skippedUsingStats = pageIterator.skippedValues();
          if(skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Values skipped before this page count as part of the gap before the next written row.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A page reader returns without writing only when its page has no blocks left, so no
        // progress means the page is finished and the next iteration opens a new one. A page that
        // ends after producing rows is closed on the following pass, which then makes no progress.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // After the loop, outputIndex is the row count for both vectors.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch (Exception ex) {
      // Any failure goes to the tracer together with the output field and the active page reader,
      // and the exception it prepares is thrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is checked per page rather than per column; plain pages get the filter itself, and
    // dictionary pages get the precomputed per-entry results and lookup offsets.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliBetweenOC96FilteringDictionaryPageReader(
              pageBlockIterator,
              dictionaryBuffer,
              dictionaryLookupBuffer,
              dictionaryFilterResult,
              output,
              maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilliBetweenOC96FilteringPageReader(
              filter,
              pageBlockIterator,
              output,
              maxEvalCount, deltas, metrics, tracer);
    }
  }
  /**
   * Gives output and deltas the same count, so each written row has its delta.
   */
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
      AutoCloseables.close(
        currentPageReader,
        pageIterator,
        deltas,
        dictionaryLookupBuffer,
        dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }

}
