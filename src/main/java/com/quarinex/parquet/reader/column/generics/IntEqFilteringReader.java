package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.IntEqFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class IntEqFilteringReader implements ColumnReader {

    private final IntEqFilter filter;
    private final PageIterator pageIterator;
    private final NullableIntVector output;
    private final NullableIntVector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;

    private final ArrowBuf dictionaryBuffer;
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    private int currentDelta;
    private ArrowBuf dictionaryFilterResult;

    public IntEqFilteringReader(IntEqFilter filter, PageIterator pageIterator, NullableIntVector output, int maxEvalCount,
                                SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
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

            this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(this.dictionaryBuffer, dictionarySize,
                pageIterator.getColumnDescriptor(), allocator);

            tracer.setDictSize(dictionarySize);

            // Evaluate the filter once per dictionary entry
            {
              this.dictionaryFilterResult = allocator.buffer(dictionarySize);
              this.dictionaryFilterResult.capacity(dictionarySize); // We will set values explicitly
              BooleanValuesReader valuesDecoder = null;
              int dictEntriesPassingFilter = 0;

              for (int dictValueIndex = 0; dictValueIndex < dictionarySize; ++dictValueIndex) {
                final int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, dictValueIndex, this.outputMutator);
                final int filterResult = IntEqFilter.evaluate(this.dictionaryBuffer, offset,
                    filter.rangeStart, filter.rangeEnd, this.outputMutator);
                this.dictionaryFilterResult.setByte(dictValueIndex, filterResult); // TODO: Store bits?
                dictEntriesPassingFilter += filterResult;
              }
              tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            }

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
        int outputIndex = 0; // Number of matching records written to the output in this batch
        try {
            final ArrowBuf outputValidityBuffer = this.output.getValidityBuffer();
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            this.currentDelta = 0;

            while (this.maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (pageIterator.hasNextPage(0)) {
                        long skippedUsingStats = pageIterator.skippedValues();
                        if (skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        this.currentDelta += skippedUsingStats;

                        currentPageReader = newPageReader();
                    } else {
                        break;
                    }
                }
                this.currentPageReader.setCurrentDelta(this.currentDelta); // Setup the reader

                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                this.currentDelta = this.currentPageReader.getCurrentDelta();
                if (oldOutputIndex == outputIndex) {
                    // No output from this page: it is exhausted, move on to the next one
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    Preconditions.checkState(
                            outputIndex <= this.maxEvalCount,
                            "Read more than the maximum batch size"
                    );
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
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new IntEqFilteringDictionaryPageReader(pageBlockIterator, this.dictionaryBuffer, this.dictionaryLookupBuffer,
                this.dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
          }

        tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
        return new IntEqFilteringPageReader(this.filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
    }

    private void setValueCount(int outputIndex) {
        outputMutator.setValueCount(outputIndex);
        deltas.setValueCount(outputIndex);
    }

    @Override
    public FullColumnDescriptor getDescriptor() {
        return this.pageIterator.getColumnDescriptor();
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
