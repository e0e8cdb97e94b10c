/*
 * Runs each preset Java operation end to end. run saves a flow with one operation, whose inputs
 * are the keys of the given map and whose outputs are the named variables. It starts the flow
 * under a fresh chat session id, asserts the error code is "0" and returns the output data. Before
 * the operations run, the test starts a local HTTP server and writes an image file, so the
 * URL-fetch and OCR operations have something to read.
 */
package kd.ai.gai.core.engine.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FlowJobs;
import host.GaiHost;
import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.engine.Result;

class JavaActionHandlerTest {

    private static Map<String, String> run(long processId, long operationId, Map<String, String> in, String... out) {
        FlowJobs.saveFlow(processId, FlowJobs.singleOperation(operationId, in.keySet().toArray(new String[0]), out, new ArrayList<>()));
        Result result = HostTestSupport.startFlow("op-" + System.nanoTime(), processId, in, "");
        assertEquals("0", result.getErrorCode().getCode(), result.getErrorCode().getMessage());
        return result.getData();
    }

    @Test
    void eachPresetActionRunsFromAnOperationNode() throws Exception {
        HostTestSupport.boot();
        int port;
        // Port 0 lets the operating system pick a free port, and the socket is closed again so the
        // served page can bind to that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GaiHost.run("http-serve " + port + " Paris is the capital of France.");
        String url = "http://127.0.0.1:" + port + "/paris";
        assertEquals("Paris is the capital of France.", run(16211, 16105, Map.of("url", url), "content").get("content"));
        // "11,22,33" splits into the first id alone ("11") and the rest with its leading comma
        // kept (",22,33").
        assertEquals(Map.of("ids1", "11", "ids2", ",22,33"), run(16212, 16101, Map.of("ids", "11,22,33"), "ids1", "ids2"));

        GaiHost.run("image test-ocr/bill.png 120 80");
        String ocr = run(16213, 16102, Map.of("file_path", "test-ocr/bill.png"), "ocrData").get("ocrData");
        assertTrue(ocr.contains("\"format\":\"png\"") && ocr.contains("\"width\":120") && ocr.contains("\"height\":80"), ocr);

        String link = run(16214, 16103, Map.of("entityNumber", "bd_customer", "title", "Customers", "appNumber", "bd"), "openWorkFlowUrl")
                .get("openWorkFlowUrl");
        assertTrue(link.startsWith("bizAction://currentPage?") && link.contains("gaiAction=openWorkFlow"), link);
        // This operation passes x through unchanged.
        assertEquals(Map.of("x", "hello"), run(16215, 16104, Map.of("x", "hello"), "x"));
    }
}
