package kd.ai.gai.core.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.exception.KDBizException;
import kd.bos.url.UrlService;

/**
 * 文件预览地址。
 */
public class FilePreviewService {

    private static final String PREVIEW_PATH = "/attachment/preview.do?path=";

    /**
     * The preview URL of a stored file: the domain context URL, the preview path and the
     * url-encoded file path. A null path is taken as empty.
     */
    public static String getPreviewUrl(String path) {
        try {
            return UrlService.getDomainContextUrl() + PREVIEW_PATH
                    + URLEncoder.encode(path == null ? "" : path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException("UTF-8 encoding not supported.");
        }
    }
}
