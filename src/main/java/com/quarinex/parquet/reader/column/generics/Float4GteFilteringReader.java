/*
 * Produces batches of filtered float values for one column by walking its pages and giving each
 * page to a page reader that matches its encoding. When the column has a dictionary, the
 * constructor evaluates the filter once per dictionary entry, so dictionary-encoded pages can
 * check indexes against a precomputed table instead of decoding values. Plain pages go to
 * Float4GteFilteringPageReader, which evaluates every value. evalNextBatch keeps one current page
 * reader across calls and passes the running skipped-record count into it and back out, so deltas
 * stay correct across page boundaries.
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
import com.quarinex.parquet.reader.filter.Float4GteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float4GteFilteringReader implements ColumnReader {
  private final Float4GteFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;

  private ArrowBuf dictionaryFilterResult;

  public Float4GteFilteringReader(Float4GteFilter filter,
                                   PageIterator pageIterator,
                                   NullableFloat4Vector output,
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

    // Allocated once here and reused for every batch; each batch writes at most maxEvalCount
    // entries and then sets its value count.
    this.deltas.allocateNew(maxEvalCount);

    if (this.pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Builds a lookup from dictionary index to the byte offset of that entry in
        // dictionaryBuffer, which the loop below and the dictionary page reader both use.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer,
          dictionarySize,
          this.pageIterator.getColumnDescriptor(),
          allocator);
        tracer.setDictSize(dictionarySize);

        // indexed by the dictionary index, value is 1 if it passes the filter, 0 otherwise.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        final BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each entry's filter status is stored as one byte and also summed, so
        // dictEntriesPassingFilter counts the entries that pass.
        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          final int filterStatus = Float4GteFilter.evaluate(dictionaryBuffer,
                  offset,
                  filter.rangeStart,
                  filter.rangeEnd,
                  outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + this.pageIterator.getColumnDescriptor(), e);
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
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (this.currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            this.currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The page reader continues this running skip count, and it is read back after read so the
        // next page or batch picks it up.
        this.currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = this.currentPageReader.read(outputIndex);
        currentDelta = this.currentPageReader.getCurrentDelta();
        // No progress while the batch still had room means the page reader ran out of blocks. It
        // is closed, and the next page opens on the following pass; when no page remains, the loop
        // exits with a partial batch.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          this.currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      } //end while
      // Sets the same count on values and deltas, so each written row has a matching delta.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), this.currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float4GteFilteringDictionaryPageReader(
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
      return new Float4GteFilteringPageReader(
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
      AutoCloseables.close(this.currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      this.currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
