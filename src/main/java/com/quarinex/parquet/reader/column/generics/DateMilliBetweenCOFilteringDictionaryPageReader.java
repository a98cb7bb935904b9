/*
 * Decodes one dictionary-encoded page of a date-milli column and writes only the rows whose
 * dictionary id passed the precomputed filter. Definition levels and dictionary ids each arrive as
 * RLE or bit-packed blocks. read pulls a definition-level block when the current one is used up,
 * then writeFromRLE or writeFromPacked walks it, fetching id blocks through
 * readFromValuesDecoderIfRequired as they are needed. A level of 1 consumes one id, while a 0 is a
 * null row that only grows currentDelta. The owning reader sets currentDelta before read and reads
 * it back after, and block positions live in fields so a block can span batches.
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

import org.apache.arrow.vector.NullableDateMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class DateMilliBetweenCOFilteringDictionaryPageReader extends PageReader {
    /**
     * Values are read from here!
     */
    private final PageBlockIterator pageBlockIterator;
    private final NullableDateMilliVector output;
    private final NullableDateMilliVector.Mutator outputMutator;
    private final int maxEvalCount;
    private final ReaderTimer timer;
    protected final SimpleIntVector deltas;

    /**
     * Buffer containing dictionary contents
     */
    private final ArrowBuf dictionaryBuffer;
    /**
     * Buffer containing the offsets of the dictionary entries within dictionaryBuffer
     */
    private final ArrowBuf dictionaryLookupBuffer;

    /**
     * One byte per dictionary entry, indexed by dictionary id; a byte of 1 means the entry passes
     * the filter.
     */
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    /**
     * Decoder for the dictionary ids of this page
     */
    private RLEBPDecoder valuesDecoder;

    /**
     * DL stands for DEFINITION LEVELS
     * Mode for the current block of definition levels
     */
    private int currentDLMode;
    /**
     * Number of definition levels in the current block
     */
    private int totalDLCount;
    /**
     * The number of definition levels yet to be processed, useful when a block spans several batches
     */
    private int dlCount;
    /**
     * The common RLE value, only relevant in RLE mode
     */
    private int rleDLValue;
    /**
     * We use this buffer over the DL to unpack values to; only in PACK mode.
     */
    private final int[] unpackedDLValues = new int[1016];
    /**
     * The size of the values in unpackedDLValues; only in PACK mode
     */
    private int unpackedDLValuesSize;
    /**
     * Index to the current position in unpackedDLValues; only in PACK mode
     */
    private int unpackedDLValuesIndex;
    /**
     * Number of non-null entries left in the current packed DL block.
     */
    private int remainingNonNullCount;

    /**
     * Mode for the current block of values
     */
    private int currentValuesMode;
    /**
     * Number of values in the current block
     */
    private int totalValuesCount;
    /**
     * The number of values yet to be processed, useful when a block spans several batches
     */
    private int valuesCount;
    /**
     * The common RLE value, only relevant in RLE mode
     */
    private int rleValuesValue;

    /**
     * We use this buffer over the values to unpack values to; only in PACK mode.
     */
    private final int[] unpackedValues = new int[1016];
    /**
     * Index to the current position in unpackedValues; only in PACK mode
     */
    private int unpackedValuesIndex;

    /**
     * The current position output vector;
     */
    private int outputIndex;

    /**
     * A delta between current row position and the last row that was materialized
     */
    protected int currentDelta;

    public DateMilliBetweenCOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator,
                                                           ArrowBuf dictionaryBuffer,
                                                           ArrowBuf dictionaryLookupBuffer,
                                                           ArrowBuf dictionaryFilterResults,
                                                           NullableDateMilliVector output,
                                                           int maxEvalCount,
                                                           SimpleIntVector deltas,
                                                           Metrics.ColMetrics metrics,
                                                           ColumnDecodingTracer tracer) {
        this.pageBlockIterator = pageBlockIterator;
        this.dictionaryBuffer = dictionaryBuffer;
        this.dictionaryLookupBuffer = dictionaryLookupBuffer;
        this.dictionaryFilterResults = dictionaryFilterResults;
        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.timer = new ReaderTimer(metrics);

        // Fails at construction if the page has no dictionary id decoder.
        this.valuesDecoder = Preconditions.checkNotNull(pageBlockIterator.getValuesDecoder().getDictionaryIdDecoder());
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
        // The batch size is fixed at construction, so this reader rejects changes to it.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex) {
        // Starts where the previous page reader of this batch stopped.
        outputIndex = startOutputIndex;
        try {
            // Stops when the batch is full or the page has no more blocks. The caller treats an
            // unchanged return value as the end of the page.
            while (remainingToProduce() > 0) {
                timer.startBlock();

                // Read the next DL block once the current one is used up
                if (dlCount == 0) {
                    // No more blocks to read.
                    if (!pageBlockIterator.hasNextBlock()) {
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
                    // Times the newly read block by its mode and level count.
                    timer.count(currentDLMode, dlCount);
                }
                // Produce output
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
        } catch (Exception e) {
            // Wraps any failure with the column and the output index where decoding stopped.
            throw new RuntimeException(String.format("Error decoding column %s at index %d."
                    , Describer.describe(output.getField())
                    , outputIndex), e);
        }
    }

    /**
     * In an RLE level block every row shares one level, so only the count and that value are kept.
     */
    private void readFromRLE() {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    /**
     * Unpacks the whole level block into unpackedDLValues and restarts its index.
     */
    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
        // Count the non-null entries in the block
        int nonNullCount = 0;
        // Summing works because levels here are 0 or 1. For example, levels 1, 0, 1, 1 give 3
        // non-null rows.
        for (int i = 0; i < totalDLCount; i++) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    // ----- Helpers -----
    private void writeFromPacked() throws IOException {
        // Bounded both by the unpacked levels left and by room in the batch, so a block can stop
        // midway and resume on the next call.
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            // Ids are decoded only while non-null rows remain in the block. Otherwise the else
            // branch skips the rest without touching the id decoder.
            if (remainingNonNullCount > 0) {
                // need at least somebody be in non-null state for non-null writing
                readFromValuesDecoderIfRequired();
                // n is limited by the levels left, the ids left in the current id block, and the
                // batch room. For example, dlCount 8, valuesCount 5 and room 100 give n = 5.
                final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: { // RLE
                        final boolean filterOnRLEValue;
                        final int offset;
                        // In an RLE id block every non-null row has the same id, so the filter
                        // byte and offset are looked up once for the whole run.
                        filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        // The offset is only looked up for a passing id; the 0 is never read,
                        // because filtered rows do not write.
                        offset = filterOnRLEValue ? DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator) : 0;
                        for (int i = 0; i < n; i++) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex++];
                            // Subtracting dl works because it is 0 or 1, so null rows leave the
                            // counts unchanged.
                            remainingNonNullCount -= dl;
                            if (dl == 1) {
                                if (filterOnRLEValue) {
                                    // Value passes the filter, write it to the output buffer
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
                            // Ids are consumed only by non-null rows.
                            valuesCount -= dl;
                        }
                        break;
                    }
                    case RLEBPDecoder.MODE_PACKED: // bit-packed
                        for (int i = 0; i < n; i++) {
                            final int dl = unpackedDLValues[unpackedDLValuesIndex++];
                            // Each non-null row takes the next unpacked id and tests that id's
                            // filter byte.
                            if (dl == 1) {
                                remainingNonNullCount--;
                                final int value = unpackedValues[unpackedValuesIndex++];
                                valuesCount--;
                                if (dictionaryFilterResults.getByte(value) == 1) {
                                    int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                                    ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                    deltas.set(outputIndex, currentDelta);
                                    tracer.skippedRecords(currentDelta);
                                    currentDelta = 0;
                                    outputIndex++;
                                } else {
                                    currentDelta++;
                                }
                            } else {
                                // A level of 0 writes nothing and consumes no id, but still counts
                                // as a passed-over row.
                                currentDelta++; // implicitly null
                            }
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                }
                dlCount -= n;
            } else {
                // Every remaining level in the block is 0, so rows are skipped in bulk without
                // reading ids. For example, dlCount 40 with room 10 adds 10 to the delta and
                // leaves 30 for the next batch.
                final int n = Math.min(remainingToProduce(), dlCount);
                // The zero-level check runs only when assertions are enabled.
                if (AssertionUtil.ASSERT_ENABLED) {
                    for (int i = 0; i < n; i++) {
                        assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
                    }
                }
                // Just update all counts
                currentDelta += n;
                dlCount -= n;
                this.unpackedDLValuesIndex += n;
            }
        }

        // Guards that no count went negative while consuming the block.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // early outs
        if (rleDLValue == 0) {
            // A 0 RLE value means this stripe is full of nulls
            currentDelta += dlCount;
            dlCount = 0;
            return;
        }

        // Here every row is non-null, so each consumes exactly one id.
        while (dlCount > 0 && remainingToProduce() > 0) {
            // If needed, decode the next set of values and set the fields
            readFromValuesDecoderIfRequired();
            final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());

            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: { // RLE
                    // One filter lookup covers every row of the RLE id run.
                    final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    final int offset = filterOnRLEValue ? DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator) : 0;
                    for (int i = 0; i < n; i++) {
                        if (filterOnRLEValue) {
                            // Value passes the filter, write it to the output buffer
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        } else {
                            currentDelta++;
                        }
                    }
                    // The RLE id run shrinks by n at once, since one id stood for all n rows.
                    valuesCount -= n;
                    break;
                }
                case RLEBPDecoder.MODE_PACKED: { // bit-packed
                    for (int i = 0; i < n; i++) {
                        // Each row takes the next unpacked id and tests its filter byte.
                        final int dictionaryId = unpackedValues[unpackedValuesIndex++];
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
                }
                default:
                    throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
            }
            // Rows left in the level block after n go into the next loop pass, which may first
            // need a new id block.
            dlCount -= n;
        }

        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void readFromValuesDecoderIfRequired() throws IOException {
        // A new id block is fetched only once the current one is used up, so a block can span
        // several level blocks and batches.
        if (valuesCount <= 0) {
            currentValuesMode = valuesDecoder.readHeader();
            totalValuesCount = valuesDecoder.getCount();
            valuesCount = totalValuesCount;
            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: // RLE
                    rleValuesValue = valuesDecoder.getRLEValue();
                    tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                    break;
                case RLEBPDecoder.MODE_PACKED: // bit-packed
                    // Unpacks the ids and restarts the read position at the first of them.
                    valuesDecoder.unpack(unpackedValues);
                    unpackedValuesIndex = 0;
                    tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                    break;
                default:
                    throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
            }
        }
    }

    /**
     * Room left in the batch. Every write loop checks it, so outputIndex never passes
     * maxEvalCount.
     */
    private int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Snapshot of both decoders' positions for error reports. The level bit width is given as
        // 1, matching levels of 0 or 1.
        return ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }

    @Override
    public void close() throws Exception {
        // Only the block iterator is closed; the dictionary buffers passed in are not closed here.
        AutoCloseables.close(pageBlockIterator);
    }
}
