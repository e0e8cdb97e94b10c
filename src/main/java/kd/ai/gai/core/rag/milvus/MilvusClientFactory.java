/*
 * Hands out one process-wide Milvus client, created lazily under a class-level lock from
 * tenant-specific settings. Each getClient call after the first runs a health check. Only a
 * ClientNotConnected status closes the old client and builds a new one; other error statuses are
 * logged and the existing client is returned.
 */
package kd.ai.gai.core.rag.milvus;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.CheckHealthResponse;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;

import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

import org.apache.commons.lang3.StringUtils;

public class MilvusClientFactory {
    private static Log LOGGER = LogFactory.getLog(MilvusClientFactory.class);

    /**
     * Shared by every DAO and replaced only through Holder.buildClient, which getClient calls
     * while holding the lock.
     */
    private static MilvusServiceClient milvusServiceClient;

    private MilvusClientFactory() {
    }

    public static synchronized MilvusServiceClient getClient() {
        if (milvusServiceClient == null) {
            milvusServiceClient = new Holder().buildClient();
        } else {
            R<CheckHealthResponse> responseR = milvusServiceClient.checkHealth();
            // 检查连接状态
            if (responseR != null && responseR.getStatus() != R.Status.Success.getCode()) {
                // 连接出错
                LOGGER.error("milvus client status error :{}", responseR);
                if (responseR.getStatus() == R.Status.ClientNotConnected.getCode()) {
                    // 重新连接
                    LOGGER.info("milvus client reconnect start");
                    milvusServiceClient.close();
                    milvusServiceClient = new Holder().buildClient();
                    LOGGER.info("milvus client reconnect end");
                }
            }
        }
        return milvusServiceClient;
    }

    private static class Holder {
        public MilvusServiceClient buildClient() {
            LOGGER.info("milvus create client start");

            // Settings are read for the tenant of the current request, so whichever request builds
            // or rebuilds the client determines the connection used by all later callers.
            String tenantId = RequestContext.get().getTenantId();

            String milvusHost = SystemPropertyUtils.getProptyByTenant("milvus.host", tenantId);
            String milvusUser = SystemPropertyUtils.getProptyByTenant("milvus.user", tenantId);
            String milvusPasswd = SystemPropertyUtils.getProptyByTenant("milvus.passwd", tenantId);
            // An encrypted password is decoded before use; a plain one is used as read.
            boolean encrypted = Encrypters.isEncrypted(milvusPasswd);
            if (encrypted) {
                milvusPasswd = Encrypters.decode(milvusPasswd);
            }
            // A missing host, user or password throws KDBizException, so getClient propagates the
            // exception instead of returning null.
            if (StringUtils.isEmpty(milvusHost) || StringUtils.isEmpty(milvusUser) || StringUtils.isEmpty(milvusPasswd)) {
                String msg = "需要在mc中配置：milvus.host、milvus.user、milvus.passwd。";
                LOGGER.error(msg);
                throw new KDBizException(msg);
            }

            // The port defaults to 19530 when milvus.port is not set.
            int milvusPort = SystemPropertyUtils.getInteger(tenantId, "milvus.port", 19530);

            milvusServiceClient = new MilvusServiceClient(ConnectParam.newBuilder()
                    .withHost(milvusHost)
                    .withPort(milvusPort)
                    .withAuthorization(milvusUser, milvusPasswd)
                    .withConnectTimeout(3, TimeUnit.MINUTES)
                    .build());
            // Connecting may wait up to 3 minutes; withTimeout then gives each RPC on the returned
            // client a 2-minute deadline.
            milvusServiceClient = (MilvusServiceClient) milvusServiceClient.withTimeout(2, TimeUnit.MINUTES);

            return milvusServiceClient;
        }
    }
}
