/*
 * Reads a date-milli column batch by batch, keeps only values that pass a range filter, and
 * records in the deltas vector how many rows were passed over before each emitted value. For a
 * dictionary-encoded column, the constructor runs the filter once per dictionary entry and stores
 * one result byte per entry, so page readers only look up that byte for each dictionary id.
 * evalNextBatch pulls pages from the page iterator and opens a dictionary or plain page reader for
 * each one. It passes the running skip count into each reader and back out, so skips carry across
 * page boundaries within a batch. The output vector, the deltas vector and the dictionary buffers
 * are shared by every page reader this class creates.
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
import com.quarinex.parquet.reader.filter.DateMilliLtPotentialCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliLtPotentialCorruptFilteringReader implements ColumnReader{
    private final DateMilliLtPotentialCorruptFilter filter;
    private final PageIterator pageIterator;
    private final NullableDateMilliVector output;
    private final NullableDateMilliVector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    private final ArrowBuf dictionaryBuffer;
    /**
     * Per-entry offsets into dictionaryBuffer, built once here and released in close.
     */
    private ArrowBuf dictionaryLookupBuffer;

    private PageReader currentPageReader;
    /**
     * Rows passed over since the last emitted value in the current batch; it becomes the delta of
     * the next emitted value.
     */
    private int currentDelta;
    /**
     * One byte per dictionary id; the page reader treats 1 as passing. Null when the column has no
     * dictionary.
     */
    private ArrowBuf dictionaryFilterResult;

    public DateMilliLtPotentialCorruptFilteringReader(final DateMilliLtPotentialCorruptFilter filter,final PageIterator pageIterator,
                                                      final NullableDateMilliVector output, final int maxEvalCount,
                                                      final SimpleIntVector deltas, final Metrics.ColMetrics metrics,
                                                      final ColumnDecodingTracer tracer) {
        this.filter = filter;
        this.pageIterator = pageIterator;
        this.output = output;
        this.outputMutator = output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.deltas = deltas;
        this.metrics = metrics;
        this.tracer = tracer;

        // Sized to maxEvalCount so every output slot of a batch can hold its delta.
        this.deltas.allocateNew(maxEvalCount);

        if(this.pageIterator.isDictionaryEncoded()){
            try{
                final BufferAllocator allocator = output.getAllocator();
                dictionaryBuffer = this.pageIterator.getDictionaryDecoder().getUnderlying();
                final int dictionarySize = this.pageIterator.getDictionaryPageMetadata().getValueCount();
                // Offsets are computed against the dictionary data using the column descriptor;
                // the buffer comes from the output vector's allocator and is owned by this reader.
                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, this.pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);

                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                // Sets the capacity to exactly dictionarySize bytes, one per dictionary id.
                this.dictionaryFilterResult.capacity(dictionarySize);
                BooleanValuesReader valuesDecoder = null;

                int dictEntriesPassingFilter = 0;
                // Each entry is evaluated once here, so per-row filtering becomes a byte lookup.
                // The statuses are summed for the tracer: statuses 1,0,1,1 for a 4-entry
                // dictionary give 3 passing entries.
                for (int i = 0; i < dictionarySize; ++i) {
                    final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(dictionaryLookupBuffer, i, outputMutator);
                    int filterStatus = DateMilliLtPotentialCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException e){
                // The checked IOException from dictionary access is rethrown unchecked, with the
                // column descriptor in the message.
                throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
            }
        }else{
            dictionaryBuffer = null;
            dictionaryLookupBuffer = null;
        }
    }


    @Override
    public int evalNextBatch() {
        int outputIndex = 0;
        try {
            ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Clears every validity bit first, so slots not written in this batch read as null.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

            // The skip count restarts at zero for every batch.
            currentDelta = 0;

            // Keeps filling until the batch holds maxEvalCount values or no pages remain.
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    // Get the next page...
                    if (pageIterator.hasNextPage(0)) {
                        long skippedUsingStats = pageIterator.skippedValues();
                        if (skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        // Rows skipped from statistics before this page count toward the next
                        // emitted value's delta. For example, 500 skipped rows give the first
                        // passing value a delta of at least 500.
                        currentDelta += skippedUsingStats; //moving the delta forward based on skipped values
                        currentPageReader = newPageReader();
                    } else {
                        // no page to be read
                        break;
                    }
                }
                // The delta goes into the page reader and is read back afterwards, so skips
                // counted inside one page carry into the next.
                currentPageReader.setCurrentDelta(currentDelta);
                final int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();
                // A page reader returns the same index only when it has no blocks left. It is then
                // closed, and the next loop pass opens a new page.
                if (oldOutputIndex == outputIndex) {
                    //current page has no more items to emit
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }
            // Both vectors get the same count, so each emitted value lines up with its delta.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (final Exception ex) {
            throw tracer.addStatusAndPrepareException(ex, this.output.getField(), this.currentPageReader);
        }
    }

    /**
     * The reader type is chosen per page from that page's encoding, so one column can mix
     * dictionary and plain pages. Only the dictionary reader gets the precomputed filter bytes;
     * the plain reader gets the filter itself.
     */
    private PageReader newPageReader() {
        final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new DateMilliLtPotentialCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new DateMilliLtPotentialCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }

    }
}
