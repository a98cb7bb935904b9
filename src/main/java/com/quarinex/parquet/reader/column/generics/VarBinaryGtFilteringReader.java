/*
 * Reads a VARBINARY column, keeps only the values that pass a range filter, and writes them to an
 * Arrow output vector. Alongside each kept value, a deltas vector records how many rows were
 * skipped before it. When the column is dictionary-encoded, the constructor evaluates the filter
 * once per dictionary entry and stores one result byte per entry. Dictionary pages then use those
 * bytes instead of re-evaluating the filter. evalNextBatch walks pages from the PageIterator and
 * creates a dictionary or plain page reader for each page. It fills the output up to maxEvalCount
 * values and hands the running skip count to each page reader and back, so a run of skipped rows
 * can span pages within a batch.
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
import com.quarinex.parquet.reader.filter.VarBinaryGtFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * {@link ColumnReader} for VARBINARY(l) type columns,based on filter range.
 * <p> Reads Parquet data based on the provided filter and writes it to an Arrow {@link NullableVarBinaryVector}
 */
public class VarBinaryGtFilteringReader implements ColumnReader {
    private final VarBinaryGtFilter filter;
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

    public VarBinaryGtFilteringReader(VarBinaryGtFilter filter, PageIterator pageIterator,
                                      NullableVarBinaryVector output, int maxEvalCount, SimpleIntVector deltas,
                                      Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
        this.filter = filter;
        this.pageIterator = pageIterator;
        this.output = output;
        this.outputMutator = output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.deltas = deltas;
        this.metrics = metrics;
        this.tracer = tracer;
        // deltas gets one slot per possible output value, because each written value records its
        // own skip count.
        this.deltas.allocateNew(maxEvalCount);

        if (pageIterator.isDictionaryEncoded()) {
            try {
                BufferAllocator allocator = output.getAllocator();
                dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

                // build offset lookup for the dict entries
                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                // Dictionary entries vary in length, so this lookup maps an entry index to its
                // start offset in dictionaryBuffer, letting the loop below and the page readers
                // find entry i directly.
                dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(
                    dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

                // evaluate the filter for each entry in the dictionary
                tracer.setDictSize(dictionarySize);
                // One byte per dictionary entry holds the filter result, and the page reader
                // treats a byte of 1 as passing.
                dictionaryFilterResult = allocator.buffer(dictionarySize);
                dictionaryFilterResult.capacity(dictionarySize);
                @SuppressWarnings("unused")
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                // For example, a three-entry dictionary whose entries evaluate to 1, 0, 1 stores
                // the bytes [1, 0, 1] and reports 2 passing entries to the tracer.
                for (int i = 0; i < dictionarySize; i++) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i ,outputMutator);
                    int filterStatus = VarBinaryGtFilter
                        .evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);

            } catch (IOException e) {
                // The IOException from reading the dictionary page is rethrown unchecked, naming
                // the column descriptor.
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
            // clear the output validity at the beginning
            ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Zeroing the whole validity buffer ensures that no bit set by an earlier batch
            // survives into this one.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

            // The skip count restarts with each batch, so the first value's delta counts only rows
            // skipped in this batch.
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (pageIterator.hasNextPage(0)) {
                        // Rows that page statistics let the iterator skip are added to
                        // currentDelta, so they show up in the delta of the next value written.
                        final long skippedUsingStats = pageIterator.skippedValues();
                        if (skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        currentDelta += skippedUsingStats;
                        currentPageReader = newPageReader();
                    } else {
                        break;
                    }
                }
                // The running skip count goes into the page reader and comes back after read, so
                // skipped rows are carried across page boundaries.
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();
                // A page that ends with every row filtered out also lands here, and its skipped
                // rows survive in currentDelta, which was read before the page is closed.
                if (oldOutputIndex == outputIndex) { // page is done as nothing was read
                    currentPageReader.close();
                    currentPageReader = null;
                } else {
                    Preconditions.checkState(outputIndex <= maxEvalCount, "Read more than the maximum batch size");
                }
            }
            // The output and deltas vectors must both report the same count, one delta per
            // produced value.
            setValueCount(outputIndex);
            tracer.batchSent(outputIndex);
            return outputIndex;
        } catch (Exception ex) {
            // The tracer wraps any failure together with the field and the current page reader's
            // state.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    /**
     * The reader is chosen per page, because a column can mix dictionary and plain pages.
     * Dictionary pages share the buffers built in the constructor, while plain pages receive the
     * filter itself.
     */
    private PageReader newPageReader() {
        final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new VarBinaryGtFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer,
                dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new VarBinaryGtFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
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
            // The shared dictionary lookup and filter-result buffers are closed here, not by the
            // page readers. The finally block drops the references even if one of the closes
            // throws.
            AutoCloseables.close(currentPageReader,
                                 pageIterator,
                                 deltas,
                                 dictionaryLookupBuffer,
                                 dictionaryFilterResult);
        } finally {
            currentPageReader = null;
            dictionaryLookupBuffer = null;
            dictionaryFilterResult = null;
        }
    }
}
