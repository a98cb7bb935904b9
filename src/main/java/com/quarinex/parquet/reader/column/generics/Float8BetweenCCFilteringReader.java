/*
 * Reads one double column and keeps only the values that a closed range filter accepts, packing
 * them into the output vector. For each kept value, the deltas vector records how many records
 * were dropped just before it. For dictionary-encoded columns, the constructor tests the filter
 * once per dictionary entry, and page readers then look up that result by id. Each evalNextBatch
 * call walks the pages and gives a plain or dictionary page reader the running delta. It stops
 * when maxEvalCount values are kept or the pages run out.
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
import com.quarinex.parquet.reader.filter.Float8BetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float8BetweenCCFilteringReader implements ColumnReader {
  private final Float8BetweenCCFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  // delta count of records skipped so far (within the current page reader).
  private int currentDelta;
  /**
   * Holds one byte per dictionary entry, indexed by dictionary id: 1 when the entry passes the
   * filter, 0 otherwise; null for columns without a dictionary.
   */
  private ArrowBuf dictionaryFilterResult;

  public Float8BetweenCCFilteringReader(Float8BetweenCCFilter filter, PageIterator pageIterator, NullableFloat8Vector output,
                                        int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.filter = filter;
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;
    // Sized once here, so page readers can set a delta at any output index below maxEvalCount.
    this.deltas.allocateNew(maxEvalCount);

    if (pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Maps each dictionary id to the byte offset of its entry in dictionaryBuffer, so the loop
        // below and the page readers can jump straight to a value.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
          dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        dictionaryFilterResult = allocator.buffer(dictionarySize);
        dictionaryFilterResult.capacity(dictionarySize);

        // Apply filter on each dictionary value and store the result.
        // Use lookup buffer to read dictionary page.
        BooleanValuesReader valuesDecoder = null;
        int dictEntriesPassingFilter = 0;

        for (int i = 0; i < dictionarySize; i++) {
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, this.outputMutator);

          // The status is stored as a byte and added to the pass count, so a pass counts as 1; for
          // example, entries giving 1, 0, 1 store those bytes and report 2 passing entries.
          int filterStatus = Float8BetweenCCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, this.outputMutator);
          dictionaryFilterResult.setByte(i, filterStatus);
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

  @Override
  public int evalNextBatch() {
    // note that the currentPageReader can be in the midst of a page as we read records from the output index
    // parameter onwards.
    int outputIndex = 0;

    try {
      clearValidityBuffers();
      // Deltas restart at zero for each batch.
      currentDelta = 0;

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Values dropped from a page by statistics alone never reach a page reader, so they
            // are folded into the running delta here.
            currentDelta += skippedUsingStats;
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // set the current delta in the page reader so it can be maintained across batches.
        currentPageReader.setCurrentDelta(currentDelta);

        int oldOutputIndex = outputIndex;
        // The page reader writes from outputIndex onward and returns the next free index, updating
        // the delta for each row it keeps or drops.
        outputIndex = currentPageReader.read(outputIndex);

        // capture the current delta from the page reader
        currentDelta = currentPageReader.getCurrentDelta();

        // No progress while room remains means the page is used up. After a partly read page, the
        // next pass lands here, closes that reader and moves on, so one batch can span several
        // pages.
        if (oldOutputIndex == outputIndex) {
          // the reader didn't add a single entry. replace with a new page reader.
          currentPageReader.close();
          currentPageReader = null;
          continue;
        }

        Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
      }

      // set the number of entries in all output vectors.
      setValueCount(outputIndex);

      // produced a batch of data
      tracer.batchSent(outputIndex);

    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }

    return outputIndex;
  }

  /**
   * Zeroes the whole validity buffer before each batch, so no slot keeps a mark from the previous
   * batch.
   */
  private void clearValidityBuffers() {
    ArrowBuf outputValidityBuffer = output.getValidityBuffer();
    outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page from the block iterator. The dictionary reader gets the
    // precomputed pass bytes, while the plain reader gets the filter to test each value.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8BetweenCCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
          dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new Float8BetweenCCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }
  }

  /**
   * Both vectors get the same count, so the kept value at index i pairs with the delta at index i.
   */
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
      // The dictionary buffer itself comes from the dictionary decoder and is not closed here; the
      // fields are cleared in finally even if a close throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      this.currentPageReader = null;
      this.dictionaryLookupBuffer = null;
      this.dictionaryFilterResult = null;
    }
  }
}
