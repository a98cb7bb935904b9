/*
 * Reads a nullable millisecond-date column one batch at a time. It returns only the rows that pass
 * a range filter, together with, for each returned row, the number of rows skipped before it. Each
 * page from the page iterator is handed to a page reader chosen by that page's encoding. A page
 * reader stays open across batches until a read produces no rows. For dictionary-encoded columns
 * the filter is evaluated once per dictionary entry in the constructor, and those results are
 * shared with every dictionary page reader.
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
import com.quarinex.parquet.reader.filter.DateMilliEqCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliEqCorruptFilteringReader implements ColumnReader {
  private final DateMilliEqCorruptFilter filter;
  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  /**
   * Maps a dictionary index to its value's offset in dictionaryBuffer. Null when the column is not
   * dictionary-encoded.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  /**
   * One byte per dictionary entry holding that entry's filter result. Stays null for columns
   * without a dictionary.
   */
  private ArrowBuf dictionaryFilterResult;

  public DateMilliEqCorruptFilteringReader(DateMilliEqCorruptFilter filter, PageIterator pageIterator, NullableDateMilliVector output,
                            int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = this.output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized for a full batch, since every returned row gets one delta entry.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Sets the capacity to exactly dictionarySize, one byte per entry.
        this.dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader decoder = null;

        // evaluate the filter once per dictionary entry and remember the outcome
        int dictEntriesPassingFilter=0;
        for (int i = 0; i < dictionarySize; i++) {
          final int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer,i,outputMutator);
            // Each result is stored as one byte per entry and also summed, so the tracer receives
            // the number of passing entries.
            final int filterStatus = DateMilliEqCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
            dictionaryFilterResult.setByte(i, filterStatus);
            dictEntriesPassingFilter+=filterStatus;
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

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {


      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared for the whole buffer first, so any slot not written in this batch
      // reads as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // The skip count restarts at 0 for each batch before page readers add to it.
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            // Rows in pages skipped by statistics never reach a page reader. They are added to
            // currentDelta here, so the next returned row's delta includes them.
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;

            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // The delta is handed to the page reader and read back afterwards, so skips accumulate
        // across page boundaries within a batch.
        currentPageReader.setCurrentDelta(currentDelta);

        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);


        currentDelta = currentPageReader.getCurrentDelta();

        // No progress means the page is exhausted. read stops only when the page runs out of
        // blocks or the batch is full, and the loop condition rules out a full batch. So the
        // reader is closed and the next page is opened on the following pass.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount,
            "Read more than the maximum batch size");
        }

      }
      // Sets the value count of both the output and deltas to the number of rows produced.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    // The encoding is chosen per page because pages of one column chunk can differ. Dictionary
    // pages use the precomputed filter results, while plain pages evaluate the filter on each
    // value.
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliEqCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliEqCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      // The fields are set to null in finally, so a later close does not pass the same page reader
      // or buffers again.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
