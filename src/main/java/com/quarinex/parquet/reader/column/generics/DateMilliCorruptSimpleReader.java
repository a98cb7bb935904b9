/*
 * Produces batches of a date-milli column by chaining per-page readers. Each page gets a
 * dictionary or plain page reader, chosen from that page's encoding. A page reader is dropped once
 * a read call makes no progress, and the next page is opened. When the column is
 * dictionary-encoded, the constructor builds a shared offset lookup buffer that every dictionary
 * page reader uses and that close releases.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.parquet.format.Encoding;

public class DateMilliCorruptSimpleReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableDateMilliVector output;
  private final NullableDateMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;


  public DateMilliCorruptSimpleReader(PageIterator pageIterator, NullableDateMilliVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    // The lookup buffer is allocated from the output vector's allocator and sized from the
    // dictionary page's value count. An IOException is rethrown with the column descriptor.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Validity is cleared for the whole buffer first, so any slot a page reader skips reads as
      // null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          currentPageReader = newPageReader();
        }
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // A read that adds no slots means the page is used up, so its reader is closed and the
        // next page is tried.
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
      // Failures are rethrown through the tracer together with the current page reader, whose
      // state describes where decoding stopped.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is checked page by page, since dictionary and plain pages can both occur in one
    // column.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new DateMilliCorruptSimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, maxEvalCount, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new DateMilliCorruptSimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The page reader, page iterator and lookup buffer are closed together. The fields are
      // cleared in finally so they are dropped even when closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
