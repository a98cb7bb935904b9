package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenOCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Reader for a variable-width binary column that emits only values accepted by
 * VarBinaryBetweenOCFilter. For each emitted value, deltas records how many source rows were
 * skipped before it.
 */
public class VarBinaryBetweenOCFilteringReader implements ColumnReader {

    private final VarBinaryBetweenOCFilter filter;
    private final PageIterator pageIterator;
    private final NullableVarBinaryVector output;
    private final NullableVarBinaryVector.Mutator outputMutator;
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;

    private final ArrowBuf dictionaryBuffer;
    private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
    private int currentDelta;
    private ArrowBuf dictionaryFilterResult;

    public VarBinaryBetweenOCFilteringReader(VarBinaryBetweenOCFilter filter,
                                             PageIterator pageIterator, NullableVarBinaryVector output, int maxEvalCount,
                                             SimpleIntVector deltas, Metrics.ColMetrics metrics,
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
        // For a dictionary-encoded column the filter runs once per dictionary entry here.
        // Dictionary pages then only index into dictionaryFilterResult instead of comparing bytes
        // on every row.
        if(pageIterator.isDictionaryEncoded()) {
            try {
                BufferAllocator allocator = output.getAllocator();
                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                // Maps a dictionary id to its offset in dictionaryBuffer. It is built once and
                // shared by every dictionary page reader this reader opens.
                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(this.dictionaryBuffer,dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                this.tracer.setDictSize(dictionarySize);
                // Holds one byte per dictionary id, with 1 meaning the entry passes. The
                // dictionary page reader tests for exactly 1.
                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                dictionaryFilterResult.capacity(dictionarySize);
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                for (int i=0;i<dictionarySize;i++) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer,i,outputMutator);
                    int filterStatus = VarBinaryBetweenOCFilter.evaluate(dictionaryBuffer,offset, filter.rangeStart,filter.rangeEnd,outputMutator);
                    dictionaryFilterResult.setByte(i,filterStatus);
                    // This sum counts passing entries only while evaluate returns 0 or 1.
                    dictEntriesPassingFilter+=filterStatus;
                }
                this.tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException e) {
                throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
            }
        } else {
            // dictionaryFilterResult also stays null on this path.
            this.dictionaryBuffer = null;
            this.dictionaryLookupBuffer = null;
        }
    }

    @Override
    public int evalNextBatch() {
        int outputIndex = 0;
        try {
            {
                // Reset validity
                final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
                // Every slot starts as null for each batch. Otherwise validity bits from the
                // previous batch would survive at positions this batch does not rewrite.
                outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            }
            // The skip count starts at zero for each batch and is then carried across pages within
            // the batch.
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (this.currentPageReader == null) {
                    if (pageIterator.hasNextPage(0)) {
                        // Rows in pages skipped through statistics never reach a page reader.
                        // Their count is folded into the delta of the next emitted value.
                        long skippedUsingStats = pageIterator.skippedValues();
                        if (skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        currentDelta += skippedUsingStats;
                        currentPageReader = newPageReader();
                    } else {
                        break; // done
                    }
                }
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();
                // A read that produces nothing means the page is used up, since its reader only
                // stops early when the batch is full. Rows it skipped are already kept in
                // currentDelta, so the page can be closed and the next one opened.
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
            // Wrapped with the tracer status and the current page reader so the failing position
            // can be reported.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        // The encoding can change from page to page. Dictionary pages use the precomputed results,
        // and plain pages evaluate the filter per value.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new VarBinaryBetweenOCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer,
                dictionaryFilterResult, this.output, maxEvalCount, deltas, metrics,
                tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new VarBinaryBetweenOCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
        }
    }

    /**
     * The output and deltas vectors hold one entry per emitted value.
     */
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
            // Fields are nulled even if closing throws, so a repeated close does not release the
            // same buffers again.
            AutoCloseables.close(currentPageReader, pageIterator, deltas,dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
