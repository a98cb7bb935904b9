/*
 * Decodes a plain-encoded, nullable variable-width column into a NullableVarCharVector, writing
 * only rows chosen by a vector of deltas. read pulls definition-level blocks (an RLE run or a
 * bit-packed group) from the page iterator and, within each block, steps over currentDelta rows
 * before filling the row at outputIndex. A level of 1 marks a present value: its bytes are copied
 * from the plain reader's underlying buffer at the reader's offset, and the offset after the value
 * is stored back. Other levels leave the row null. Skipped non-null rows are skipped in the value
 * reader too, and all position state survives between read calls.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.BinaryPlainValuesReader;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarCharVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarCharDeltaPageReader extends PageReader {
    private static final Logger logger = LoggerFactory.getLogger(VarCharDeltaPageReader.class);

    private final ReaderTimer timer;
    private final PageBlockIterator pageBlockIterator;
    private final ColumnDecodingTracer tracer;

    // Vectors
    private final NullableVarCharVector values;
    private final NullableVarCharVector.Mutator valuesMutator;
    /**
     * Indexed by output position: how many source rows to pass before the row written there.
     */
    private final SimpleIntVector deltas;

    // Output control fields
    protected int outputIndex;
    private int maxEvalCount;

    // DL fields
    private int currentMode;
    private int totalDLCount;
    /**
     * Levels left in the current block; when this is zero, read loads the next block.
     */
    protected int dlCount;
    /**
     * Pending skip, carried into the next block when it exceeds what this block holds.
     */
    protected int currentDelta;
    private int rleDLValue;

    /**
     * Filled eight levels at a time; reads stop at unpackedDLValuesLength.
     */
    private final int[] unpackedDLValues = new int[1016];
    // Read position and number of valid entries within unpackedDLValues.
    protected int unpackedDLValuesIndex;
    protected int unpackedDLValuesLength;

    public VarCharDeltaPageReader(final PageBlockIterator pageBlockIterator,
                                  final NullableVarCharVector values,
                                  final SimpleIntVector deltas,
                                  final Metrics.ColMetrics colMetrics,
                                  final ColumnDecodingTracer tracer) {
        this.deltas = deltas;
        this.pageBlockIterator = pageBlockIterator;
        this.values = values;
        this.valuesMutator = this.values.getMutator();
        outputIndex = 0;
        timer = new ReaderTimer(colMetrics);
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
    public void setMaxEvalCount(final int max) {
        maxEvalCount = max;
    }

    @Override
    public int read(final int startOutputIndex) {
        this.outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A block partly consumed by an earlier call is resumed rather than reloaded.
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
                        // No more data
                        break;
                    }
                }

                // An empty block skips the writers, and the next pass fetches another block.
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
            // May be below maxEvalCount when the blocks run out.
            return outputIndex;
        } catch (Exception e) {
            throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
        }
    }

    private void readFromPacked() throws IOException {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

        final int count = dlDecoder.getCount();
        // Counts that do not fit the buffer are rejected before any unpacking.
        if (count < 0 || count > unpackedDLValues.length) {
            throw new IOException("Invalid bit-packed definition level count: " + count);
        }
        // Levels arrive in whole groups of eight. A count of 13 gives n = 2 and fills indices 0 to
        // 15, but only the first 13 are treated as valid.
        final int n = (int) Math.ceil(count / 8d);
        for (int i = 0, o = 0; i < n; ++i, o += 8) {
            dlDecoder.read8PackedValues(unpackedDLValues, o);
        }

        totalDLCount = count;
        dlCount = totalDLCount;
        unpackedDLValuesIndex = 0;
        unpackedDLValuesLength = count;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    }

    private void readFromRLE() {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void writeFromPacked() {
        final BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        writeFromPackedSpecific(valuesDecoder);
    }

    protected final void skipPackedRemainder(BinaryPlainValuesReader valuesDecoder) {
        // Drains a block that ends before the next wanted row, skipping one value per non-null
        // level. With dlCount 3 and currentDelta 7, currentDelta becomes 4.
        if (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
            int valuesToSkip = 0;
            final int lastI = unpackedDLValuesIndex + dlCount;
            for (int i = unpackedDLValuesIndex; i < lastI; i++) {
                valuesToSkip += unpackedDLValues[i];
            }
            valuesDecoder.skip(valuesToSkip);
            currentDelta -= dlCount;
            unpackedDLValuesIndex = lastI;
            dlCount = 0;
        }
    }

    /**
     * Sums the passed levels to learn how many plain values to skip, then returns the level of the
     * row landed on. Callers keep currentDelta < dlCount.
     */
    protected final int skipDeltaToNextUnpackedDL(BinaryPlainValuesReader valuesDecoder) {
        int valuesToSkip = 0;
        final int lastI = unpackedDLValuesIndex + currentDelta;
        for (int i = unpackedDLValuesIndex; i < lastI; i++) {
            valuesToSkip += unpackedDLValues[i];
        }

        unpackedDLValuesIndex = lastI;
        dlCount -= currentDelta;

        valuesDecoder.skip(valuesToSkip);

        return unpackedDLValues[unpackedDLValuesIndex];
    }

    private boolean canWrite() {
        return remainingToProduce() > 0 && dlCount > 0;
    }

    private void writeFromRLE() {
        final BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        // A run value of 1 means every row has a value; otherwise the whole run is null and the
        // value reader is not touched.
        if (rleDLValue == 1) {
            writeFromRLESpecific(valuesDecoder);
        } else {
            while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
                // Consumes the skipped rows plus the null row produced.
                dlCount -= currentDelta + 1;
                outputIndex++;

                if (remainingToProduce() == 0) {
                    currentDelta = 0;
                    return;
                }

                currentDelta = deltas.get(outputIndex);
            }

            if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
                currentDelta -= dlCount;
                dlCount = 0;
            }
        }
    }

    /**
     * Each row in a non-null run has one value, so the values skipped equal the rows drained.
     */
    protected final void skipRLERemainder(BinaryPlainValuesReader valuesDecoder) {
        if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
            valuesDecoder.skip(dlCount);
            currentDelta -= dlCount;
            dlCount = 0;
        }
    }

    /**
     * Exclusive bound check; zero or less stops every loop.
     */
    protected final int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    @Override
    public void close() throws Exception {
        // Only the iterator is closed; the vectors passed in are not.
        pageBlockIterator.close();
    }

    protected void writeFromPackedSpecific(BinaryPlainValuesReader valuesReader) {
        final ArrowBuf underlying = valuesReader.getUnderlying();
        // Example: levels [0,1,1] at index 0 with currentDelta 1. The passed level is 0, so
        // nothing is skipped in the reader; index 1 holds level 1, and its value is copied.
        while (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
            final int dl = skipDeltaToNextUnpackedDL(valuesReader);
            if (dl == 1) {
                int offset = valuesReader.getOffset();
                // The returned offset points past the copied value and must be stored back so the
                // next read or skip starts there.
                offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
                valuesReader.setValueOffset(offset);
            }
            // Advanced here for both null and non-null rows.
            outputIndex++;
            unpackedDLValuesIndex++;
            dlCount--;

            // When the output is full, the pending delta is cleared instead of read one past the
            // last row.
            if (remainingToProduce() == 0) {
                currentDelta = 0;
                return;
            }

            currentDelta = deltas.get(outputIndex);
        }
        skipPackedRemainder(valuesReader);
    }

    protected void writeFromRLESpecific(BinaryPlainValuesReader valuesReader) {
        final ArrowBuf underlying = valuesReader.getUnderlying();
        while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
            // Every skipped row in this run has a value, so exactly currentDelta values are
            // skipped before the copy.
            valuesReader.skip(currentDelta);
            dlCount -= currentDelta + 1;
            int offset = valuesReader.getOffset();
            offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
            valuesReader.setValueOffset(offset);
            outputIndex++;

            if (remainingToProduce() == 0) {
                currentDelta = 0;
                return;
            }

            currentDelta = deltas.get(outputIndex);
        }

        skipRLERemainder(valuesReader);
    }
}
