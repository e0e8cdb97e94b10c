package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import host.FlowJobs;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Result;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

class JavaActionHandlerTest {

    private static Map<String, String> run(long processId, long operationId, Map<String, String> in, String... out) {
        FlowJobs.saveFlow(processId, FlowJobs.singleOperation(operationId, in.keySet().toArray(new String[0]), out, new ArrayList<>()));
        Result result = StartFlowHandlerTest.start("op-" + System.nanoTime(), processId, in, "");
        assertEquals("0", result.getErrorCode().getCode(), result.getErrorCode().getMessage());
        return result.getData();
    }

    @Test
    void eachPresetActionRunsFromAnOperationNode() throws Exception {
        HostTestSupport.boot();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Paris is the capital of France.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/paris";
            assertEquals("Paris is the capital of France.", run(16211, 16105, Map.of("url", url), "content").get("content"));
        } finally {
            server.stop(0);
        }
        assertEquals(Map.of("ids1", "11", "ids2", ",22,33"), run(16212, 16101, Map.of("ids", "11,22,33"), "ids1", "ids2"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        FileServiceFactory.getImageFileService().upload(new FileItem("bill.png", "test-ocr/bill.png", new ByteArrayInputStream(png.toByteArray())));
        String ocr = run(16213, 16102, Map.of("file_path", "test-ocr/bill.png"), "ocrData").get("ocrData");
        assertTrue(ocr.contains("\"format\":\"png\"") && ocr.contains("\"width\":120") && ocr.contains("\"height\":80"), ocr);

        String link = run(16214, 16103, Map.of("entityNumber", "bd_customer", "title", "Customers", "appNumber", "bd"), "openWorkFlowUrl")
                .get("openWorkFlowUrl");
        assertTrue(link.startsWith("bizAction://currentPage?") && link.contains("gaiAction=openWorkFlow"), link);
        assertEquals(Map.of("x", "hello"), run(16215, 16104, Map.of("x", "hello"), "x"));
    }
}
