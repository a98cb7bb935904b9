/*
 * Reads one Parquet column of millisecond timestamps page by page, keeps only values that pass a
 * range filter, and fills a batch of at most maxEvalCount rows into the output vector. For each
 * kept row, a parallel deltas vector records how many input rows were skipped before it. When the
 * column is dictionary-encoded, the constructor runs the filter on each dictionary entry, and the
 * resulting per-id bytes are handed to each dictionary page reader. evalNextBatch drives the
 * current page reader and opens the next page whenever the current one yields no rows.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliGt96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliGt96FilteringReader implements ColumnReader {
  private final TimeStampMilliGt96Filter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps each dictionary id to the byte offset of its value inside dictionaryBuffer; it is built
   * once and passed to each dictionary page reader.
   */
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * One filter status byte per dictionary id, computed in the constructor and released in close.
   */
  private ArrowBuf dictionaryFilterResult;

  // current reader
  private PageReader currentPageReader;
  /**
   * Count of input rows skipped since the last row written; it is handed to the page reader before
   * each read and read back after, so it carries across page boundaries within a batch.
   */
  private int currentDelta;

  public TimeStampMilliGt96FilteringReader(TimeStampMilliGt96Filter filter, PageIterator pageIterator, NullableTimeStampMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = this.pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        //evaluate filter for each dictionary entry
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Capacity is pinned to exactly one byte per entry, since allocator.buffer may hand back a
        // larger buffer.
        this.dictionaryFilterResult.capacity(dictionarySize);
        int offset;
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          offset = DictionaryUtils.getDictionaryValueOffset96(this.dictionaryLookupBuffer, i,outputMutator);
          // Entry i's status is stored at byte i and added to the passing count, so statuses 1, 0,
          // 1 report 2 passing entries to the tracer.
          int filterStatus =  TimeStampMilliGt96Filter.evaluate(this.dictionaryBuffer, offset, this.filter.rangeStart, this.filter.rangeEnd, outputMutator);
          this.dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException ex) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), ex);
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
      //zero out validity buffer
      ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
      // Clears validity bits left from the previous batch, so only rows written in this batch read
      // as non-null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;
      // Read while we can still read records and we fill up the batch
      while (maxEvalCount - outputIndex > 0) {
        // Get the next page reader
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          // Values the iterator skipped using statistics without decoding still count toward the
          // next written row's delta; e.g. 500 skipped plus 3 filtered rows give that row a delta
          // of 503.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0){
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // Read from page, just keep reading until it tells us to move to next page
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no rows while the batch still has room means the page ran out of
        // blocks, so it is closed and the next pass opens another page.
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
      // Errors are annotated with the field and the current page reader's decoding state before
      // being rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The reader is chosen per page, because a column chunk can mix dictionary-encoded and plain
    // pages; plain pages get the filter itself rather than the precomputed results.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliGt96FilteringDictionaryPageReader(
        pageBlockIterator,
        this.dictionaryBuffer,
        this.dictionaryLookupBuffer,
        this.dictionaryFilterResult,
        output,
        maxEvalCount,
        deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilliGt96FilteringPageReader(this.filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas, metrics, tracer);
    }
  }

  /**
   * Both vectors get the same count, so deltas[i] describes output row i.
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
  public void close() throws Exception  {
    try {
      // dictionaryBuffer is not closed here because it comes from the page iterator's dictionary
      // decoder; the finally clears the fields even if one close throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
