/*
 * Decodes one plain-encoded page of a nullable time-in-milliseconds column and keeps only the
 * values that pass a less-than-or-equal range filter. read switches between loading a block of
 * definition levels, either run-length or bit-packed, and consuming those levels against the
 * values buffer. Each emitted value is written at outputIndex. Its deltas entry records how many
 * records were passed over since the previous emitted value, a count carried across pages through
 * setCurrentDelta and getCurrentDelta. Block mode, level position and values offset all persist
 * between calls, so a batch that fills up resumes where it stopped.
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
import com.quarinex.parquet.reader.filter.TimeMilliLteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableTimeMilliVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeMilliLteFilteringPageReader extends PageReader {
    static final Logger logger = LoggerFactory.getLogger(TimeMilliLteFilteringPageReader.class);

    // These are being set just to perform the import.
    private static ComparableBinary FOR_IMPORT = null;
    private static ComparableDecimal FOR_IMPORT2 = null;

    private final PageBlockIterator pageBlockIterator;
    private final NullableTimeMilliVector values;
    private final NullableTimeMilliVector.Mutator valuesMutator;
    private final TimeMilliLteFilter filter;
    private final ColumnDecodingTracer tracer;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    /**
     * Entry i holds the number of records (nulls or rejected values) skipped just before output
     * row i.
     */
    protected final SimpleIntVector deltas;

    protected int outputIndex;
    private int currentMode;
    private int totalDLCount;
    protected int dlCount;
    /**
     * Records skipped since the last emitted value; it is reset to 0 whenever a value is written.
     */
    protected int currentDelta;

    private int rleDLValue;

    protected final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;

    public TimeMilliLteFilteringPageReader(
            TimeMilliLteFilter filter,
            PageBlockIterator pageBlockIterator,
            NullableTimeMilliVector values,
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
    public void setCurrentDelta(int currentDelta) {
        this.currentDelta = currentDelta;
    }

    @Override
    public int getCurrentDelta() {
        return currentDelta;
    }

    @Override
    public int read(int startOutputIndex) {
        // Writing starts at the caller's index so several page readers can fill one batch in turn,
        // and the returned index shows how far this page got.
        this.outputIndex = startOutputIndex;
        try {
            while(remainingToProduce() > 0) {
                timer.startBlock();

                // A new block is read only after the previous one is used up, so levels left over
                // when the batch filled are finished on the next call.
                if (dlCount == 0) {
                    if(pageBlockIterator.hasNextBlock()) {
                        currentMode = pageBlockIterator.readNextBlock();
                        // mode 0 is run-length encoded, mode 1 is bit-packed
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
                        timer.count(currentMode, dlCount);
                    } else {
                        // With no blocks left the page is done, and returning without progress is
                        // how the caller detects that.
                        break;
                    }
                }

                // A block with a count of 0 makes canWrite false, so writing is skipped and the
                // loop fetches the next block.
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
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
        }
    }

    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // unpack returns how many levels it placed in unpackedDLValues, and that number serves as
        // both the block size and the countdown.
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
        PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

        final int start = filter.rangeStart;
        final int end = filter.rangeEnd;

        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();
        while(unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            // One level is consumed per iteration, and the matching dlCount decrement keeps
            // canWrite in step with the array index.
            final int dl = unpackedDLValues[unpackedDLValuesIndex];
            ++unpackedDLValuesIndex;
            --dlCount;

            // A level of 1 means the record has a stored value; any other level is a null with no
            // bytes in the values buffer, so only the skip counter grows.
            if (dl == 1) {
                // a positive result means the value passed the filter; its magnitude is the value width
                int offsetDelta = TimeMilliLteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
                if (offsetDelta > 0) {
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    ++outputIndex;
                    offset += offsetDelta;
                    currentDelta = 0;
                } else {
                    // A negative result is a rejected value whose magnitude is still the width to
                    // step over, e.g. -4 moves the offset from 100 to 104 while the record counts
                    // as skipped.
                    offset -= offsetDelta;
                    ++currentDelta;
                }
            } else {
                ++currentDelta;
            }
        }

        // Saving the offset lets the next block or the next call continue reading values at the
        // right position.
        valuesDecoder.setValueOffset(offset);
    }

    private boolean canWrite() {
        return remainingToProduce() > 0 && dlCount > 0;
    }

    private void writeFromRLE() {
        PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();

        final int start = filter.rangeStart;
        final int end = filter.rangeEnd;

        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableTimeMilliVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();

        if (rleDLValue == 1) {
            // Each record in a run of non-null levels is evaluated in turn, and the loop stops
            // early if the batch fills, leaving the rest of the run in dlCount.
            while(dlCount > 0 && remainingToProduce() > 0) {
                int offsetDelta = TimeMilliLteFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
                if (offsetDelta > 0) {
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
            // A run of nulls is skipped in one step, e.g. 50 nulls add 50 to currentDelta and
            // consume no value bytes.
            currentDelta += dlCount;
            dlCount = 0;
        }

        valuesDecoder.setValueOffset(offset);
    }

    protected int remainingToProduce() {
        // The output index doubles as the count produced, so maxEvalCount 4096 with outputIndex
        // 4000 leaves room for 96 more.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Exposes the definition-level block state: mode, block size, remaining count, run value
        // and unpacked levels.
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        pageBlockIterator.close();
    }
}
