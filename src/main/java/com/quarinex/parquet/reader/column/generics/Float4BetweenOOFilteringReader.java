package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.Float4BetweenOOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class Float4BetweenOOFilteringReader implements ColumnReader
{
    private final Float4BetweenOOFilter filter;
    private final PageIterator pageIterator;
    private final NullableFloat4Vector output;
    private final NullableFloat4Vector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    private final ArrowBuf dictionaryBuffer;
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    private int currentDelta;

    private ArrowBuf dictionaryFilterResult;

    public Float4BetweenOOFilteringReader(Float4BetweenOOFilter filter,
                                          PageIterator pageIterator,
                                          NullableFloat4Vector output,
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
        this.deltas.allocateNew(maxEvalCount);

        if(pageIterator.isDictionaryEncoded()){
            try {
                BufferAllocator allocator = output.getAllocator();
                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                final int numDictionaryValues = pageIterator.getDictionaryPageMetadata().getValueCount();
                dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, numDictionaryValues,
                  pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(numDictionaryValues);
                dictionaryFilterResult = allocator.buffer(numDictionaryValues);
                dictionaryFilterResult.capacity(numDictionaryValues);
                // Evaluate the filter once per dictionary entry; one result byte per entry.
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                for(int i=0; i<numDictionaryValues; i++) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
                    int filterStatus = Float4BetweenOOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
                      filter.rangeEnd, outputMutator);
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
            ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (pageIterator.hasNextPage(0)) {
                        long skippedUsingStats = pageIterator.skippedValues();
                        if(skippedUsingStats != 0){
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        currentDelta += skippedUsingStats;
                        currentPageReader = newPageReader();
                    } else {
                        break;
                    }
                }

                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();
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
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        if(pageBlockIterator.isPageDictionaryEncoded()){
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new Float4BetweenOOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
              dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new Float4BetweenOOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
