/*
 * Fills one batch of a nullable float vector from a column's pages, one page at a time. The value
 * count of the deltas vector sets the batch size, and its first entry seeds currentDelta.
 * currentDelta is pushed into each page reader and read back after it, so the count continues
 * across pages and batches. Each page gets a dictionary or plain page reader, depending on how
 * that page is encoded. A reader that makes no progress is closed and the next page is opened. The
 * dictionary and its offset lookup are prepared once in the constructor and shared by every
 * dictionary page.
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
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float4DeltaReader implements ColumnReader {
    private final PageIterator pageIterator;

    private final NullableFloat4Vector output;
    private final NullableFloat4Vector.Mutator outputMutator;
    private final SimpleIntVector deltas;

    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;

    private final ArrowBuf dictionaryBuffer;
    /**
     * Built here from the dictionary and released in close(); it stays null when the column has no
     * dictionary.
     */
    private ArrowBuf dictionaryLookupBuffer;

    // Reused PageReader
    private PageReader currentPageReader;
    /**
     * Carried from one page reader to the next, and reduced by the number of values the page
     * iterator skipped.
     */
    private int currentDelta;

    public Float4DeltaReader(
            final PageIterator pageIterator,
            final NullableFloat4Vector output,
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

        // The offset lookup is sized from the dictionary page's value count, so it covers every id
        // a dictionary page can refer to.
        if (pageIterator.isDictionaryEncoded()) {
            try {
                dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
                        dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), output.getAllocator());
                tracer.setDictSize(dictionarySize);
            }
            catch (IOException e) {
                throw new RuntimeException("Failed to get dictionary page encoder for column: " + pageIterator.getColumnDescriptor(), e);
            }
        }
        else {
            dictionaryBuffer = null;
            dictionaryLookupBuffer = null;
        }
    }

    @Override
    public int evalNextBatch() {
        int outputIndex = 0;
        try {
            // Need to initialize the validity vector
            final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Clearing every validity bit marks all slots null, so any slot the page readers never
            // write stays null in this batch.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            // Only the first delta seeds currentDelta here; the page readers are given the whole
            // deltas vector.
            currentDelta = deltas.get(outputIndex);
            // The batch size comes from how many deltas were supplied, e.g. 4096 deltas allow up
            // to 4096 output values.
            final int maxEvalCount = deltas.getValueCount();
            while (maxEvalCount - outputIndex > 0) {
                // Must have a page reader to read
                if (currentPageReader == null) {
                    // Check if we have data to read. Also accounts for skipping data due to pushdown.
                    // This method is called before we know if we'll take the dictionary path or not.
                    if (pageIterator.hasNextPage(currentDelta)) {
                        // This runs before the new reader is built, so the reader starts from a
                        // delta that already excludes the values the iterator skipped.
                        accountForSkippedValues();
                        currentPageReader = newPageReader();
                    } else {
                        break;
                    }
                }
                // The limit and delta are pushed before every read because a reused reader may
                // have stopped mid-page at an earlier batch's limit.
                currentPageReader.setMaxEvalCount(maxEvalCount);
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                // Read back so the next page, or the next batch, continues from where this reader
                // left the delta.
                currentDelta = currentPageReader.getCurrentDelta();
                if (oldOutputIndex == outputIndex) {
                    // This means that no values were read in this iteration close the reader and
                    // move to the next page
                    currentPageReader.close();
                    currentPageReader = null;
                }
                else {
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }

            // Set the value count for the entire batch
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (Exception ex) {
            // Any failure, including the precondition checks, is turned by the tracer into an
            // exception that carries the column field and the current page reader.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }

    }

    private void accountForSkippedValues() {
        final long valuesToSkip = pageIterator.skippedValues();
        // Example: currentDelta 10 with 4 skipped values leaves 6; skipping more values than
        // currentDelta holds fails this check.
        Preconditions.checkState(valuesToSkip <= currentDelta, "the current delta should always be larger than the amount of values to skip");
        currentDelta -= valuesToSkip;
    }

    private PageReader newPageReader() {
        final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        // The encoding is checked for each page, so pages of one column can be decoded by
        // different reader types.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new Float4DeltaDictionaryPageReader(
                    pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, output, deltas, metrics, tracer);
        }
        tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
        return new Float4DeltaPageReader(pageBlockIterator, output, deltas, metrics, tracer);
    }

    private void setValueCount(int count) {
        outputMutator.setValueCount(count);
    }

    @Override
    public FullColumnDescriptor getDescriptor() {
        return pageIterator.getColumnDescriptor();
    }

    @Override
    public void close() throws Exception {
        try {
            // Closes the open page reader, the iterator and the lookup buffer; the fields are
            // nulled in finally even if closing throws.
            AutoCloseables.close(currentPageReader, pageIterator, dictionaryLookupBuffer);
        }
        finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
        }
    }
}
