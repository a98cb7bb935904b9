package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.column.decoding.BooleanValuesReader;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarBinaryBetweenCCFilter;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;
import com.google.common.base.Preconditions;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.apache.parquet.format.Encoding;

/**
 * Column reader that evaluates the between filter and emits only matching values; for each emitted
 * row, deltas records how many rows were skipped before it.
 */
public class VarBinaryBetweenCCFilteringReader implements ColumnReader {

	private final VarBinaryBetweenCCFilter filter;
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

	public VarBinaryBetweenCCFilteringReader(final VarBinaryBetweenCCFilter filter, final PageIterator pageIterator, final NullableVarBinaryVector output, final int maxEvalCount,
			final SimpleIntVector deltas, final Metrics.ColMetrics metrics, final ColumnDecodingTracer tracer) {
		this.filter = filter;
		this.pageIterator = pageIterator;
		this.output = output;
		this.outputMutator = this.output.getMutator();
		this.maxEvalCount = maxEvalCount;
		this.deltas = deltas;
		this.metrics = metrics;
		this.tracer = tracer;

		// deltas holds one entry per output row, so it is sized to the batch limit up front.
		this.deltas.allocateNew(maxEvalCount);

		if (pageIterator.isDictionaryEncoded()) {
			try {
				final BufferAllocator allocator = output.getAllocator();
				dictionaryBuffer = pageIterator.getDictionaryDecoder().getUnderlying();
				final int dictionarySize = pageIterator.getDictionaryPageMetadata().getValueCount();
				this.dictionaryLookupBuffer = DictionaryUtils.createDictionaryOffsetLookup(dictionaryBuffer, dictionarySize, pageIterator.getColumnDescriptor(), allocator);

				tracer.setDictSize(dictionarySize);

				// evaluate the entire dictionary
				dictionaryFilterResult = allocator.buffer(dictionarySize);
				// One byte per dictionary id: 1 if that entry passes the filter, 0 if not.
				// Capacity is set to exactly dictionarySize because the allocator may return a
				// larger buffer.
				dictionaryFilterResult.capacity(dictionarySize);
				BooleanValuesReader valuesDecoder = null;
				int dictEntriesPassingFilter = 0;
				{
					// Each dictionary entry is evaluated only once, so dictionary-encoded pages
					// need just a byte lookup per row.
					for (int i = 0; i < dictionarySize; ++i) {
						final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, i, outputMutator);
						final int filterStatus = VarBinaryBetweenCCFilter.evaluate(dictionaryBuffer, offset, filter.rangeStart, filter.rangeEnd, outputMutator);

						dictionaryFilterResult.setByte(i, filterStatus);

						// A running sum works because evaluate returns only 0 or 1.
						dictEntriesPassingFilter += filterStatus; // 0 or 1
					}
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
			final ArrowBuf outputValidityBuffer = output.getValidityBuffer();
			// The whole validity buffer is cleared so that rows left over from an earlier batch
			// never read as non-null.
			outputValidityBuffer.setZero(0, outputValidityBuffer.capacity());
			currentDelta = 0;
			while (maxEvalCount - outputIndex > 0) {
				if (currentPageReader == null) {
					if (pageIterator.hasNextPage(0)) {
						// Values skipped using page statistics count as skipped rows before the
						// next emitted value.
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
				// The page reader keeps its own skip counter. It is passed in before read and
				// taken back afterwards, so skips carry across page boundaries.
				currentPageReader.setCurrentDelta(currentDelta);
				final int oldOutputIndex = outputIndex;
				outputIndex = currentPageReader.read(outputIndex);
				currentDelta = currentPageReader.getCurrentDelta();

				// A read that adds nothing, while batch space remains, means the page has no rows
				// left. That page is closed and the next one is opened.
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

		if (pageBlockIterator.isPageDictionaryEncoded()) {
			tracer.newPageStarted(Encoding.PLAIN_DICTIONARY, pageBlockIterator.size());
			return new VarBinaryBetweenCCFilteringDictionaryPageReader(pageBlockIterator, dictionaryBuffer, dictionaryLookupBuffer, dictionaryFilterResult, output, maxEvalCount,
					deltas, metrics, tracer);
		} else {
			tracer.newPageStarted(Encoding.PLAIN, pageBlockIterator.size());
			return new VarBinaryBetweenCCFilteringPageReader(filter, pageBlockIterator, output, maxEvalCount, deltas, metrics, tracer);
		}
	}

	/**
	 * Both vectors must report the same row count, since each emitted row has one delta.
	 */
	private void setValueCount(final int outputIndex) {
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
			// Fields are nulled in finally so that a second close does not release them again.
			AutoCloseables.close(currentPageReader, pageIterator, deltas, dictionaryLookupBuffer, dictionaryFilterResult);
		} finally {
			currentPageReader = null;
			dictionaryLookupBuffer = null;
			dictionaryFilterResult = null;
		}
	}
}
