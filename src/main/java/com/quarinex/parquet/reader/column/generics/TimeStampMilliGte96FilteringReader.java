/*
 * Reads one Parquet timestamp column in batches and keeps only the values that pass a
 * TimeStampMilliGte96Filter range. Kept values go into a NullableTimeStampMilliVector, and a
 * parallel deltas vector records how many rows were skipped before each kept value. When the
 * column has a dictionary, the constructor evaluates the filter once per dictionary entry and
 * stores one status byte per entry, which dictionary-encoded page readers look up instead of
 * re-evaluating. evalNextBatch drives one page reader at a time, chosen by newPageReader from the
 * page's encoding, and passes the running skip count into and out of it. close releases the
 * current page reader, the page iterator, deltas and the dictionary buffers the constructor
 * allocated.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliGte96Filter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class TimeStampMilliGte96FilteringReader implements ColumnReader
{
    private final TimeStampMilliGte96Filter filter;
    private final PageIterator pageIterator;
    private final NullableTimeStampMilliVector output;
    private final NullableTimeStampMilliVector.Mutator outputMutator;
    /**
     * For each output row, the number of input rows skipped since the previous kept row in the
     * batch. It is allocated to maxEvalCount entries in the constructor.
     */
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;

    private final ArrowBuf dictionaryBuffer;
    /**
     * Maps a dictionary id to the offset of that entry inside dictionaryBuffer, as built by
     * DictionaryUtils.
     */
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    private int currentDelta;
    /**
     * One filter-status byte per dictionary id, computed in the constructor; it stays null when
     * the column has no dictionary.
     */
    private ArrowBuf dictionaryFilterResult;

    public TimeStampMilliGte96FilteringReader(
        TimeStampMilliGte96Filter filter,
        PageIterator pageIterator,
        NullableTimeStampMilliVector output,
        int maxEvalCount,
        SimpleIntVector deltas,
        Metrics.ColMetrics metrics,
        ColumnDecodingTracer tracer)
    {
        super();
        this.filter = filter;
        this.pageIterator = pageIterator;
        this.output = output;
        this.outputMutator = output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.deltas = deltas;
        this.metrics = metrics;
        this.tracer = tracer;
        this.deltas.allocateNew(maxEvalCount);
        if (pageIterator.isDictionaryEncoded()) {
            try {
                final BufferAllocator allocator = output.getAllocator();
                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize,
                    pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);
                // The buffer holds exactly one byte per dictionary entry, and its capacity is set
                // to dictionarySize rather than any larger size the allocator returned.
                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                this.dictionaryFilterResult.capacity(dictionarySize);

                BooleanValuesReader valuesDecoder = null;

                int dictEntriesPassingFilter = 0;
                for (int i = 0; i < dictionarySize; i++) {
                    int offset = DictionaryUtils.getDictionaryValueOffset96(dictionaryLookupBuffer, i, outputMutator);
                    // The status is both stored as the entry's byte and summed as a passing count.
                    // For example, statuses 1,0,1,1,0 over a 5-entry dictionary record 3 passing
                    // entries.
                    int filterStatus = TimeStampMilliGte96Filter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
                        filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException e) {
                // A failed dictionary read makes construction fail, rethrown unchecked with the
                // column descriptor.
                throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
            }
        }
        else {
            this.dictionaryBuffer = null;
            this.dictionaryLookupBuffer = null;
        }
    }

    @Override
    public int evalNextBatch()
    {
        // start output indexes at 0 and keep going until we got all the values we need
        int outputIndex = 0;
        try {
            // Clear the nulls
            final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Every validity bit is cleared first, so no slot stays marked present from the
            // previous batch.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            // Skip counts start again from 0 in every batch.
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (!pageIterator.hasNextPage(0)) {
                        break;
                    }
                    final long skippedUsingStats = pageIterator.skippedValues();
                    // Values the page iterator skipped using statistics count as skipped rows.
                    // They are added to the delta that the next kept row will carry.
                    if (skippedUsingStats != 0) {
                        tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                    }
                    currentDelta += skippedUsingStats; // Can we do this while checking other stats to filter out the whole page?
                    currentPageReader = newPageReader();
                }
                // The running delta is handed to the page reader and read back after each call, so
                // skips carry across page boundaries within a batch.
                currentPageReader.setCurrentDelta(currentDelta);
                final int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();
                // Producing no rows here means the page reader ran out of blocks, because the
                // batch is not yet full. That reader is closed and the next page is opened.
                if (oldOutputIndex == outputIndex) {
                    currentPageReader.close();
                    currentPageReader = null;
                }
                else {
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }
            // Both vectors get the number of kept rows as their value count, e.g. 37 when only 37
            // rows passed before the pages ran out.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (Exception ex) {
            // Any failure is rethrown through the tracer, with the output field and the current
            // page reader added for context.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader()
    {
        final PageBlockIterator pageBlockIterator = this.pageIterator.getNextPageBlockIterator();
        // Dictionary-encoded pages get a reader that uses the precomputed status bytes. Other
        // pages get a reader that is given the filter itself.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new TimeStampMilliGte96FilteringDictionaryPageReader(
                pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        }
        else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new TimeStampMilliGte96FilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
        }
    }

    private void setValueCount(int outputIndex)
    {
        outputMutator.setValueCount(outputIndex);
        deltas.setValueCount(outputIndex);
    }

    @Override
    public FullColumnDescriptor getDescriptor()
    {
        return pageIterator.getColumnDescriptor();
    }

    @Override
    public void close()
        throws Exception
    {
        try {
            // dictionaryBuffer is not closed here, because it comes from the page iterator's
            // dictionary decoder. The fields are nulled even if closing throws, so the instance no
            // longer refers to released resources.
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        }
        finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
