package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.Float8EqFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Range-filtered reader for a nullable double column. Each batch holds only passing rows, and
 * deltas gives the rows skipped before each one.
 */
public class Float8EqFilteringReader implements ColumnReader {
  private final Float8EqFilter filter;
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

  public Float8EqFilteringReader(Float8EqFilter filter, PageIterator pageIterator, NullableFloat8Vector output,
      int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // One slot per possible output row, since a batch never writes more than maxEvalCount rows.
    deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      // Set the dictionary related objects.
      try {
        BufferAllocator allocator = output.getAllocator();

        // Get the next dictionary page.
        // This call populates the dictionaryDecoder
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        // Create the lookup buffer to map a numerical index of the dictionary to an offset in
        // the underlying data buffer, so the offsets are computed once and stored.
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
            pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // Determine the number of entries in the dictionary that will pass the filter.
        // Filter the dictionary using our filter and store the results in a fast
        // evaluation buffer.
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // The allocator can return a larger buffer than requested; this pins it to one byte per
        // dictionary entry.
        this.dictionaryFilterResult.capacity(dictionarySize);
        // Evaluate the filter on the dictionary.
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {

          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          // The filter runs once per dictionary entry. Dictionary pages then test a row by looking
          // up its id in dictionaryFilterResult instead of decoding the double.
          int filterStatus = Float8EqFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(),
            e);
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
      // Cleared over the whole buffer so no validity bit left from an earlier batch marks a row of
      // this batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Deltas are relative to the previous row in the same batch, so the count restarts per
      // batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            // no more pages
            break;
          }
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Values skipped by page statistics join the skip count, so the first row written after
          // them carries them in its delta.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // An unchanged index means the page is exhausted. A page reader that filled the batch
        // instead stays open for the next call.
        if (oldOutputIndex == outputIndex) {
          // moving to the next page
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
      throw tracer.addStatusAndPrepareException(
          ex,
          output.getField(),
          currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Chosen per page, since one column chunk can mix dictionary and plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8EqFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
          dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);

    } else {

      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float8EqFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    // Update the output count on the output vectors
    outputMutator.setValueCount(outputIndex);
    // Both vectors get the same count so every output row has its delta.
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // close alters state even on failure
      AutoCloseables.close(currentPageReader,
          pageIterator,
          deltas,
          dictionaryLookupBuffer,
          dictionaryFilterResult);
    } finally {
      // Cleared in finally so no reference to a released reader or buffer remains, even when
      // closing threw.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
