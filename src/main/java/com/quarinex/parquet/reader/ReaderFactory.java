/*
 * Creates a Reader for each row group. getDeltas exposes the deltas vector, which SimpleReader
 * does not support.
 */
package com.quarinex.parquet.reader;

import com.quarinex.parquet.reader.metadata.RowGroupMetadata;

import java.io.IOException;

import org.apache.arrow.vector.SimpleIntVector;

public interface ReaderFactory extends AutoCloseable {

  Reader newRowGroupReader(RowGroupMetadata rowGroupMetadata) throws IOException;

  SimpleIntVector getDeltas();
}
