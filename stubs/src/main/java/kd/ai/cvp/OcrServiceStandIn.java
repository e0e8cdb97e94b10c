// Stand-in for the OCR service (app ai/cvp, service OcrService): not OCR; answers with what the image itself tells (format and size).
package kd.ai.cvp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import com.alibaba.fastjson.JSON;

public class OcrServiceStandIn {

    // imageData is a data URI "data:image/...;base64,...". Answers {requestId, errorCode, description, data}.
    public String distinguishOcrImage(String businessObject, String templateNumber, String imageData) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("requestId", UUID.randomUUID().toString());
        byte[] bytes = Base64.getDecoder().decode(imageData.substring(imageData.indexOf(',') + 1));
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                reply.put("errorCode", 1);
                reply.put("description", "not an image");
                return JSON.toJSONString(reply);
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            BufferedImage image = reader.read(0);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("template", templateNumber);
            data.put("format", reader.getFormatName().toLowerCase());
            data.put("width", image.getWidth());
            data.put("height", image.getHeight());
            data.put("bytes", bytes.length);
            reply.put("errorCode", 0);
            reply.put("description", "success");
            reply.put("data", data);
        }
        return JSON.toJSONString(reply);
    }
}
