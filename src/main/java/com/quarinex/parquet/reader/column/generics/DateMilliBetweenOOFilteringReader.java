/*
 * Produces batches of filtered millisecond-date values together with per-row skip counts, opening
 * a new page reader for each page. If the column has a dictionary, the constructor evaluates the
 * filter once per dictionary entry and stores one status byte per entry, which dictionary-encoded
 * pages then look up. evalNextBatch drives page readers until maxEvalCount rows are written or the
 * pages run out. It passes currentDelta into and out of each reader and adds rows that the page
 * iterator skipped using statistics. A page reader left unfinished when a batch fills is kept and
 * resumed by the next batch.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenOOFilteringReader implements ColumnReader {
  private final DateMilliBetweenOOFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public DateMilliBetweenOOFilteringReader(DateMilliBetweenOOFilter filter, PageIterator pageIterator, NullableDateMilliVector output,
                                    int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                    ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized so that every output row of a batch has a slot for its skip count.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      // the dictionary is pre-loaded
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps a dictionary index to the byte offset of its value, which is used below to evaluate
        // each entry.
        dictionaryLookupBuffer =
          DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Limits the buffer to one status byte per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader booleanValuesReader = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // evaluate the filter once per dictionary entry and keep the result per entry
          final int filterStatus = DateMilliBetweenOOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The running sum of the statuses is reported to the tracer after the loop.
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
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity left over from the previous batch, so only rows written by this batch
      // count as set.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Skip counts restart each batch, because deltas slot 0 describes the gap before this
      // batch's first row.
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          // Rows skipped through page statistics are added to the gap, so the first row accepted
          // from the next page still reports them.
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

        // No progress means the reader has no more blocks. Closing it and clearing the field makes
        // the next iteration open the following page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }

        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }

      // Sets both vectors to the same length, so each output value has exactly one delta.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer adds the column field and the current page reader's state to the exception.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page: dictionary pages reuse the precomputed filter results,
    // while plain pages evaluate the filter value by value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenOOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
               dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliBetweenOOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // Closes the current page reader, the iterator, the deltas vector and both buffers that this
      // reader allocated.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer,
        dictionaryFilterResult);
    } finally {
      // The fields are cleared even if a close throws.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null; }
  }
}
