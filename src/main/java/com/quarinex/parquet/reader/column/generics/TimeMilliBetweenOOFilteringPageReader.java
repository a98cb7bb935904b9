package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.PlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.TimeMilliBetweenOOFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes one plain-encoded page of a time-millis column and writes only the non-null values that
 * pass the filter. For each written row, deltas holds how many input rows were skipped since the
 * previous written row.
 */
public class TimeMilliBetweenOOFilteringPageReader extends PageReader {

    static final Logger logger = LoggerFactory.getLogger(TimeMilliBetweenOOFilteringPageReader.class);
    private static ComparableBinary FOR_IMPORT = null;
    private static ComparableDecimal FOR_IMPORT2 = null;
	private final PageBlockIterator pageBlockIterator;
    private final NullableTimeMilliVector values;
	private final NullableTimeMilliVector.Mutator valuesMutator;
	private final TimeMilliBetweenOOFilter filter;
	private final ColumnDecodingTracer tracer;
	private final int maxEvalCount;
	private final ReaderTimer timer;

	protected final SimpleIntVector deltas;
	protected int outputIndex;
    private int currentMode;
    private int totalDLCount;
    protected int dlCount;

	protected int currentDelta;

	private int rleDLValue;
    /**
     * Holds one bit-packed group of definition levels. unpackedDLValuesIndex and dlCount track how
     * far it has been consumed, so a group can span several read calls.
     */
    protected final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;
	
	public TimeMilliBetweenOOFilteringPageReader(
			TimeMilliBetweenOOFilter filter,
			PageBlockIterator pageBlockIterator,
			NullableTimeMilliVector values,
			int maxEvalCount,
			SimpleIntVector deltas,
			Metrics.ColMetrics colMetrics,
			final ColumnDecodingTracer tracer) {
		this.deltas = deltas;
		this.filter = filter;
		this.pageBlockIterator = pageBlockIterator;
		this.maxEvalCount = maxEvalCount;
		this.values = values;
		this.valuesMutator = this.values.getMutator();
		this.timer = new ReaderTimer(colMetrics);
		this.tracer = tracer;
	}

	@Override
	public void setCurrentDelta(final int currentDelta) {
		this.currentDelta = currentDelta;
	}

	@Override
	public int getCurrentDelta() {
		return currentDelta;
	}

	/**
	 * Fills output from startOutputIndex until maxEvalCount is reached or the page has no more level
	 * blocks. A return equal to startOutputIndex tells the caller the page is exhausted.
	 */
	@Override
	public int read(final int startOutputIndex) {
		outputIndex = startOutputIndex;

		try {
			while (remainingToProduce() > 0) {
			    timer.startBlock();
			    // A new block is fetched only once the previous one is fully consumed; otherwise
			    // the leftover part of the current block is resumed.
			    if (dlCount == 0) {
			        if (!pageBlockIterator.hasNextBlock()) {
			            break;
			        }

			        currentMode = pageBlockIterator.readNextBlock();
			        switch (currentMode) {
			        case RLEBPDecoder.MODE_RLE: // run-length encoded block
			            readFromRLE();
			            break;
			        case RLEBPDecoder.MODE_PACKED: // bit-packed block
			            readFromPacked();
			            break;
			        default:
			            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
			        }
			        timer.count(currentMode, dlCount);
			    }
	
			    if (canWrite()) {
			        switch (currentMode) {
			        case RLEBPDecoder.MODE_RLE:
			            writeFromRLE();
			            break;
			        case RLEBPDecoder.MODE_PACKED:
			            writeFromPacked();
			            break;
			        default:
			            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
			        }
			    }
			    timer.endBlock(currentMode);
			}
			return outputIndex;
		} catch (IOException e) {
			throw new RuntimeException(
					String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()),
							outputIndex),
					e);
		}
	}

	private void readFromPacked() throws IOException {
		RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
		totalDLCount = dlDecoder.unpack(unpackedDLValues);
		dlCount = totalDLCount;
		unpackedDLValuesSize = dlCount;
		unpackedDLValuesIndex = 0;
		tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
	}

	private void readFromRLE() {
		RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
		totalDLCount = dlDecoder.getCount();
		dlCount = totalDLCount;
		rleDLValue = dlDecoder.getRLEValue();
		tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
	}
	
	/**
	 * A level of 1 means the row has a value stored in the page. Any other level is a null row,
	 * which only adds to the skip count.
	 */
	private void writeFromPacked() {
	    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
	    final int start = this.filter.rangeStart;
		final int end = this.filter.rangeEnd;
		final ArrowBuf underlying = valuesDecoder.getUnderlying();
		final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
		// The value position is kept in a local and written back at the end, so the next call
		// resumes at the right byte.
		int offset = valuesDecoder.getOffset();
	    while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
	        int dl = unpackedDLValues[unpackedDLValuesIndex];
	        ++unpackedDLValuesIndex;
			--dlCount;
	        if (dl == 1) {
	            // A positive result means the value passed and was written at outputIndex. Zero or
	            // negative means it was rejected. Either way offset moves past the value by the
	            // result's magnitude.
	            int offsetDelta = TimeMilliBetweenOOFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
	            if(offsetDelta > 0) {
	            	// Records the rows skipped before this output row, then restarts the count for
	            	// the next one.
	            	deltas.set(outputIndex, currentDelta);
	            	tracer.skippedRecords(currentDelta);
	                ++outputIndex;
					offset += offsetDelta;
					currentDelta = 0;
	            } else {
					offset -= offsetDelta;
	            	++currentDelta;
	            }
	        } else {
				++currentDelta;
	        }
	    }
	    valuesDecoder.setValueOffset(offset);
	}

	private boolean canWrite() {
		return remainingToProduce() > 0 && dlCount > 0;
	}

	private void writeFromRLE() {
	    final PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
	    final int start = this.filter.rangeStart;
		final int end = this.filter.rangeEnd;
		final ArrowBuf underlying = valuesDecoder.getUnderlying();
		final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
		int offset = valuesDecoder.getOffset();
	    // A run of 1 means every row in the run has a value. Any other level is a whole run of
	    // nulls, skipped at once without touching the value buffer.
	    if (rleDLValue == 1) {
	        while (dlCount > 0 && remainingToProduce() > 0) {
	            int offsetDelta = TimeMilliBetweenOOFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
	            if(offsetDelta > 0) {
	            	deltas.set(outputIndex, currentDelta);
	            	tracer.skippedRecords(currentDelta);
	                ++outputIndex;
					offset += offsetDelta;
					currentDelta = 0;
	            } else {
					offset -= offsetDelta;
	            	++currentDelta;
	            }
	            --dlCount;
	        }
	    } else {
			currentDelta += dlCount;
			dlCount = 0;
	    }
	    valuesDecoder.setValueOffset(offset);
	}
	
	/**
	 * Slots left in the batch. Every loop checks this, so no block writes past maxEvalCount.
	 */
	protected int remainingToProduce() {
		return maxEvalCount - outputIndex;
	}

    @Override
    public Map<String, Object> getCurrentState() {
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        pageBlockIterator.close();
    }
}
