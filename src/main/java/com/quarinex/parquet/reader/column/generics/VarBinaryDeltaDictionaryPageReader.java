/*
 * Decodes a nullable variable-length binary column stored as dictionary ids into a
 * NullableVarBinaryVector, emitting only the rows selected by a delta vector. read() walks
 * definition-level blocks from the PageBlockIterator, each either an RLE run or a bit-packed
 * group. For every emitted row with level 1 it pulls the next id from the id decoder, resolves it
 * through the lookup buffer and copies the bytes out of the dictionary buffer. Level blocks and id
 * runs are consumed independently, and currentDelta and all decoder positions persist between
 * calls so a block can be resumed. setMaxEvalCount must be called before read(), which stops once
 * outputIndex reaches that bound.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.parquet.reader.Metrics;
import com.quarinex.parquet.reader.column.RLEBPDecoder;
import com.quarinex.parquet.reader.column.ReaderTimer;
import com.quarinex.parquet.reader.column.decoding.DictionaryUtils;
import com.quarinex.parquet.reader.column.page.PageBlockIterator;
import com.quarinex.parquet.reader.column.page.PageReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;

public class VarBinaryDeltaDictionaryPageReader extends PageReader {

    private final PageBlockIterator pageBlockIterator;
    private final NullableVarBinaryVector output;
    private final NullableVarBinaryVector.Mutator mutator;
    private final ReaderTimer timer;
    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    private final ColumnDecodingTracer tracer;
    /**
     * Exclusive upper bound on the output index for the current read; remainingToProduce() is this
     * minus outputIndex.
     */
    private int maxEvalCount;

    /**
     * Per output row, the number of source rows to skip before it; deltas.get(outputIndex) is read
     * right after the previous row is emitted and becomes currentDelta.
     */
    protected final SimpleIntVector deltas;
    /**
     * Dictionary-id decoder, fetched again from the iterator at the start of every read().
     */
    private RLEBPDecoder valuesDecoder;

    /**
     * Next output slot to fill; rows whose definition level is not 1 are passed over by
     * incrementing it without writing.
     */
    private int outputIndex;

    // Definition level state
    private int currentDLMode;
    /**
     * totalDLCount is the size of the current level block and dlCount how many of its rows are
     * still unconsumed; a dlCount of 0 makes read() fetch the next block.
     */
    private int totalDLCount;
    private int dlCount;
    private int rleDLValue;
    /**
     * Levels of the current bit-packed block, valid from unpackedDLValuesIndex up to
     * unpackedDLValuesSize.
     */
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;

    // Dictionary Id values state
    private int currentValuesMode;
    /**
     * Ids exist only for rows with level 1, so they are consumed in their own runs, tracked apart
     * from the level blocks; valuesCount is what is left of the current id run.
     */
    private int totalValuesCount;
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;

    /**
     * Source rows still to skip before the next emitted row; carried across blocks and across
     * read() calls.
     */
    protected int currentDelta;

    public VarBinaryDeltaDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                    ArrowBuf dictionaryBuffer,
                                    ArrowBuf dictionaryLookupBuffer,
                                    NullableVarBinaryVector output,
                                    SimpleIntVector deltas,
                                    Metrics.ColMetrics metrics,
                                    ColumnDecodingTracer tracer) {
        this.pageBlockIterator = pageBlockIterator;
        this.dictionaryBuffer = dictionaryBuffer;
        this.dictionaryLookupBuffer = dictionaryLookupBuffer;
        this.output = output;
        mutator = output.getMutator();
        timer = new ReaderTimer(metrics);
        this.tracer = tracer;
        this.deltas = deltas;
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
        // A null id decoder fails here, before any block is touched.
        valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // Only load a new level block once the previous one is fully consumed; otherwise
                // resume the partly consumed block left by the last call.
                if (dlCount == 0) {
                    if (!pageBlockIterator.hasNextBlock()) {
                        // No more blocks: return with fewer rows than maxEvalCount.
                        break;
                    }

                    currentDLMode = pageBlockIterator.readNextBlock();

                    switch (currentDLMode) {
                        case RLEBPDecoder.MODE_RLE: // RLE
                            readFromRLE();
                            break;
                        case RLEBPDecoder.MODE_PACKED: // bit-packed
                            readFromPacked();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                    }
                    timer.count(currentDLMode, dlCount);
                }

                // Each write method returns when the block is exhausted, the output is full, or
                // the remaining delta reaches past the block.
                switch (currentDLMode) {
                    case RLEBPDecoder.MODE_RLE:
                        writeFromRLE();
                        break;
                    case RLEBPDecoder.MODE_PACKED:
                        writeFromPacked();
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                }
                timer.endBlock(currentDLMode);
            }
            return outputIndex;
        } catch (Exception e) {
            // Any decoding failure is rethrown with the column description and the output index
            // reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
        }
    }

    private void readFromRLE() {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    /**
     * unpack returns how many levels it produced, which becomes both the block size and the read
     * limit.
     */
    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
    }

    /**
     * Each emitted row first skips currentDelta levels and the dictionary ids those rows hold.
     * Level 1 writes a value; any other level leaves the slot unset and only advances outputIndex.
     * The condition currentDelta < dlCount keeps the target row inside this block.
     */
    private void writeFromPacked() throws Exception {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta < dlCount) {
            int dl = skipDeltaToNextUnpackedDL();
            if (dl == 1) {
                writeCurrentDictionaryIdToOutput();
            } else {
                outputIndex++;
            }
            unpackedDLValuesIndex++;
            dlCount--;

            // Output is full: stop with currentDelta cleared instead of reading deltas at
            // outputIndex, which now equals maxEvalCount.
            if (remainingToProduce() == 0) {
                currentDelta = 0;
                return;
            }

            // Delta for the next output row, indexed by the row about to be written.
            currentDelta = deltas.get(outputIndex);
        }

        skipPackedRemainder();
    }

    /**
     * Skips currentDelta levels and returns the level of the row after them, summing the skipped
     * levels to count skipped ids, which assumes levels of 0 or 1. Example: index 2, currentDelta
     * 3, levels 1,0,1 at 2..4 and 1 at 5 skip two ids, move the index to 5 and return 1. dlCount
     * drops by the delta only; the caller removes the target row.
     */
    protected final int skipDeltaToNextUnpackedDL() throws Exception {
        int valuesToSkip = 0;
        int lastI = unpackedDLValuesIndex + currentDelta;
        for (int i = unpackedDLValuesIndex; i < lastI; i++) {
            valuesToSkip += unpackedDLValues[i];
        }
        unpackedDLValuesIndex = lastI;
        dlCount -= currentDelta;

        skipDictionaryIdValues(valuesToSkip);

        return unpackedDLValues[unpackedDLValuesIndex];
    }

    /**
     * When the delta covers every remaining level of the block, discard their ids and carry the
     * rest of the delta: dlCount 5 with currentDelta 7 skips five rows, leaves currentDelta 2 and
     * sets dlCount 0 so read() loads the next block.
     */
    protected final void skipPackedRemainder() throws Exception {
        if (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0 && currentDelta >= dlCount) {
            int valuesToSkip = 0;
            int lastI = unpackedDLValuesIndex + dlCount;
            for (int i = unpackedDLValuesIndex; i < lastI; i++) {
                valuesToSkip += unpackedDLValues[i];
            }
            skipDictionaryIdValues(valuesToSkip);
            currentDelta -= dlCount;
            unpackedDLValuesIndex = lastI;
            dlCount = 0;
        }
    }

    /**
     * An RLE level block gives one level to all its rows; a level other than 1 makes every row
     * null, so neither skipping nor emitting consumes dictionary ids.
     */
    private void writeFromRLE() throws Exception {
        if (rleDLValue == 1) {
            writeFromRLESpecific();
        } else {
            while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
                // Skip currentDelta rows plus the emitted one: dlCount 10 with delta 3 leaves 6.
                dlCount -= (currentDelta + 1);
                outputIndex++;

                if (remainingToProduce() == 0) {
                    currentDelta = 0;
                    return;
                }

                currentDelta = deltas.get(outputIndex);
            }

            // Delta reaches past the block: consume the block and carry the remainder into the
            // next one.
            if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
                currentDelta -= dlCount;
                dlCount = 0;
            }
        }
    }

    /**
     * Every row in the run has a value, so skipped rows match dictionary ids one to one: skip
     * currentDelta ids, then write the next.
     */
    protected void writeFromRLESpecific() throws Exception {
        while (dlCount > 0 && remainingToProduce() > 0 && currentDelta < dlCount) {
            skipDictionaryIdValues(currentDelta);
            dlCount -= (currentDelta + 1);

            writeCurrentDictionaryIdToOutput();

            if (remainingToProduce() == 0) {
                currentDelta = 0;
                return;
            }

            currentDelta = deltas.get(outputIndex);
        }

        skipRLERemainder();
    }

    /**
     * Discards toSkip ids, reading new id run headers as needed; in an RLE run only the count
     * drops, while a packed run also advances its read index.
     */
    private void skipDictionaryIdValues(int toSkip) throws Exception {
        while (toSkip > 0) {
            readFromValuesDecoderIfRequired();

            int canSkip = Math.min(toSkip, valuesCount);
            toSkip -= canSkip;
            valuesCount -= canSkip;
            if (currentValuesMode == RLEBPDecoder.MODE_PACKED) {
                unpackedValuesIndex += canSkip;
            }
        }
    }

    /**
     * Resolves the current id to an offset through the lookup buffer, copies that value from
     * dictionaryBuffer into the output at outputIndex, then consumes both the id and the output
     * slot.
     */
    private void writeCurrentDictionaryIdToOutput() throws Exception {

        readFromValuesDecoderIfRequired();

        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE: {
                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, mutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
                break;
            }
            case RLEBPDecoder.MODE_PACKED: {
                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, unpackedValues[unpackedValuesIndex], mutator);
                ValueWriters.readWriteValue(dictionaryBuffer, offset, mutator, outputIndex);
                unpackedValuesIndex++;
                break;
            }
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }

        valuesCount--;
        outputIndex++;
    }

    /**
     * Reads the next id run header only once the current run is empty, so ids are pulled as rows
     * need them.
     */
    private void readFromValuesDecoderIfRequired() throws IOException {
        if (valuesCount > 0) {
            return;
        }

        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;

        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE:
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                break;
            case RLEBPDecoder.MODE_PACKED:
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    /**
     * RLE counterpart of skipPackedRemainder: the remaining dlCount rows all hold values, so
     * exactly dlCount ids are skipped.
     */
    protected final void skipRLERemainder() throws Exception {
        if (dlCount > 0 && remainingToProduce() > 0 && currentDelta >= dlCount) {
            skipDictionaryIdValues(dlCount);
            currentDelta -= dlCount;
            dlCount = 0;
        }
    }

    private int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    /**
     * Snapshot of both decoders' state for diagnostics; relies on valuesDecoder having been set by
     * read().
     */
    @Override
    public Map<String, Object> getCurrentState() {
        return ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }

    /**
     * Closes only the page iterator; the output vector and dictionary buffers are not released
     * here.
     */
    @Override
    public void close() throws Exception {
        AutoCloseables.close(pageBlockIterator);
    }
}
