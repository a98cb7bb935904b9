/*
 * Pairs a column descriptor, used to find the column chunk in each row group, with the Arrow
 * vector handed to that column's reader.
 */
package com.quarinex.parquet.reader;

import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

import org.apache.arrow.vector.ValueVector;

public class OutputColumn {

  private final FullColumnDescriptor path;
  private final ValueVector valueVector;

  public OutputColumn(FullColumnDescriptor path, ValueVector valueVector) {
    this.path = path;
    this.valueVector = valueVector;
  }

  public ValueVector getVector() {
    return valueVector;
  }

  public FullColumnDescriptor getPath() {
    return path;
  }

}
