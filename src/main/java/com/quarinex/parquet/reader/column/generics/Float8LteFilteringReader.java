/*
 * Filters a nullable double column batch by batch, keeping the values that pass a less-or-equal
 * range filter. For each kept value it records how many records were skipped before it. For
 * dictionary-encoded columns the constructor evaluates the filter once per dictionary entry and
 * stores a one-byte result for each entry, which dictionary page readers then reuse. evalNextBatch
 * pulls pages from the page iterator, creates a plain or dictionary page reader for each page, and
 * passes the running skip count into and out of that reader. A page reader left unfinished when a
 * batch fills is kept and resumes in the next batch.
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
import com.quarinex.parquet.reader.filter.Float8LteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float8LteFilteringReader implements ColumnReader {

  private final Float8LteFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Dictionary values and the per-entry offsets into them; both are null when the column has no
   * dictionary.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  private int currentDelta;
  private ArrowBuf dictionaryFilterResult; // one byte per dictionary entry

  public Float8LteFilteringReader(
      Float8LteFilter filter,
      PageIterator pageIterator,
      NullableFloat8Vector output,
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

    // deltas holds one slot per output value, so it is sized to the largest batch.
    this.deltas.allocateNew(maxEvalCount);

    // Calculate the filter value for each dictionary entry, to avoid filtering it again
    if (pageIterator.isDictionaryEncoded()) {
      try {
        final BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
            pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        // One byte per entry, with the capacity set to exactly dictionarySize bytes.
        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        this.dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;
        for (int i = 0; i < dictionarySize; i++) {
          // Each entry's offset comes from the lookup buffer, and its filter status is stored at
          // index i and summed into the passing count reported to the tracer.
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
          int filterStatus = Float8LteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd,
              outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter += filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      // dictionaryFilterResult also stays null here; these buffers are handed only to dictionary
      // page readers.
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      // Batches are filtered based on the record index deltas. When a record is selected, the delta becomes 0.
      // When it is not selected, the delta is incremented.

      // Clear validity buffer for the new batch
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared across the whole capacity, so slots not written in this batch read as
      // null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // The skip count restarts each batch, so the first kept value's delta is counted from the
      // batch start.
      this.currentDelta = 0;
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Records that the iterator skipped using page statistics are added to the skip count
            // before the new page's reader takes over.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            //Input exhausted
            break;
          }
        }
        // The skip count is handed in and read back around every read(), so it carries across page
        // boundaries.
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // No progress means the page is exhausted, so its reader is closed and the next iteration
        // opens another page. Example: with maxEvalCount 100, a page that yields 60 values and
        // then nothing is followed by a new page that can supply at most 40 more.
        if (oldOutputIndex == outputIndex) {
          //Page done
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Both vectors get the same count, keeping value i paired with delta i.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // Any failure is wrapped by the tracer together with the field and the current page reader's
      // state.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is checked per page rather than per column, so plain and dictionary pages each get
    // their own reader type.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8LteFilteringDictionaryPageReader(
          pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
          dictionaryFilterResult, output, maxEvalCount, deltas,
          metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float8LteFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  private void setValueCount(int outputIndex) {
    this.outputMutator.setValueCount(outputIndex);
    deltas.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The fields are nulled in finally, so the references are dropped even if closing one of the
      // resources throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
