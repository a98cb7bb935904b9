/*
 * Produces batches of rows from a variable-length binary column that pass a range filter, along
 * with a per-row count of rows skipped. For a dictionary-encoded column, the constructor evaluates
 * the filter once per dictionary entry into a buffer with one byte per entry, which dictionary
 * page readers then reuse. evalNextBatch clears the output's validity bits and drives page readers
 * one after another, choosing a dictionary or plain reader for each page. It passes the running
 * skip count into each reader and takes it back out, and closes a reader once a read call adds no
 * rows. A batch ends when maxEvalCount rows are produced or no pages remain.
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
import com.quarinex.parquet.reader.filter.VarBinaryEqFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Filters rows based on a range criterion for the column.
 * Under the hood it reads data from the column using PageReaders in vectorized manner.
 * Uses {@link VarBinaryEqFilter} to evaluate each value.
 */
public class VarBinaryEqFilteringReader implements ColumnReader {
    private final VarBinaryEqFilter filter;
    private final PageIterator pageIterator;
    private final NullableVarBinaryVector output;
    private final NullableVarBinaryVector.Mutator outputMutator;
    /**
     * Shared with every page reader, which writes one skip count per output row.
     */
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    /**
     * Comes from the dictionary decoder and is not released by this reader.
     */
    private final ArrowBuf dictionaryBuffer;
    /**
     * Maps each dictionary index to the byte offset of its entry in dictionaryBuffer.
     */
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    private int currentDelta;
    /**
     * One status byte per dictionary entry; it stays null for non-dictionary columns.
     */
    private ArrowBuf dictionaryFilterResult;

    public VarBinaryEqFilteringReader(VarBinaryEqFilter filter,
                                      PageIterator pageIterator,
                                      NullableVarBinaryVector output,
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
        // Sized once for a full batch, because page readers write at any index below maxEvalCount.
        this.deltas.allocateNew(maxEvalCount);

        if(pageIterator.isDictionaryEncoded()) {
            try {
                BufferAllocator allocator = output.getAllocator();
                dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                // Built once so each entry's offset can be found by index, both here and by
                // dictionary page readers.
                dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);

                // Evaluate the filter once per dictionary entry
                dictionaryFilterResult = allocator.buffer(dictionarySize);
                // Sets the capacity to exactly one byte per entry, since the allocator may hand
                // back a larger buffer.
                dictionaryFilterResult.capacity(dictionarySize);

                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                for(int i = 0; i < dictionarySize; ++i) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
                    // This form writes no output row; its status is stored per entry and summed
                    // into the count reported to the tracer.
                    int filterStatus = VarBinaryEqFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException e) {
                // A failure to read the dictionary makes construction fail.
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
            // Clear the validity bits before filling the batch
            final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Zeroing the whole buffer stops validity bits from the previous batch from carrying
            // into this one.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

            // Skip counts start fresh for each batch.
            currentDelta = 0;
            while(maxEvalCount - outputIndex > 0) {
                if(currentPageReader == null) {
                    if(!pageIterator.hasNextPage(0)) {
                        break;
                    }

                    // Values that page statistics let the iterator skip are added to the skip
                    // count, so the next match's delta includes them.
                    final long skippedUsingStats = pageIterator.skippedValues();
                    if(skippedUsingStats != 0L) {
                        tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                    }

                    currentDelta += skippedUsingStats;
                    currentPageReader = newPageReader();
                }

                // The running count flows into the reader and is read back after, so skips carry
                // across page boundaries.
                currentPageReader.setCurrentDelta(currentDelta);
                final int oldOutputIndex = outputIndex;

                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();

                //We stopped early which means the page is exhausted
                if(oldOutputIndex == outputIndex) {
                    // Closing and clearing the reader makes the next iteration move to the next
                    // page.
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    // Page readers stop at maxEvalCount, so exceeding it indicates broken state.
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }

            // The output and deltas vectors get the same count, so row i of one matches row i of
            // the other.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;

        } catch (Exception ex) {
            // The tracer adds the column and the current reader's decoding state to the exception.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

        // The encoding is checked per page, since pages of one column chunk can be dictionary or
        // plain encoded.
        if(pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new VarBinaryEqFilteringDictionaryPageReader(
                pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer
            );
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new VarBinaryEqFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
            //dictionaryBuffer and output are not closed here
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            //make sure not to attempt to close one or more of these values twice
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
