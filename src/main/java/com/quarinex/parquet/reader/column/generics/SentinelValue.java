/*
 * Holds one ParquetFilter in a public final field set at construction.
 */
package com.quarinex.parquet.reader.column.generics;

public class SentinelValue {
  public final ParquetFilter filter;

  public SentinelValue(ParquetFilter filter) {
    super();
    this.filter = filter;
  }
}
