/*
 * Produces batches of filtered double values by walking a column's pages and giving each page its
 * own reader: a dictionary page reader for dictionary-encoded pages, and
 * Float8GteFilteringPageReader otherwise. For dictionary columns the constructor evaluates the
 * filter once per dictionary entry and keeps one result byte per entry, so dictionary pages can be
 * filtered by index. evalNextBatch fills output and deltas up to maxEvalCount, carrying the
 * skipped-row count from one page reader to the next and adding rows the page iterator skipped
 * using statistics. close frees the dictionary buffers, the deltas vector and any page reader
 * still open.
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
import com.quarinex.parquet.reader.filter.Float8GteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Filtering reader for Float8 columns. Stitches together plain and dictionary page readers to return the batches.
 */
public class Float8GteFilteringReader implements ColumnReader {

  private final Float8GteFilter filter;
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final SimpleIntVector deltas;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Raw dictionary values, paired with a lookup from entry index to byte offset in them; both are
   * null for non-dictionary columns.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;

  private int currentDelta;
  /**
   * One byte per dictionary entry holding evaluate's status for that entry.
   */
  private ArrowBuf dictionaryFilterResult;

  public Float8GteFilteringReader(Float8GteFilter filter,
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
    // Allocated once for a full batch and reused by every batch.
    this.deltas.allocateNew(maxEvalCount);
    if(pageIterator.isDictionaryEncoded()) {
      try {
        BufferAllocator allocator = output.getAllocator();
        this.dictionaryBuffer =      pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize =         pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(this.dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
        tracer.setDictSize(dictionarySize);

        this.dictionaryFilterResult = allocator.buffer(dictionarySize);
        this.dictionaryFilterResult.capacity(dictionarySize);
        BooleanValuesReader valuesDecoder = null;

        int dictEntriesPassingFilter = 0;
        for(int i = 0; i < dictionarySize; ++i) {
          // Byte offset of entry i inside dictionaryBuffer.
          int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);

          // This overload takes no output index; its result is stored per entry and summed into
          // the count of passing entries.
          int filterStatus = Float8GteFilter.evaluate(dictionaryBuffer,
            offset,
            filter.rangeStart,
            filter.rangeEnd,
            this.outputMutator);

          dictionaryFilterResult.setByte(i, filterStatus);
          dictEntriesPassingFilter+=filterStatus;
        }
        tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

      } catch (IOException e) {
        // A failure loading the dictionary is rethrown unchecked, naming the column descriptor.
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
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // clear the validity buffers. The readers might not write anything for a range of values.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      // Delta counting restarts at zero at the start of every batch.
      currentDelta = 0;

      // loop until we have full output batch
      while(maxEvalCount - outputIndex > 0) {

        // fetch the next page reader and initialize it
        if(currentPageReader == null) {
          if(pageIterator.hasNextPage(0)) {
            long skippedUsingStats = pageIterator.skippedValues();

            // add rows skipped using statistics to the current delta
            if (skippedUsingStats != 0) {
              tracer.skippedRecordsBasedOnStats(skippedUsingStats);
            }
            // Rows skipped by statistics come before the new page's first row, so they are added
            // before its reader starts; the sum is narrowed to int.
            currentDelta = (int) (currentDelta + skippedUsingStats);

            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        // carry over the number of values skipped by the previous read
        currentPageReader.setCurrentDelta(currentDelta);
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();

        // if we have not output any entries then it means we have finished reading the page
        if(oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // A page reader must never write past maxEvalCount.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Output and deltas get the same value count, so row i of each stays aligned.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer attaches the field and the current page reader's state to any failure before it
      // is rethrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    // The choice is made per page, from the dictionary-encoded flag of that page's block iterator.
    if(pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8GteFilteringDictionaryPageReader(pageBlockIterator,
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
      return new Float8GteFilteringPageReader(filter,
        pageBlockIterator,
        output,
        maxEvalCount,
        deltas,
        metrics,
        tracer);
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
      // The fields are cleared in finally, even when closing one of them throws.
      AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
      dictionaryFilterResult = null;
    }
  }
}
