/*
 * Reads batches of a nullable 64-bit integer column, keeping only values that pass a range filter,
 * by handing the column's pages one at a time to page readers. For a dictionary-encoded column,
 * the constructor tests each dictionary entry and stores a per-entry result byte, which dictionary
 * page readers receive, while plain pages get a reader that tests each value. evalNextBatch fills
 * the output and deltas vectors from index 0 up to maxEvalCount, carrying the skipped-row count
 * between page readers, and keeps a page reader across batches until it yields nothing. close
 * releases the current reader, the page iterator, deltas and the dictionary buffers.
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
import com.quarinex.parquet.reader.filter.BigIntEqFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntEqFilteringReader implements ColumnReader {
  private final BigIntEqFilter filter;
  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public BigIntEqFilteringReader(
      BigIntEqFilter filter,
      PageIterator pageIterator,
      NullableBigIntVector output,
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

    // deltas is sized once for a full batch, since each batch writes at most maxEvalCount entries.
    this.deltas.allocateNew(this.maxEvalCount);
    
    // Evaluate the filter once per dictionary entry; dictionary-encoded pages reuse the result.
    if(pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();

        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // The lookup maps a dictionary index to its byte offset in dictionaryBuffer; it is used by
        // the loop below and passed to dictionary page readers.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // One result byte per dictionary entry, indexed by entry number.
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, i, outputMutator);
          // The status is both stored as a byte and summed, so the tracer receives the sum of
          // statuses over all entries.
          int filterStatus = BigIntEqFilter.evaluate(this.dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, this.outputMutator);
          this.dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter+=filterStatus;
        }

        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Without a dictionary these stay null, as does dictionaryFilterResult.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {

      // Clearing the whole validity buffer first leaves no validity bits from the previous batch.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();

      // initialize entire validity buffer with 0's.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The skip count restarts each batch, so the first delta of a batch counts rows skipped
      // since that batch began.
      currentDelta = 0;

      while (this.maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          // total number of entries skipped using page stats
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }

          // Rows in pages skipped by statistics never reach a page reader, so they join the
          // running skip count here; a skipped 1000-row page before a match makes that row's delta
          // at least 1000.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The delta is handed to the page reader and taken back afterwards, so a run of skipped
        // rows spanning several pages lands on the next written row.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        if (oldOutputIndex == outputIndex) {
          // no data was read from the current page reader. Discard it and move to next page.
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // A reader that advanced stays current, even into the next batch, since it may still
          // hold rows.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output and deltas get the same count so each written value has its matching delta.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer receives the current page reader along with the exception when preparing the
      // error to throw.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page, so pages of one column can differ; dictionary pages get the
    // precomputed per-entry results instead of the filter.
    if (pageBlockIterator.isPageDictionaryEncoded()) {

      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());

      return new BigIntEqFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, this.dictionaryLookupBuffer, this.dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {

      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());

      return new BigIntEqFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    this.outputMutator.setValueCount(outputIndex);
    this.deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are nulled in finally so they are cleared even when closing one of the
      // resources throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
