/*
 * Turns a Parquet footer into per-row-group metadata for one file. from walks each row group and
 * each requested column chunk, resolves the column's schema element by its nested path, converts
 * any page headers attached to the chunk into page and dictionary metadata, and wraps the result
 * in ColumnMetadata keyed by FullColumnDescriptor. Row groups get consecutive ordinals from zero,
 * equal to their list index, so lookups by RowGroupID or by int return the same object. The total
 * row count is summed over every row group, independent of which columns were requested.
 */
package com.quarinex.parquet.reader.metadata;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.format.Encoding;
import org.apache.parquet.format.FileMetaData;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.PageType;
import org.apache.parquet.format.SchemaElement;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.PageHeaderWithOffset;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaDataWithPageHeaders;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;

public class RowGroups {

  private final List<RowGroupMetadata> rowGroups;
  private final long rowCount;
  private final Path path;

  private RowGroups(long rowCount, Path path, ImmutableList<RowGroupMetadata> rowGroups, String createdBy) {
    this.rowCount = rowCount;
    this.path = path;
    this.rowGroups = rowGroups;
  }

  public RowGroupMetadata getRowGroupLevelMetadata(RowGroupID id) {
    // Relies on the ordinal equalling the list position, as from assigns it; an out-of-range
    // ordinal throws IndexOutOfBoundsException.
    return rowGroups.get(id.getOrdinal());
  }

  public RowGroupMetadata getRowGroupLevelMetadata(int id) {
    return rowGroups.get(id);
  }

  public int getGroupCount() {
    return rowGroups.size();
  }

  public long getRowCount() {
    return rowCount;
  }

  public Path getPath() {
    return path;
  }

  /**
   * Appends one PageMetadata to pages and returns the page's value count so the caller can advance
   * its running value index. Only DATA_PAGE adds an entry; a dictionary page adds nothing and
   * returns 0, and version-2 or other page types throw.
   */
  private static int createPage(String createdBy, FullColumnDescriptor column, PrimitiveType.PrimitiveTypeName type, long firstValueIndex,
      PageHeader pageHeader, Interval pageData, ImmutableList.Builder<PageMetadata> pages) {
    int num_values = 0;
    switch (pageHeader.getType()) {
    case DATA_PAGE: {
      org.apache.parquet.format.Statistics pageStats = pageHeader.getData_page_header().getStatistics();
      num_values = pageHeader.getData_page_header().getNum_values();
      org.apache.parquet.column.statistics.Statistics<?> pageStatistics = ParquetMetadataConverter
          .fromParquetStatistics(createdBy, pageStats, type);
      Stats stats = new Stats(column.getType(), pageStatistics);
      // Both the running index and the statistics' null count are narrowed to int here.
      PageMetadata pageMD = new PageMetadata((int) firstValueIndex, num_values, (int) pageStatistics.getNumNulls(),
          pageData, stats, pageHeader);
      pages.add(pageMD);
      break;

    }
    case DATA_PAGE_V2:
      throw new UnsupportedOperationException(pageHeader.getType().name());

    case DICTIONARY_PAGE:
      pageHeader.getDictionary_page_header();
      break;

    default:
      throw new UnsupportedOperationException(pageHeader.getType().name());
    }
    return num_values;
  }

  private static ColumnMetadata createChunk(Path path, FullColumnDescriptor columnDescriptor, ColumnChunkMetaData chunk,
      boolean dicEncoded, ImmutableList<PageMetadata> pages, DictionaryPageMetadata dictionary) {
    org.apache.parquet.column.statistics.Statistics<?> chunkStats = chunk.getStatistics();

    // The interval starts at the first data page offset and spans the chunk's total size, narrowed
    // to int.
    Interval columnChunkData = new Interval(chunk.getFirstDataPageOffset(), (int) chunk.getTotalSize());
    Stats columnStats = new Stats(columnDescriptor.getType(), chunkStats);

    // Zero when no page headers were read, so pageCount alone cannot tell an absent list from an
    // empty one.
    int pageCount = pages == null ? 0 : pages.size();

    return new ColumnMetadata(columnDescriptor, path, columnChunkData, pageCount, columnStats, chunk, chunk.getCodec(),
        pages, dictionary, dicEncoded);
  }

  /**
   * Maps each leaf column's path, without the root name, to its SchemaElement; this key form
   * matches the path lists that from builds from ColumnPath.
   */
  public static Map<List<String> ,SchemaElement> getColNameToSchemaElementMapping(ParquetMetadata footer
          , Set<ColumnChunkMetaData> requiredChunks) {

    // The serialized footer exposes the schema as the flat depth-first element list that
    // traverseSchema consumes.
    final FileMetaData fileMetaData = new ParquetMetadataConverter().toParquetMetadata(1, footer);
    final Map<List<String>, SchemaElement> fullPaths = new HashMap<>();
    traverseSchema(fileMetaData.getSchemaIterator(), new ArrayList<String>(), fullPaths);

    return fullPaths;
  }

  /**
   * Traverse the flattened schema depth-first to map each leaf's nested path to its schema element.
   */
  private static void traverseSchema(Iterator<SchemaElement> schemaElementItr, List<String> paths, Map<List<String>, SchemaElement> returnMap) {

    if (!schemaElementItr.hasNext()) {
      return;
    }

    SchemaElement schemaElement = schemaElementItr.next();
    String name = schemaElement.getName();

    paths.add(name);

    int childrenCount = schemaElement.getNum_children();
    for (int i = 0; i < childrenCount; i++) {
      traverseSchema(schemaElementItr, paths, returnMap);
    }

    // Only leaves become entries; group elements only lend their name to their descendants' paths.
    // For the list [root(2 children), a(1), b(0), c(0)] the map gets keys [a, b] and [c].
    if (childrenCount == 0) {
      List<String> pathList = new ArrayList<>(paths);
      pathList.remove(0); // remove root
      returnMap.put(pathList, schemaElement);
    }

    // Pops this element's name once its subtree has consumed its children from the shared
    // iterator, restoring the path for the next sibling.
    paths.remove(paths.size() - 1);
  }

  /**
   * An empty requiredChunks keeps every chunk; otherwise only chunks contained in it are
   * described. readInt96AsTimeStamp is passed to each descriptor and decides whether INT96 columns
   * are accepted.
   */
  public static RowGroups from(Path path, ParquetMetadata footer, boolean readInt96AsTimeStamp
          , Set<ColumnChunkMetaData> requiredChunks) {

    long totalRowCount = 0;

    MessageType fileSchema = footer.getFileMetaData().getSchema();

    ImmutableList.Builder<RowGroupMetadata> rowGroups = ImmutableList.builder();
    Map<List<String>, SchemaElement> schemaElements = getColNameToSchemaElementMapping(footer, requiredChunks);
    int rowGroupId = 0;

    for (BlockMetaData rowGroup : footer.getBlocks()) {
      ImmutableMap.Builder<FullColumnDescriptor,ColumnMetadata> chunkBuilder = ImmutableMap.builder();
      totalRowCount += rowGroup.getRowCount();

      List<ColumnChunkMetaData> chunks = rowGroup.getColumns();
      for (ColumnChunkMetaData chunk : chunks) {
        if (!requiredChunks.isEmpty() && !requiredChunks.contains(chunk)) {
          // column not required
          continue;
        }

        ColumnPath columnPath = chunk.getPath();
        List<String> columnPathList = new ArrayList<>(Arrays.asList(columnPath.toArray()));
        FullColumnDescriptor columnDescriptor = new FullColumnDescriptor(fileSchema.getColumnDescription(columnPath.toArray()), schemaElements.get(columnPathList), readInt96AsTimeStamp);

        PrimitiveType.PrimitiveTypeName type = chunk.getType();

        // Running count of values in the data pages seen so far for this chunk, used as each
        // page's firstValueIndex.
        int i = 0;
        // Page headers exist only when the chunk metadata was read with them attached; otherwise
        // the chunk gets no page or dictionary metadata.
        List<PageHeaderWithOffset> headers = chunk instanceof ColumnChunkMetaDataWithPageHeaders ? ((ColumnChunkMetaDataWithPageHeaders) chunk).getPageHeaders() : null;
        ImmutableList<PageMetadata> pageList = null;
        DictionaryPageMetadata dictionaryMetadata = null;

        // An absent or empty header list leaves pageList null, which ColumnMetadata reports as
        // having no page headers.
        if (headers != null && !headers.isEmpty()) {
          boolean allDicEncoded = true;
          boolean someDicEncoded = false;

          ImmutableList.Builder<PageMetadata> pages = ImmutableList.builder();

          for (PageHeaderWithOffset headerWithOffset : headers) {
            PageHeader pageHeader = headerWithOffset.getPageHeader();
            Interval pageData = new Interval(headerWithOffset.getOffset(), pageHeader.getCompressed_page_size());
            if (pageHeader.getType() == PageType.DATA_PAGE) {
              // Only PLAIN_DICTIONARY counts as dictionary encoded here; the two flags let the
              // loop detect a chunk that mixes dictionary and non-dictionary pages.
              boolean dicEncoded = pageHeader.getData_page_header().getEncoding() == Encoding.PLAIN_DICTIONARY;
              allDicEncoded = allDicEncoded && dicEncoded;
              someDicEncoded = someDicEncoded || dicEncoded;

              i += createPage(footer.getFileMetaData().getCreatedBy(), columnDescriptor, type, i, pageHeader, pageData,
                  pages);

            }else if (pageHeader.getType() == PageType.DATA_PAGE_V2){
              throw new UnsupportedOperationException();
            }else if(pageHeader.getType() == PageType.DICTIONARY_PAGE) {
              // A chunk may carry at most one dictionary page; a second throws
              // IllegalArgumentException.
              Preconditions.checkArgument(dictionaryMetadata == null);
              dictionaryMetadata = new DictionaryPageMetadata(pageData, pageHeader);
            }
          }
          // For example, a chunk whose first pages are dictionary encoded and which then switches
          // to plain pages fails the whole call.
          if (someDicEncoded && !allDicEncoded) {
            throw new UnsupportedOperationException("partial dictionary encoding not supported: " + path);
          }
          pageList = pages.build();
        }

        // The chunk-level dictionary flag comes from the chunk's encoding list, independent of the
        // page scan above, so it is set even when no headers were read.
        ColumnMetadata rgChunk = createChunk(path, columnDescriptor, chunk, chunk.getEncodings().contains(org.apache.parquet.column.Encoding.PLAIN_DICTIONARY), pageList, dictionaryMetadata);
        chunkBuilder.put(columnDescriptor, rgChunk);
      }

      // RowGroupMetadata stores the row count as an int, so larger groups are rejected before the
      // cast below.
      if(rowGroup.getRowCount() > Integer.MAX_VALUE) {
        throw new UnsupportedOperationException("Too many records in row group.");
      }

      RowGroupMetadata rowGroupMetadata = new RowGroupMetadata(new RowGroupID(rowGroupId), (int) rowGroup.getRowCount(),
          chunkBuilder.build());
      // Incremented for every row group, even one whose columns were all filtered out, keeping
      // ordinals aligned with list positions.
      rowGroupId++;
      rowGroups.add(rowGroupMetadata);
    }

    return new RowGroups(totalRowCount, path, rowGroups.build(), footer.getFileMetaData().getCreatedBy());
  }
}
