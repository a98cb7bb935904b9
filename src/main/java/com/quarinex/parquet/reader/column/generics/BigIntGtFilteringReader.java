/*
 * Reads one BIGINT column page by page and keeps only the rows a BigIntGtFilter accepts, writing
 * them into the output vector in batches of at most maxEvalCount. For a dictionary-encoded column,
 * the constructor evaluates the filter once per dictionary entry. That per-entry result is then
 * shared with every dictionary page reader, while plain pages receive the filter itself. For each
 * kept value, the deltas vector records how many rows were dropped just before it, so output rows
 * can be mapped back to their positions. evalNextBatch carries the pending delta from one page
 * reader to the next and replaces a reader once it produces nothing.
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
import com.quarinex.parquet.reader.filter.BigIntGtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntGtFilteringReader implements ColumnReader {
  private final BigIntGtFilter filter;
  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  /**
   * Per output row, holds the count of rows dropped since the previous kept row in this batch,
   * including rows skipped by page statistics.
   */
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  /**
   * One byte per dictionary id holding the filter outcome. It is filled once in the constructor
   * and handed to every dictionary page reader.
   */
  private ArrowBuf dictionaryFilterResult;

  public BigIntGtFilteringReader(
      BigIntGtFilter filter,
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

    // Allocated once for the full batch size; each batch writes its entries again starting from
    // index 0.
    this.deltas.allocateNew(maxEvalCount);

    // create dictionary temp buffer
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // call filter evaluator on dictionary values
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = BigIntGtFilter.evaluate(dictionaryBuffer, offset,
              filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Without a dictionary, dictionaryFilterResult also stays null.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears every validity bit so any slot not written in this batch reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The skip count restarts each batch, so the first kept row's delta counts only rows dropped
      // within this batch.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          } else {
            // Rows the iterator skipped through page statistics count as dropped, so they are
            // added to the pending delta before the page is read.
            final long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0L) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          }
        }
        // The delta goes into the reader and comes back out so a run of dropped rows can span
        // pages. For example, 3 rows dropped at the end of one page and 2 at the start of the next
        // give the next kept row a delta of 5.
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A reader that adds no rows while the batch still has room is treated as drained. It is
        // closed and dropped, and the next loop pass opens the following page or ends the batch
        // when none remain.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // The output and deltas vectors both get the same count of kept rows.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The page's own encoding picks the reader: dictionary pages get the precomputed per-id
    // results, and plain pages evaluate the filter on each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BigIntGtFilteringDictionaryPageReader(
          pageBlockIterator,
          dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult,
          output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new BigIntGtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // The fields are cleared even if a close fails. dictionaryBuffer comes from the dictionary
      // decoder and is not closed here.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
