/*
 * Reads a nullable time-in-milliseconds column page by page and produces batches holding only the
 * values that pass a less-than-or-equal range filter. For dictionary-encoded columns, the
 * constructor evaluates the filter once per dictionary entry and passes those results to each
 * dictionary page reader. Plain pages get a reader that evaluates the filter on every value.
 * evalNextBatch drives the current page reader until maxEvalCount values are produced or the pages
 * run out, and it threads the skipped-record count from one page reader to the next. A page reader
 * left unfinished when a batch fills is kept and resumed by the next call.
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
import com.quarinex.parquet.reader.filter.TimeMilliLteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeMilliLteFilteringReader implements ColumnReader {

    private final TimeMilliLteFilter filter;
    private final PageIterator pageIterator;
    private final NullableTimeMilliVector output;
    private final NullableTimeMilliVector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;

    private final ArrowBuf dictionaryBuffer;
    private ArrowBuf dictionaryLookupBuffer;

    private PageReader currentPageReader;
    private int currentDelta;
    /**
     * One byte per dictionary entry, holding the filter status computed in the constructor.
     */
    private ArrowBuf dictionaryFilterResult;

    public TimeMilliLteFilteringReader(
            TimeMilliLteFilter filter,
            PageIterator pageIterator,
            NullableTimeMilliVector output,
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
        // deltas is sized once for the largest possible batch, because a batch never writes more
        // than maxEvalCount entries.
        this.deltas.allocateNew(maxEvalCount);

        if (pageIterator.isDictionaryEncoded()) {
            try {
                final BufferAllocator allocator = output.getAllocator();
                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                // Maps a dictionary index to the byte offset of that entry in dictionaryBuffer,
                // for the filter loop below and for the dictionary page readers.
                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);
                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                this.dictionaryFilterResult.capacity(dictionarySize);

                BooleanValuesReader valuesDecoder = null;

                // evaluate the filter once per dictionary entry and remember the outcome
                int dictEntriesPassingFilter = 0;
                for (int i = 0; i < dictionarySize; ++i) {
                    final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
                    final int filterStatus = TimeMilliLteFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
                    // Entry i's status is stored at byte i, so a page reader can look up a
                    // dictionary id's result without evaluating it again; the statuses are also
                    // summed for the tracer.
                    dictionaryFilterResult.setByte(i, filterStatus);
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
            // Clearing every validity bit first marks all slots null, so bits from an earlier
            // batch cannot show through in slots this batch leaves unwritten.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

            currentDelta = 0;

            while(maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if(pageIterator.hasNextPage(0)) {
                        final long skippedUsingStats = pageIterator.skippedValues();
                        if (skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        // Values skipped using page statistics never reach a page reader, so they
                        // are added to the pending delta and the next emitted row accounts for
                        // them.
                        currentDelta += skippedUsingStats;
                        currentPageReader = newPageReader();
                    } else {
                        break;
                    }
                }

                // Handing the delta in and reading it back lets skips add up across page
                // boundaries. For example, 3 trailing nulls on one page plus 2 rejected values on
                // the next give the next row a delta of 5.
                currentPageReader.setCurrentDelta(currentDelta);

                final int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();

                // no progress means the current page is exhausted
                if (oldOutputIndex == outputIndex) {
                    // Closing releases the finished page's block iterator before the next page is
                    // opened.
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    // This check runs only when the reader made progress, so it catches a page
                    // reader writing past the batch limit.
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }

            // Output and deltas get the same count, which keeps deltas entry i paired with output
            // row i.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (Exception ex) {
            // A failure is wrapped together with the field and the current page reader, whose
            // state shows where decoding stopped.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        // The encoding is checked per page; dictionary pages reuse the precomputed per-entry
        // results instead of evaluating the filter on each value.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new TimeMilliLteFilteringDictionaryPageReader(
                    pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new TimeMilliLteFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
        }
    }

    private void setValueCount(final int outputIndex) {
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
            // The reference fields are cleared in the finally block even if closing one of these
            // resources throws.
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
