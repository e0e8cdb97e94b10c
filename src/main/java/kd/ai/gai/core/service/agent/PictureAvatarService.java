/*
 * Resolves an agent's avatar image and copies it into the attachment file service, returning the
 * stored file's URL with the account id appended. getPictureByAgentName picks the system agent's
 * picture or a common default, prefixes the domain context URL and passes the result to the upload
 * method. That method reads the image over HTTP and stores it under a tenant-, account- and
 * date-based path.
 */
package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class PictureAvatarService {

    private final static Log log = LogFactory.getLog(PictureAvatarService.class);

    /**
     * An unknown agent name falls back to the common avatar path.
     */
    public static String getPictureByAgentName(String agentName) {
        SystemAgentEnum systemAgentEnum = SystemAgentEnum.fromAgentName(agentName);
        String picture = "/kingdee/gai/images/pc/agent/avatar/common_agent.png";
        if (systemAgentEnum != null) {
            picture = systemAgentEnum.getPicture();
        }
        String pictureUrl = getDomainContextUrl() + picture;
        return uploadPresetPicture2ImageServer(pictureUrl);
    }

    public static String getDomainContextUrl() {
        String host = UrlService.getDomainContextUrl();
        if (StringUtils.endsWithIgnoreCase(host, "/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }


    /**
     * 将预置的助手头像上传包图片服务器
     */
    public static String uploadPresetPicture2ImageServer(String pictureUrl) {
        String pic = null;
        try {
            String host = getDomainContextUrl();
            // Relative paths are made absolute; URLs already starting with "http" are used
            // unchanged.
            if (!StringUtils.startsWithIgnoreCase(pictureUrl, "http")) {
                pictureUrl = String.format("%s%s", host, pictureUrl);
            }
            InputStream inputStream = new URL(pictureUrl).openStream();
            RequestContext rc = RequestContext.get();
            // Taking the host off leaves the path, e.g.
            // "/kingdee/gai/images/pc/agent/avatar/common_agent.png", whose last segment
            // "common_agent.png" becomes the file name.
            pictureUrl = pictureUrl.replace(host, "");
            kd.bos.fileservice.FileService imageFileService = FileServiceFactory.getAttachmentFileService();
            String fileName = pictureUrl.substring(pictureUrl.lastIndexOf('/') + 1);
            String month = DateFormatUtils.format(KDDateUtils.now(), "yyyyMM");
            String day = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            // The stored path is "/tenant/account/yyyyMM/yyyyMMdd/gai/formId/images" followed by
            // the original path.
            String path = String.format("/%s/%s/%s/%s/gai/%s/images%s",
                    rc.getTenantId(), rc.getAccountId(), month, day, GaiFormIdEnum.GAI_AGENT.getId(), pictureUrl);
            FileItem fileItem = new FileItem(fileName, path, inputStream);
            pictureUrl = imageFileService.upload(fileItem);
            pic = String.format("%s%s%s", pictureUrl, "?kdcdc=", rc.getAccountId());
        } catch (IOException e) {
            log.error("error:" + e.getMessage(), e);
        }
        return pic;
    }
}
