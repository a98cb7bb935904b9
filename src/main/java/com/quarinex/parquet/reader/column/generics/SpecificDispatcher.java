/*
 * Static helpers for a nullable big-int vector: write leaves its arguments untouched, getValue
 * returns zero.
 */
package com.quarinex.parquet.reader.column.generics;

import org.apache.arrow.vector.NullableBigIntVector;

public class SpecificDispatcher {
  
  public static void write(NullableBigIntVector.Mutator mutator, NullableBigIntVector valueVector) {
  }
  
  public static int getValue() {
    return 0;
  }

}
