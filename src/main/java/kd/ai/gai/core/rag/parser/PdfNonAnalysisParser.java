/*
 * Sends a PDF whose text cannot be extracted to a remote OCR service and returns without creating
 * any chunks. The call goes through DispatchServiceHelper to complexDocExtract. It passes the file
 * id as the task id, the file path, and a callback descriptor that names a service and method in
 * the ai/gai app.
 */
package kd.ai.gai.core.rag.parser;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.rag.chunk.ChunkInput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PdfNonAnalysisParser extends AbstractParser {

    private static Log LOGGER = LogFactory.getLog(PdfNonAnalysisParser.class);


    @Override
    public boolean opreate(ChunkInput file)  {

        long repositoryId = file.getRepositoryId();
        long fileId = file.getFileId();
        LOGGER.info("【知识库-文档处理】repoId:{}，fileId:{} ,path:{} ,OCR异步处理非可解析PDF，开始",repositoryId,fileId, file.getFilePath());


        //调用OCR异步
        String bizTaskId = file.getFileId()+"";
        String fileUrl = file.getFilePath();
        boolean extractTable = true;
        boolean extractImageInDoc = true;
        Map<String, String> bizCallBackInfo = new HashMap<>();
        bizCallBackInfo.put("bizCloudId","ai");
        bizCallBackInfo.put("bizAppId","gai");
        bizCallBackInfo.put("bizCallBackService","GaiRagCallBackService");
        bizCallBackInfo.put("bizCallBackMethod","ragOcrRagNotify");
        // These are positional arguments, so their order must match the remote method's
        // parameters. The response is only logged, and true is returned whatever it holds.
        Object[] params = {bizTaskId,fileUrl,extractTable,extractImageInDoc,bizCallBackInfo};
        Object response = DispatchServiceHelper.invokeBizService("ai",
                "cvp",
                "OcrService", "complexDocExtract", params);

        LOGGER.info("【知识库-文档处理】repoId:{}，fileId:{} ,OCR 异步接口返回结果:{}",repositoryId,fileId,JsonUtil.toJson(response));

        return true;
    }

}
