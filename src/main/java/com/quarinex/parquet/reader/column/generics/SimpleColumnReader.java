/*
 * Decodes one Parquet column into an Arrow vector a batch at a time, pulling pages from a
 * PageIterator and handing each page to a page reader picked by that page's encoding. When the
 * column is dictionary encoded, the constructor reads the dictionary once and builds an offset
 * lookup buffer that every dictionary page reader shares. evalNextBatch keeps the current page
 * reader between calls, so a page larger than a batch carries on next time. It drops the reader
 * only when a read call makes no progress. close releases the page reader, the page iterator and
 * the lookup buffer.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.vector.BaseValueVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.parquet.format.Encoding;

public class SimpleColumnReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final BaseValueVector output;
  private final ValueVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  /**
   * Backing data of the dictionary page, or null when the column has no dictionary.
   */
  private final ArrowBuf dictionaryBuffer;

  /**
   * Created here from the dictionary and released in close.
   */
  private ArrowBuf dictionaryLookupBuffer;

  /**
   * Null between pages. Otherwise it is the reader whose page may still hold data for the next
   * batch.
   */
  private PageReader currentPageReader;

  public SimpleColumnReader(PageIterator pageIterator, BaseValueVector output, int maxEvalCount,
      Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        // Built once so that each dictionary-encoded page reuses the same lookup over
        // dictionarySize entries.
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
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
    // Every batch starts writing at index 0 of the vector.
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Page readers write nothing for undefined positions, so clearing validity first leaves
      // those slots null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }

          currentPageReader = newPageReader();
        }

        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // A read that returns its start index has run out of blocks, so the page is closed and the
        // next one is opened.
        if (oldOutputIndex == outputIndex) {
          // the current page is exhausted
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // Guards against a page reader writing past the batch capacity.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // The value count is what was actually written, which can be below maxEvalCount or 0 once
      // pages run out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer adds the column and the page reader's state to the exception it returns.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The choice is made per page, because one column can mix dictionary-encoded and plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new SimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, maxEvalCount, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new SimpleColumnPageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      // The references are cleared whether or not closing threw.
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }

}
