/*
 * Parses a multipart/form-data body held in a String by handing it to commons-fileupload as an
 * UploadContext. The constructor does all the work: it reads the boundary from the first line, and
 * FileUpload splits the parts through getContentType and getInputStream. Each part is then stored
 * as a FormDataEntity, with text fields decoded as UTF-8 strings and file parts kept as streams.
 */
package kd.ai.gai.core.agent.tool.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.agent.tool.model.FormDataEntity;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class MultiPartStringParser implements UploadContext {
    private String postBody;
    private String boundary;
    private Map<String, FormDataEntity> parameters;

    public MultiPartStringParser(String postBody) throws Exception {
        this.parameters = new HashMap<>();
        this.postBody = postBody;
        // The first line must be "--" followed by the boundary, so "--abc\r\n" gives "abc" once
        // trim removes the "\r"; a body with no '\n' makes substring throw.
        boundary = postBody.substring(2, postBody.indexOf('\n')).trim();
        FileItemFactory factory = new DiskFileItemFactory();
        FileUpload upload = new FileUpload(factory);
        // parseRequest calls back into this object for the content type, encoding and stream, and
        // these read boundary and postBody, so both must be set before this call.
        List<FileItem> fileItems = upload.parseRequest(this);

        for (FileItem fileItem : fileItems) {
            if (fileItem.isFormField()) {
                FormDataEntity entity = new FormDataEntity(fileItem.getFieldName(), fileItem.getString(getCharacterEncoding()), FormDataEntity.FormType.STRING);
                // Parts are keyed by field name, so a repeated field keeps only its last part.
                parameters.put(fileItem.getFieldName(), entity);
            } else {
                // The real file name is not available here, so a temporary name is used
                String tmpName = String.format("tmp_%s", System.currentTimeMillis());
                FormDataEntity entity=new FormDataEntity(fileItem.getFieldName(),fileItem.getInputStream(),tmpName, FormDataEntity.FormType.FILE);
                parameters.put(fileItem.getFieldName(), entity);
            }
        }
    }

    public Map<String,FormDataEntity> getParameters() {
        return parameters;
    }

    @Override
    public String getCharacterEncoding() {
        return "UTF-8";
    }

    @Deprecated
    @Override
    public int getContentLength() {
        // -1 reports the length as unknown.
        return -1;
    }

    @Override
    public String getContentType() {
        return "multipart/form-data, boundary=" + boundary;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Encoded as UTF-8 to match getCharacterEncoding.
        return new ByteArrayInputStream(postBody.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public long contentLength() {
        return postBody.length();
    }
}
