/*
 * Reads a nullable time-in-milliseconds column into one Arrow vector, one batch at a time, across
 * pages. For a dictionary-encoded column, the constructor builds one offset lookup over the
 * dictionary values, and every dictionary page shares it. evalNextBatch clears the validity bits,
 * then asks the current page reader to fill from the current slot. It opens a page reader when
 * none is active and closes one that makes no progress. Each page gets a dictionary or plain
 * reader according to its own encoding.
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

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.parquet.format.Encoding;

public class TimeMilliSimpleReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableTimeMilliVector output;
  private final NullableTimeMilliVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  /**
   * Built from the dictionary and freed by this reader in close; null for columns without a
   * dictionary.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  public TimeMilliSimpleReader(
      final PageIterator pageIterator,
      final NullableTimeMilliVector output,
      final int maxEvalCount,
      final Metrics.ColMetrics metrics,
      final ColumnDecodingTracer tracer
  ) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;
    if (pageIterator.isDictionaryEncoded()) {
      try {
        // The lookup maps each dictionary id to the offset of its value in this buffer.
        this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    }else {
      this.dictionaryBuffer = null;
      this.dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      // Page readers skip most absent slots, so those slots read as null only because of these
      // cleared bits.
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // validity vector needs to be zero'd
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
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
        // A reader that adds nothing has run out of blocks, so it is closed and the next page is
        // tried; a reader that filled the batch is kept for the next call.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // Sets the value count to the slots filled; this is below maxEvalCount only when the pages
      // ran out.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer builds the exception thrown here from the field and the reader that was active
      // at the failure.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page, so one column can mix dictionary and plain pages within a
    // batch.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new TimeMilliSimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, maxEvalCount, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new TimeMilliSimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Releases the active page reader, the page iterator and the lookup buffer, then drops the
      // references even if closing fails.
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
