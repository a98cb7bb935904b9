/*
 * Decodes plain-encoded int values from a page, tests each non-null value with the IntGtFilter
 * range bounds, and writes the passing values to consecutive slots of the output vector. read
 * fetches definition-level blocks, either an RLE run or a bit-packed group, and canWrite gates
 * whether writeFromRLE or writeFromPacked runs. The two write methods walk the raw value buffer of
 * the PlainValuesReader, advancing a byte offset per non-null value, and store that offset back so
 * the next call resumes at the right byte. For each emitted row, deltas records how many input
 * rows were skipped since the previous emitted row.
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
import com.quarinex.parquet.reader.filter.IntGtFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableIntVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntGtFilteringPageReader extends PageReader {
    static final Logger logger = LoggerFactory.getLogger(IntGtFilteringPageReader.class);
    private static ComparableBinary FOR_IMPORT = null;
    private static ComparableDecimal FOR_IMPORT2 = null;

    private final PageBlockIterator pageBlockIterator;
    private final NullableIntVector values;
    private final NullableIntVector.Mutator valuesMutator;

    /**
     * Its rangeStart and rangeEnd bounds are passed to IntGtFilter.evaluate along with each
     * value's offset.
     */
    private final IntGtFilter filter;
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
     * One bit-packed DL group; unpackedDLValuesSize and unpackedDLValuesIndex mark how far it has
     * been consumed, and this state carries across read calls.
     */
    protected final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;

    public IntGtFilteringPageReader(
            IntGtFilter filter,
            PageBlockIterator pageBlockIterator,
            NullableIntVector values,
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
        this.outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A new DL block is read only after the current one is used up, so a block left
                // partly consumed by an earlier call is finished first.
                if (dlCount == 0) {
                    if (pageBlockIterator.hasNextBlock()) {
                        currentMode = pageBlockIterator.readNextBlock();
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
                        break;
                    }
                }

                // The write step is skipped when the block holds no levels, such as an empty block
                // just fetched.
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
            // Only IOExceptions are wrapped with the column and index; unchecked exceptions
            // propagate unchanged.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(values.getField()), outputIndex), e);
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
        // The cast requires the page's values decoder to be a PlainValuesReader; any other decoder
        // fails with ClassCastException.
        PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        final int start = filter.rangeStart;
        final int end = filter.rangeEnd;
        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableIntVector.Mutator valuesMutator = this.valuesMutator;

        // The offset is advanced in a local and written back at the end, so a call that stops
        // early leaves the reader positioned at the first unread value.
        int offset = valuesDecoder.getOffset();
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            int dl = unpackedDLValues[unpackedDLValuesIndex];
            ++unpackedDLValuesIndex;
            --dlCount;

            // Only non-null rows have bytes in the value buffer, so nulls just add to currentDelta
            // without moving the offset.
            if (dl == 1) {
                int offsetDelta = IntGtFilter.evaluate(underlying, offset, start, end, this.valuesMutator, outputIndex);
                // a positive delta means the value passed the filter; its magnitude advances the offset either way
                if (offsetDelta > 0) {
                    deltas.set(outputIndex, currentDelta);
                    tracer.skippedRecords(currentDelta);
                    ++outputIndex;
                    offset += offsetDelta;
                    currentDelta = 0;
                } else {
                    // On a rejected value, outputIndex stays put, so the next passing value is
                    // written to this same slot.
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
        PlainValuesReader valuesDecoder = (PlainValuesReader) pageBlockIterator.getValuesDecoder();
        final int start = filter.rangeStart;
        final int end = filter.rangeEnd;
        final ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableIntVector.Mutator valuesMutator = this.valuesMutator;
        int offset = valuesDecoder.getOffset();
        // A DL run of 1 means every row in the run is non-null and has a value to test.
        if (this.rleDLValue == 1) {
            while (dlCount > 0 && remainingToProduce() > 0) {
                int offsetDelta = IntGtFilter.evaluate(underlying, offset, start, end, valuesMutator, outputIndex);
                // a positive delta means the value passed the filter; its magnitude advances the offset either way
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
            // A null run is skipped whole: its rows go into currentDelta, no bytes are consumed,
            // and the run is not capped by free slots.
            currentDelta += dlCount;
            dlCount = 0;
        }

        // Storing the offset back lets later calls, or other readers of this decoder, continue
        // from the next unread value.
        valuesDecoder.setValueOffset(offset);
    }

    protected int remainingToProduce() {
        // Free output slots left in this call; read returns once this reaches zero.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Diagnostic snapshot of the definition-level decoder state only, with a bit width of 1.
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        // The method is final, so subclasses cannot change it, and only the page iterator is
        // closed here.
        pageBlockIterator.close();
    }
}
