package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenOOFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader for the time-millis between filter. evalNextBatch returns the number of passing
 * rows and fills deltas with per-row skip counts. Dictionary entries are filtered once here rather
 * than once per row.
 */
public class TimeMilliBetweenOOFilteringReader implements ColumnReader {
	private final TimeMilliBetweenOOFilter filter;
	private final PageIterator pageIterator;
	private final NullableTimeMilliVector output;
    private final NullableTimeMilliVector.Mutator outputMutator;
	private final SimpleIntVector deltas;
	private final int maxEvalCount;
	private final Metrics.ColMetrics metrics;
	private final ColumnDecodingTracer tracer;
	
	private final ArrowBuf dictionaryBuffer;
	private ArrowBuf dictionaryLookupBuffer;
    private PageReader currentPageReader;
	private int currentDelta;
	private ArrowBuf dictionaryFilterResult;

    public TimeMilliBetweenOOFilteringReader(
            TimeMilliBetweenOOFilter filter,
            PageIterator pageIterator,
            NullableTimeMilliVector output,
            int maxEvalCount,
            SimpleIntVector deltas,
			Metrics.ColMetrics metrics,
			final ColumnDecodingTracer tracer) {
	    this.filter = filter;
		this.pageIterator = pageIterator;
		this.output = output;
		this.outputMutator = output.getMutator();
		this.maxEvalCount = maxEvalCount;
    	this.deltas = deltas;
		this.metrics = metrics;
        this.tracer = tracer;
		// Sized for a full batch up front, because page readers set deltas by output index.
		this.deltas.allocateNew(maxEvalCount);
		if(pageIterator.isDictionaryEncoded()) {
            try {
                final BufferAllocator allocator = output.getAllocator();
                this.dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
                int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
                this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);
                tracer.setDictSize(dictionarySize);
                this.dictionaryFilterResult = allocator.buffer(dictionarySize);
                this.dictionaryFilterResult.capacity(dictionarySize);
                BooleanValuesReader valuesDecoder = null;
                int dictEntriesPassingFilter = 0;
                // Evaluates each dictionary entry once. dictionaryFilterResult keeps one status
                // byte per entry index, and summing the statuses gives the passing count for the
                // tracer.
                for (int i = 0; i < dictionarySize; ++i) {
                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, this.outputMutator);
                    final int filterStatus = TimeMilliBetweenOOFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, this.outputMutator);
                    this.dictionaryFilterResult.setByte(i, filterStatus);
                    dictEntriesPassingFilter += filterStatus;
                }
                tracer.setDictEntriesPassingFilter(dictEntriesPassingFilter);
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
	    int outputIndex = 0;

	    try {

			final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
			// Clears every validity bit so that nothing set in a previous batch survives into this
			// one.
			outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
			// Deltas count from the start of each batch.
			currentDelta = 0;
	        while (maxEvalCount - outputIndex > 0) {
	            if (currentPageReader == null) {
	                if (!pageIterator.hasNextPage(0)) {
						break;
	                }
					final long skippedUsingStats = pageIterator.skippedValues();
					if (skippedUsingStats != 0) {
						tracer.skippedRecordsBasedOnStats(skippedUsingStats);
					}
					// Values skipped using page statistics are never decoded, but they still count
					// toward the next output row's delta.
					currentDelta += skippedUsingStats;
					currentPageReader = newPageReader();
	            }
				// The delta is handed to each page reader and read back, so skipped rows carry
				// across page boundaries.
				currentPageReader.setCurrentDelta(currentDelta);
				final int oldOutputIndex = outputIndex;
	            outputIndex = currentPageReader.read(outputIndex);
				currentDelta = currentPageReader.getCurrentDelta();
	            // A read that produced nothing means the page's blocks ran out. Closing it here
	            // lets the next iteration open the next page.
	            if (oldOutputIndex == outputIndex) { // Page is exhausted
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
	    final PageBlockIterator pageBlockIterator = pageIterator.getNextPageBlockIterator();
	    // The page reader is chosen per page, because a Parquet column chunk may switch from
	    // dictionary pages to plain pages.
	    if(pageBlockIterator.isPageDictionaryEncoded()) {
			tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
	        return new TimeMilliBetweenOOFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount, deltas, metrics, tracer);
	    } else {
			tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
            return new TimeMilliBetweenOOFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
	    }
	}

    /**
     * Both vectors get the same count, so every output row has a matching delta.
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
	    // Fields are cleared in finally, so they show as released even if one of the closes
	    // throws.
	    AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
	    } finally {
	    currentPageReader = null;
	    dictionaryLookupBuffer = null;
	    dictionaryFilterResult = null;
	    }
	}
}
