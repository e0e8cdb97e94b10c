/*
 * Runs OCR on an image for the bill_ocr action. It reads the file at "file_path" from the image
 * file service, encodes it as a PNG base64 data URI, and sends it with a fixed business object and
 * template number to the distinguishOcrImage method of the ai/cvp OcrService. The JSON reply is
 * mapped onto OcrResult. An error code of zero returns the result data, serialised again as JSON,
 * under "ocrData". Any other code raises a KDBizException built from the code and description. An
 * IOException while reading, or any other action name, also ends in a KDBizException.
 */
package kd.ai.gai.core.engine.sys.action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * description: ocr识别
 */
public class Ocr implements IGPTAction {
    private static final Log logger = LogFactory.getLog(Ocr.class);

    private static final String ocrAction = "bill_ocr";

    private static final String business_object = "gai_operation";

    private static final String OCR_IMAGE_PER = "data:image/png;base64,";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> fileInfo) {
        logger.info(String.format("bill_ocr,当前预置操作：%s", action));
        // Action names are compared ignoring case, so "BILL_OCR" also matches.
        if (ocrAction.equalsIgnoreCase(action)) {
            Map<String, String> orcResult = new HashMap<>(1);
            String filePath = fileInfo.get("file_path");
            // 执行OCR识别操作
            FileService imageFileService = FileServiceFactory.getImageFileService();
            // try-with-resources closes the image stream whether the service call returns or
            // throws.
            try (InputStream in = imageFileService.getInputStream(filePath)) {
                String templateNumber = "OPM-GeneralTablePreset";
                String imageData = getImageBase64ByIO(in);
                String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                        "distinguishOcrImage", new Object[]{business_object, templateNumber, imageData});
                OcrResult result = SerializationUtils.fromJsonString(resultStr, OcrResult.class);
                int errCode = result.getErrorCode();
                // Zero is the only success code; the data object is returned as a JSON string
                // because the output map holds only strings.
                if (0 == errCode) {
                    orcResult.put("ocrData", SerializationUtils.toJsonString(result.getData()));
                } else {
                    throw new KDBizException(GaiExceptionUtil.buildCvpErr(errCode, result.getDescription()));
                }
                return orcResult;
            } catch (IOException e) {
                logger.error(String.format("bill_ocr,识别异常：%s", e.getMessage()), e);
                throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.OCR_MSERVICE_ERROR));
            }
        }
        // Reached only when the action is not bill_ocr.
        logger.error(String.format("bill_ocr,调用操作有误：%s", GaiErrorCode.OCR_OPREATE_ERROR.getMsg()));
        throw new KDBizException(GaiExceptionUtil.buildErr(GaiErrorCode.OCR_OPREATE_ERROR));
    }


    /**
     * 将IO流转成base64
     */
    private String getImageBase64ByIO(InputStream in) throws IOException {
        // Copies the stream in 1024-byte reads until read returns -1, then base64-encodes all the
        // bytes and adds the PNG data-URI prefix, whatever the actual image format.
        try (ByteArrayOutputStream ba = new ByteArrayOutputStream()) {
            byte[] bs = new byte[1024];
            int len;
            while ((len = in.read(bs)) != -1) {
                ba.write(bs, 0, len);
            }
            Base64.Encoder encoder = Base64.getEncoder();
            byte[] imgByte = encoder.encode(ba.toByteArray());
            // Base64 output is plain ASCII, so decoding it as UTF-8 loses nothing.
            return OCR_IMAGE_PER + new String(imgByte, "UTF-8");
        }
    }

    /**
     * Matches the JSON reply of the OCR service; invokeAction reads only errorCode, description
     * and data.
     */
    static class OcrResult {
        private String requestId;
        private int errorCode;
        private String description;
        private Object data;

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

    }

}
