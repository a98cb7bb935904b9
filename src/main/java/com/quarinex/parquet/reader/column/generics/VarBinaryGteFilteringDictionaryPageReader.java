/*
 * Decodes one dictionary-encoded page, one block at a time, and writes only rows whose dictionary
 * id has a filter result byte of 1. Each definition-level block, either an RLE run or a bit-packed
 * group, says which rows are non-null. Each non-null row takes one id from a second RLE or
 * bit-packed stream. The value for a passing id is copied from the dictionary buffer into the
 * output, and deltas records how many rows (nulls or filtered) came before it. The counters and
 * cursors live in fields, so a block that fills the batch resumes on the next read call. Callers
 * set the skip count with setCurrentDelta before read and fetch it back with getCurrentDelta
 * afterwards.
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

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;

/**
 * {@link PageReader} for dictionary encoded (PLAIN_DICTIONARY) VARBINARY(l) type columns, based on the filter range.
 * <p> Reads Parquet data based on the provided filter and writes it to an Arrow {@link NullableVarBinaryVector}
 */
public class VarBinaryGteFilteringDictionaryPageReader extends PageReader {

    private final PageBlockIterator pageBlockIterator;
    private final NullableVarBinaryVector output;
    private final NullableVarBinaryVector.Mutator outputMutator;
    private final int maxEvalCount;
    private final ReaderTimer timer;

    protected final SimpleIntVector deltas;
    private final ArrowBuf dictionaryBuffer;
    private final ArrowBuf dictionaryLookupBuffer;
    private final ArrowBuf dictionaryFilterResults;
    private final ColumnDecodingTracer tracer;

    // DL decoding
    private RLEBPDecoder valuesDecoder;
    /**
     * The next output slot is kept as a field so the write helpers and remainingToProduce share it
     * during one read call.
     */
    private int outputIndex;
    private int currentDLMode;
    private int totalDLCount;
    /**
     * dlCount is the number of definition levels of the current block still to process, while
     * totalDLCount is the block's full size, kept for state reports.
     */
    private int dlCount;
    private int rleDLValue;
    /**
     * Holds the current bit-packed group of definition levels, with unpackedDLValuesIndex as the
     * cursor and unpackedDLValuesSize as its end.
     */
    private final int[] unpackedDLValues = new int[1016];
    private int unpackedDLValuesSize;
    private int unpackedDLValuesIndex;
    /**
     * Counts the 1-levels still ahead in the current packed group. Once it reaches zero, the rest
     * of the group is nulls and is skipped without touching the dictionary id decoder.
     */
    private int remainingNonNullCount;

    // Values decoding
    private int currentValuesMode;
    private int totalValuesCount;
    /**
     * Ids left in the current RLE run or packed group of dictionary ids, which may span several
     * definition-level blocks.
     */
    private int valuesCount;
    private int rleValuesValue;
    private final int[] unpackedValues = new int[1016];
    private int unpackedValuesIndex;

    // Used for tracking skipped records
    protected int currentDelta;

    public VarBinaryGteFilteringDictionaryPageReader(final PageBlockIterator pageBlockIterator, final ArrowBuf dictionaryBuffer,
                                                        final ArrowBuf dictionaryLookupBuffer,
                                                        final ArrowBuf dictionaryFilterResults, final NullableVarBinaryVector output,
                                                        final int maxEvalCount, final SimpleIntVector deltas,
                                                        final Metrics.ColMetrics metrics, final ColumnDecodingTracer tracer) {
        this.pageBlockIterator = pageBlockIterator;
        this.dictionaryBuffer = dictionaryBuffer;
        this.dictionaryLookupBuffer = dictionaryLookupBuffer;
        this.dictionaryFilterResults = dictionaryFilterResults;
        this.output = output;
        this.outputMutator = this.output.getMutator();
        this.maxEvalCount = maxEvalCount;
        this.timer = new ReaderTimer(metrics);
        // A dictionary page must provide a dictionary id decoder, so its absence fails at
        // construction.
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
        // The batch size is fixed at construction, and deltas was allocated for it.
        throw new UnsupportedOperationException("not expected to call this for filtered reader");
    }

    @Override
    public int read(int startOutputIndex) {
        // Returns the new output index. It returns the start index only when the page has no
        // blocks left, because the loop otherwise runs until the output is full.
        outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                timer.startBlock();
                // A non-zero dlCount means the previous call stopped mid-block, so the block is
                // resumed without reading a new header.
                if (dlCount == 0) {
                    if (pageBlockIterator.hasNextBlock()) {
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
                    } else {
                        break;
                    }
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
            return outputIndex;
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error decoding column %s at index %d.",
				                                     Describer.describe(output.getField()), outputIndex), e);
        }
    }

    private void readFromRLE() {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // An RLE block repeats a single definition level rleDLValue for count rows.
        totalDLCount = dlDecoder.getCount();
        dlCount = totalDLCount;
        rleDLValue = dlDecoder.getRLEValue();
        tracer.dlRLEBlockRead(totalDLCount, rleDLValue);
    }

    private void readFromPacked() throws IOException {
        final RLEBPDecoder dlDecoder = pageBlockIterator.getDlDecoder();
        // The group's non-null count is the sum of its levels, which are taken to be 0 or 1; for
        // example, levels [1, 0, 1, 1] give 3.
        totalDLCount = dlDecoder.unpack(unpackedDLValues);
        dlCount = totalDLCount;
        unpackedDLValuesSize = dlCount;
        unpackedDLValuesIndex = 0;
        tracer.dlBPackedBlockRead(totalDLCount, unpackedDLValues);

        int nonNullCount = 0;
        for (int i = 0; i < totalDLCount; ++i) {
            nonNullCount += unpackedDLValues[i];
        }
        remainingNonNullCount = nonNullCount;
    }

    private void writeFromPacked() throws IOException {
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            if (remainingNonNullCount > 0) {
                readFromValuesDecoderIfRequired();
                // n is bounded by the levels left, the ids left in the current run, and the free
                // output slots. For example, 8 levels, 3 ids and 10 free slots give n = 3, and
                // those 3 levels use at most 3 ids.
                final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
                int offset;
                switch (currentValuesMode) {
                    case RLEBPDecoder.MODE_RLE:
                        // An RLE id run has one id, so its filter byte is read once and its offset
                        // is looked up only if it passes.
                        final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                        offset = 0;
                        if (filterOnRLEValue) {
                            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue ,outputMutator);
                        }
                        for (int i = 0; i < n; ++i) {
                            final int dl = unpackedDLValues[this.unpackedDLValuesIndex++];
                            remainingNonNullCount -= dl;
                            if (dl == 1 && filterOnRLEValue) {
                                // The value is written at the current slot with the number of rows
                                // skipped since the previous written value. For example, two nulls
                                // before a passing row give it a delta of 2.
                                ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                deltas.set(outputIndex, currentDelta);
                                tracer.skippedRecords(currentDelta);
                                currentDelta = 0;
                                ++outputIndex;
                            } else {
                                ++currentDelta;
                            }
                            // Only non-null rows consume an id from the run, so a null level
                            // leaves valuesCount unchanged.
                            valuesCount -= dl;
                        }
                        break;

                    case RLEBPDecoder.MODE_PACKED:
                        for (int i = 0; i < n; ++i) {
                            final int dl = unpackedDLValues[this.unpackedDLValuesIndex++];
                            if (dl == 1) {
                                --remainingNonNullCount;
                                final int value = unpackedValues[unpackedValuesIndex++];
                                --valuesCount;

                                if (dictionaryFilterResults.getByte(value) == 1) {
                                    offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, value, outputMutator);
                                    ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                                    deltas.set(outputIndex, currentDelta);
                                    tracer.skippedRecords(currentDelta);
                                    currentDelta = 0;
                                    ++outputIndex;
                                } else {
                                    ++currentDelta;
                                }
                            } else {
                                // Null entry, only counted as skipped.
                                ++currentDelta;
                            }
                        }
                        break;

                    default:
                        throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
                }
                dlCount -= n;
            } else {
                // Only nulls remain in this group, so the levels are counted as skipped and the
                // values decoder is not read.
                final int n = Math.min(remainingToProduce(), dlCount);

                if (AssertionUtil.ASSERT_ENABLED) {
                    for (int i = 0; i < n; i++) {
                        assert (unpackedDLValues[unpackedDLValuesIndex + i] == 0);
                    }
                }
                currentDelta += n; // all nulls, add index delta to currentDelta.
                dlCount -= n;
                this.unpackedDLValuesIndex += n;
            }
        }
        // A negative count here would mean more levels or ids were consumed than the block held.
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void writeFromRLE() throws IOException {
        // An all-null RLE block is consumed whole even when the output is full, since it writes
        // nothing.
        if (rleDLValue == 0) {
            // No need to read values at all.
            currentDelta += dlCount; // all nulls, add index delta to currentDelta.
            dlCount = 0;
            return;
        }

        // A non-zero RLE level marks every row of the block non-null, so each row consumes exactly
        // one dictionary id.
        while (dlCount > 0 && remainingToProduce() > 0) {
            readFromValuesDecoderIfRequired();
            final int n = Math.min(Math.min(dlCount, valuesCount), remainingToProduce());
            switch (currentValuesMode) {
                case RLEBPDecoder.MODE_RLE:
                    // Every row of this id run has the same filter outcome, so the run is either
                    // copied row by row or skipped as a whole.
                    final boolean filterOnRLEValue = dictionaryFilterResults.getByte(rleValuesValue) == 1;
                    int offset = 0;
                    if (filterOnRLEValue) {
                        offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, rleValuesValue, outputMutator);
                        for (int i = 0; i < n; ++i) {
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            ++outputIndex;
                        }
                    } else {
                        currentDelta += n; // all filtered out, add index delta to currentDelta.
                    }
                    valuesCount -= n;
                    break;

                case RLEBPDecoder.MODE_PACKED:
                    for (int i = 0; i < n; ++i) {
                        // Each non-null row takes the next unpacked id, and its filter byte
                        // decides between writing the value and counting the row as skipped.
                        final int dictionaryId = unpackedValues[unpackedValuesIndex++];
                        --valuesCount;

                        if (dictionaryFilterResults.getByte(dictionaryId) == 1) {
                            offset = DictionaryUtils.getDictionaryValueOffset(dictionaryLookupBuffer, dictionaryId ,outputMutator);
                            ValueWriters.readWriteValue(dictionaryBuffer, offset, outputMutator, outputIndex);
                            deltas.set(outputIndex, currentDelta);
                            tracer.skippedRecords(currentDelta);
                            currentDelta = 0;
                            ++outputIndex;
                        } else {
                            currentDelta++; // filtered out, add index delta to currentDelta.
                        }
                    }
                    break;

                default:
                    throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
            }
            dlCount -= n;
        }
        Preconditions.checkArgument(dlCount >= 0);
        Preconditions.checkArgument(valuesCount >= 0);
    }

    private void readFromValuesDecoderIfRequired() throws IOException {
        // A new id header is read only once the current run or packed group is used up, so runs
        // carry across definition-level blocks and read calls.
        if (valuesCount > 0) {
            return; // Enough values remain.
        }

        currentValuesMode = valuesDecoder.readHeader();
        totalValuesCount = valuesDecoder.getCount();
        valuesCount = totalValuesCount;
        switch (currentValuesMode) {
            case RLEBPDecoder.MODE_RLE:
                rleValuesValue = valuesDecoder.getRLEValue();
                tracer.dictIdRLEBlockRead(totalValuesCount, rleValuesValue);
                return;

            case RLEBPDecoder.MODE_PACKED:
                // Unpacking fills unpackedValues for the whole group, and the cursor restarts at
                // its beginning.
                valuesDecoder.unpack(unpackedValues);
                unpackedValuesIndex = 0;
                tracer.dictIdPackedBlockRead(totalValuesCount, unpackedValues);
                return;

            default:
                throw new UnsupportedOperationException("Illegal mode: " + currentValuesMode);
        }
    }

    /**
     * This is the number of free output slots left in the batch.
     */
    private int remainingToProduce() {
        return maxEvalCount - outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // This snapshot of both decoders' positions is meant for error reports. Definition levels
        // are shown with a bit width of 1, and ids with the decoder's own width.
        return ImmutableMap.<String, Object>builder()
            .putAll(newRLEBPContext("DL: ", currentDLMode, totalDLCount, dlCount, rleDLValue, unpackedDLValues, 1))
            .putAll(newRLEBPContext("Dictionary Ids: ", currentValuesMode, totalValuesCount, valuesCount,
                                    rleValuesValue, unpackedValues, valuesDecoder.getValueBitWidth()))
            .build();
    }

    @Override
    public void close() throws Exception {
          // Only the block iterator belongs to this page. The dictionary buffers are shared across
          // pages and closed by the column reader.
          AutoCloseables.close(pageBlockIterator);
    }
}
