/*
 * Reads a nullable variable-width binary column batch by batch, choosing a dictionary page reader
 * or a plain page reader as each page requires. The constructor builds the dictionary's offset
 * lookup once when the column is dictionary encoded. evalNextBatch keeps the current page reader
 * across batches, so a page can span several of them. A page reader is dropped only when a read
 * call produces nothing, which means its page is exhausted.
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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.parquet.format.Encoding;

public class VarBinarySimpleReader implements ColumnReader {
  private final PageIterator pageIterator;
  private final NullableVarBinaryVector output;
  private final NullableVarBinaryVector.Mutator outputMutator;

  private final int maxEvalCount;
  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  private final ArrowBuf dictionaryBuffer;
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;


  public VarBinarySimpleReader(PageIterator pageIterator, NullableVarBinaryVector output, int maxEvalCount, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.maxEvalCount = maxEvalCount;
    this.metrics = metrics;
    this.tracer = tracer;

    // The dictionary and its offset lookup are built once and shared by every dictionary page
    // reader of this column.
    if(pageIterator.isDictionaryEncoded()) {

      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
            dictionaryBuffer,
            dictionarySize,
            pageIterator.getColumnDescriptor(),
            output.getAllocator());

        tracer.setDictSize(dictionarySize);
      } catch (IOException e) {
        throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(),
            e);
      }
    }else {
      dictionaryBuffer = null;
      dictionaryLookupBuffer = null;
    }
  }

  @Override
  public int evalNextBatch() {
    int outputIndex = 0;
    try {
      ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Every position starts null: page readers set only non-null positions and skip nulls,
      // relying on this cleared validity buffer.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      while ((maxEvalCount - outputIndex) > 0) {
        if (currentPageReader == null) {
          //Current page is not set... Let's try to get another one!
          if (!pageIterator.hasNextPage(0)) {
            break;
          }
          currentPageReader = newPageReader();
        }
        int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        // No progress means the page reader has run out of blocks, so it is closed and the next
        // page is tried; a reader that filled the batch is kept for the next call.
        if (oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          // Each page reader stops at maxEvalCount, so this check guards that bound.
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }
      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (Exception ex) {
      // The tracer combines the failure with the field and the current page reader, whose state it
      // can report.
      throw tracer.addStatusAndPrepareException(ex,
        output.getField(),
        currentPageReader
      );
    }
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  private PageReader newPageReader(){
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    // The encoding is chosen per page, so a dictionary-encoded column can still contain plain
    // pages.
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new VarBinarySimpleDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, maxEvalCount, metrics, tracer);
    } else {
      tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
      return new VarBinarySimplePageReader(pageBlockIterator, output, maxEvalCount, metrics, tracer);
    }
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // The lookup buffer was allocated from the output vector's allocator in the constructor, so
      // it is closed here; the fields are cleared in finally even if closing fails.
      AutoCloseables.close(
          currentPageReader,
          pageIterator,
          dictionaryLookupBuffer
      );
    } finally {
      currentPageReader = null; dictionaryLookupBuffer = null;
    }
  }
}
