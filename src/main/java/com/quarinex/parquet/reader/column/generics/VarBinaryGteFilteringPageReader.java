/*
 * Filters a plain-encoded (non-dictionary) page of variable-length binary values against the
 * filter's range, copying matching values into the output vector and recording for each emitted
 * row how many records were passed over before it. Definition levels arrive in blocks that are
 * either RLE runs or bit-packed groups. read pulls a new block when the current one is used up,
 * then the matching write method walks its levels while advancing a byte offset into the values
 * decoder's buffer. Block progress, the offset and the pending skip count all persist across read
 * calls, so a block cut short by a full batch resumes on the next call.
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
import com.quarinex.parquet.reader.filter.VarBinaryGteFilter;

import io.netty.buffer.ArrowBuf;

import java.io.IOException;
import java.util.Map;

import org.apache.arrow.vector.NullableVarBinaryVector;
import org.apache.arrow.vector.SimpleIntVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Non Dictionary enabled filtering page reader.
 */
public class VarBinaryGteFilteringPageReader extends PageReader {
    static final Logger logger = LoggerFactory.getLogger(VarBinaryGteFilteringPageReader.class);
    private static ComparableBinary FOR_IMPORT = null;
    private static ComparableDecimal FOR_IMPORT2 = null;

    private final PageBlockIterator pageBlockIterator;
    private final NullableVarBinaryVector values;
    private final NullableVarBinaryVector.Mutator valuesMutator;
    private final VarBinaryGteFilter filter;
    private final ColumnDecodingTracer tracer;

    private final int maxEvalCount;

    private final ReaderTimer timer;
    /**
     * Shared with the column reader; entry i holds the number of records skipped between output
     * row i-1 (or the batch start) and row i.
     */
    protected final SimpleIntVector deltas;
    /**
     * Next free slot in the output and deltas vectors; read returns it so the caller can tell how
     * many rows were produced.
     */
    protected int outputIndex;
    /**
     * Mode of the block currently being consumed, one of the RLEBPDecoder mode constants, as
     * returned by readNextBlock.
     */
    private int currentMode;
    private int totalDLCount;
    /**
     * Definition levels of the current block not yet consumed; zero means read must fetch a new
     * block before writing.
     */
    protected int dlCount;
    /**
     * Records seen since the last emitted row, both filtered-out values and nulls; the column
     * reader sets it before read so the count carries across pages.
     */
    protected int currentDelta;

    // RLE State
    private int rleDLValue;

    // Bit-packed State
    protected final int[] unpackedDLValues = new int[1016];

    /**
     * Number of valid entries that unpack placed into unpackedDLValues, followed by the read
     * cursor into them.
     */
    protected int unpackedDLValuesSize;
    protected int unpackedDLValuesIndex;

    public VarBinaryGteFilteringPageReader(VarBinaryGteFilter filter,
                                           PageBlockIterator pageBlockIterator,
                                           NullableVarBinaryVector values,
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
        return this.currentDelta;
    }

    @Override
    public int read(int startOutputIndex) {
        // Rows are written starting at the caller's index; the returned index minus this start is
        // the number produced.
        this.outputIndex = startOutputIndex;
        try {
            while (remainingToProduce() > 0) {
                this.timer.startBlock();
                // A new block is fetched only once the previous one is fully consumed; otherwise
                // the rest of a block left over from a full batch is written first.
                if (this.dlCount == 0) {
                    // Page exhausted: return whatever was produced, which may be nothing, so the
                    // caller can move to the next page.
                    if (!this.pageBlockIterator.hasNextBlock()) {
                        break;
                    }
                    this.currentMode = this.pageBlockIterator.readNextBlock();
                    switch (this.currentMode) {
                        case RLEBPDecoder.MODE_RLE:
                            readFromRLE();
                            break;
                        case RLEBPDecoder.MODE_PACKED:
                            readFromPacked();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
                    }
                    // Counted before any writing, so metrics reflect the whole block size even if
                    // the batch fills midway.
                    this.timer.count(this.currentMode, this.dlCount);
                }
                // Skipped when the batch is already full or the fetched block is empty; the loop
                // then ends or fetches another block.
                if (canWrite()) {
                    switch (this.currentMode) {
                        case RLEBPDecoder.MODE_RLE:
                            writeFromRLE();
                            break;
                        case RLEBPDecoder.MODE_PACKED:
                            writeFromPacked();
                            break;
                        default:
                            throw new UnsupportedOperationException("Illegal mode: " + this.currentMode);
                    }
                }
                this.timer.endBlock(this.currentMode);
            }
            return this.outputIndex;
        } catch (IOException e) {
            // Decoding failures are reported with the column description and the output position
            // reached.
            throw new RuntimeException(String.format("Error decoding column %s at index %d.",
                    Describer.describe(this.values.getField()), this.outputIndex), e);
        }
    }

    private void readFromPacked() throws IOException {
        RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
        // unpack fills the shared array and returns how many levels it holds; the index is reset
        // so walking starts at the first.
        this.totalDLCount = dlDecoder.unpack(this.unpackedDLValues);
        this.dlCount = this.totalDLCount;
        this.unpackedDLValuesSize = this.dlCount;
        this.unpackedDLValuesIndex = 0;
        this.tracer.dlBPackedBlockRead(this.totalDLCount, this.unpackedDLValues);
    }

    private void readFromRLE() {
        RLEBPDecoder dlDecoder = this.pageBlockIterator.getDlDecoder();
        this.totalDLCount = dlDecoder.getCount();
        this.dlCount = this.totalDLCount;
        this.rleDLValue = dlDecoder.getRLEValue();
        this.tracer.dlRLEBlockRead(this.totalDLCount, this.rleDLValue);
    }

    /**
     * Walks bit-packed levels one by one: a level of 1 has a value that is evaluated at the
     * current byte offset, while any other level only adds to the skip count without moving the
     * offset.
     */
    private void writeFromPacked() {
        BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) this.pageBlockIterator.getValuesDecoder();
        ComparableBinary start = this.filter.rangeStart;
        ComparableBinary end = this.filter.rangeEnd;
        ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;

        int offset = valuesDecoder.getOffset();

        // Stops at the end of the unpacked levels or when the batch is full; index and dlCount are
        // kept so the rest of the block is handled on the next call.
        while (unpackedDLValuesIndex < unpackedDLValuesSize && remainingToProduce() > 0) {
            final int dl = this.unpackedDLValues[this.unpackedDLValuesIndex];
            this.unpackedDLValuesIndex++;
            this.dlCount--;
            if (dl == 1) {
                // The sign of the result says whether the value matched, and its magnitude says
                // how many bytes it occupied. Example: levels 1,0,1 with the first value rejected
                // and the third matching, starting from delta 0, give delta 1, then 2, and
                // deltas[outputIndex] is set to 2 before the delta resets to 0.
                final int offsetDelta = VarBinaryGteFilter.evaluate(underlying, offset, start, end, valuesMutator, this.outputIndex);
                if (offsetDelta > 0) {
                    this.deltas.set(this.outputIndex, this.currentDelta);
                    this.tracer.skippedRecords(this.currentDelta);
                    this.outputIndex++;
                    offset += offsetDelta;
                    this.currentDelta = 0;
                } else {
                    // Rejected value: subtracting the negative result still moves the offset
                    // forward past its bytes.
                    offset -= offsetDelta;
                    this.currentDelta++;
                }
            } else {
                this.currentDelta++;
            }
        }
        // The local offset is written back so the next block or call continues after the last
        // value consumed.
        valuesDecoder.setValueOffset(offset);
    }

    private boolean canWrite() {
        return remainingToProduce() > 0 && this.dlCount > 0;
    }

    private void writeFromRLE() {
        BinaryPlainValuesReader valuesDecoder = (BinaryPlainValuesReader) this.pageBlockIterator.getValuesDecoder();
        ComparableBinary start = this.filter.rangeStart;
        ComparableBinary end = this.filter.rangeEnd;
        ArrowBuf underlying = valuesDecoder.getUnderlying();
        final NullableVarBinaryVector.Mutator valuesMutator = this.valuesMutator;

        int offset = valuesDecoder.getOffset();

        // An RLE run repeats one level, so either every entry in it is evaluated or none is.
        if (this.rleDLValue == 1) {
            while (this.dlCount > 0 && remainingToProduce() > 0) {
                final int offsetDelta = VarBinaryGteFilter.evaluate(underlying, offset, start, end, valuesMutator, this.outputIndex);
                if (offsetDelta > 0) {
                    this.deltas.set(this.outputIndex, this.currentDelta);
                    this.tracer.skippedRecords(this.currentDelta);
                    this.outputIndex++;
                    offset += offsetDelta;
                    this.currentDelta = 0;
                } else {
                    offset -= offsetDelta;
                    this.currentDelta++;
                }
                // Decremented per entry so a run interrupted by a full batch resumes with the
                // right number of entries left.
                this.dlCount--;
            }
        } else {
            // A run of levels other than 1 is never read from the byte stream, so the whole run is
            // added to the skip count at once and the offset stays put.
            this.currentDelta += this.dlCount;
            this.dlCount = 0;
        }
        valuesDecoder.setValueOffset(offset);
    }

    protected int remainingToProduce() {
        // Reaches zero once maxEvalCount rows are produced, which ends both the write loops and
        // the outer read loop.
        return this.maxEvalCount - this.outputIndex;
    }

    @Override
    public Map<String, Object> getCurrentState() {
        // Reports the current definition-level block state: mode, block size, levels left, run
        // value and unpacked levels.
        return newRLEBPContext("DL: ", this.currentMode, this.totalDLCount, this.dlCount, this.rleDLValue, this.unpackedDLValues, 1);
    }

    @Override
    public final void close() throws Exception {
        // Releases the block iterator; the column reader calls this when a page yields no more
        // rows.
        this.pageBlockIterator.close();
    }
}
