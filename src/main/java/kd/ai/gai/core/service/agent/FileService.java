/*
 * Stores an uploaded file as a gai_file record, pushes its bytes to the attachment file service,
 * and reads records back with download and preview URLs signed for the current session. save
 * builds and saves the record, calls upload to store the bytes and register them on the record's
 * attachment panel, then re-reads the record through queryFileUrl. queryFileList and queryFileUrl
 * map rows the same way and pass each URL through encryptHttpUrlSession. Org, tenant, account,
 * user and session values all come from the current RequestContext, so these methods need a
 * request context to be present.
 */
package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.GuestUtiils;
import kd.bos.session.SessionManager;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 文件服务
 */
public class FileService {
    private static final Log log = LogFactory.getLog(FileService.class);
    /**
     * Attachment panel key used when looking attachments up; upload registers files under the same
     * literal, so the two must stay equal or queries find no URL.
     */
    private static final String KEY_ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Entity number of the file record that save creates and both query methods read.
     */
    private static final String KEY_ENTITY = "gai_file";


    /**
     * Returns null if upload fails or an IOException is raised. Otherwise it returns the record as
     * re-read from the database, with signed URLs, not the object passed in.
     */
    public static FileInfo save(FileInfo fileInfo) {
        String fileName = fileInfo.getName();
        Long fileSize = fileInfo.getFileSize();
        String source = fileInfo.getSource();
        Long sourceId = fileInfo.getSourceId();
        String fileType = fileInfo.getFileType();
        String description = fileInfo.getDescription();
        String purpose = fileInfo.getPurpose();
        String fileUrl = fileInfo.getFileUrl();
        RequestContext rc = RequestContext.get();
        // The one org id fills org, createorg and useorg and is also passed to the base-data
        // handler after saving.
        long orgId = rc.getOrgId();
        DynamicObject attachmentDo = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITY);
        // The code rule is evaluated on the new, still empty object so that the record gets a
        // number before any field is set.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(attachmentDo.getDataEntityType().getName(), attachmentDo, null);
        String number = CodeRuleServiceHelper.getNumber(codeRule, attachmentDo);
        // The id is generated up front because it is reused as masterid and later serves as the
        // primary key that the attachment is bound to.
        long id = ID.genLongId();
        attachmentDo.set("id", id);
        attachmentDo.set("number", number);
        attachmentDo.set("name", fileName);
        attachmentDo.set("enable", EnableEnum.YES.getKeyStr());
        attachmentDo.set("filetype", fileType);
        attachmentDo.set("filesize", fileSize);
        attachmentDo.set("purpose", purpose);
        attachmentDo.set("source", source);
        attachmentDo.set("sourceid", sourceId);
        attachmentDo.set("org", orgId);
        attachmentDo.set("createorg", orgId);
        attachmentDo.set("useorg", orgId);
        attachmentDo.set("ctrlstrategy", "5");
        attachmentDo.set("creator", UserServiceHelper.getCurrentUser("id"));
        attachmentDo.set("masterid", id);
        InputStream in = null;
        try {
            in = fileInfo.getInputStream();
            // A non-empty fileUrl takes precedence over the stream on fileInfo; the bytes are then
            // read from the temp-file cache entry with that key.
            if (fileUrl != null && fileUrl.length() > 0) {
                // file url
                if (in != null) {
                    // The caller's stream is closed here because the finally block only closes
                    // whichever stream ends up in in.
                    safeClose(in);
                }
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
            }
            // The stream is touched before anything is saved, so an IOException from it returns
            // null while no record exists yet.
            in.available();
            attachmentDo.set("filesize", fileSize);
            // 保存
            SaveServiceHelper.save(new DynamicObject[]{attachmentDo});
            BaseDataServiceHelper.baseDataAddnewHandler(attachmentDo, orgId);
            // 上传
            boolean uploadSuccess = upload(attachmentDo, in, fileSize, fileName, description);
            // On a failed upload the method returns null, but the record saved above is not
            // removed here.
            if (!uploadSuccess) {
                return null;
            }
            // 附件数据库
            fileInfo = queryFileUrl(id);

        } catch (IOException e) {
            log.error("error:" + e.getMessage(), e);
            return null;
        } finally {
            // Runs on every exit, including the early null returns, so the stream that was
            // actually used is always released.
            if (in != null) {
                safeClose(in);
            }
        }
        // Holds the re-read record from queryFileUrl, or null if that query found no row.
        return fileInfo;
    }

    /**
     * Closes the stream if it is non-null and swallows any IOException, so cleanup never replaces
     * the caller's result with an exception.
     */
    public static void safeClose(InputStream fis) {
        if (fis != null)
            try {
                fis.close();
            } catch (IOException e) {
                //ignore
            }
    }

    /**
     * 加密下载地址
     */
    private static String encryptHttpUrlSession(String url, int timeOut) {
        // Appends query parameters to url: a Base64 token built from the guest session id and the
        // current millisecond time, the CSRF token of the global session, and the account id. For
        // example, session "abc" at time 123 gives the value "abc~~123" before encoding.
        RequestContext rc = RequestContext.get();
        String visitorSessionid = GuestUtiils.getGuestUserSessionId();
        // 访客sessionid~~timestamp（BASE64编码）

        String value = visitorSessionid + "~~" + System.currentTimeMillis();
        String encodeValue;
        Base64.Encoder encoder = Base64.getEncoder();
        try {
            encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
            StringBuilder addition = new StringBuilder();
            // The separator placed before the first added parameter comes from RevProxyUtil for
            // this url. The later parameters are then added with "&".
            addition.append(url).append(RevProxyUtil.getHttpParamCollectFlag(url));
            // URL-encoding is required because Base64 output can contain "+", "/" and "=".
            addition.append("kdedcba").append("=").append(URLEncoder.encode(encodeValue, "UTF-8"));
            String csrfTokenValue = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
            addition.append(String.format("&kd_cs_ticket=%s", csrfTokenValue));
            addition.append(String.format("&kdcdc=%s", rc.getAccountId()));
            return addition.toString();
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported as unsupported, the plain url is returned without any of the
            // added parameters.
            return url;
        }
    }

    /**
     * Returns null only when the query itself yields null. Ids with no record are skipped, so the
     * list can be shorter than fileIdList and does not follow its order. Attachments are looked up
     * once per row.
     */
    public static List<FileInfo> queryFileList(List<Long> fileIdList) {
        List<FileInfo> fileInfos = null;

        QFilter qFilter = new QFilter("id", "in", fileIdList);
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,number,filesize,filetype,purpose";
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query(KEY_ENTITY, selectFields, qFilters);
        if (dynamicObjects == null) {
            return fileInfos;
        }
        fileInfos = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            FileInfo fileInfo = new FileInfo();
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            Long fileSize = dynamicObject.getLong("filesize");
            String fileType = dynamicObject.getString("filetype");
            Long fileId = dynamicObject.getLong("id");
            // Only the first attachment on the panel is used; a record with none gets null for
            // both URLs.
            List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(KEY_ENTITY, fileId, KEY_ATTACHMENTPANELAP, false);
            String previewUrl = null;
            String url = null;
            if (list.size() > 0) {
                url = (String) list.get(0).get("url");
                url = encryptHttpUrlSession(url, 7200);
                // Only these five MIME types get the panel's preview URL; any other type keeps
                // previewUrl null.
                if ("image/jpeg".equals(fileType) || "image/png".equals(fileType)
                        || "application/pdf".equals(fileType)
                        || "text/plain".equals(fileType)
                        || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(fileType)) {

                    previewUrl = (String) list.get(0).get("previewurl");
                    if (previewUrl != null) {
                        previewUrl = encryptHttpUrlSession(previewUrl, 7200);
                    }
                }
            }
            fileInfo.setId(fileId);
            fileInfo.setName(name);
            fileInfo.setFileType(fileType);
            // Falls back to the download URL, so a zip file or any type without a preview gets the
            // same value in both fields.
            fileInfo.setPreviewUrl(previewUrl == null ? url : previewUrl);
            fileInfo.setFileUrl(url);
            fileInfo.setFileSize(fileSize);
            fileInfo.setNumber(number);
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    /**
     * Single-id version of the row mapping in queryFileList; returns null when no record matches
     * fileId.
     */
    public static FileInfo queryFileUrl(Long fileId) {
        FileInfo fileInfo = null;

        QFilter qFilter = new QFilter("id", "=", fileId);
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,number,filesize,filetype,purpose";
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne(KEY_ENTITY, selectFields, qFilters);
        if (dynamicObject == null) {
            return fileInfo;
        }
        fileInfo = new FileInfo();
        String name = dynamicObject.getString("name");
        String number = dynamicObject.getString("number");
        Long fileSize = dynamicObject.getLong("filesize");
        String fileType = dynamicObject.getString("filetype");
        // Without an attachment, url and previewUrl both stay null, and the returned FileInfo
        // carries only the record fields.
        List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments(KEY_ENTITY, fileId, KEY_ATTACHMENTPANELAP, false);
        String previewUrl = null;
        String url = null;
        if (list.size() > 0) {
            url = (String) list.get(0).get("url");
            url = encryptHttpUrlSession(url, 7200);
            // The same five MIME types as in queryFileList decide whether a preview URL is signed.
            if ("image/jpeg".equals(fileType) || "image/png".equals(fileType)
                    || "application/pdf".equals(fileType)
                    || "text/plain".equals(fileType)
                    || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(fileType)) {
                previewUrl = (String) list.get(0).get("previewurl");
                if (previewUrl != null) {
                    previewUrl = encryptHttpUrlSession(previewUrl, 7200);
                }
            }
        }
        fileInfo.setId(fileId);
        fileInfo.setName(name);
        fileInfo.setFileType(fileType);
        fileInfo.setPreviewUrl(previewUrl == null ? url : previewUrl);
        fileInfo.setFileUrl(url);
        fileInfo.setFileSize(fileSize);
        fileInfo.setNumber(number);
        return fileInfo;
    }

    /**
     * Stores the bytes and then registers their metadata on the record's attachment panel. Any
     * exception from either step is logged and turned into false rather than thrown.
     */
    private static boolean upload(DynamicObject attachmentDo, InputStream inputStream, Long size, String fileName, String desc) {
        RequestContext rc = RequestContext.get();
        boolean uploadSuccess = false;
        try {
            String today = DateFormatUtils.format(KDDateUtils.now(), "yyyyMMdd");
            // The path is tenant/account/yyyyMMdd/primary key/file name. The primary key keeps
            // files with the same name on the same day apart, for example
            // "t/a/<day>/42/report.pdf" versus "t/a/<day>/43/report.pdf".
            String uploadPath = String.format("%s/%s/%s/%s/%s", rc.getTenantId(), rc.getAccountId(), today, attachmentDo.getPkValue(), fileName);
            kd.bos.fileservice.FileService fs = FileServiceFactory.getAttachmentFileService();
            FileItem fi = new FileItem(fileName, uploadPath, inputStream);
            fs.upload(fi);
            Map<String, Object> uploadFileMap = new HashMap<>();
            uploadFileMap.put("entityNum", attachmentDo.getDynamicObjectType().getName());
            uploadFileMap.put("billPkId", attachmentDo.get("id"));
            // lastModified is the current time in epoch milliseconds, not a time taken from the
            // file.
            uploadFileMap.put("lastModified", KDDateUtils.now().getTime());

            uploadFileMap.put("name", fileName);
            uploadFileMap.put("url", uploadPath);
            uploadFileMap.put("size", size);
            uploadFileMap.put("description", desc);
            uploadFileMap.put("status", "success");
            List<Map<String, Object>> attachments = new ArrayList<>();
            attachments.add(uploadFileMap);
            // Binds the metadata to the record's primary key under the panel key that the query
            // methods read.
            AttachmentServiceHelper.upload(attachmentDo.getDynamicObjectType().getName(), attachmentDo.getPkValue(), "attachmentpanelap", attachments);
            uploadSuccess = true;
        } catch (Exception e) {
            uploadSuccess = false;
            log.error("error:" + e.getMessage(), e);
        }
        return uploadSuccess;
    }
}
