/*
 * Reads one string column and emits only the values that pass a range filter, recording for each
 * emitted value how many rows were passed over before it. When the column has a dictionary, the
 * constructor runs the filter once per dictionary entry and keeps one status byte per entry, so
 * dictionary-encoded pages can check a byte instead of comparing strings. evalNextBatch pulls
 * pages from the page iterator and opens a dictionary or plain page reader for each page. It keeps
 * calling read until the batch holds maxEvalCount values or the pages run out. The running skip
 * count passes between page readers through setCurrentDelta and getCurrentDelta.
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
import com.quarinex.parquet.reader.filter.VarCharBetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class VarCharBetweenCCFilteringReader implements ColumnReader
{
    private final VarCharBetweenCCFilter filter;
    private final PageIterator pageIterator;
    private final NullableVarCharVector output;
    private final NullableVarCharVector.Mutator outputMutator;
    /**
     * For each output slot, the number of rows skipped since the previous emitted value; it is
     * allocated for maxEvalCount entries in the constructor and is closed by this reader.
     */
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    private final ArrowBuf dictionaryBuffer;
    /**
     * Maps a dictionary id to the start of its value inside dictionaryBuffer, so the filter and
     * the page readers can reach any entry directly.
     */
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    private int currentDelta;
    /**
     * One status byte per dictionary id, indexed by id; the dictionary page reader copies a value
     * only when its byte is 1.
     */
    private ArrowBuf dictionaryFilterResult;

    public VarCharBetweenCCFilteringReader(VarCharBetweenCCFilter filter, PageIterator pageIterator, NullableVarCharVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer)
    {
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
                BufferAllocator allocator = output.getAllocator();
                dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);
                dictionaryFilterResult = allocator.buffer(dictionarySize);
                dictionaryFilterResult.capacity(dictionarySize);
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                // Example: with a three-entry dictionary where only id 1 lies in the range, the
                // bytes become [0, 1, 0] and, with a passing status of 1, the passing count is 1.
                for (int i = 0; i < dictionarySize; i++) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
                    int filterStatus = VarCharBetweenCCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException e) {
                // The constructor cannot throw IOException, so a failure to read the dictionary is
                // rethrown unchecked with the column named.
                throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
            }
        } else {
            dictionaryBuffer = null;
            dictionaryLookupBuffer = null;
        }
    }

    @Override
    public int evalNextBatch()
    {
        int outputIndex = 0;
        try {
            ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Every validity bit is cleared first, so nothing marked valid in the previous batch
            // survives into this one.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            // Deltas are counted from the start of this batch.
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (!pageIterator.hasNextPage(0)) {
                        break;
                    }

                    // Rows that statistics let the iterator skip are added to the delta. For
                    // example, 500 such rows followed by a passing first row give that row a delta
                    // of at least 500.
                    long skippedUsingStats = pageIterator.skippedValues();
                    if (skippedUsingStats != 0) {
                        tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                    }
                    currentDelta += skippedUsingStats;

                    currentPageReader = newPageReader();
                }
                // The page reader continues the running count, so a value's delta can span several
                // pages.
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);

                // The delta is read back before the page may be closed below, so rows the page
                // rejected carry over to the next page.
                currentDelta = currentPageReader.getCurrentDelta();

                // If the index did not move while there is still room in the batch, the page is
                // treated as used up: it is closed, and the next loop pass opens the next page.
                if (oldOutputIndex == outputIndex) {
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }

            // Both vectors get the same count, so deltas[i] stays paired with output value i.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (Exception ex) {
            // currentPageReader may be null here if the failure came while opening a page.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    /**
     * Pages in one column can differ in encoding, so the reader is chosen per page. Dictionary
     * pages share the precomputed filter bytes; plain pages evaluate the filter on each value.
     */
    private PageReader newPageReader()
    {
        PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new VarCharBetweenCCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
                    dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        }
        else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new VarCharBetweenCCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
        }
    }

    private void setValueCount(int outputIndex) {
        outputMutator.setValueCount(outputIndex);
        deltas.setValueCount(outputIndex);
    }

    @Override
    public FullColumnDescriptor getDescriptor()
    {
        return pageIterator.getColumnDescriptor();
    }

    @Override
    public void close() throws Exception
    {
        // AutoCloseables closes every listed resource. The finally block clears the fields even
        // when a close fails.
        try {
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
