/*
 * Reads a date-milli column page by page and keeps only the values the filter accepts, writing
 * them into the output vector. For each kept value it records in deltas how many rows were passed
 * over before it. When the column has a dictionary, the constructor runs the filter once per
 * dictionary entry and stores a pass byte per entry, so dictionary pages test ids instead of
 * decoded values. evalNextBatch opens a page reader when none is active, gives it the running
 * delta, lets it fill output from the current index, and drops it once it makes no progress.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.DateMilliBetweenCOCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenCOCorruptFilteringReader implements ColumnReader {
    private final DateMilliBetweenCOCorruptFilter filter;
    private final PageIterator pageIterator;
    private final NullableDateMilliVector output;
    private final NullableDateMilliVector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    /**
     * Upper bound on rows written per batch; deltas is allocated to this size and the batch loop
     * stops when it is reached.
     */
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    private final ArrowBuf dictionaryBuffer;
    /**
     * Per-entry offsets into dictionaryBuffer, owned and released by this reader in close.
     */
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    /**
     * Rows passed over since the last written value in the current batch; reset at the start of
     * each batch.
     */
    private int currentDelta;

    /**
     * null, if the column is not dictionary encoded;
     * otherwise one byte per dictionary entry holding the filter result for that entry
     */
    private ArrowBuf dictionaryFilterResult;

    public DateMilliBetweenCOCorruptFilteringReader(DateMilliBetweenCOCorruptFilter filter, PageIterator pageIterator,
                                                    NullableDateMilliVector output, int maxEvalCount,
                                                    SimpleIntVector deltas, Metrics.ColMetrics metrics,
                                                    ColumnDecodingTracer tracer) {
        this.filter = filter;
        this.pageIterator = pageIterator;
        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.deltas = deltas;
        this.metrics = metrics;
        this.tracer = tracer;
        this.deltas.allocateNew(maxEvalCount);

        //evaluate the filter once per dictionary entry
        if (pageIterator.isDictionaryEncoded()) {
            try {
                final BufferAllocator allocator = output.getAllocator();
                // Only the lookup and filter-result buffers built from this are released in close;
                // this buffer itself is not.
                dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

                //creating dictionary lookup buffer
                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                // The lookup maps a dictionary index to its offset in dictionaryBuffer, used by
                // the loop below and by every dictionary page reader.
                dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
                        dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

                tracer.setDictSize(dictionarySize);

                //initializing dictionary filter result
                dictionaryFilterResult = allocator.buffer(dictionarySize);
                // Trims the capacity to exactly one byte per entry, since the allocator can hand
                // back a larger buffer.
                dictionaryFilterResult.capacity(dictionarySize);

                int offset;
                int filterStatus;
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;

                // The status is both stored and summed, so it is taken as 0 or 1; dictionary page
                // readers treat only a byte of 1 as passing. For example, results 1, 0, 1 over
                // three entries report 2 passing entries.
                for (int i = 0; i < dictionarySize; i++) {
                    offset = DictionaryUtils.getDictionaryValueOffsetCorrupt(dictionaryLookupBuffer, i, outputMutator);
                    filterStatus = DateMilliBetweenCOCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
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
            // Zero out validity buffer
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    // Start reading next page
                    if (!pageIterator.hasNextPage(0)) {
                        break;
                    }
                    // Use statistical filter information to adjust the current delta level
                    final long skippedUsingStats = pageIterator.skippedValues();
                    if (skippedUsingStats != 0) {
                        tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                    }
                    // Rows skipped by statistics count as passed-over rows. If statistics skip 500
                    // rows and the page reader then rejects 3 more before writing, that value's
                    // delta is 503.
                    currentDelta += skippedUsingStats;

                    currentPageReader = newPageReader();
                }
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                // The delta is read back before a finished reader is closed, so rows it filtered
                // out without writing still carry into the next page.
                currentDelta = currentPageReader.getCurrentDelta();
                // A reader that adds no rows has used up its page, so the next iteration opens a
                // new one.
                if (oldOutputIndex == outputIndex) {
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    //Should never overflow the buffer
                    Preconditions.checkState(outputIndex <= maxEvalCount,
                            "Read more than the maximum batch size"
                    );
                }
            }

            // Both vectors report exactly the rows written in this batch.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (Exception ex) {
            // The tracer attaches the active page reader's decoding state to the thrown exception.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        // Each page picks its reader by its own encoding, so one column can mix dictionary and
        // plain pages.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new DateMilliBetweenCOCorruptFilteringDictionaryPageReader(
                    pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult,
                    output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new DateMilliBetweenCOCorruptFilteringPageReader(filter,
                    pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
        }
    }

    private void setValueCount(int outputIndex) {
        outputMutator.setValueCount(outputIndex);
        deltas.setValueCount(outputIndex);
    }

    @Override
    public FullColumnDescriptor getDescriptor() {
        return pageIterator.getColumnDescriptor();
    }

    @Override
    public void close() throws Exception {
        try {
            // The fields are nulled in finally, so they are cleared even when one of the closes
            // throws.
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
