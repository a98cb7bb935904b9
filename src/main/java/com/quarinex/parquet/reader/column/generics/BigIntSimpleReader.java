/*
 * Fills an Arrow bigint vector batch by batch from one column's pages, handing each page to a
 * plain or dictionary page reader according to that page's encoding. For dictionary-encoded
 * columns the constructor loads the dictionary buffer once and builds an offset lookup buffer from
 * the vector's allocator, both shared by every dictionary page reader. evalNextBatch keeps the
 * current page reader across batches, so a page larger than a batch is continued where it stopped.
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

import org.apache.arrow.vector.NullableBigIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntSimpleReader implements ColumnReader {

  private final PageIterator pageIterator;

  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  /**
   * Null when the column has no dictionary; the lookup buffer is owned here and released in close.
   */
  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;
  /**
   * Page reader in progress; stays set between batches until it makes no progress.
   */
  private PageReader currentPageReader;

  public BigIntSimpleReader(
    PageIterator pageIterator,
    NullableBigIntVector output,
    int maxEvalCount,
    Metrics.ColMetrics metrics,
    ColumnDecodingTracer tracer) {
    super();
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder()
          .getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), output.getAllocator());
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
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing the validity buffer first makes every position null, so positions the page
      // readers skip come out null.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(0)) {
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }

        int oldOutputIndex = outputIndex;
        // Page readers take and return absolute positions in the batch.
        outputIndex = currentPageReader.read(outputIndex);

        // No progress means the page is used up: it is closed and the next page starts at the same
        // index. Example: a 300-position page in a 1000-row batch returns 300, then 300 again, so
        // the next page begins at 300.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      // The value count is the number of positions reached, nulls included.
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
    final PageReader pageReader;
    // Encoding is checked per page, so one column may mix plain and dictionary pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      pageReader = new BigIntSimpleDictionaryPageReader(
        pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        output,
        maxEvalCount,
        metrics,
        tracer
      );
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      pageReader = new BigIntSimplePageReader(
        pageBlockIterator,
        output,
        maxEvalCount,
        metrics,
        tracer
      );
    }

    return pageReader;
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // References are cleared even if closing throws.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
