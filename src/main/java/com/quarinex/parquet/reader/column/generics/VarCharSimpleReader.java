/*
 * Reads batches of a nullable string column page by page into one Arrow varchar vector. For a
 * dictionary-encoded column, the constructor reads the dictionary page once and builds an
 * id-to-offset lookup buffer that every dictionary page reader shares. evalNextBatch opens a plain
 * or dictionary page reader for each page and keeps calling it until the batch is full or the
 * pages run out. close releases the current page reader, the page iterator and the lookup buffer.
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

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.parquet.format.Encoding;

public class VarCharSimpleReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableVarCharVector output;
  private final NullableVarCharVector.Mutator outputMutator;
  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;
  private final ArrowBuf dictionaryBuffer;
  private final int dictionarySize;
  /**
   * Allocated from the output vector's allocator in the constructor and released in close.
   */
  private ArrowBuf dictionaryLookupBuffer;
  private PageReader currentPageReader;

  public VarCharSimpleReader(PageIterator pageIterator,
                             NullableVarCharVector output,
                             int maxEvalCount,
                             Metrics.ColMetrics metrics,
                             ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    // Dictionary setup runs once per column; a failure to read the dictionary page is rethrown
    // unchecked with the column descriptor.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        this.dictionarySize = dictionarySize;
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
          dictionaryBuffer,
          dictionarySize,
          pageIterator.getColumnDescriptor(),
          output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
      }
    } else {
      dictionaryBuffer = null;
      dictionarySize = 0;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clearing the validity buffer marks every slot null up front, so page readers only write
      // the non-null slots and leave null positions untouched.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          currentPageReader = newPageReader();
        }
        final int oldOutputIndex = outputIndex;
        // A page reader returns the slot it reached, and getting the same slot back means the page
        // has no blocks left, so that reader is closed and the next page is opened. Example: in a
        // 1000-row batch where the page ends at row 700, read returns 700, then 700 again, and
        // reading continues at 700 on the next page.
        outputIndex = currentPageReader.read(outputIndex);
        if (oldOutputIndex == outputIndex) {
          // Done reading the page.
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      // The value count covers only the slots reached, which can be fewer than maxEvalCount at the
      // end of the column.
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The exception goes to the tracer together with the field and the current page reader, and
      // whatever the tracer returns is thrown.
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  /**
   * The reader is chosen from each page's own encoding, so one column can mix dictionary and plain
   * pages; dictionary pages share the buffers built in the constructor.
   */
  private PageReader newPageReader() {
    PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarCharSimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionarySize, output, maxEvalCount, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarCharSimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The finally block drops the references to the page reader and the lookup buffer even if
      // closing throws.
      AutoCloseables.close(
        currentPageReader,
        pageIterator,
        dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
