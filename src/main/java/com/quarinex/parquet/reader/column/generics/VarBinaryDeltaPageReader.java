/*
 * Decodes a nullable variable-length binary column with plainly stored values, copying only the
 * rows selected by a delta vector into a NullableVarBinaryVector. read() pulls definition-level
 * blocks from the PageBlockIterator; RLE blocks give one level to many rows, while bit-packed
 * blocks are unpacked eight at a time into an array. For each emitted row with level 1 the value
 * is copied straight from the plain reader's underlying buffer at its current offset, and the
 * reader's offset moves to the returned position; values of skipped rows are passed over with
 * skip(). currentDelta and the block position persist across calls, and maxEvalCount must be set
 * before read().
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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VarBinaryDeltaPageReader extends PageReader {
    private static final Logger logger = LoggerFactory.getLogger(VarBinaryDeltaPageReader.class);
    private final ReaderTimer timer;
    private final PageBlockIterator pageBlockIterator;
    private final ColumnDecodingTracer tracer;
    private final NullableVarBinaryVector values;
    private final NullableVarBinaryVector.Mutator valuesMutator;
    private final SimpleIntVector deltas;

    /**
     * Next output slot; null rows advance it without a write.
     */
    protected int outputIndex;
    private int maxEvalCount;

    private int currentMode;
    private int totalDLCount;
    /**
     * Rows of the current level block not yet consumed; 0 makes read() load the next block.
     */
    protected int dlCount;
    /**
     * Source rows still to skip before the next emitted row, carried across blocks and read()
     * calls.
     */
    protected int currentDelta;
    private int rleDLValue;
    /**
     * Levels of the current bit-packed block; unpackedDLValuesLength, not the array size, bounds
     * the valid entries.
     */
    private final int[] unpackedDLValues = new int[1016];
    protected int unpackedDLValuesIndex;
    protected int unpackedDLValuesLength;

    public VarBinaryDeltaPageReader(PageBlockIterator pageBlockIterator,
                                    NullableVarBinaryVector values,
                                    SimpleIntVector deltas,
                                    Metrics.ColMetrics colMetrics,
                                    ColumnDecodingTracer tracer) {
        this.deltas = deltas;
        this.pageBlockIterator = pageBlockIterator;
        this.values = values;
        this.valuesMutator = this.values.getMutator();
        outputIndex = 0;
        timer = new ReaderTimer(colMetrics);
        this.tracer = tracer;
    }

    @Override
    public void setCurrentDelta(int currentDelta) {
        this.currentDelta = currentDelta;
    }

    @Override
    public int getCurrentDelta() {
        return this.currentDelta;
    }

    @Override
    public void setMaxEvalCount(int maxEvalCount) {
        this.maxEvalCount = maxEvalCount;
    }

    @Override
    public int read(int startOutputIndex) {
        outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // Resume a partly consumed block before asking for a new one.
                if (dlCount == 0) {
                    if (!pageBlockIterator.hasNextBlock()) {
                        break;
                    }

                    currentMode = pageBlockIterator.readNextBlock();

                    switch (currentMode) {
                        case RLEBPDecoder.MODE_RLE: // RLE
                            readFromRLE();
                            break;
                        case RLEBPDecoder.MODE_PACKED: // bit-packed
                            readFromPacked();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + currentMode);
                    }
                    timer.count(currentMode, dlCount);
                }

                // Skips the write step when the block just read holds no rows.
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
        } catch (Exception e) {
            // Failures are rethrown with the vector and the output index reached.
            throw new RuntimeException("Error while decoding column into vector " + values + " at index " + outputIndex, e);
        }
    }

    /**
     * Levels are decoded in groups of eight, so the array can receive up to seven entries past
     * count: count 20 gives three groups and 24 entries, while unpackedDLValuesLength stays 20.
     */
    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        int count = dlDecoder.getCount();
        int n = (int) Math.ceil((double)count / 8);

        int i = 0;
        int o = 0;
        while(i < n) {
            dlDecoder.read8PackedValues(unpackedDLValues, o);

            i++;
            o += 8;
        }

        totalDLCount = count;
        dlCount = totalDLCount;
        unpackedDLValuesIndex = 0;
        unpackedDLValuesLength = count;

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
     * The values decoder is fetched again and cast to the plain binary reader on every call.
     */
    private void writeFromPacked() {
        BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        writeFromPackedSpecific(valuesDecoder);
    }

    /**
     * When the delta reaches past the remaining levels, skip the values those rows hold and carry
     * the rest: dlCount 4 with currentDelta 6 leaves currentDelta 2 and dlCount 0.
     */
    protected final void skipPackedRemainder(BinaryPlainValuesReader valuesDecoder) {
        if (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta >= dlCount) {
            int valuesToSkip = 0;
            int lastI = unpackedDLValuesIndex + dlCount;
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
     * Sums the next currentDelta levels to count values to skip, assuming levels of 0 or 1, then
     * returns the level of the target row; dlCount drops by the delta only.
     */
    protected final int skipDeltaToNextUnpackedDL(BinaryPlainValuesReader valuesDecoder) {
        int valuesToSkip = 0;
        int lastI = unpackedDLValuesIndex + currentDelta;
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

    /**
     * A level other than 1 makes every row of the run null, so neither skipping nor emitting
     * touches the values reader; only dlCount and outputIndex move.
     */
    private void writeFromRLE() {
        BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) pageBlockIterator.getValuesDecoder();
        if (rleDLValue == 1) {
            writeFromRLESpecific(valuesDecoder);
        } else {
            while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
                dlCount -= (currentDelta + 1);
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
     * Every remaining row of the RLE run holds a value, so dlCount values are skipped before the
     * delta carries over.
     */
    protected final void skipRLERemainder(BinaryPlainValuesReader valuesDecoder) {
        if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
            valuesDecoder.skip(dlCount);
            currentDelta -= dlCount;
            dlCount = 0;
        }
    }

    protected final int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    /**
     * Reports the level decoder's state for diagnostics.
     */
    @Override
    public Map<String, Object> getCurrentState() {
        return newRLEBPContext("DL: ", currentMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1);
    }

    /**
     * Closes only the page iterator; the output vector is not released here.
     */
    @Override
    public void close() throws Exception {
        pageBlockIterator.close();
    }

    /**
     * For level 1, copies the value at the reader's offset into the output and stores the returned
     * offset back, so the reader points at the next value; other levels only advance outputIndex.
     * Each pass consumes currentDelta skipped levels plus the target level.
     */
    protected void writeFromPackedSpecific(BinaryPlainValuesReader valuesReader) {
        ArrowBuf underlying = valuesReader.getUnderlying();
        while (unpackedDLValuesIndex < unpackedDLValuesLength && remainingToProduce() > 0 && currentDelta < dlCount) {
            int dl = skipDeltaToNextUnpackedDL(valuesReader);
            if (dl == 1) {
                int offset = valuesReader.getOffset();
                offset = ValueWriters.readWriteValue(underlying, offset, valuesMutator, outputIndex);
                valuesReader.setValueOffset(offset);
            }
            outputIndex++;
            unpackedDLValuesIndex++;
            dlCount--;

            // Output is full: stop without reading deltas at outputIndex, which now equals
            // maxEvalCount.
            if (remainingToProduce() == 0) {
                currentDelta = 0;
                return;
            }

            currentDelta = deltas.get(outputIndex);
        }

        skipPackedRemainder(valuesReader);
    }

    /**
     * Every row in the run has a value, so skip currentDelta values, then copy the next: dlCount
     * 10 with delta 3 skips three values and leaves dlCount 6.
     */
    protected void writeFromRLESpecific(BinaryPlainValuesReader valuesReader) {
        ArrowBuf underlying = valuesReader.getUnderlying();
        while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
            valuesReader.skip(currentDelta);
            dlCount -= (currentDelta + 1);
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
