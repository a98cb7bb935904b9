/*
 * Reads one column page of millisecond dates, decoding definition levels block by block and
 * applying a less-than range filter to each non-null plain-encoded value. read drives the loop:
 * when the current definition-level block is used up it fetches the next one (a single repeated
 * run or a bit-packed group), then writeFromRLE or writeFromPacked consume it, writing accepted
 * values into the vector at outputIndex. For every accepted value, deltas records how many records
 * were passed over since the previous accepted one; the running count lives in currentDelta, which
 * the caller sets before read and collects after it. The byte offset into the plain values buffer
 * is stored back into the values decoder after each block so the next call resumes there.
 */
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
import com.quarinex.parquet.reader.filter.DateMilliLtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class DateMilliLtFilteringPageReader extends PageReader {
    static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DateMilliLtFilteringPageReader.class);

    private static ComparableBinary FOR_IMPORT = null;
    private static ComparableDecimal FOR_IMPORT2 = null;
    private final PageBlockIterator pageBlockIterator;
    private final NullableDateMilliVector values;
    private final NullableDateMilliVector.Mutator valuesMutator;
    private final DateMilliLtFilter filter;
    private final ColumnDecodingTracer tracer;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    protected final SimpleIntVector deltas;
    /**
     * Next slot to fill in values and deltas; reset from the argument at each read call and
     * returned as the new fill level.
     */
    protected int outputIndex;
    private int currentMode;
    private int totalDLCount;
    /**
     * Levels left in the current block, counting down from totalDLCount; zero means read must
     * fetch a new block before writing.
     */
    protected int dlCount;
    /**
     * Records passed over (nulls and rejected values) since the last accepted value; for example
     * accept, null, reject, accept gives deltas 0 and then 2.
     */
    protected int currentDelta;
    private int rleDLValue;

    /**
     * Holds one bit-packed block's levels; unpackedDLValuesIndex walks it and unpackedDLValuesSize
     * is how many entries the last unpack filled.
     */
    protected final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;

    public DateMilliLtFilteringPageReader(
            DateMilliLtFilter filter,
            PageBlockIterator pageBlockIterator,
            NullableDateMilliVector values,
            int maxEvalCount,
            SimpleIntVector deltas,
            Metrics.ColMetrics colMetrics,
            ColumnDecodingTracer tracer) {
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
    public void setCurrentDelta(int delta) {
        this.currentDelta = delta;
    }

    @Override
    public int getCurrentDelta() {
        return currentDelta;
    }

    @Override
    public int read(int startOutputIndex) {
        this.outputIndex = startOutputIndex;

        try {
            // Each pass either fetches a block or consumes part of one; the loop ends once
            // maxEvalCount values are produced or the page has no blocks left.
            while (remainingToProduce() > 0) {
                timer.startBlock();
                if (dlCount == 0) {
                    if (!pageBlockIterator.hasNextBlock()) {
                        break;
                    }
                    currentMode = pageBlockIterator.readNextBlock();

                    // mode 0 is RLE, mode 1 is bit-packed
                    switch (currentMode) {
                        case RLEBPDecoder.MODE_RLE:
                            readFromRLE();
                            break;
                        case RLEBPDecoder.MODE_PACKED:
                            readFromPacked();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
                    }
                    // Block counts are charged to the timer only when a new block is read, not
                    // when a partly consumed block is resumed.
                    timer.count(currentMode, dlCount);
                }

                // A block left over from the previous call is resumed here without refetching,
                // because dlCount stays nonzero when output filled up mid-block.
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
            // IOException from block reading is rethrown unchecked with the field description and
            // the output index reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.",
                    Describer.describe(values.getField()),
                    outputIndex), e);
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

    private void writeFromPacked() {
        // The offset is kept in a local for the loop and written back by setValueOffset at the
        // end, so the decoder's own offset is stale until then.
        PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        long start = filter.rangeStart;
        long end = filter.rangeEnd;
        ArrowBuf underlying = valuesDecoder.getUnderlying();
        NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();

        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            ++unpackedDLValuesIndex;
            --dlCount;
            // Only level 1 has a stored value to evaluate; any other level is a null that advances
            // currentDelta but not the byte offset.
            if (dl == 1) {
                // evaluate returns the bytes consumed, positive when the value passed and was
                // written at outputIndex, negated when it was rejected.
                int offsetDelta = DateMilliLtFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
                if (offsetDelta > 0) {
                    // this is a successful read
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    ++outputIndex;
                    offset += offsetDelta;
                    currentDelta = 0;
                } else {
                    offset -= offsetDelta; // a rejected value still advances the offset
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
        PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        long start = filter.rangeStart;
        long end = filter.rangeEnd;
        ArrowBuf underlying = valuesDecoder.getUnderlying();
        NullableDateMilliVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();

        if (rleDLValue == 1) { // assume that rle values only contain 0 or 1
            // A run of present values is evaluated one by one and stops early when output fills;
            // dlCount keeps what is left for the next call.
            while (dlCount > 0 && remainingToProduce() > 0) {
                int offsetDelta = DateMilliLtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
                if (offsetDelta > 0) {
                    // this is a successful read
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    ++outputIndex;
                    offset += offsetDelta;
                    currentDelta = 0;
                } else {
                    offset -= offsetDelta; // a rejected value still advances the offset
                    ++currentDelta;
                }
                --dlCount;
            }
        } else {
            // A run of nulls has no stored values, so the whole remainder is added to currentDelta
            // at once and the offset is left unchanged.
            currentDelta += dlCount;
            dlCount = 0;
        }
        valuesDecoder.setValueOffset(offset);
    }

    protected int remainingToProduce() {
        // Space left in the batch; reaches zero when outputIndex equals maxEvalCount.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Reports the definition-level decoding state, labelled "DL: ", through newRLEBPContext.
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        // Closing the page reader releases its block iterator.
        pageBlockIterator.close();
    }
}
