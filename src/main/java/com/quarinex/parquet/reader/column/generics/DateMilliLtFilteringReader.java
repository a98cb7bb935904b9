/*
 * Produces batches of millisecond dates from a column that pass a less-than range filter, each
 * paired with the count of records skipped before it. When the column has a dictionary, the
 * constructor evaluates the filter once on every dictionary entry and keeps the results.
 * evalNextBatch then walks pages, creating a dictionary or plain page reader for each, and threads
 * the skipped-record count through them so it carries across page boundaries. The output vector
 * and deltas are given the same value count at the end of each batch.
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
import com.quarinex.parquet.reader.filter.DateMilliLtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliLtFilteringReader implements ColumnReader {
    private final DateMilliLtFilter filter;
    private final PageIterator pageIterator;
    private final NullableDateMilliVector output;
    private final NullableDateMilliVector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    private final ArrowBuf dictionaryBuffer;
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    private int currentDelta;
    private ArrowBuf dictionaryFilterResult;

    public DateMilliLtFilteringReader(
            DateMilliLtFilter filter,
            PageIterator pageIterator,
            NullableDateMilliVector output,
            int maxEvalCount,
            SimpleIntVector deltas,
            Metrics.ColMetrics metrics,
            ColumnDecodingTracer tracer) {
        this.filter = filter;
        this.pageIterator = pageIterator;
        this.output = output;
        this.outputMutator = output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.deltas = deltas;
        this.metrics = metrics;
        this.tracer = tracer;

        // deltas is sized once here to hold a full batch; every page reader writes into this same
        // vector.
        this.deltas.allocateNew(maxEvalCount);

        if (pageIterator.isDictionaryEncoded()) {
            try {
                final BufferAllocator allocator = output.getAllocator();
                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                // Builds a lookup from dictionary entry number to its offset in dictionaryBuffer,
                // used by the loop below to locate each entry.
                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);
                // Sized at one byte per entry; with dictionarySize 0 the loop does nothing.
                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                dictionaryFilterResult.capacity(dictionarySize);
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                // one byte per dictionary entry holding its filter result
                for (int i = 0; i < dictionarySize; ++i) {
                    final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
                    final int filterStatus = DateMilliLtFilter.evaluate(dictionaryBuffer, offset,
                            filter.rangeStart, filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    // The status byte is also summed to give the count of passing entries reported
                    // to the tracer.
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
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
            // Validity bits are cleared across the whole buffer first, so slots the page readers
            // do not set stay null in this batch.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            currentDelta = 0;
            while ((maxEvalCount - outputIndex) > 0) {
                if (currentPageReader == null) {
                    if (!pageIterator.hasNextPage(0)) {
                        break;
                    }
                    // Records skipped through page statistics are folded into currentDelta, so
                    // they count toward the delta of the next accepted value.
                    long skippedUsingStats = pageIterator.skippedValues();
                    if (skippedUsingStats != 0) {
                        tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                    }
                    currentDelta += skippedUsingStats;
                    currentPageReader = newPageReader();
                }

                // The delta is handed to the page reader and taken back after read, carrying a run
                // of skipped records from one page into the next.
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();

                // A read that produces nothing means the page is used up; its delta was already
                // collected above, so closing it loses nothing and the loop opens the next page.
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
            // Any failure, including the batch-size state check, becomes the exception returned by
            // the tracer, given the field and the current page reader.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        // The choice is made per page: a dictionary page uses the filter results precomputed in
        // the constructor, a plain page evaluates the filter on each value.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new DateMilliLtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new DateMilliLtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
        }
    }

    private void setValueCount(int outputIndex) {
        // Both vectors get the same count so that index i in deltas belongs to value i of the
        // output.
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
            // The fields are cleared in finally even if one of the closes throws.
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
