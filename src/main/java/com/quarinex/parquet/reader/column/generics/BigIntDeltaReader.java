/*
 * Decodes one BIGINT column into a NullableBigIntVector page by page, passing each page to a
 * dictionary page reader or a plain page reader. The deltas vector's value count sets the batch
 * size, and its first entry seeds currentDelta. Each page reader continues currentDelta and hands
 * it back, so the gap carries across pages and across calls. A page reader that adds no rows is
 * treated as used up: it is closed and replaced by the next page. The batch ends when it is full
 * or no page remains.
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
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class BigIntDeltaReader implements ColumnReader {

  private final PageIterator pageIterator;
  private final NullableBigIntVector output;
  private final NullableBigIntVector.Mutator outputMutator;

  private final SimpleIntVector deltas;

  private final Metrics.ColMetrics metrics;
  private final ColumnDecodingTracer tracer;

  // cache if column is dictionary encoded
  private final ArrowBuf dictionaryBuffer;
  /**
   * Offset lookup over the dictionary values, built once from the output's allocator and shared by
   * every dictionary page reader; close releases it.
   */
  private ArrowBuf dictionaryLookupBuffer;

  private PageReader currentPageReader;
  /**
   * Gap value handed to the page reader before each read and taken back after it, so it survives a
   * page change and a batch boundary.
   */
  private int currentDelta;

  public BigIntDeltaReader(final PageIterator pageIterator,
                          final NullableBigIntVector output,
                          final SimpleIntVector deltas,
                          final int maxEvalCount,
                          final Metrics.ColMetrics metrics,
                          final ColumnDecodingTracer tracer) {
    this.pageIterator = pageIterator;
    this.output = output;
    this.outputMutator = output.getMutator();
    this.deltas = deltas;
    this.metrics = metrics;
    this.tracer = tracer;

    // Dictionary state is read once per column, since every dictionary page uses the same
    // dictionary; IOException is rethrown unchecked because the constructor declares none.
    if (pageIterator.isDictionaryEncoded()) {
      try {
        dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
        final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
        dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
          pageIterator.getColumnDescriptor(), output.getAllocator());
        tracer.setDictSize(dictionarySize);
      } catch (final IOException e) {
        throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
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
      // reset validity buffer
      final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
      // Clears every validity bit so each slot reads as null until a page reader marks it; bits
      // left from the previous batch would otherwise survive.
      outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

      currentDelta = deltas.get(outputIndex);
      final int maxEvalCount = deltas.getValueCount();

      while (maxEvalCount - outputIndex > 0) {
        if (currentPageReader == null) {
          if (pageIterator.hasNextPage(currentDelta)) {
            accountForSkippedValues();
            currentPageReader = newPageReader();
          } else {
            break;
          }
        }
        // Reapplied on every pass because the reader may be one kept open from the previous batch.
        currentPageReader.setMaxEvalCount(maxEvalCount);
        currentPageReader.setCurrentDelta(currentDelta);
        final int oldOutputIndex = outputIndex;
        outputIndex = currentPageReader.read(outputIndex);
        currentDelta = currentPageReader.getCurrentDelta();
        // No progress means the page is used up, so it is closed and the next pass opens another;
        // progress past maxEvalCount fails the state check.
        if(oldOutputIndex == outputIndex) {
          currentPageReader.close();
          currentPageReader = null;
        } else {
          Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
        }
      }

      setValueCount(outputIndex);
      tracer.batchSent(outputIndex);
      return outputIndex;
    } catch (final Exception ex) {
      throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
    }
  }

  private void accountForSkippedValues() {
    final long valuesToSkip = pageIterator.skippedValues();
    // Skipped values come out of the pending gap, e.g. a gap of 10 with 4 skipped leaves 6; a skip
    // larger than the gap fails.
    Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
    currentDelta = (int) (currentDelta - valuesToSkip);
  }



  private PageReader newPageReader() {
    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
    if (pageBlockIterator.isPageDictionaryEncoded()) {
      tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
      return new BigIntDeltaDictionaryPageReader(
        pageBlockIterator,
        dictionaryBuffer,
        dictionaryLookupBuffer,
        output,
        deltas,
        metrics,
        tracer
      );
    }
    tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
    return new  BigIntDeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
  }

  private void setValueCount(int outputIndex) {
    outputMutator.setValueCount(outputIndex);
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return pageIterator.getColumnDescriptor();
  }

  @Override
  public void close() throws Exception {
    try {
      // Clears the fields even if a close throws, so a second close does not release them again.
      AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
    } finally {
      currentPageReader = null;
      dictionaryLookupBuffer = null;
    }
  }
}
