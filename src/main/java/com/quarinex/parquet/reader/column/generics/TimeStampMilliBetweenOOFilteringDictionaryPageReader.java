/*
 * Decodes a dictionary-encoded timestamp column page by page, keeping only rows whose dictionary
 * id passes a precomputed filter and copying those values into a millisecond timestamp vector.
 * read drives the loop: it pulls each definition-level block from the page iterator, loads it
 * through readFromRLE or readFromPacked, then hands it to writeFromRLE or writeFromPacked. Those
 * write methods fetch dictionary-id blocks on demand via readFromValuesDecoderIfRequired. Level
 * and id blocks can both stop partway when the output is full, so their counters and indexes live
 * in fields and the next read call resumes from them. For every written row, deltas records how
 * many entries were skipped since the previously written one.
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

import org.apache.arrow.vector.NullableTimeStampMilliVector;
import org.apache.arrow.vector.SimpleIntVector;

public class TimeStampMilliBetweenOOFilteringDictionaryPageReader extends PageReader {
    private final PageBlockIterator pageBlockIterator;
    private final NullableTimeStampMilliVector output;
    private final NullableTimeStampMilliVector.Mutator outputMutator;
    /**
     * Upper bound on outputIndex itself, not a count relative to the start index: read stops once
     * outputIndex reaches it.
     */
    private final int maxEvalCount;
    private final ReaderTimer timer;
    /**
     * For each written output position, the number of entries skipped just before it, whether they
     * were nulls or ids failing the filter.
     */
    protected final SimpleIntVector deltas;
    private final ArrowBuf dictionaryBuffer;
    /**
     * A dictionary id is mapped through this buffer by DictionaryUtils to the offset of that id's
     * value in dictionaryBuffer.
     */
    private final ArrowBuf dictionaryLookupBuffer;
    /**
     * Holds one byte per dictionary id; a byte of 1 keeps the row, and any other value drops it.
     */
    private final ArrowBuf dictionaryFilterResults;

    private final ColumnDecodingTracer tracer;

    private RLEBPDecoder valuesDecoder;
    private int outputIndex;

    private int currentDLMode;
    /**
     * totalDLCount is the size of the current level block and dlCount is how many of its entries
     * are still unconsumed; a zero dlCount makes read fetch the next block.
     */
    private int totalDLCount;
    private int dlCount;
    private int rleDLValue;
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Counts the non-null entries left in the current packed level block; once it reaches zero,
     * writeFromPacked skips the rest of the block as nulls.
     */
    private int remainingNonNullCount;

    private int currentValuesMode;
    private int totalValuesCount;
    /**
     * Counts the dictionary ids left in the current id block; zero makes
     * readFromValuesDecoderIfRequired load the next one.
     */
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;
    /**
     * Counts the entries skipped since the last written row; it persists across read calls and can
     * be carried between readers through the getter and setter.
     */
    protected int currentDelta;

    public TimeStampMilliBetweenOOFilteringDictionaryPageReader(PageBlockIterator pageBlockIterator, ArrowBuf dictionaryBuffer, ArrowBuf dictionaryLookupBuffer, ArrowBuf dictionaryFilterResults, NullableTimeStampMilliVector output, int maxEvalCount, SimpleIntVector deltas, Metrics.ColMetrics metrics, ColumnDecodingTracer tracer) {
        this.pageBlockIterator = pageBlockIterator;
        this.dictionaryBuffer = dictionaryBuffer;
        this.dictionaryLookupBuffer = dictionaryLookupBuffer;
        this.dictionaryFilterResults = dictionaryFilterResults;
        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.timer = new ReaderTimer(metrics);
        // The values decoder must offer a dictionary id decoder; checkNotNull fails at
        // construction rather than on the first read.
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
        return currentDelta;
    }

    @Override
    public void setMaxEvalCount(int maxEvalCount) {
        // The output bound is fixed at construction for this reader, so any attempt to change it
        // is rejected.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex) {
        // Returns the index after the last written row; this can fall short of maxEvalCount when
        // the page iterator has no more blocks.
        outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A new level block is read only when the previous one is fully consumed;
                // otherwise the write step resumes the leftover entries of the current block.
                if (dlCount == 0) {
                    if (!pageBlockIterator.hasNextBlock()) {
                        break;
                    }
                    currentDLMode = pageBlockIterator.readNextBlock();
                    switch (currentDLMode) {
                        case RLEBPDecoder.MODE_RLE:
                            readFromRLE();
                            break;
                        case RLEBPDecoder.MODE_PACKED:
                            readFromPacked();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + currentDLMode);
                    }
                    timer.count(currentDLMode, dlCount);
                }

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
        } catch (Exception e) {
            // Any failure, including an illegal mode, is rethrown unchecked with the column
            // description and the output index reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.", Describer.describe(output.getField()), outputIndex), e);
        }
        return outputIndex;
    }

    private void readFromRLE() {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // unpack fills the shared array and returns how many levels it decoded, and that count
        // becomes the block size.
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);
        int nonNullCount = 0;
        // Summing the levels gives the non-null count when every level is 0 or 1, which are the
        // values writeFromPacked tests.
        for (int i = 0; i < totalDLCount; i++) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            if (remainingNonNullCount > 0) {
                // There are non-null entries.  Make sure we have some dictionary ids to read from.
                readFromValuesDecoderIfRequired();
                // n is the number of dictionary ids we are going to consume this iteration.
                // we want to maintain both dlCount and valuesCount.
                int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                // Example: 10 levels left, 4 ids left in the id block and room for 100 rows give n
                // = 4, so at most 4 ids are consumed and at most 4 rows written before the next id
                // block is loaded.
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE: {
                        // A run repeats a single id, so the filter byte and the value offset are
                        // looked up once for the whole run.
                        final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        int offset = 0;
                        if (filterOnRLEValue) {
                            //Get the offset of the Dictionary value in backing buffer
                            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        }
                        for (int i = 0; i < n; i++) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            // remainingNonNullCount and valuesCount drop by the level itself, so
                            // only level-1 entries use up a non-null slot and an id.
                            remainingNonNullCount -= dl;
                            if (dl == 1 && filterOnRLEValue) {
                                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                outputIndex++;
                            } else {
                                currentDelta++;
                            }
                            valuesCount -= dl;
                        }
                        break;
                    }
                    case RLEBPDecoder.MODE_PACKED: {
                        for (int i = 0; i < n; i++) {
                            int dl = unpackedDLValues[unpackedDLValuesIndex];
                            unpackedDLValuesIndex++;
                            if (dl == 1) {
                                // This is a non-null entry.
                                remainingNonNullCount--;
                                int value = unpackedValues[unpackedValuesIndex];
                                unpackedValuesIndex++;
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
                                // On a null entry, currentDelta is the count since last non-null entry
                                currentDelta++;
                            }
                        }
                        break;
                    }
                    default: {
                        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                    }
                }
                // Both branches consume exactly n level entries, so dlCount and
                // unpackedDLValuesIndex move together.
                dlCount -= n;
            } else {
                // null values only.  Update currentDelta and move on.
                int n = Math.min(remainingToProduce(), dlCount);
                // Checks, only when assertions are enabled, that the skipped tail really holds no
                // non-null levels.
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
        // Throws IllegalArgumentException if either counter went negative, meaning more entries
        // were consumed than the blocks held.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // A level-0 run is consumed whole regardless of the output room left, because no row is
        // written from it.
        if (rleDLValue == 0) {
            // The run of values is all nulls. Update currentDelta and move on.
            currentDelta += dlCount;
            dlCount = 0;
            return;
        }
        // rleDLValue == 1.  This block contains at least one non-null entry
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();
            // n is the number of dictionary ids we are going to consume this iteration.
            // we want to maintain dlCount, and valuesCount.
            int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE: {
                    final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    if (filterOnRLEValue) {
                        int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        for (int i = 0; i < n; i++) {
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        }
                    } else {
                        // filter on RLE value is false.  Add n to currentDelta and move on.
                        currentDelta += n;
                    }
                    // valuesCount drops by n in both outcomes, since every entry of a level-1 run
                    // consumes an id.
                    valuesCount -= n;
                    break;
                }
                case RLEBPDecoder.MODE_PACKED: {
                    for (int i = 0; i < n; i++) {
                        int value = unpackedValues[unpackedValuesIndex];
                        unpackedValuesIndex++;
                        valuesCount--;
                        if (dictionaryFilterResults.getByte(value) == 1) {
                            int offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            outputIndex++;
                        } else {
                            // filter on index value is false.  Increment currentDelta and move on.
                            currentDelta++;
                        }
                    }
                    break;
                }
                default: {
                    throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                }
            }
            dlCount -= n;
        }
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void readFromValuesDecoderIfRequired() throws IOException {
        // Returns early while ids remain, so calling this on every pass reads a header only once
        // the current id block is used up.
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
                // Packed ids are unpacked into the shared array and read from index 0, while an
                // RLE id block keeps only its single repeated id.
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                break;
            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    private int remainingToProduce() {
        // Example: starting at 0 with maxEvalCount 4096, after 4000 rows have been written this
        // leaves 96.
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Levels are reported with bit width 1, and dictionary ids with the decoder's own bit
        // width.
        return ImmutableMap.<String, Object>builder()
                .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue,
                        unpackedDLValues, 1))
                .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount, rleValuesValue,
                        unpackedValues, valuesDecoder.getValueBitWidth()))
                .build();
    }
    @Override
    public void close() throws Exception {
        // Only the page iterator is closed here; the buffers and vectors passed to the constructor
        // are not closed.
        AutoCloseables.close(pageBlockIterator);
    }
}
