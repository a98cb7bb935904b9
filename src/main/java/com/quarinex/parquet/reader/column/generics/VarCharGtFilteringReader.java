/*
 * Evaluates a range filter over a varchar column page by page, writing only passing values into
 * the output vector and recording in deltas how many records were skipped before each written
 * value. For dictionary-encoded columns the constructor tests each dictionary entry once and
 * stores its filter status as one byte per entry, so dictionary pages only look that byte up,
 * while plain pages evaluate the filter per value. evalNextBatch opens a page reader for each page
 * and carries the skip count across page boundaries, until maxEvalCount values are written or the
 * pages run out.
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
import com.quarinex.parquet.reader.filter.VarCharGtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
  * Reader that applies >/< filter on varchars
  */
public class VarCharGtFilteringReader implements ColumnReader {
  // filters
  private final VarCharGtFilter filter;

  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final ArrowBuf dictionaryBuffer;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Maps a dictionary id to the offset of its entry in dictionaryBuffer; built in the constructor
   * and released in close().
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Records skipped since the last written value; it is handed to the page reader before each read
   * and taken back afterwards, so the count spans page boundaries within a batch.
   */
  private int currentDelta;
  /**
   * One byte per dictionary entry holding that entry's filter status; only allocated for
   * dictionary-encoded columns.
   */
  private ArrowBuf dictionaryFilterResult;

  public VarCharGtFilteringReader(VarCharGtFilter filter, PageIterator pageIterator, NullableVarCharVector output, int maxEvalCount,
    SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Deltas get one slot per possible output row of a batch.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator);

        tracer.setDictSize(dictionarySize);
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder;
        int dictEntriesPassingFilter = 0;
        // Each dictionary entry is filtered once here, so pages only look up the stored byte per
        // id; summing the statuses gives the number of passing entries reported to the tracer.
        for(int i = 0; i < dictionarySize; i++) {
          int off = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = VarCharGtFilter.evaluate(
            dictionaryBuffer,
            off,
            filter.rangeStart,
            filter.rangeEnd,
            outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor() , e);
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
    ArrowBuf outputValidityBuffer = output.getValidityBuffer();
    // Every slot starts null, and only the slots the page readers write become valid.
    outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
    currentDelta = 0;
    while(maxEvalCount - outputIndex > 0) {
      if (currentPageReader == null) {
        if (pageIterator.hasNextPage(0)) {
          // Values the iterator skipped using page statistics count as skipped records ahead of
          // this page's first output.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        } else {
          // looks like no more pages
          break;
        }
      }
      currentPageReader.setCurrentDelta(currentDelta);
      int oldOutputIndex = outputIndex;
      // The page reader returns the new batch index; an unchanged index means the page has nothing
      // more to give and is finished.
      outputIndex = currentPageReader.read(outputIndex);
      currentDelta = currentPageReader.getCurrentDelta();
      if (oldOutputIndex == outputIndex) {
        // reached the end of the page
        currentPageReader.close();
        currentPageReader = null;
      } else {
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }
    }
    // The output vector and deltas are both sized to the number of values written in this batch.
    setValueCount(outputIndex);
    tracer.batchSent(outputIndex);
    return outputIndex;
    } catch (Exception ex) {
      // Failures are rethrown with the column field and the current page reader's state attached
      // by the tracer.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is checked per page: dictionary pages reuse the per-entry filter bytes, while plain
    // pages get the filter itself.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharGtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output,
        maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarCharGtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // Releases the page reader, iterator, deltas and the two buffers built in the constructor;
      // the fields are nulled even if closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
