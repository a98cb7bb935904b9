/*
 * Opens a page iterator over one column chunk. Callers in this package pass a null filter for
 * unfiltered and projection columns.
 */
package com.quarinex.parquet.reader;

import com.quarinex.parquet.pages.PageIterator;
import com.quarinex.parquet.reader.column.generics.ParquetFilter;
import com.quarinex.parquet.reader.metadata.ColumnMetadata;

import java.io.IOException;

public interface PageReader extends AutoCloseable {

  PageIterator openPageIterator(ColumnMetadata columnMetadata, ParquetFilter filter) throws IOException;

}
