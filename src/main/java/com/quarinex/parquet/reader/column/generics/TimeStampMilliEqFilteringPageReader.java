/*
 * Reads one page of a nullable millisecond-timestamp column and keeps only the values that
 * TimeStampMilliEqFilter accepts for the filter's rangeStart..rangeEnd. Definition levels come in
 * RLE or bit-packed blocks, and each block is first loaded by readFromRLE or readFromPacked. It is
 * then consumed by writeFromRLE or writeFromPacked, which read plain value bytes from the page's
 * buffer and write accepted values into the shared output vector. For each emitted value, deltas
 * records how many rows were passed over before it. Block state and currentDelta persist across
 * read calls, so the caller sets the delta before read and reads it back afterwards.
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
import com.quarinex.parquet.reader.filter.TimeStampMilliEqFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampMilliEqFilteringPageReader extends PageReader {
    static final Logger logger = LoggerFactory.getLogger(TimeStampMilliEqFilteringPageReader.class);
    private static ComparableBinary FOR_IMPORT = null; // hack to make sure we import ComparableBinary properly.
    private static ComparableDecimal FOR_IMPORT2 = null; // hack to make sure we import ComparableDecimal properly.

    private final PageBlockIterator pageBlockIterator;
    private final NullableTimeStampMilliVector values;
    private final NullableTimeStampMilliVector.Mutator valuesMutator;
    private final TimeStampMilliEqFilter filter;
    private final ColumnDecodingTracer tracer;
    /**
     * Exclusive upper bound on the output index; read stops producing once outputIndex reaches it.
     */
    private final int maxEvalCount;
    private final ReaderTimer timer;
    /**
     * For each output slot, holds the number of rows passed over (nulls plus rejected values)
     * since the previous emitted value.
     */
    protected final SimpleIntVector deltas;

    protected int outputIndex;
    private int currentMode;
    private int totalDLCount;
    /**
     * Definition levels of the current block not yet consumed; a nonzero value left over from a
     * previous read call makes the next call resume the same block.
     */
    protected int dlCount;
    protected int currentDelta; // this is our running total includes nulls.
    private int rleDLValue;
    /**
     * Receives the definition levels of one bit-packed block (1016 slots); unpackedDLValuesIndex
     * walks it up to unpackedDLValuesSize.
     */
    protected final int[] unpackedDLValues = new int[8 * 127];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;

    public TimeStampMilliEqFilteringPageReader(
            TimeStampMilliEqFilter filter,
            PageBlockIterator pageBlockIterator,
            NullableTimeStampMilliVector values,
            int maxEvalCount,
            SimpleIntVector deltas,
            Metrics.ColMetrics colMetrics,
            ColumnDecodingTracer tracer
    ) {
        this.deltas = deltas;
        this.filter = filter;
        this.pageBlockIterator = pageBlockIterator;
        this.maxEvalCount = maxEvalCount;
        this.values = values;
        this.valuesMutator = this.values.getMutator();
        timer = new ReaderTimer(colMetrics);
        this.tracer = tracer;
    }

    @Override
    public void setCurrentDelta(int currentDelta) {
        this.currentDelta = currentDelta;
    }

    @Override
    public int getCurrentDelta() {
        return currentDelta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(int startOutputIndex) {
        // The caller supplies where this page's output continues within the batch; the returned
        // value is the next free slot.
        this.outputIndex = startOutputIndex;

        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // we need to read, a new block.
                if (dlCount == 0) {
                    if (!pageBlockIterator.hasNextBlock()) {
                        break;
                    }
                    currentMode = pageBlockIterator.readNextBlock();

                    switch (currentMode) {
                        case RLEBPDecoder.MODE_RLE: { // RLE
                            readFromRLE();
                            break;
                        }

                        case RLEBPDecoder.MODE_PACKED: { // bit-packed
                            readFromPacked();
                            break;
                        }

                        default: {
                            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
                        }
                    }

                    // Records the block's mode and definition-level count in the column metrics.
                    timer.count(currentMode, dlCount);
                }

                // Skips writing when the batch is already full or the block just read holds zero
                // levels; the loop then fetches another block or exits.
                if (canWrite()) {
                    switch (currentMode) {
                        case RLEBPDecoder.MODE_RLE: { // RLE
                            writeFromRLE();
                            break;
                        }

                        case RLEBPDecoder.MODE_PACKED: { // bit-packed
                            writeFromPacked();
                            break;
                        }

                        default: {
                            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
                        }
                    }
                }

                timer.endBlock(currentMode);
            }

            // Returning the same index that was passed in tells the caller this page produced
            // nothing more.
            return outputIndex;

        } catch (IOException e) {
            // Decoding errors are rethrown unchecked, carrying the column description and the
            // output index reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
        }
    }

    private void readFromPacked() throws IOException {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // unpack fills unpackedDLValues and returns how many levels the block holds; the cursor
        // restarts at zero.
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    }

    private void readFromRLE() {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        // In an RLE block, every one of the dlCount rows shares this single definition level.
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void writeFromPacked() {
        // Assumes the page's values use plain encoding; the value offset is kept in a local and
        // written back once at the end.
        final PlainValuesReader valuesDecoder = ((PlainValuesReader) pageBlockIterator.getValuesDecoder());

        final long start = filter.rangeStart;
        final long end = filter.rangeEnd;
        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

        int offset = valuesDecoder.getOffset();
        while (unpackedDLValuesIndex < unpackedDLValuesSize
                && remainingToProduce() > 0) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            unpackedDLValuesIndex++;
            dlCount--;

            // Only level 1 means a present value; any other level is a null row and consumes no
            // value bytes.
            if (dl == 1) {
                // evaluate
                final int offsetDelta = TimeStampMilliEqFilter.evaluate(
                    underlying,
                    offset,
                    start,
                    end,
                    valuesMutator,
                    outputIndex
                );

                // A positive result means the value passed and was written at outputIndex, and it
                // is also the byte count to advance; e.g. 8 moves the offset by 8.
                if (offsetDelta > 0) {
                    // value was written
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    outputIndex++;
                    offset += offsetDelta;
                    currentDelta = 0;
                } else {
                    // A rejected value still occupies bytes, so the negated result is added; e.g.
                    // -8 advances the offset by 8 and counts one skipped row.
                    offset -= offsetDelta; // failed filtering (inverse of offsetDelta) is also a positive delta.
                    currentDelta += 1;
                }
            } else {
                // increment skip
                currentDelta += 1;
            }
        }

        // Stores the advanced position so the next block, or the next read call, continues from
        // the right value.
        valuesDecoder.setValueOffset(offset);
    }

    private boolean canWrite() {
        return remainingToProduce() > 0 && dlCount > 0;
    }

    private void writeFromRLE() {
        final PlainValuesReader valuesDecoder = ((PlainValuesReader) pageBlockIterator.getValuesDecoder());

        final long start = filter.rangeStart;
        final long end = filter.rangeEnd;
        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableTimeStampMilliVector.Mutator valuesMutator = this.valuesMutator;

        int offset = valuesDecoder.getOffset();
        // When the run's level is 1, every row in the run has a value, and each is evaluated in
        // turn until the run ends or the batch fills.
        if (rleDLValue == 1) {
            while (dlCount > 0 && remainingToProduce() > 0) {
                // evaluate
                final int offsetDelta = TimeStampMilliEqFilter.evaluate(
                    underlying,
                    offset,
                    start,
                    end,
                    valuesMutator,
                    outputIndex
                );

                if (offsetDelta > 0) {
                    // value was written
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    outputIndex++;
                    offset += offsetDelta;
                    currentDelta = 0;
                } else {
                    offset -= offsetDelta; // failed filtering (inverse of offsetDelta) is also a positive delta.
                    currentDelta += 1;
                }

                dlCount--;
            }

        } else {
            // skip this number of nulls.
            currentDelta += dlCount;
            dlCount = 0;
        }

        valuesDecoder.setValueOffset(offset);
    }

    protected int remainingToProduce() {
        // Zero or less means the batch is full.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Exposes the definition-level decoding state (mode, counts, RLE value and unpacked
        // levels) under the "DL: " label.
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        // Releasing the page's block iterator ends this reader's use of the page.
        pageBlockIterator.close();
    }
}
