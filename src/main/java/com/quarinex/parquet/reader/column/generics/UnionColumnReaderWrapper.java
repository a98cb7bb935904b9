/*
 * Exposes a column reader that fills a single typed vector as one member of a union vector. Each
 * evalNextBatch call first lets the inner reader fill its own vector. It then writes that vector's
 * minor type into the union's type vector for every non-null row and sets the union's value count.
 * Descriptor lookups and close go straight to the inner reader.
 */
package com.quarinex.parquet.reader.column.generics;

import com.quarinex.parquet.reader.column.ColumnReader;
import com.quarinex.parquet.reader.metadata.FullColumnDescriptor;

import org.apache.arrow.vector.UInt1Vector;
import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.complex.UnionVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnionColumnReaderWrapper implements ColumnReader {
  private static final Logger logger = LoggerFactory.getLogger(UnionColumnReaderWrapper.class);


  private final UnionVector unionOutputVector;
  private final ValueVector innerReaderOutputVector;
  private final ColumnReader innerReader;

  public UnionColumnReaderWrapper(ColumnReader innerReader, UnionVector unionOutputVector, ValueVector innerReaderOutputVector) {
    this.innerReader = innerReader;
    this.innerReaderOutputVector = innerReaderOutputVector;
    this.unionOutputVector = unionOutputVector;
  }

  @Override
  public int evalNextBatch() {
    // Must run first, because it fills innerReaderOutputVector, whose null flags the loop below
    // reads.
    int recordCount = innerReader.evalNextBatch();
    UInt1Vector.Mutator typeVectorMutator = unionOutputVector.getTypeVector().getMutator();
    ValueVector.Accessor accessor = innerReaderOutputVector.getAccessor();
    // The type code is the ordinal of the inner vector's minor type cast to a byte, and it is the
    // same for every row of the batch.
    byte type = (byte) innerReaderOutputVector.getMinorType().ordinal();

    // mark every non-null value with the inner vector's type
    for(int i=0;i<recordCount;i++) {
      // Null rows get no type entry written in this batch.
      if(!accessor.isNull(i)) {
        typeVectorMutator.setSafe(i, type);
      }
    }
    unionOutputVector.getMutator().setValueCount(recordCount);
    return recordCount;
  }

  @Override
  public FullColumnDescriptor getDescriptor() {
    return innerReader.getDescriptor();
  }

  @Override
  public void close() throws Exception {
    innerReader.close();
  }
}
