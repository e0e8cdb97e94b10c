/*
 * Implements Milvus storage and retrieval of chunk embeddings for one collection whose name,
 * description and vector dimension come from the subclass. init() creates and loads the collection
 * that inserts and searches use: an Int64 primary key id, a FloatVector field vector and an Int64
 * repoId, with an IVF_FLAT/L2 index built only when the collection is new. Inserts send id, repoId
 * and vector as parallel columns, search filters by repoId and ranks by L2 distance, and deletes
 * go by id. Every call fetches the shared client from MilvusClientFactory and recomputes the
 * collection name from the current request's account.
 */
package kd.ai.gai.core.rag.milvus;

import com.alibaba.fastjson.JSON;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class MilvusBaseDao<T> implements IMilvusDao {
    private static Log log = LogFactory.getLog(MilvusBaseDao.class);
    /**
     * 默认查找的数量
     */
    private static final int SEARCH_K = 5;
    /**
     * 最大查找的数量
     */
    private static final int MAX_TOP = 20;
    /**
     * 检索参数
     */
    private static final String SEARCH_PARAM = "{\"nprobe\":10, \"offset\":0}";


    /**
     * 创建索引
     */
    public void createIndex() {
        // Builds an IVF_FLAT index on the vector field with L2 distance, submitted asynchronously
        // so the call returns before the index is finished; search uses the same L2 metric and
        // must stay in step with this choice.
        CreateIndexParam createIndexParam = CreateIndexParam.newBuilder()
                .withCollectionName(getCollectionName())       // 集合名称
                .withFieldName("vector")            // 字段名称
                .withIndexType(IndexType.IVF_FLAT)          // 索引类型
                .withMetricType(MetricType.L2)         // 距离算法
                .withExtraParam(getDimensionParam())        // 附加参数
                .withSyncMode(Boolean.FALSE)            // 同步标志
                .build();
        doCreateIndex(createIndexParam);
    }

    /**
     * 这里用来设置聚类数量
     */
    private String getDimensionParam() {
        // Uses the vector dimension as nlist, the number of IVF clusters; a 1024-dimension model
        // gives {"nlist":1024}.
        return String.format("{\"nlist\":%s}", getDimension());
    }

    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList) {
        // Defaults to SEARCH_K (5) hits.
        return searchIds(vector, repoIdList, SEARCH_K);
    }

    public List<Long> searchIds(List<Float> vector, List<Long> repoIdList, int top) {
        // Returns the int64 primary ids of the hits, nearest first, or null when search reports a
        // failure status; callers must handle null separately from an empty list.
        SearchResults results = search(vector, repoIdList, top);

        if (results != null) {
            return results.getResults().getIds().getIntId().getDataList();
        }
        return null;
    }


    public SearchResults search(List<Float> vector, List<Long> repoIdList) {
        return search(vector, repoIdList, SEARCH_K);
    }

    /**
     * 获取客户端
     */
    @Override
    public MilvusServiceClient getClient() {
        // Every DAO method obtains the client here, so they all share the factory's single
        // connection and its health check.
        return MilvusClientFactory.getClient();
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        // 设置向量字段参数
        List<FieldType> fieldTypeList = new ArrayList<>();
        // The vector field's dimension must equal the embedding size of the subclass's model,
        // since Milvus rejects inserts and searches whose vectors differ in length.
        fieldTypeList.add(FieldType.newBuilder()
                .withName("vector")       // 字段名称
                .withDataType(DataType.FloatVector)      // 字段数据类型，浮点向量
                .withDimension(getDimension())           // 维度
                .withAutoID(false)
                .build());

        // repoId is the scalar column that the search filter expression tests.
        fieldTypeList.add(FieldType.newBuilder()
                .withName("repoId")       // 字段名称
                .withDataType(DataType.Int64)      // 字段数据类型
                .build());

        // doCreateCollection returns true only when it created a new collection, so the index is
        // built once; an existing collection keeps its index, and loading runs in both cases.
        if (doCreateCollection(fieldTypeList)) {
            log.info("collectionName:{} milvus createIndex start", getCollectionName());
            createIndex();
            log.info("collectionName:{} milvus createIndex end", getCollectionName());
        }
        log.info("collectionName:{} milvus doLoadCollection start", getCollectionName());
        // Milvus needs the collection loaded into memory before it can be searched.
        doLoadCollection();
        log.info("collectionName:{} milvus doLoadCollection end", getCollectionName());
    }

    /**
     * 创建索引
     */
    @Override
    public void doCreateIndex(CreateIndexParam requestParam) {
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            return;
        }
        // The result is only logged; a failed index request does not stop init from loading the
        // collection.
        R<RpcStatus> indexResult = milvusServiceClient.createIndex(requestParam);

        log.info("{} 索引 {} 创建完成，result：{}", getCollectionName(), requestParam.getCollectionName(), indexResult);
    }


    /**
     * 创建集合
     */
    @Override
    public boolean doCreateCollection(List<FieldType> fieldTypeList) {
        log.info("milvus doCreateCollection start ");

        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            log.info("createCollection milvus未启用");
            return false;
        }
        log.info("milvus hasCollection start ");

        // A null data value means the call failed. Credential-related words in the error message
        // close the shared client and return false, so init skips index creation; other failures
        // fall through to the creation attempt.
        R<Boolean> result = milvusServiceClient.hasCollection(HasCollectionParam.newBuilder().withCollectionName(getCollectionName()).build());
        if (result.getData() == null) {
            String message = result.getException().getMessage();
            if (message.contains("username") || message.contains("password") || message.contains("correct")) {
                log.info("createCollection milvus账号密码不对!!!!!!!");
                milvusServiceClient.close();
                return false;
            }
        }
        log.info("milvus hasCollection end result:{} ", result);
        // An existing collection returns false, so init does not rebuild its index.
        if (result.getData() == Boolean.TRUE) {
            log.info("{} collection 已经存在，不再重复创建", getCollectionName());
            return false;
        }

        // 创建集合
        CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder()
                .withCollectionName(getCollectionName())   // 集合名称
                .withDescription(getCollectionDescription())    // 集合描述
                .withShardsNum(2);     // 集合分片数量

        // id is an Int64 primary key without auto-ID, so each inserted chunk supplies its own id,
        // and delByIdList deletes by these same ids.
        builder.addFieldType(FieldType.newBuilder()
                .withName("id")          // 字段名称
                .withDataType(DataType.Int64)// 字段数据类型
                .withPrimaryKey(true)       // 主键
                .withAutoID(false)
                .build()
        );

        // Any caller field named id is dropped so the schema never holds two id fields; init
        // passes only vector and repoId.
        for (FieldType fieldType : fieldTypeList) {
            if (fieldType.getName().equals("id")) {
                continue;
            }
            builder.addFieldType(fieldType);
        }

        CreateCollectionParam createCollectionParam = builder
                .build();
        log.info("{} 创建 开始", getCollectionName());


        R<RpcStatus> createResult = milvusServiceClient.createCollection(createCollectionParam);

        log.info("{} 创建完成，result：{}", getCollectionName(), createResult);
        // Status 0 is success; any other status returns false, which also skips index creation in
        // init.
        if (createResult.getStatus() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 加载集合
     */
    @Override
    public void doLoadCollection() {
        // 加载集合
        MilvusServiceClient milvusServiceClient = getClient();
        if (milvusServiceClient == null) {
            log.error("loadCollection {} milvusServiceClient 创建失败", getCollectionName());
            return;
        }
        // The load result is logged but not checked.
        R<RpcStatus> loadResult = milvusServiceClient.loadCollection(
                LoadCollectionParam.newBuilder()
                        .withCollectionName(getCollectionName())
                        .build()
        );
        log.info("loadCollection {} result {}", getCollectionName(), loadResult);
    }

    /**
     * 删除集合
     */
    @Override
    public void delCollection() {
        R<RpcStatus> loadResult = getClient().dropCollection(
                DropCollectionParam.newBuilder().withCollectionName(getCollectionName()).build()
        );
        // A non-zero status throws, so callers see a drop failure as an exception rather than a
        // return value.
        if (loadResult.getStatus().equals(0)) {
            log.info("del  Collection {} result {}", getCollectionName(), loadResult);
        } else {
            throw new RuntimeException("加载失败。。。");
        }
    }

    /**
     * 删除索引
     */
    @Override
    public void deleteIndex(DeleteParam deleteParam) {
        if (getClient() == null) {
            return;
        }
        // Passes the caller's DeleteParam through unchanged; unlike delByIdList, the caller
        // chooses both collection and expression.
        getClient().delete(deleteParam);
    }

    @Override
    public boolean insert(Chunk chunk) {
        // 待插入的数据构建
        List<Long> idList = new ArrayList<>();
        List<Long> repoIdList = new ArrayList<>();
        List<List<Float>> vectorListList = new ArrayList<>();

        // A null chunk, or one whose getChunk() is empty, is rejected with KDBizException before
        // anything is sent.
        if (chunk == null || chunk.getChunk().isEmpty()) {
            throw new KDBizException("分段为空，可能是空文件");
        }

        // Milvus inserts are columnar: each field gets its own list, here of one element, and the
        // three lists must be the same length.
        idList.add(chunk.getId());
        repoIdList.add(chunk.getRepositoryId());
        vectorListList.add(chunk.getVector());

        // 元素信息载入
        List<InsertParam.Field> fieldList = new ArrayList<>();
        fieldList.add(new InsertParam.Field("id", idList));
        fieldList.add(new InsertParam.Field("repoId", repoIdList));
        fieldList.add(new InsertParam.Field("vector", vectorListList));

        // 数据插入
        InsertParam insertParam = InsertParam.newBuilder().withCollectionName(getCollectionName()).withFields(fieldList).build();
        R<MutationResult> insertResult = getClient().insert(insertParam);
        log.info("milvus batch insert {}", insertResult);
        // An insert failure is reported as false here, while bachInsert throws for the same case.
        return insertResult.getStatus() == 0;
    }

    @Override
    public void bachInsert(List<Chunk> chunkList) {
        // 待插入的数据构建
        if (chunkList == null || chunkList.isEmpty()) {
            // Null or empty input is rejected the same way as in insert.
            throw new KDBizException("分段为空，可能是空文件");
        }
        int size = chunkList.size();
        List<Long> idList = new ArrayList<>(size);
        List<Long> repoIdList = new ArrayList<>(size);
        List<List<Float>> vectorListList = new ArrayList<>(size);

        // Entry i of each list comes from the same chunk, keeping id, repoId and vector aligned by
        // position.
        for (Chunk chunk : chunkList) {
            idList.add(chunk.getId());
            repoIdList.add(chunk.getRepositoryId());
            vectorListList.add(chunk.getVector());
        }

        // 元素信息载入
        List<InsertParam.Field> fieldList = new ArrayList<>();
        fieldList.add(new InsertParam.Field("id", idList));
        fieldList.add(new InsertParam.Field("repoId", repoIdList));
        fieldList.add(new InsertParam.Field("vector", vectorListList));

        // 数据插入
        InsertParam insertParam = InsertParam.newBuilder().withCollectionName(getCollectionName()).withFields(fieldList).build();
        R<MutationResult> insertResult = getClient().insert(insertParam);
        log.info("milvus batch insert {}", insertResult);
        // A non-zero status throws KDBizException carrying the server message.
        if (insertResult.getStatus() != 0) {
            throw new KDBizException("milvus batch insert err:" + insertResult.getMessage());
        }
    }

    @Override
    public SearchResults search(List<Float> vector, List<Long> repoIdList, int top) {
        log.info("milvus search params,top:{}, repoIdList:{}", top, JSON.toJSONString(repoIdList));
        // Clamps the requested count: 0 becomes 1, 50 becomes MAX_TOP (20), and 7 stays 7.
        int currenTop = top == 0 ? 1 : Math.min(top, MAX_TOP);
        log.info("milvus search params,exec top:{}", currenTop);
        // Only repoId is requested as an output field; ids and distances come back with every
        // result.
        List<String> search_output_fields = Collections.singletonList("repoId");
        List<List<Float>> search_vectors = Collections.singletonList(vector);

        StringBuilder exprBuilder = new StringBuilder();
        String or = " or ";
        // Builds an OR filter over repositories: repo ids [7, 9] give "repoId == 7 or repoId ==
        // 9".
        for (Long repoId : repoIdList) {
            exprBuilder.append("repoId == ").append(repoId).append(or);
        }
        // Trims the trailing " or "; repoIdList must hold at least one id for this trim to apply.
        exprBuilder.delete(exprBuilder.length() - or.length(), exprBuilder.length());

        // nprobe in SEARCH_PARAM sets how many of the nlist clusters each query scans; the L2
        // metric matches the one used in createIndex.
        SearchParam searchParam = SearchParam.newBuilder()
                .withCollectionName(getCollectionName())        // 集合名称
                .withMetricType(MetricType.L2) // 向量相似度计算方法，和创建索引时一致
                .withOutFields(search_output_fields)          // 返回结果fields
                .withTopK(currenTop)         // TopK
                .withVectors(search_vectors)
                .withVectorFieldName("vector")       // 目标字段
                .withExpr(exprBuilder.toString()) // 查询表达式
                .withParams(SEARCH_PARAM)                               // 检索参数设置
                .build();
        R<SearchResults> respSearch = getClient().search(searchParam);
        // Returns null on any non-zero status and logs the response only in that case.
        if (respSearch.getStatus() == 0) {
            SearchResults searchResults = respSearch.getData();
            return searchResults;
        }
        log.info("milvus search result {}", respSearch);
        return null;
    }

    /**
     * 删除数据
     */
    @Override
    public void delByIdList(List<Long> idList) {
        // Null or empty input sends no request.
        if (idList == null || idList.isEmpty()) {
            return;
        }
        // Builds an id-list expression: ids [3, 8, 12] give "id in [3,8,12]".
        StringBuilder expr = new StringBuilder("id");
        expr.append(" in [");

        String idStr = idList.stream().map(String::valueOf).collect(Collectors.joining(","));
        expr.append(idStr);
        expr.append(']');
        DeleteParam deleteParam = DeleteParam.newBuilder()
                .withCollectionName(getCollectionName())
                .withExpr(expr.toString())
                .build();
        // The delete result is logged and not checked, so failures do not reach the caller.
        R<MutationResult> r = getClient().delete(deleteParam);
        log.info("milvus del {} ,result {}", expr, r);
    }
}
