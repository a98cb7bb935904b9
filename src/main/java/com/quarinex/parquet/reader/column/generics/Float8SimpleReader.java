/*
 * Reads one nullable double column into an Arrow vector batch by batch, choosing per page between
 * the dictionary and plain page readers. The constructor loads the column's dictionary once, if
 * there is one, and builds an offset lookup buffer that every dictionary page reader shares.
 * evalNextBatch clears the validity buffer, then calls read on the current page reader until the
 * batch is full or the pages run out. A page reader that makes no progress is closed and replaced
 * by one for the next page, and the value count is set once the batch ends.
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

import org.apache.arrow.vector.NullableFloat8Vector;
import org.apache.parquet.format.Encoding;

public class Float8SimpleReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableFloat8Vector output;
  private final NullableFloat8Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;

  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;

  public Float8SimpleReader(PageIterator pageIterator, NullableFloat8Vector output,
                                  int maxEvalCount,
                                  Metrics.ColMetrics metrics,
                                  ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;
    // Dictionary setup happens once per column; the lookup buffer is allocated from the output
    // vector's allocator and released in close.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        // An I/O failure while reading the dictionary page is rethrown unchecked with the column
        // descriptor.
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
      // Reset validity buffer
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          currentPageReader = newPageReader();
        }
        final int oldOutputIndex = outputIndex;
        // Each read continues from where the previous page stopped in this batch; an unchanged
        // index means that page has no more data.
        outputIndex = currentPageReader.read(outputIndex);
        if (oldOutputIndex == outputIndex) {
          // Dispose of the page
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    }
    catch(Exception ex) {
      // Failures go through the tracer together with the field and the page reader active at the
      // time.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(final int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // Encoding is chosen per page, so one column can mix dictionary and plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float8SimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, maxEvalCount, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new Float8SimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Only the lookup buffer is closed, not the dictionary buffer it was built from; the fields
      // are cleared even if closing fails.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
