package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.IntBetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Int column reader that emits only values passing the filter. For each emitted slot, deltas holds
 * how many rows were passed over since the previous emitted value.
 */
public class IntBetweenOCFilteringReader implements ColumnReader {

    private final IntBetweenOCFilter filter;
    private final PageIterator pageIterator;
    private final NullableIntVector output;
    private final NullableIntVector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    private final ArrowBuf pageDictionaryDataBuffer;
    private ArrowBuf dictionaryLookupBuffer;

    private PageReader currentPageReader;
    private int currentDelta;
    private ArrowBuf resultsBuffer;

    public IntBetweenOCFilteringReader(IntBetweenOCFilter filter, PageIterator pageIterator, NullableIntVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
        this.filter = filter;
        this.pageIterator = pageIterator;
        this.output = output;
        this.outputMutator = output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.deltas = deltas;
        this.metrics = metrics;
        this.tracer = tracer;
        // There is one delta per output slot, so deltas is sized to the largest batch.
        this.deltas.allocateNew(maxEvalCount);
        // For dictionary columns the filter is run once per dictionary entry. Dictionary pages
        // then need only a byte lookup per row.
        if (pageIterator.isDictionaryEncoded()) {
            try {
                BufferAllocator allocator = output.getAllocator();
                this.pageDictionaryDataBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(pageDictionaryDataBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);
                // This holds one byte per dictionary id, indexed by the id. A byte of 1 means the
                // entry passes the filter.
                this.resultsBuffer = allocator.buffer(dictionarySize);
                resultsBuffer.capacity(dictionarySize);
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                for (int i = 0; i < dictionarySize; i++) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, this.outputMutator);
                    int filterStatus = IntBetweenOCFilter.evaluate(pageDictionaryDataBuffer, offset, filter.rangeStart, filter.rangeEnd, this.outputMutator);
                    resultsBuffer.setByte(i, filterStatus);
                    // The running total is only a count because evaluate is used as a 0/1 result.
                    // The same value is stored as the byte flag.
                    dictEntriesPassingFilter+=filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException e) {
                throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
            }
        } else {
            this.pageDictionaryDataBuffer = null;
            this.dictionaryLookupBuffer = null;
        }
    }

    @Override
    public int evalNextBatch() {
        int outputIndex = 0;
        try {
            ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Validity is cleared first, so any slot not written in this batch reads as null.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            this.currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (pageIterator.hasNextPage(0)) {
                        long skippedUsingStats = pageIterator.skippedValues();
                        if(skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        // Rows of pages skipped by statistics count toward the delta of the next
                        // emitted value.
                        currentDelta = (int) (currentDelta + skippedUsingStats);
                        currentPageReader = newPageReader();
                    } else {
                        break;//Done reading all pages
                    }
                }
                // The delta is handed to the page reader and read back afterwards. Rows skipped at
                // the end of one page therefore carry into the next page.
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();
                // A read that adds nothing means the page is exhausted. The page is closed, and
                // the next loop pass opens the following page.
                if (oldOutputIndex == outputIndex) {
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    // A page reader must never write past maxEvalCount.
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (Exception ex) {
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    /**
     * Each page picks its own reader because pages of one column can differ in encoding. Only the
     * dictionary path uses the precomputed filter results.
     */
    private PageReader newPageReader() {
        PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new IntBetweenOCFilteringDictionaryPageReader(pageBlockIterator, pageDictionaryDataBuffer, dictionaryLookupBuffer, resultsBuffer, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new IntBetweenOCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
            AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, resultsBuffer);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            resultsBuffer = null;
        }
    }

}
