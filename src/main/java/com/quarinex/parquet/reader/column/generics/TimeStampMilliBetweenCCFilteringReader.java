/*
 * Reads a timestamp-millisecond column page by page and keeps only the values that pass the
 * filter's range test. Each kept value goes into the output vector, and the number of records
 * skipped before it goes into the deltas vector at the same index. For dictionary-encoded columns,
 * the constructor runs the filter once per dictionary entry and stores a pass/fail byte per entry,
 * so dictionary page readers only look up that byte. evalNextBatch creates page readers lazily and
 * passes the running skip count into and out of them. It drops a page reader once a read call adds
 * nothing.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliBetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliBetweenCCFilteringReader implements ColumnReader {

  private final TimeStampMilliBetweenCCFilter filter;
  private final PageIterator pageIterator;
  private final NullableTimeStampMilliVector output;
  private final NullableTimeStampMilliVector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private int currentDelta; // a non-matching record implies we will have a delta > 0
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private PageReader currentPageReader;
  private ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private ArrowBuf dictionaryFilterResult;

  public TimeStampMilliBetweenCCFilteringReader(TimeStampMilliBetweenCCFilter filter, PageIterator pageIterator, NullableTimeStampMilliVector output, int maxEvalCount,
      SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // At most one delta is written per output slot, so maxEvalCount entries are enough for a
    // batch.
    this.deltas.allocateNew(this.maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();

        // dictionary buffer
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

        // dictionary lookup buffer (offsets and length)
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps each dictionary index to the position of its value inside dictionaryBuffer;
        // getDictionaryValueOffset reads this table.
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          this.dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          allocator);
        tracer.setDictSize(dictionarySize);

        // filter dict lookup buffer - 0: does not pass, 1: passes
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        // The buffer holds one byte per dictionary id, so a page reader can index it directly with
        // the id it decodes.
        this.dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, i, this.outputMutator);
          // The status is stored as a byte and also summed, so it must be 0 or 1; for example, 5
          // entries with 2 in range give dictEntriesPassingFilter = 2.
          int filterStatus = TimeStampMilliBetweenCCFilter.evaluate(this.dictionaryBuffer, offset,
            filter.rangeStart, filter.rangeEnd, this.outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        // The constructor cannot throw IOException, so a failure to read the dictionary page is
        // rethrown unchecked with the column named.
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // Without a dictionary these buffers stay null; newPageReader passes them on only for pages
      // that report dictionary encoding.
      dictionaryBuffer = null;

      // dictionary lookup buffer (offsets and length)
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // clear validity buffer, the getBit check and condition to set the valid bit are retained
      // when we call a filtering reader, we need to ensure we clear every time
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      // Skip counts start from zero at each batch, so the first delta of a batch counts only
      // records skipped within this batch.
      currentDelta = 0;
      while ((maxEvalCount - outputIndex) > 0) {
        if (currentPageReader == null) {
          // Records that page statistics ruled out are added to the running delta, so the next
          // written value's delta includes them.
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            currentDelta += skippedUsingStats;
          } else {
            break;
          }
          // A page reader is created only after hasNextPage confirmed another page.
          currentPageReader = newPageReader();
        }
        // The delta goes into and out of the page reader, so a run of rejected records that
        // crosses a page boundary adds up to one delta.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // A page reader's read keeps going until the batch is full or its blocks run out, so a
        // call that adds nothing means the page is used up.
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
    } catch (Exception ex) {
      // Any failure is rethrown through the tracer together with the field and the current page
      // reader.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is checked per page, so one column can mix dictionary and plain page readers.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeStampMilliBetweenCCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
          dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeStampMilliBetweenCCFilteringPageReader(filter, pageBlockIterator, output,
          maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    // Both vectors get the same count, keeping deltas[i] paired with output[i].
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
      // The finally block clears the fields even if closing one of the resources throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    }finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
