/*
 * Reads a nullable 64-bit integer column in batches, keeping only values that pass a
 * BigIntLteFilter and filling a parallel deltas vector with the number of records skipped before
 * each kept value. For dictionary-encoded columns the constructor tests every dictionary entry
 * once and keeps one status byte per entry, which is handed to the dictionary page reader.
 * evalNextBatch drives one page reader at a time, passing the skip count into it and taking it
 * back out, and moves to the next page when a read adds no output. close releases the current page
 * reader, the page iterator, deltas and the dictionary buffers.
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
import com.quarinex.parquet.reader.filter.BigIntLteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntLteFilteringReader implements ColumnReader {

  private final BigIntLteFilter filter;
  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;

  /**
   * Set only for dictionary-encoded columns: the lookup maps an entry index to its offset in
   * dictionaryBuffer, and the filter result holds one status byte per entry.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Skip count carried from one page reader to the next within a batch.
   */
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public BigIntLteFilteringReader(
      BigIntLteFilter filter, PageIterator pageIterator, NullableBigIntVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer
  ) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized so every output slot of a batch has a delta entry.
    deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // One byte per dictionary entry, with capacity set to exactly dictionarySize so the
        // reported capacity matches the entry count.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader dataDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each entry's status is stored at its index and summed, and the sum is traced as the
        // number of entries passing; for example, 10 entries of which 4 return 1 give 4.
        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = BigIntLteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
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

  /**
   * Returns the number of values kept, at most maxEvalCount; the validity buffer is cleared first
   * so that no bit from an earlier batch survives.
   */
  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          // Records skipped using page statistics count as passed over, so they are added to the
          // skip count before the new page's reader starts.
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          currentDelta += skippedUsingStats;

          currentPageReader = newPageReader();
        }
        // The page reader holds the running count during read and hands it back afterwards, which
        // keeps the count continuous across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // read returns without progress only when its page has no more blocks, so that reader is
        // closed and the next iteration opens a new page.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count so each kept value lines up with its delta.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    } catch (Exception ex) {
      // Any failure, including the bound check above, is rethrown through the tracer with the
      // field and the current page reader attached.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
    return outputIndex;
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Dispatch follows each page's own encoding: dictionary pages get the precomputed per-entry
    // results and lookup buffers, and plain pages get the filter to evaluate values directly.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BigIntLteFilteringDictionaryPageReader(
          pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer
      );
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BigIntLteFilteringPageReader(
          filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer
      );
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }

}
