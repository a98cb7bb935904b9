/*
 * Produces filtered batches of a DOUBLE column by walking its pages and handing each page to a
 * filtering page reader, choosing the dictionary or plain variant page by page. For
 * dictionary-encoded columns, the constructor precomputes once a byte per dictionary entry saying
 * whether it passes the range, plus an offset lookup into the dictionary buffer, and passes both
 * to every dictionary page reader. evalNextBatch fills up to maxEvalCount output slots, threading
 * the count of skipped rows (currentDelta) through page readers and across pages, including rows
 * skipped by page statistics. The output vector and deltas are shared with the page readers, which
 * write into them directly.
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
import com.quarinex.parquet.reader.filter.Float8BetweenCOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Filtering reader for DOUBLE columns. For dictionary-encoded columns, the filter result of each dictionary
 * entry is cached as a byte in dictionaryFilterResult, and dictionaryLookupBuffer maps each dictionary key
 * to the offset in the dictionary buffer where its value starts.
 * This allows for random indexed lookup into the page.
 */
public class Float8BetweenCOFilteringReader implements ColumnReader {

  private final Float8BetweenCOFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public Float8BetweenCOFilteringReader(
    Float8BetweenCOFilter filter,
    PageIterator pageIterator,
    NullableFloat8Vector output,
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
    // deltas is sized once for a full batch, and page readers write into it by output index.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer =  pageIterator.getDictionaryDecoder().getUnderlying();

        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        // we need a way to map index of the dictionary key with value of an index to the position in the dictionaryBuffer.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(this.dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // find which dictionary entries pass the filter. each dictionary entry maps to 0 = does not match, 1 = matches.
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // allocator.buffer may hand back a larger buffer; capacity narrows it to exactly one byte
        // per dictionary entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // Each entry is tested only once here, so dictionary pages need just a byte lookup per
          // row instead of a range test. Statuses are summed as 0 or 1 to count the passing
          // entries for the tracer.
          int filterStatus = Float8BetweenCOFilter.evaluate(this.dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Plain-only columns have no dictionary state, and dictionaryFilterResult stays null.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {
      ArrowBuf buffer = output.getValidityBuffer();
      // Clearing validity marks every slot null, so slots written in the previous batch do not
      // read as valid now.
      buffer.setZero(0, buffer.capacity());
      // Deltas in each batch are counted from the start of that batch.
      currentDelta = 0;

      for ( int remaining = maxEvalCount - outputIndex; remaining > 0; remaining = maxEvalCount - outputIndex) {
        if (currentPageReader == null) {
          // attempt to move to the next page
          if (pageIterator.hasNextPage(0)) {
            // Rows in pages skipped through statistics never reach a page reader, so they are
            // added to currentDelta directly and end up in the next kept row's delta.
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;

            this.currentPageReader = newPageReader();
          } else {
            // no more pages so exit loop
            break;
          }
        }
        // The running skip count is passed in and read back afterwards, so it continues across
        // page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);

        final int oldOutputIndex = outputIndex;

        // attempt to read remaining values from current page
        outputIndex = currentPageReader.read(outputIndex);

        currentDelta = currentPageReader.getCurrentDelta();

        // read returns the same index only when the page has no more blocks, because otherwise it
        // stops only at maxEvalCount and remaining is positive here. The page is then closed, and
        // the next iteration opens the next page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // Both vectors get the number of kept rows as their value count; this is below maxEvalCount
      // only when the pages ran out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch(Exception ex) {
      // Failures go through the tracer, together with the field and the current page reader, to
      // build the exception that is thrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is decided per page, so one column can mix dictionary and plain pages; the
    // dictionary reader receives the shared precomputed buffers.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8BetweenCOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float8BetweenCOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int valueCount) {
    outputMutator.setValueCount(valueCount);
    this.deltas.setValueCount(valueCount);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Closes the open page reader, the page iterator, deltas and the two buffers allocated in
      // the constructor; the fields are nulled even if closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
