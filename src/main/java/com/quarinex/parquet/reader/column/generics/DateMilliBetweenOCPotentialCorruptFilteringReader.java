package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliBetweenOCPotentialCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Returns batches of date values passing a range filter. It picks a plain or dictionary page
 * reader for each page and carries the skipped-row count across pages.
 */
public class DateMilliBetweenOCPotentialCorruptFilteringReader implements ColumnReader {
  private final DateMilliBetweenOCPotentialCorruptFilter filter;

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
  private ArrowBuf dictionaryFilterResult;

  public DateMilliBetweenOCPotentialCorruptFilteringReader(
    DateMilliBetweenOCPotentialCorruptFilter filter,
    PageIterator pageIterator,
    NullableDateMilliVector output,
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
    // One delta slot for each possible output row.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator);
        tracer.setDictSize(dictionarySize);
        // Holds one byte per dictionary entry with that entry's filter result, so dictionary pages
        // can test a value by its index without evaluating the filter again.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        // Pins the capacity to exactly one byte per entry.
        dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        // use the dictionary lookup buffer to evaluate the filter just for the subset of values
        // in the dictionary, creating a lookup buffer with the same number of values, 1 for values
        // that pass, 0 for those that don't
        for (int i = 0; i < dictionarySize; i++) {
          int offset;
            offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(
              dictionaryLookupBuffer,
              i,
              outputMutator);
          int filterStatus = DateMilliBetweenOCPotentialCorruptFilter.evaluate(
            dictionaryBuffer,
            offset,
            filter.rangeStart,
            filter.rangeEnd,
            outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus); // 1 if value passes, 0 if it doesn't
          // Sum of the 0/1 results; for example, 3 of 10 entries passing gives 3.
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
   * Reads the next batch of values passing the filter.
   * @return the number of values read into the value vector.
   */
  @Override
  public int evalNextBatch() {
    int outputIndex = 0;

    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity bits left from the previous batch, so slots not written in this batch read
      // as null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Deltas start again with each batch.
      currentDelta = 0;

      while (maxEvalCount-outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          long skippedUsingStats = pageIterator.skippedValues();
          if (skippedUsingStats != 0) {
            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
          }
          // Rows skipped by statistics never reach a page reader, so they are added to the gap
          // before the next written row.
          currentDelta += skippedUsingStats;
          currentPageReader = newPageReader();
        }

        // The running gap is handed to the page reader and taken back after the read, so a gap
        // that spans a page boundary stays whole.
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);

        // Record the fact that we already skipped some delta but not returned them to the result
        // list.
        currentDelta = currentPageReader.getCurrentDelta();

        // A read that writes nothing is taken to mean the page is used up. A page that wrote some
        // rows before running dry is closed on the following pass.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }

        // The deltas and output vectors only hold maxEvalCount rows.
        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }

      setValueCount(outputIndex);
      // Log the number of entries decoded in this batch.
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is wrapped with the state of the current page reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliBetweenOCPotentialCorruptFilteringDictionaryPageReader(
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
      return new DateMilliBetweenOCPotentialCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
      // The fields are nulled in the finally block so a second close does not release them again.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
