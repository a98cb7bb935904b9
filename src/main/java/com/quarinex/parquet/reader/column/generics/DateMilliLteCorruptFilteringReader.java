/*
 * Reads a date-millisecond column batch by batch, filling an output vector with the values that
 * pass a range filter and a deltas vector with the number of rows passed over before each one. For
 * a dictionary-encoded column, the constructor runs the filter once per dictionary entry and
 * stores each status as one byte for use by dictionary pages. evalNextBatch creates a page reader
 * for each page and drives it until the batch is full or the pages run out. The pending skip count
 * is carried between page readers, and it includes values that the page iterator skipped using
 * statistics. Each page gets a dictionary or plain reader according to its own encoding.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliLteCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.parquet.format.Encoding;

public class DateMilliLteCorruptFilteringReader implements ColumnReader
{
  private final DateMilliLteCorruptFilter filter;
  private final PageIterator pageIterator;
  private final org.apache.arrow.vector.NullableDateMilliVector output;
  private final org.apache.arrow.vector.NullableDateMilliVector.Mutator outputMutator;
  private final org.apache.arrow.vector.SimpleIntVector deltas;
  private final int maxEvalCount;
  private final com.quarinex.parquet.reader.Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult;
  
  public DateMilliLteCorruptFilteringReader(DateMilliLteCorruptFilter filter, PageIterator pageIterator, org.apache.arrow.vector.NullableDateMilliVector output, int maxEvalCount, org.apache.arrow.vector.SimpleIntVector deltas, com.quarinex.parquet.reader.Metrics.ColMetrics metrics, ColumnDecodingTracer tracer)
  {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    
    // One delta per possible output row, so the batch size sets the capacity.
    this.deltas.allocateNew(maxEvalCount);
    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Builds a buffer that locates each dictionary entry's bytes by index, used in the loop
        // below and by dictionary page readers.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);
        // One byte per dictionary entry; capacity is trimmed to exactly dictionarySize.
        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);
        int dictEntriesPassingFilter = 0;
        
        BooleanValuesReader valuesDecoder = null;
        
        // precompute the filter result for every dictionary entry
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = DateMilliLteCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          // The summed statuses are reported to the tracer.
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Plain columns have no dictionary buffers; dictionaryFilterResult also stays null.
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }
  


  /**
   * Returns the number of rows written in this batch, 0 once every page is consumed.
   */
  public int evalNextBatch()
  {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears validity so no row from the previous batch still reads as set.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0L) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Example: 3 pending rows plus 100 skipped by statistics gives the next written row a
            // delta of 103.
            currentDelta = ((int)(currentDelta + skippedUsingStats));
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // The page reader keeps its own count, so it is handed in before the read and read back
        // afterwards.
        currentPageReader.setCurrentDelta(currentDelta);
        
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // Because read returns early only on a full batch or when blocks run out, and the loop
        // runs only with room left, an unchanged index means this page is exhausted.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count so each output row has its delta.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
    }
    catch (Exception ex) {
      // Any failure is passed to the tracer together with the field and the active page reader,
      // and the exception it returns is rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
    
    return outputIndex;
  }
  
  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Each page chooses its own reader; dictionary pages receive the shared dictionary buffers and
    // the precomputed filter results.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliLteCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new DateMilliLteCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
  }
  

  private void setValueCount(int outputIndex)
  {
    outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }
  
  public FullColumnDescriptor getDescriptor()
  {
    return pageIterator.getColumnDescriptor();
  }
  
  public void close()
    throws Exception
  {
    try
    {
      // The output vector is not closed here; the fields are cleared in finally even when a close
      // throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
