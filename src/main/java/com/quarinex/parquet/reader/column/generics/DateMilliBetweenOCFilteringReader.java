package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Reads a date-milli column and keeps only values that pass the filter. Each kept value lands in
 * output, and deltas records how many rows were skipped before it.
 */
public class DateMilliBetweenOCFilteringReader implements ColumnReader {

  private final DateMilliBetweenOCFilter filter;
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

  // Buffer to hold dictionary filter result. Only set when the
  // page iterator is dict encoded.
  // Filter result is maintained for all dictionary entries.
  private ArrowBuf dictionaryFilterResult = null;

  public DateMilliBetweenOCFilteringReader(DateMilliBetweenOCFilter filter, PageIterator pageIterator,
                                           NullableDateMilliVector output, int maxEvalCount, SimpleIntVector deltas,
                                           Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;

    this.metrics = metrics;
    this.tracer = tracer;

    // Allocated once for maxEvalCount entries, because a batch never writes more than maxEvalCount
    // values.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded() ) {
      try {
        BufferAllocator allocator = output.getAllocator();
        // Prepare offset lookup for the dictionary entries
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // Setup dictionary filter results
        // Run filter on dictionary entries once and store the result.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        // Run filter over dictionary & capture output in
        // dictionaryFilterResult
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // The filter runs once per dictionary entry, so dictionary-encoded pages look up each id's
        // result instead of evaluating each row.
        for (int i = 0; i < dictionarySize; ++i) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = DateMilliBetweenOCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
            filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // Counts passing entries on the assumption that evaluate returns 0 or 1.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException ex) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), ex);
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
      // The whole validity buffer is cleared at the start of each batch, so any slot not written
      // in this batch reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Skip counts start from zero at the beginning of each batch.
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows skipped using page statistics add to the delta of the next value emitted.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // The delta is copied back before the page reader may be closed, so rows skipped at the
        // end of one page carry into the next page.
        currentDelta = currentPageReader.getCurrentDelta();
        // The loop only runs while there is room in the batch, so a read that emits nothing means
        // the page has run out of blocks.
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
    } catch(Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is checked per page. Dictionary pages reuse the precomputed filter results, and
    // plain pages evaluate the filter on each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenOCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
        dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliBetweenOCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return this.pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // dictionaryBuffer is not released here because it comes from the dictionary decoder. The
      // fields are nulled in finally so a repeated close does not release the same buffers again.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
