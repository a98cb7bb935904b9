/*
 * Decodes one plain-encoded Parquet page of a variable-length binary column and keeps only the
 * values that pass a range filter, copying each match into an Arrow vector. read walks the page's
 * definition-level blocks. When the current block is used up it fetches the next one: a bit-packed
 * block is unpacked into an array, and for an RLE block only its run length and value are kept. It
 * then writes from that block until the output is full or the block ends. Each present value is
 * read at a byte offset that is written back to the values decoder, so later calls resume where
 * the last one stopped. currentDelta counts rows skipped since the last match; the caller sets it
 * before each read and reads it back after.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.ComparableBinary;
import com.quarinex.parquet.reader.ComparableDecimal;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.quarinex.parquet.reader.filter.VarBinaryEqFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryEqFilteringPageReader extends PageReader {
    static final Logger logger = LoggerFactory.getLogger(VarBinaryEqFilteringPageReader.class);

    private static ComparableBinary FOR_IMPORT = null;
    private static ComparableDecimal FOR_IMPORT2 = null;

    private final PageBlockIterator pageBlockIterator;
    private final NullableVarBinaryVector values;
    private final NullableVarBinaryVector.Mutator valuesMutator;
    private final VarBinaryEqFilter filter;
    private final ColumnDecodingTracer tracer;
    /**
     * Upper bound for outputIndex; remainingToProduce is the gap between the two.
     */
    private final int maxEvalCount;
    private final ReaderTimer timer;

    /**
     * For each output row, the number of rows skipped since the previous output row. For example,
     * match, null, non-match, match stores 0 and then 2.
     */
    protected final SimpleIntVector deltas;
    protected int outputIndex;

    private int currentMode;
    /**
     * Size of the current block, kept only for the state reported by getCurrentState.
     */
    private int totalDLCount;
    /**
     * Levels of the current block not yet consumed; zero means the next block must be fetched.
     */
    protected int dlCount;
    protected int currentDelta;
    private int rleDLValue;
    /**
     * Receives all levels of one bit-packed block; unpackedDLValuesIndex advances through the
     * first unpackedDLValuesSize entries and survives between read calls.
     */
    protected final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;

    public VarBinaryEqFilteringPageReader(
        VarBinaryEqFilter filter,
        PageBlockIterator pageBlockIterator,
        NullableVarBinaryVector values,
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
    public void setCurrentDelta(int delta) {
        currentDelta = delta;
    }

    @Override
    public int getCurrentDelta() {
        return currentDelta;
    }

    @Override
    public int read(int startOutputIndex) {
        // The caller passes in where to start, so several page readers can fill one batch in turn.
        outputIndex = startOutputIndex;

        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();

                if (dlCount == 0) {
                    // Breaking here without writing returns the unchanged start index, which the
                    // caller takes as the end of this page.
                    if (!pageBlockIterator.hasNextBlock()) {
                        break;
                    }

                    // mode 0 is an RLE block, mode 1 is a bit-packed block
                    currentMode = pageBlockIterator.readNextBlock();
                    switch (currentMode) {
                        case RLEBPDecoder.MODE_PACKED:
                            readFromPacked();
                            break;
                        case RLEBPDecoder.MODE_RLE:
                            readFromRLE();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
                    }
                    timer.count(currentMode, dlCount);
                }

                // Can be false right after a block is fetched if the output is already full; the
                // fetched block is then kept for the next call.
                if (canWrite()) {
                    switch (currentMode) {
                        case RLEBPDecoder.MODE_PACKED:
                            writeFromPacked();
                            break;
                        case RLEBPDecoder.MODE_RLE:
                            writeFromRLE();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
                    }
                }

            timer.endBlock(currentMode);
            }

        return outputIndex;

        } catch (IOException e) {
            // The message names the column and the output row being filled when decoding failed.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
        }
    }

    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // unpack fills the array and returns how many levels it wrote, which bounds the write
        // loop.
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    }

    private void readFromRLE() {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // An RLE block stores no array, only one level repeated count times.
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void writeFromPacked() {
        final BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        final ComparableBinary start = filter.rangeStart;
        final ComparableBinary end = filter.rangeEnd;

        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();

        // Stops when the block is consumed or the batch is full; index and dlCount keep the
        // position for the next call.
        while(unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            final int dl = unpackedDLValues[unpackedDLValuesIndex];

            //Null values are skipped at read time
            unpackedDLValuesIndex++;
            dlCount--;

            // Level 1 means the page holds bytes for this row; any other level has no bytes, so
            // the row is only counted as skipped.
            if(dl == 1) {
                // Returns the value's byte count when it passes and writes it at outputIndex;
                // otherwise returns the byte count negated. For example, -12 means a non-matching
                // value whose offset still advances by 12.
                final int offsetDelta = VarBinaryEqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
                if(offsetDelta > 0) {
                    // Records how many rows were skipped before this match, then resets the count.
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

        // Persists the consumed position so the next write, in this call or a later one, reads the
        // following value.
        valuesDecoder.setValueOffset(offset);
    }

    private boolean canWrite() {
        return remainingToProduce() > 0 && dlCount > 0;
    }

    private void writeFromRLE() {
        final BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        final ComparableBinary start = filter.rangeStart;
        final ComparableBinary end = filter.rangeEnd;

        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();

        // A run of level 1 means every row in it has a value, so each is evaluated in turn.
        if(rleDLValue == 1) {
            for(; dlCount > 0 && remainingToProduce() > 0; --dlCount) {
                //Null values are skipped at read time
                final int offsetDelta = VarBinaryEqFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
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
            }
        } else {
            // A run with no values consumes no bytes; the whole remaining run is counted as
            // skipped at once.
            currentDelta += dlCount;
            dlCount = 0;
        }

        valuesDecoder.setValueOffset(offset);
    }

    protected int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Reports definition-level decoding state for diagnostics.
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        // Releases the page's block iterator; the shared vectors belong to the caller.
        pageBlockIterator.close();
    }
}
