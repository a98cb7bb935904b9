/*
 * Fills an Arrow float vector batch by batch from a column's pages, choosing a dictionary or plain
 * page reader for each page. When the column has a dictionary, the constructor builds the id
 * lookup once, and every dictionary page reader shares it. evalNextBatch calls the current page
 * reader until the batch holds maxEvalCount values or the pages run out. A reader that writes
 * nothing is closed and replaced by one for the next page, while a reader stopped by a full batch
 * carries over to the next batch.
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

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.parquet.format.Encoding;

public class Float4SimpleReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableFloat4Vector output;
  private final NullableFloat4Vector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  public Float4SimpleReader(PageIterator pageIterator,
                            NullableFloat4Vector output,
                            int maxEvalCount,
                            Metrics.ColMetrics metrics,
                            ColumnDecodingTracer tracer) {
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
        // The lookup table is allocated from the output vector's allocator and is released in
        // close.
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
    int outputIndex = 0;
    try {

      {
        final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
        // Clearing validity marks every slot null, so page readers only need to write the non-null
        // ones.
        outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      }

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        final int oldOutputIndex = outputIndex;

        outputIndex = currentPageReader.read(outputIndex);

        // No progress means the page has no blocks left, so its reader is closed and the next page
        // is opened on the next pass.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // A reader may stop short of maxEvalCount only when its page is exhausted; it must never
          // go past it.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page, so one column can mix dictionary and plain pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new Float4SimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, maxEvalCount, metrics, tracer);
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new Float4SimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Fields are cleared in finally even when closing fails, so a later close does not hand them
      // over again.
      AutoCloseables.close(
        currentPageReader,
        pageIterator,
        dictionaryLookupBuffer
      );
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
