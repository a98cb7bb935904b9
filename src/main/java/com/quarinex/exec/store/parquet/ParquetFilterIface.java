package com.quarinex.exec.store.parquet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base type of the pushed-down filters. A filter is written to JSON with its @JsonTypeName under
 * "type", so that a mapper that has the filter classes registered reads it back as the same class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public interface ParquetFilterIface {
}
