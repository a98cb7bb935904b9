/*
 * Reads a date column page by page into a date vector, keeps only values that pass a range filter,
 * and records in a delta vector how many rows were dropped before each kept value. For a
 * dictionary-encoded column, the constructor evaluates the filter once per dictionary entry. It
 * stores the results as one byte per entry and hands them, with the dictionary and its offset
 * lookup, to each dictionary page reader. evalNextBatch drives one page reader at a time and
 * passes the running skip count into and out of it. close releases the current page reader, the
 * page iterator, the deltas and the buffers built here.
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
import com.quarinex.parquet.reader.filter.DateMilliGtPotentialCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Potentially corrupt datemilli based filtering reader which keeps only the data passing the 'gt' date filter.
 */
public class DateMilliGtPotentialCorruptFilteringReader implements ColumnReader {

  /**
   * Supplies rangeStart and rangeEnd for the per-entry dictionary evaluation, and is passed whole
   * to readers of plain-encoded pages.
   */
  private final DateMilliGtPotentialCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Raw dictionary page data taken from the dictionary decoder; null when the column is not
   * dictionary encoded.
   */
  private final ArrowBuf dictionaryBuffer;

  /**
   * Upper bound on rows produced per batch; deltas is allocated to this size once, in the
   * constructor.
   */
  private final int maxEvalCount;

  /**
   * Offset lookup built over dictionaryBuffer, indexed by dictionary id, so page readers can
   * locate an entry's value without rescanning the dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  /**
   * Rows skipped since the last kept row in the batch being built; reset to 0 at the start of
   * every batch.
   */
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;

  public DateMilliGtPotentialCorruptFilteringReader(DateMilliGtPotentialCorruptFilter filter, PageIterator pageIterator, NullableDateMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Allocated once here, so every batch reuses the same delta storage, sized to the largest
    // possible batch.
    this.deltas.allocateNew(maxEvalCount);

    // Without a dictionary, no per-entry results are precomputed and the dictionary buffers stay
    // null.
    if(!pageIterator.isDictionaryEncoded()) {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    } else {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder()
            .getUnderlying();

        final int dictionarySize = pageIterator.getDictionaryPageMetadata()
            .getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

        tracer.setDictSize(dictionarySize);

        // one byte per dictionary entry: 1 if the entry passes the filter, 0 otherwise
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // Each entry's 0 or 1 status is both stored and summed, so the sum is the number of
        // entries that pass; for 4 entries with statuses 1,0,1,1 it is 3.
        for(int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = DateMilliGtPotentialCorruptFilter.evaluate(dictionaryBuffer, offset , filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The checked IOException from dictionary access is rethrown unchecked, naming the column.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing the validity bits first makes every slot read as null until a page reader writes
      // a kept value into it.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if(skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Values skipped by page statistics count as dropped rows, so they are added to the
            // delta carried to the next kept value.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The running delta is handed to the page reader and read back afterwards, so skip counts
        // carry across calls and across page boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A read that adds no rows is taken to mean the page is used up; its reader is closed and
        // the next loop opens a new page.
        if(oldOutputIndex == outputIndex) {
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
      // Any failure is enriched with the output field and the current page reader before it is
      // rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is decided per page, so a dictionary column can mix dictionary pages and plain
    // pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliGtPotentialCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new DateMilliGtPotentialCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // The fields are nulled in the finally block, so they are cleared even when one of the
      // closes throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // clear the fields since we don't expect to use this reader anymore.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
