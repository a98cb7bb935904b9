/*
 * Reads one date-milli column in batches and drops rows that fail a range filter, delegating the
 * decoding of each page to a page reader chosen by that page's encoding. For dictionary-encoded
 * columns the constructor evaluates the filter once per dictionary entry and stores a pass/fail
 * byte per entry, which the dictionary page readers receive along with the dictionary and its
 * offset lookup. `evalNextBatch` drives the page readers until `maxEvalCount` outputs exist or
 * pages run out. It passes `currentDelta` to each reader and reads it back, so a pending skip
 * count survives page boundaries and includes values skipped using page statistics. The `deltas`
 * vector is shared with every page reader this class creates.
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
import com.quarinex.parquet.reader.filter.DateMilliBetweenOOPotentialCorruptFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

public class DateMilliBetweenOOPotentialCorruptFilteringReader implements ColumnReader {

    private final DateMilliBetweenOOPotentialCorruptFilter filter;
    private final PageIterator pageIterator;
    private final NullableDateMilliVector output;
    private final NullableDateMilliVector.Mutator outputMutator;
    /**
     * Shared with every page reader and sized in the constructor to one int per output slot of a
     * batch.
     */
    private final SimpleIntVector deltas;
    private final int maxEvalCount;
    private final Metrics.ColMetrics metrics;
    private final ColumnDecodingTracer tracer;
    /**
     * Encoded dictionary values, taken from the page iterator's dictionary decoder; it stays null
     * for columns that are not dictionary encoded.
     */
    private final ArrowBuf dictionaryBuffer;
    /**
     * Maps a dictionary id to the offset of its value inside `dictionaryBuffer`, so
     * variable-position entries can be read by id.
     */
    private ArrowBuf dictionaryLookupBuffer;
    // Filter result of each entry in the dictionary. 0 = does not pass, 1 = passes filter.
    private ArrowBuf dictionaryFilterResult;

    private PageReader currentPageReader;
    /**
     * Number of source values still to be skipped before the next output; it is reset at the start
     * of every batch.
     */
    private int currentDelta;

    public DateMilliBetweenOOPotentialCorruptFilteringReader(DateMilliBetweenOOPotentialCorruptFilter filter,
                                                             PageIterator pageIterator,
                                                             NullableDateMilliVector output,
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

        if (pageIterator.isDictionaryEncoded()) {
            try {
                BufferAllocator allocator = output.getAllocator();

                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();

                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();

                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer,
                        dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);

                // One byte per dictionary entry, indexed by dictionary id; setting the capacity
                // makes it match `dictionarySize` exactly rather than whatever size the allocator
                // returned.
                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                this.dictionaryFilterResult.capacity(dictionarySize);

                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                // Evaluating each dictionary entry once here means dictionary pages can test a row
                // by looking up its id instead of decoding and comparing the value.
                for (int i = 0; i < dictionarySize; i++) {
                    final int offset = DictionaryUtils.getDictionaryValueOffsetPotentialCorrupt(this.dictionaryLookupBuffer, i,
                            this.outputMutator);
                    final int filterStatus = DateMilliBetweenOOPotentialCorruptFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart,
                            filter.rangeEnd, this.outputMutator);
                    this.dictionaryFilterResult.setByte(i, filterStatus);
                    // Adding the status works as a count only because each status is 0 or 1; with
                    // 10 entries of which 3 pass, the tracer receives 3.
                    dictEntriesPassingFilter += filterStatus;
                }

                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
            } catch (IOException ioe) {
                // The constructor cannot throw checked exceptions, so a failure to read the
                // dictionary page surfaces as an unchecked exception naming the column.
                throw new RuntimeException("Failed to get dictionary page for column: " + pageIterator.getColumnDescriptor(), ioe);
            }
        } else {
            // `dictionaryFilterResult` is not assigned here and stays null, which `close`
            // tolerates.
            this.dictionaryBuffer = null;
            this.dictionaryLookupBuffer = null;
        }
    }

    @Override
    public int evalNextBatch() {
        int outputIndex = 0;

        try {
            final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
            // Clearing validity first means any output slot that no page reader writes in this
            // batch reads as null.
            outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
            currentDelta = 0;
            while (maxEvalCount - outputIndex > 0) {
                if (currentPageReader == null) {
                    if (pageIterator.hasNextPage(0)) {
                        final long skippedUsingStats = pageIterator.skippedValues();
                        if (skippedUsingStats != 0) {
                            tracer.skippedRecordsBasedOnStats(skippedUsingStats);
                        }
                        // Values that page statistics skipped are added to the pending skip, so
                        // the new page reader discards them instead of emitting them.
                        currentDelta += skippedUsingStats;
                        currentPageReader = newPageReader();
                    } else {
                        break;
                    }
                }

                // The reader continues from the pending skip, and the skip it leaves unfinished is
                // read back, so a skip that reaches past the end of this page carries into the
                // next one.
                currentPageReader.setCurrentDelta(currentDelta);
                int oldOutputIndex = outputIndex;
                outputIndex = currentPageReader.read(outputIndex);
                currentDelta = currentPageReader.getCurrentDelta();

                // A read that adds no outputs while room remains is taken to mean the page is
                // exhausted, so the page is closed and the next loop pass opens another.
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
        // The choice is made per page because a dictionary-encoded column can still contain
        // plain-encoded pages.
        if (pageBlockIterator.isPageDictionaryEncoded()) {
            tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
            return new DateMilliBetweenOOPotentialCorruptFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
        } else {
            tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new DateMilliBetweenOOPotentialCorruptFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);

        }
    }

    private void setValueCount(int outputIndex) {
        // Both vectors get the same count so each output row keeps its matching delta entry.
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
            // `dictionaryBuffer` is not closed here because it belongs to the dictionary decoder,
            // while the lookup and filter-result buffers were allocated by this reader.
            AutoCloseables.close(currentPageReader, pageIterator,
                    deltas, dictionaryLookupBuffer, dictionaryFilterResult);
        } finally {
            // Nulling the fields keeps a second `close` from releasing the same buffers again.
            this.currentPageReader = null;
            this.dictionaryLookupBuffer = null;
            this.dictionaryFilterResult = null;
        }
    }
}
