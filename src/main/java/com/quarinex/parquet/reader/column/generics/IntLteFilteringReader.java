package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.IntLteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Filters an int column with IntLteFilter across all pages, switching between dictionary and plain
 * page readers page by page. It fills at most maxEvalCount output rows per batch.
 */
public class IntLteFilteringReader implements ColumnReader {
  private final IntLteFilter filter;
  private final PageIterator pageIterator;
  private final NullableIntVector output;
  private final NullableIntVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  // Per page reading, should be reset at each loop
  private PageReader currentPageReader;
  // Number of records skipped since the last value written
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public IntLteFilteringReader(
      IntLteFilter filter,
      PageIterator pageIterator,
      NullableIntVector output,
      int maxEvalCount,
      SimpleIntVector deltas,
      Metrics.ColMetrics metrics,
      ColumnDecodingTracer tracer
  ) {
    super();
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();

    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Allocated once for the largest batch. Each batch overwrites it from index 0.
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
            allocator
        );

        tracer.setDictSize(dictionarySize);

        // All dictionary values will be evaluated so we'll use this for simple
        // lookup
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // The allocator may return a larger buffer, so the capacity is set to exactly one byte per
        // entry.
        dictionaryFilterResult.capacity(dictionarySize);

        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          final int offset = DictionaryUtils.getDictionaryValueOffset(
            dictionaryLookupBuffer,
            i,
            outputMutator
          );
          int filterStatus = IntLteFilter.evaluate(
            dictionaryBuffer,
            offset,
            filter.rangeStart,
            filter.rangeEnd,
            outputMutator
          );
          dictionaryFilterResult.setByte(i, filterStatus);
          // This sum counts passing entries only while evaluate returns 0 or 1.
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
      // Clear the validity buffer before writing the batch
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Rows not written in this batch must not keep validity bits from the previous batch.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // This way we keep track of all skipped values
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          final long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows that page statistics ruled out count as skipped rows for the next written row.
          // The compound assignment narrows the long to int.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The skip count is handed to the page reader and read back afterwards, so a run of
        // skipped rows can continue across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);

        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // couldn't read a "value" from the current page reader
        if (oldOutputIndex == outputIndex) {
          // No progress means the page is used up, so the loop moves to the next page. A reader
          // that stops because the batch is full is kept, and the next batch resumes it.
          currentPageReader.close();
          currentPageReader = null;
          continue;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // set count for all the vectors that were written to.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);

      return outputIndex;
    } catch(Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page may be encoded differently. Dictionary pages use the precomputed per-entry
    // results, and plain pages evaluate the filter on each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new IntLteFilteringDictionaryPageReader(
        pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        dictionaryFilterResult,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer
      );
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new IntLteFilteringPageReader(
        filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer
      );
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
     AutoCloseables.close(
       currentPageReader,
       pageIterator,
       this.deltas,
       this.dictionaryLookupBuffer,
       this.dictionaryFilterResult
     );
   } finally {
     // The fields are cleared even if a close fails, so none of these objects is used after close.
     currentPageReader = null;
     this.dictionaryLookupBuffer = null;
     this.dictionaryFilterResult = null;
   }
  }
}
