// Stand-in for the Milvus vector database: a gRPC server on 127.0.0.1 keeping collections in memory, searching by L2 distance.
package kd.ai.milvus;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CheckHealthRequest;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.VectorField;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MilvusStandIn.start(0) binds a free port and sets milvus.host / milvus.port, which MilvusClientFactory reads.
 * Answers the RPCs MilvusServiceClient sends for the DAOs' calls: checkHealth, hasCollection, createCollection,
 * describeCollection (the SDK asks before createIndex and insert), createIndex, loadCollection + showCollections
 * (the SDK waits for the load through it), insert, search, delete. The DAOs' collections: an Int64 primary key "id",
 * an Int64 "repoId" and a FloatVector "vector"; their expressions: "repoId == v or ..." (search), "id in [v,..]" (delete).
 */
public class MilvusStandIn extends MilvusServiceGrpc.MilvusServiceImplBase {

    /** The DAOs' primary key field. */
    private static final String PK = "id";

    private static Server server;

    private final Map<String, Collection> collections = new HashMap<>();
    private long nextCollectionId = 1;

    private static class Collection {
        CollectionSchema schema;
        long id;
        int shards;
        boolean loaded;
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();

        FieldSchema field(String name) {
            for (FieldSchema f : schema.getFieldsList()) {
                if (f.getName().equals(name)) {
                    return f;
                }
            }
            return null;
        }
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and points the milvus.* settings at it. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                    .addService(new MilvusStandIn())
                    .build()
                    .start();
        }
        System.setProperty("milvus.host", "127.0.0.1");
        System.setProperty("milvus.port", String.valueOf(server.getPort()));
        return server.getPort();
    }

    private static Status ok() {
        return Status.newBuilder().setErrorCode(ErrorCode.Success).build();
    }

    private static Status error(ErrorCode code, String reason) {
        return Status.newBuilder().setErrorCode(code).setCode(code.getNumber()).setReason(reason).build();
    }

    private static Status notFound(String name) {
        return error(ErrorCode.CollectionNotExists, "can't find collection: " + name);
    }

    private static <T> void reply(StreamObserver<T> observer, T value) {
        observer.onNext(value);
        observer.onCompleted();
    }

    @Override
    public void checkHealth(CheckHealthRequest request, StreamObserver<CheckHealthResponse> observer) {
        reply(observer, CheckHealthResponse.newBuilder().setStatus(ok()).setIsHealthy(true).build());
    }

    @Override
    public synchronized void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
        boolean has = collections.containsKey(request.getCollectionName());
        reply(observer, BoolResponse.newBuilder().setStatus(ok()).setValue(has).build());
    }

    @Override
    public synchronized void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
        String name = request.getCollectionName();
        if (collections.containsKey(name)) {
            reply(observer, error(ErrorCode.IllegalCollectionName, "collection already exists: " + name));
            return;
        }
        CollectionSchema schema;
        try {
            schema = CollectionSchema.parseFrom(request.getSchema());
        } catch (InvalidProtocolBufferException e) {
            reply(observer, error(ErrorCode.IllegalArgument, "bad schema: " + e.getMessage()));
            return;
        }
        // Field ids as Milvus gives them: 100, 101, ...
        CollectionSchema.Builder sb = schema.toBuilder().setName(name);
        for (int i = 0; i < sb.getFieldsCount(); i++) {
            sb.setFields(i, sb.getFields(i).toBuilder().setFieldID(100 + i));
        }
        Collection c = new Collection();
        c.schema = sb.build();
        c.id = nextCollectionId++;
        c.shards = request.getShardsNum();
        collections.put(name, c);
        reply(observer, ok());
    }

    @Override
    public synchronized void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
        Collection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, DescribeCollectionResponse.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        reply(observer, DescribeCollectionResponse.newBuilder().setStatus(ok()).setSchema(c.schema)
                .setCollectionID(c.id).setCollectionName(request.getCollectionName()).setShardsNum(c.shards).build());
    }

    /** Accepted and nothing built: search always compares with every row. */
    @Override
    public synchronized void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
        reply(observer, collections.containsKey(request.getCollectionName()) ? ok() : notFound(request.getCollectionName()));
    }

    @Override
    public synchronized void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
        Collection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, notFound(request.getCollectionName()));
            return;
        }
        c.loaded = true;
        reply(observer, ok());
    }

    @Override
    public synchronized void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
        List<String> names = request.getCollectionNamesCount() > 0 ? request.getCollectionNamesList() : new ArrayList<>(collections.keySet());
        ShowCollectionsResponse.Builder b = ShowCollectionsResponse.newBuilder().setStatus(ok());
        for (String name : names) {
            Collection c = collections.get(name);
            if (c == null) {
                reply(observer, ShowCollectionsResponse.newBuilder().setStatus(notFound(name)).build());
                return;
            }
            b.addCollectionNames(name).addCollectionIds(c.id).addInMemoryPercentages(c.loaded ? 100 : 0);
        }
        reply(observer, b.build());
    }

    @Override
    public synchronized void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
        Collection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        int n = request.getNumRows();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            rows.add(new HashMap<>());
        }
        for (FieldData fd : request.getFieldsDataList()) {
            List<Object> values = values(fd);
            if (values.size() != n) {
                reply(observer, MutationResult.newBuilder().setStatus(error(ErrorCode.IllegalArgument,
                        "field " + fd.getFieldName() + " has " + values.size() + " rows, expected " + n)).build());
                return;
            }
            for (int i = 0; i < n; i++) {
                rows.get(i).put(fd.getFieldName(), values.get(i));
            }
        }
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object id = row.get(PK);
            c.rows.put(id, row);
            ids.add(id);
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(ids(ids)).setInsertCnt(n)
                .setTimestamp(System.currentTimeMillis()).build());
    }

    @Override
    public synchronized void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
        Collection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, MutationResult.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (Iterator<Map.Entry<Object, Map<String, Object>>> it = c.rows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Object, Map<String, Object>> e = it.next();
            if (matches(request.getExpr(), e.getValue())) {
                ids.add(e.getKey());
                it.remove();
            }
        }
        reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(ids(ids)).setDeleteCnt(ids.size())
                .setTimestamp(System.currentTimeMillis()).build());
    }

    @Override
    public synchronized void search(SearchRequest request, StreamObserver<SearchResults> observer) {
        Collection c = collections.get(request.getCollectionName());
        if (c == null) {
            reply(observer, SearchResults.newBuilder().setStatus(notFound(request.getCollectionName())).build());
            return;
        }
        if (!c.loaded) {
            reply(observer, SearchResults.newBuilder().setStatus(error(ErrorCode.UnexpectedError,
                    "collection not loaded: " + request.getCollectionName())).build());
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (KeyValuePair kv : request.getSearchParamsList()) {
            params.put(kv.getKey(), kv.getValue());
        }
        String annsField = params.get("anns_field");
        int topK = Integer.parseInt(params.get("topk"));
        List<float[]> queries;
        try {
            queries = queryVectors(request.getPlaceholderGroup());
        } catch (InvalidProtocolBufferException e) {
            reply(observer, SearchResults.newBuilder().setStatus(error(ErrorCode.IllegalArgument, "bad placeholder group")).build());
            return;
        }
        String dim = dim(c.field(annsField));
        for (float[] q : queries) {
            if (!String.valueOf(q.length).equals(dim)) {
                reply(observer, SearchResults.newBuilder().setStatus(error(ErrorCode.IllegalDimension,
                        "query vector has dimension " + q.length + ", field " + annsField + " has " + dim)).build());
                return;
            }
        }
        List<Map<String, Object>> candidates = new ArrayList<>();
        for (Map<String, Object> row : c.rows.values()) {
            if (matches(request.getDsl(), row)) {
                candidates.add(row);
            }
        }
        List<Object> ids = new ArrayList<>();
        List<Map<String, Object>> hitRows = new ArrayList<>();
        SearchResultData.Builder data = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK);
        for (float[] q : queries) {
            // Squared L2 distance, as Milvus reports it for metric L2; nearest first.
            List<Object[]> scored = new ArrayList<>();
            for (Map<String, Object> row : candidates) {
                scored.add(new Object[]{l2(q, (float[]) row.get(annsField)), row});
            }
            scored.sort(Comparator.comparing(s -> (Float) s[0]));
            List<Object[]> top = scored.subList(0, Math.min(topK, scored.size()));
            data.addTopks(top.size());
            for (Object[] s : top) {
                @SuppressWarnings("unchecked")
                Map<String, Object> row = (Map<String, Object>) s[1];
                data.addScores((Float) s[0]);
                ids.add(row.get(PK));
                hitRows.add(row);
            }
        }
        data.setIds(ids(ids));
        for (String out : request.getOutputFieldsList()) {
            FieldSchema f = c.field(out);
            if (f == null) {
                reply(observer, SearchResults.newBuilder().setStatus(error(ErrorCode.IllegalArgument, "field not found: " + out)).build());
                return;
            }
            List<Object> values = new ArrayList<>();
            for (Map<String, Object> row : hitRows) {
                values.add(row.get(out));
            }
            data.addFieldsData(column(f, values)).addOutputFields(out);
        }
        reply(observer, SearchResults.newBuilder().setStatus(ok()).setResults(data).setCollectionName(request.getCollectionName()).build());
    }

    private static String dim(FieldSchema f) {
        if (f != null) {
            for (KeyValuePair kv : f.getTypeParamsList()) {
                if (kv.getKey().equals("dim")) {
                    return kv.getValue();
                }
            }
        }
        return null;
    }

    private static float l2(float[] a, float[] b) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            float d = a[i] - b[i];
            sum += d * d;
        }
        return sum;
    }

    /** The SDK sends each float vector as little-endian float bytes in a PlaceholderGroup. */
    private static List<float[]> queryVectors(ByteString group) throws InvalidProtocolBufferException {
        List<float[]> vectors = new ArrayList<>();
        for (ByteString bytes : PlaceholderGroup.parseFrom(group).getPlaceholders(0).getValuesList()) {
            FloatBuffer fb = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
            float[] v = new float[fb.remaining()];
            fb.get(v);
            vectors.add(v);
        }
        return vectors;
    }

    private static List<Object> values(FieldData fd) {
        List<Object> out = new ArrayList<>();
        if (fd.hasVectors()) {
            VectorField vf = fd.getVectors();
            int dim = (int) vf.getDim();
            List<Float> flat = vf.getFloatVector().getDataList();
            for (int i = 0; i + dim <= flat.size(); i += dim) {
                float[] v = new float[dim];
                for (int j = 0; j < dim; j++) {
                    v[j] = flat.get(i + j);
                }
                out.add(v);
            }
            return out;
        }
        out.addAll(fd.getScalars().getLongData().getDataList());
        return out;
    }

    /** An Int64 column (the DAOs ask for repoId only). */
    private static FieldData column(FieldSchema f, List<Object> values) {
        LongArray.Builder a = LongArray.newBuilder();
        values.forEach(v -> a.addData((Long) v));
        return FieldData.newBuilder().setFieldName(f.getName()).setFieldId(f.getFieldID()).setType(f.getDataType())
                .setScalars(ScalarField.newBuilder().setLongData(a)).build();
    }

    private static IDs ids(List<Object> ids) {
        LongArray.Builder a = LongArray.newBuilder();
        ids.forEach(id -> a.addData((Long) id));
        return IDs.newBuilder().setIntId(a).build();
    }

    private static final Pattern IN = Pattern.compile("(\\w+)\\s+in\\s*\\[(.*)\\]");

    /** "f in [v,..]", or "f == v" terms joined by "or"; an empty expression matches every row. */
    private static boolean matches(String expr, Map<String, Object> row) {
        if (expr == null || expr.isBlank()) {
            return true;
        }
        Matcher in = IN.matcher(expr.trim());
        if (in.matches()) {
            return Arrays.asList(in.group(2).split("\\s*,\\s*")).contains(String.valueOf(row.get(in.group(1))));
        }
        for (String term : expr.trim().split("\\s+or\\s+")) {
            String[] eq = term.split("\\s*==\\s*");
            if (eq.length != 2) {
                throw new IllegalArgumentException("unsupported expression: " + expr);
            }
            if (String.valueOf(row.get(eq[0])).equals(eq[1])) {
                return true;
            }
        }
        return false;
    }
}
