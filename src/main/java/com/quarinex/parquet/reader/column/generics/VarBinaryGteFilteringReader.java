/*
 * Produces batches of rows from one binary column whose values fall in the filter's range,
 * together with a deltas vector giving how many records were passed over before each row. For
 * dictionary-encoded columns the constructor evaluates every dictionary entry once and keeps a
 * per-entry pass byte that dictionary page readers share. evalNextBatch opens a page reader per
 * page, choosing the dictionary or plain reader from that page's own encoding. It keeps calling
 * the reader until the batch is full or pages run out, closing a page reader only when it produces
 * nothing. The skip count flows from page to page and includes values skipped using page
 * statistics.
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
import com.quarinex.parquet.reader.filter.VarBinaryGteFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * ColumnReader implementation that supports pages with and without dictionary.
 * If the column is dictionary encoded the dictionary is filtered as a pre-processing step.
 */
public class VarBinaryGteFilteringReader implements ColumnReader {
    private final VarBinaryGteFilter filter;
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

    public VarBinaryGteFilteringReader(VarBinaryGteFilter filter,
                                       PageIterator pageIterator,
                                       NullableVarBinaryVector output,
                                       int maxEvalCount,
                                       SimpleIntVector deltas,
                                       Metrics.ColMetrics metrics,
                                       ColumnDecodingTracer tracer) {
        this.filter = filter;
        this.pageIterator = pageIterator;
        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.deltas = deltas;
        this.metrics = metrics;
        this.tracer = tracer;
        // Sized once for a full batch, since page readers write deltas by output index up to
        // maxEvalCount.
        this.deltas.allocateNew(maxEvalCount);

        if (pageIterator.isDictionaryEncoded()) {
            try {
                final BufferAllocator allocator = output.getAllocator();
                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                // Maps a dictionary index to where that entry's bytes start in dictionaryBuffer;
                // used below and by the dictionary page readers.
                this.dictionaryLookupBuffer = DictionaryUtils
                    .createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(),
                        allocator);

                this.tracer.setDictSize(dictionarySize);
                // One byte per dictionary entry, so entry i's result sits at byte i.
                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                this.dictionaryFilterResult.capacity(dictionarySize);

                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;

                for (int i = 0; i < dictionarySize; ++i) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(this.dictionaryLookupBuffer, i, outputMutator);
                    // Each entry is evaluated against the range once here instead of once per
                    // occurrence in the pages; the result is stored per entry and summed into the
                    // count of passing entries.
                    int filterStatus = VarBinaryGteFilter.evaluate(this.dictionaryBuffer, offset, filter.rangeStart,
                        filter.rangeEnd, outputMutator);
                    dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                this.tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException e) {
                // Dictionary read failures are rethrown unchecked with the column descriptor.
                throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), e);
            }
        } else {
            // Plain-only columns keep no dictionary state; dictionaryFilterResult also stays null.
            this.dictionaryBuffer = null;
            this.dictionaryLookupBuffer = null;
        }
    }

    @Override
    public int evalNextBatch() {
        int outputIndex = 0;
        try {
            final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // The whole validity buffer is cleared so no bit from the previous batch survives into
            // this one.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());

            // Skip counts restart per batch, because each delta is relative to the previous row of
            // the same batch.
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (pageIterator.hasNextPage(0)) {
                        final long skippedUsingStats = pageIterator.skippedValues();
                        if (skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        // Values skipped through page statistics never reach a page reader, so
                        // they are added to the pending skip count and end up in the delta of the
                        // next emitted row.
                        currentDelta += skippedUsingStats;
                        currentPageReader = newPageReader();
                    } else {
                        break;
                    }
                }
                // The skip count is handed to the page reader and read back afterwards, so nulls
                // and rejected values at the end of one page count toward the first row of the
                // next.
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();
                // No progress means the page reader's blocks are exhausted, so it is closed and
                // the next iteration opens the next page. Example with maxEvalCount 4: a page
                // yields rows 0 to 2 and read returns 3. The next call returns 3 again, so that
                // page closes. The next page yields one row, making 4, and the loop ends with that
                // reader kept open for the next batch.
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
            // Any failure becomes an exception carrying the column field and the current page
            // reader, which may be null.
            throw tracer.addStatusAndPrepareException(ex, output.getField(), currentPageReader);
        }
    }

    private PageReader newPageReader() {
        PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();

        // Chosen per page, so plain and dictionary pages can mix within one column.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new VarBinaryGteFilteringDictionaryPageReader(pageBlockIterator, this.dictionaryBuffer,
                    this.dictionaryLookupBuffer, this.dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new VarBinaryGteFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
        }
    }

    private void setValueCount(int outputIndex) {
        // Both vectors get the same count so delta i stays aligned with value i.
        this.outputMutator.setValueCount(outputIndex);
        this.deltas.setValueCount(outputIndex);
    }

    @Override
    public FullColumnDescriptor getDescriptor() {
        return this.pageIterator.getColumnDescriptor();
    }

    @Override
    public void close() throws Exception {
        try {
            // Closes the open page reader if any, the page iterator, the deltas vector and the two
            // dictionary buffers.
            AutoCloseables.close(this.currentPageReader, this.pageIterator, this.deltas,
                this.dictionaryLookupBuffer,
                this.dictionaryFilterResult);

        } finally {
            // Fields are cleared in finally so they are nulled even when a close throws.
            this.currentPageReader = null;
            this.dictionaryLookupBuffer = null;
            this.dictionaryFilterResult = null;
        }
    }
}
