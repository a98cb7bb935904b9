/*
 * Decodes one dictionary-encoded float page and keeps only the rows whose dictionary id has a 1 in
 * dictionaryFilterResults, writing the kept values contiguously into the output vector. Definition
 * levels and dictionary ids come from two independent streams of run-length and bit-packed blocks,
 * each used one block at a time. A block from either stream can therefore span several read calls.
 * For each written value, deltas records how many rows were passed over before it, nulls and
 * filtered-out values alike. currentDelta carries that count across calls through its setter and
 * getter. read stops once maxEvalCount values are written or the page runs out of blocks.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.common.AutoCloseables;
import com.quarinex.common.expression.Describer;
import com.quarinex.exec.util.AssertionUtil;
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

import org.apache.arrow.vector.NullableFloat4Vector;
import org.apache.arrow.vector.SimpleIntVector;

public class Float4EqFilteringDictionaryPageReader extends PageReader {
    private final PageBlockIterator pageBlockIterator;

    private final NullableFloat4Vector output;
    private final NullableFloat4Vector.Mutator outputMutator;
    /**
     * Fixed at construction; setMaxEvalCount is rejected, so the limit on written values cannot
     * change between calls.
     */
    private final int maxEvalCount;
    private final ReaderTimer timer;

    protected final SimpleIntVector deltas;

    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    /**
     * Holds one byte per dictionary id, indexed by the id; a byte of 1 means rows with that id are
     * kept.
     */
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    private RLEBPDecoder valuesDecoder;

    /**
     * Kept in a field so that remainingToProduce and the write helpers share the position of the
     * next output slot.
     */
    private int outputIndex;

    // DL
    private int currentDLMode;
    private int totalDLCount;
    /**
     * Levels left in the current definition-level block; 0 makes read fetch the next block. A
     * level of 1 means a non-null row and 0 means a null row.
     */
    private int dlCount;
    private int rleDLValue;
    /**
     * Receives each bit-packed block of definition levels; unpackedDLValuesIndex walks it up to
     * unpackedDLValuesSize.
     */
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    // Number of non null values remaining in unpackedDLValues
    private int remainingNonNullCount;

    // Dictionary Ids
    private int currentValuesMode;
    private int totalValuesCount;
    /**
     * Ids left in the current id block; a new block header is read only when this reaches 0.
     */
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;

    /**
     * Rows passed over since the last written value; it is reset to 0 after each write.
     */
    protected int currentDelta;

    public Float4EqFilteringDictionaryPageReader(
            final PageBlockIterator pageBlockIterator,
            final ArrowBuf dictionaryBuffer,
            final ArrowBuf dictionaryLookupBuffer,
            final ArrowBuf dictionaryFilterResults,
            final NullableFloat4Vector output,
            final int maxEvalCount,
            final SimpleIntVector deltas,
            final Metrics.ColMetrics metrics,
            final ColumnDecodingTracer tracer) {
        this.pageBlockIterator = pageBlockIterator;
        this.dictionaryBuffer = dictionaryBuffer;
        this.dictionaryLookupBuffer = dictionaryLookupBuffer;
        this.dictionaryFilterResults = dictionaryFilterResults;

        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.timer = new ReaderTimer(metrics);

        // The dictionary id decoder must exist, so a page without one fails at construction rather
        // than in read.
        this.valuesDecoder = Preconditions.checkNotNull(
                pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
        this.tracer = tracer;
        this.deltas = deltas;
    }

    /**
     * @param currentDelta number of rows skipped since the last value written to the output
     */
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
        throw new UnsupportedOperationException ("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex) {
        outputIndex = startOutputIndex;
        try {
            // The loop is bounded by values written, not rows read, so one call can consume many
            // rows that are null or filtered out.
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A dlCount of 0 means the current definition-level block is used up.
                if (dlCount == 0) {
                    if (pageBlockIterator.hasNextBlock()) {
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
                    } else {
                        // No blocks are left in the page, so the index reached so far is returned;
                        // it can equal startOutputIndex.
                        break;
                    }
                }
                // The mode is checked again here because a block loaded in an earlier call may
                // still have levels left.
                switch (currentDLMode) {
                    case RLEBPDecoder.MODE_RLE: // RLE
                        writeFromRLE();
                        break;
                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        writeFromPacked();
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                }
                timer.endBlock(currentDLMode);
            }
            return outputIndex;
        }
        catch (Exception e) {
            // The wrapped error names the column and the output index reached when decoding
            // failed.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
        }
    }

    private void readFromRLE() {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

        // An RLE block is one level repeated getCount times, so it is kept as a count rather than
        // expanded.
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();

        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void readFromPacked() throws IOException {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();

        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;

        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

        // The sum equals the non-null count when levels are 0 or 1, as writeFromPacked treats
        // them; e.g. levels 1,0,1,1 give 3.
        int nonNullCount = 0;
        for (int i = 0; i < totalDLCount; i++) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            // Ids are needed only while non-null rows remain; once none are left, the rest of the
            // block is null and the else branch skips it without touching the id decoder.
            if (remainingNonNullCount > 0) {
                readFromValuesDecoderIfRequired();
                // n counts level entries, and each entry uses at most one id and writes at most
                // one value, so capping n keeps both within bounds. E.g. dlCount 8, valuesCount 3
                // and room 100 give n = 3.
                final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: // RLE
                        // Every id in an RLE id block is the same, so the filter test and the
                        // offset lookup happen once for all n rows.
                        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;

                        int offset = 0;
                        if(filterOnRLEValue) {
                            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        }
                        for (int i = 0; i < n; i++) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            remainingNonNullCount -= dl;

                            // A null (dl == 0), like a value that fails the filter, only increments currentDelta
                            if (dl == 1 && filterOnRLEValue) {
                                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            } else {
                                currentDelta++;
                            }
                            // Only a non-null row uses an id, so valuesCount drops by the level
                            // itself.
                            valuesCount -= dl;
                        }
                        break;

                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        for (int i = 0; i < n; i++) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;

                            // A non-null row takes the next unpacked id; a null row takes none and
                            // only widens the gap.
                            if (dl == 1) {
                                remainingNonNullCount--;
                                final int value = unpackedValues[unpackedValuesIndex];
                                unpackedValuesIndex++;
                                valuesCount--;
                                if (dictionaryFilterResults.getByte(value) == 1) {
                                    offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                                    ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                    deltas.set(outputIndex, currentDelta);
                                    tracer.skippedRecords(currentDelta);
                                    currentDelta = 0;
                                    outputIndex++;
                                } else {
                                    currentDelta++;
                                }
                            } else {
                                currentDelta++;
                            }
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                }
                // dlCount falls by the same n that unpackedDLValuesIndex advanced, which keeps the
                // two in step.
                dlCount -= n;
            } else {
                final int n = Math.min(remainingToProduce(), dlCount);
                // Everything is null, every currentDelta incremented by n times.
                if (AssertionUtil.ASSERT_ENABLED) {
                    for (int i = 0; i < n; i++) {
                        assert unpackedDLValues[unpackedDLValuesIndex + i] == 0;
                    }
                }
                currentDelta += n;
                dlCount -= n;
                unpackedDLValuesIndex += n;
            }
        }
        // A negative counter would mean more levels or ids were consumed than their blocks held.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        if (rleDLValue == 0) {
            // Whole run is null, currentDelta incremented by dlCount.
            currentDelta += dlCount;
            dlCount = 0;
        } else {
            // A non-zero RLE level makes every row of the run non-null, so each row takes one id
            // and this loop may cross several id blocks.
            while (dlCount > 0 && remainingToProduce() > 0) {
                readFromValuesDecoderIfRequired();
                // Each row here writes at most one value and uses exactly one id, so n is capped
                // by both the ids left and the output room.
                final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: // RLE
                        boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        if (filterOnRLEValue) {
                            // Look up the dictionary offset once for the whole run of repeated values.
                            final int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                            for (int i = 0; i < n; i++) {
                                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            }
                        } else {
                            // A rejected run writes nothing and only adds its length to the gap,
                            // e.g. 5 rejected rows raise currentDelta from 2 to 7.
                            currentDelta += n;
                        }
                        // All n rows were non-null, so exactly n ids were used from the RLE block.
                        valuesCount -= n;
                        break;

                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        for (int i = 0; i < n; i++) {
                            final int dictionaryId = unpackedValues[unpackedValuesIndex];
                            unpackedValuesIndex++;
                            valuesCount--;
                            if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                                int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId, outputMutator);
                                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            } else {
                                currentDelta++;
                            }
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                }
                dlCount -= n;
            }
        }
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void readFromValuesDecoderIfRequired() throws IOException {
        // Ids left from a block read earlier, possibly during a previous call, are used before any
        // new header is read.
        if (valuesCount > 0) {
            return;
        }
        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;
        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE: // RLE
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                break;
            case RLEBPDecoder.MODE_PACKED: // bit-packed
                // A packed block is expanded into unpackedValues and then read from index 0.
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    private int remainingToProduce() {
        // The output room left, e.g. a limit of 4096 with 4000 values written leaves 96.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Reports the position in both streams; levels are described with bit width 1, and ids
        // with the decoder's own bit width.
        return ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ",
                        currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ",
                        currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }


    /**
     * Only the block iterator is closed here; the lookup and filter buffers passed in are not
     * released by this reader either.
     */
    @Override
    public void close() throws Exception {
        // NB: dictionaryBuffer is closed by the PageIterator
        AutoCloseables.close(pageBlockIterator);
    }

}
