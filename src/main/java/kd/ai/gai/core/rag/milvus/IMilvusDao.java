/*
 * Declares the operations on one Milvus collection of chunk vectors: client access, schema and
 * index setup, loading, dropping, inserts, deletes and repository-filtered vector search.
 * MilvusBaseDao implements all of them and leaves dimension, name and description to
 * model-specific subclasses.
 */
package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.SearchResults;
import io.milvus.param.collection.FieldType;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.index.CreateIndexParam;

import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;

public interface IMilvusDao {
    MilvusServiceClient getClient();

    void init();

    int getDimension();

    String getCollectionName();

    String getCollectionDescription();

    void doCreateIndex(CreateIndexParam requestParam);

    boolean doCreateCollection(List<FieldType> fieldTypeList);

    void doLoadCollection();

    void delCollection();

    void deleteIndex(DeleteParam deleteParam);

    boolean insert(Chunk chunk);

    void bachInsert(List<Chunk> chunkList);

    SearchResults search(List<Float> vector, List<Long> repoId, int top);

    void delByIdList(List<Long> idList);
}
