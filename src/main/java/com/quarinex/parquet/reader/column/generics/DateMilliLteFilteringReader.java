/*
 * Reads one column of millisecond dates in batches and keeps only the rows that pass the filter.
 * Each kept value goes into the shared output vector together with a delta: the number of rows
 * skipped since the previous kept row. For a dictionary-encoded column, the constructor runs the
 * filter once per dictionary entry and stores one pass byte per entry, so dictionary pages can
 * test ids instead of values. evalNextBatch opens pages one at a time, picks a dictionary or plain
 * page reader for each, and calls read until the batch is full or no pages remain. It passes the
 * running delta into each page reader and reads it back afterwards, so skipped rows carry across
 * page boundaries.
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
import com.quarinex.parquet.reader.filter.DateMilliLteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliLteFilteringReader implements ColumnReader {

  private final DateMilliLteFilter filter;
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

  public DateMilliLteFilteringReader(DateMilliLteFilter filter, PageIterator pageIterator, NullableDateMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // The delta vector gets one slot for every possible output slot in a batch.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // The lookup buffer is built once here and shared with every dictionary page reader, which
        // uses it to find an entry's position inside dictionaryBuffer.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(this.dictionaryBuffer,
                dictionarySize, pageIterator.getColumnDescriptor() ,allocator);
        tracer.setDictSize(dictionarySize);

        // invoke the dictionary filter to populate dictionaryFilterResult
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Setting the capacity to dictionarySize makes the buffer report exactly one byte per
        // dictionary id.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = DateMilliLteFilter.evaluate(dictionaryBuffer, offset,
                  filter.rangeStart, filter.rangeEnd, outputMutator);
          // Page readers test this byte with getByte(id)==1 to decide whether a row with that id
          // is kept.
          dictionaryFilterResult.setByte(i, filterStatus);
          // When filterStatus is 1 for a passing entry and 0 for a failing one, this sum counts
          // the passing entries.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // The validity bits are cleared so that slots not written in this batch read as null instead
      // of keeping bits from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows skipped by statistics count toward the next kept row's delta. For example, 3
            // rows skipped by statistics plus 2 rows rejected in the new page give that row a
            // delta of 5.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // The delta is read back before a possible close, so rows the page rejected still carry
        // into the next page.
        currentDelta = currentPageReader.getCurrentDelta();
        // The page reader keeps reading until the batch is full or its blocks run out, and this
        // loop only continues while there is room. An unchanged index therefore means the page is
        // exhausted, so it is closed and the next page is opened.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // The output and the deltas get the same value count, so row i of output pairs with delta i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex) {
      // The tracer adds its decoding state and the active page reader to whatever exception is
      // thrown.
      throw tracer.addStatusAndPrepareException(ex, this.output.getField(), this.currentPageReader);
    }

    return outputIndex;
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is checked for each page, so dictionary and plain pages of one column each get
    // the matching reader.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliLteFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliLteFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // This reader owns the dictionary lookup and filter buffers; the page readers only borrow
      // them.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // The fields are cleared even if a close fails, so these references are not kept after
      // close.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
