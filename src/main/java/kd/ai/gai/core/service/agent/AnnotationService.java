/*
 * Turns chat message text carrying bracketed tags such as [gaiimg]id[/gaiimg] into annotation
 * objects. It also strips tags, lists them, reads the [gaimsgconfig] JSON block and adds session
 * parameters to iframe tags. parseMessageAnnotations scans the text once with a back-referenced
 * regex and builds URL, iframe and form annotations at once. For image, file and repository tags
 * it only gathers numeric ids, so each kind is looked up in one batch call afterwards.
 * showFormByAnnotation later takes a FormAnnotation and opens a filtered list dialog in a form
 * view. All members are static and keep no state besides the logger.
 */
package kd.ai.gai.core.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.GaiMsgConfig;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FileAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.IframeAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ImgAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ImgUrlAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.RepoDocAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.UrlAnnotation;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.enuz.agent.GaiTagEnum;
import kd.ai.gai.core.service.FilePreviewService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.EntityUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class AnnotationService {

    private static final Log log = LogFactory.getLog(AnnotationService.class);

    /**
     * 清理掉所有标签对，比如[gaimsgconfig]....[/gaimsgconfig]
     */
    public static String clearTags(String contentTag) {
        // The opening and closing names are not compared, so text runs from any [word] to the
        // nearest [/word]. Since '.' does not match line breaks, a pair split across lines is
        // kept. Example: "a[x]1[/y]b" becomes "ab".
        String regex = "\\[\\w+].*?\\[/\\w+]";
        return contentTag.replaceAll(regex, "");
    }

    /**
     * 解析[gaimsgconfig]标签内容为GaiMsgConfig对象
     */
    public static GaiMsgConfig parseGaiMsgConfig(String contentTag) {
        // Stays null for empty input, for text without a block, or for content that is not valid
        // JSON after unescaping, so callers must handle null.
        GaiMsgConfig gaiMsgConfig = null;
        if (StringUtils.isNotEmpty(contentTag)) {
            String patternString = "\\[gaimsgconfig\\](.*?)\\[/gaimsgconfig\\]";
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(contentTag);
            // Only the first block is read; later [gaimsgconfig] blocks are ignored.
            if (matcher.find()) {
                String str = matcher.group(1);
                // Content may carry JSON string escapes such as \"; unescaping turns it back into
                // raw JSON before validation and parsing.
                str = StringEscapeUtils.unescapeJson(str);
                if (StringUtils.isNotEmpty(str) && StrUtils.isValidJson(str)) {
                    gaiMsgConfig = JSONObject.parseObject(str, GaiMsgConfig.class);
                }
            }
        }
        return gaiMsgConfig;
    }

    /**
     * 从contentTag中解析出所有的标签对，比如[gaiimg]....[/gaiimg]或[gaifile]...[/gaifile]
     */
    public static List<String> parseTagAndContentList(String contentTag) {
        List<String> gaitagAndContentList = new ArrayList<>();
        if (StringUtils.isNotEmpty(contentTag)) {
            //\\[: 左方括号
            //(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform): 分组1: 标签名
            //\\]: 右方括号
            //(.*?): 分组2: 标签内容
            //\\[/\\1]:  [/标签名]
            String regex = "\\[(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);
            // The back-reference \1 forces the closing name to equal the opening one, so
            // [gaiimg]1[/gaifile] is skipped. Each pair is rebuilt from its groups, which gives
            // the same text as was matched.
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                gaitagAndContentList.add(String.format("[%s]%s[/%s]", tag, tagContent, tag));
            }
        }
        return gaitagAndContentList;
    }

    /**
     * [gaiiframe]标签中统一加gaiChatSessionId和gaiSessionId参数，如果没有就补充一下
     */
    public static String parseTagAndAppendChatSessionId(String contentTag, String chatSessionId, Long sessionId) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isNotEmpty(contentTag)) {
            //\\[: 左方括号
            //(gaiiframe): 分组1: 标签名
            //\\]: 右方括号
            //(.*?): 分组2: 标签内容
            //\\[/\\1]:  [/标签名]
            String regex = "\\[(gaiiframe)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);
            // The matcher runs over the original text while contentTag is rewritten, so each
            // replacement searches for the old pair. Identical pairs are all replaced by the first
            // call, and later calls find nothing.
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                String newTagContent = tagContent;
                //[gaiiframe]标签中统一加：gaiChatSessionId参数
                if (!StringUtils.contains(newTagContent, "gaiChatSessionId")) {
                    // Example with chatSessionId c1 and sessionId 5: '/p?a=1' becomes
                    // '/p?a=1&gaiChatSessionId=c1&gaiSessionId=5', and '/p' becomes
                    // '/p?gaiChatSessionId=c1&gaiSessionId=5'. A null argument is written as the
                    // text null.
                    if (StringUtils.contains(newTagContent, "?")) {
                        newTagContent = String.format("%s&%s=%s&%s=%s", newTagContent, "gaiChatSessionId", chatSessionId, "gaiSessionId", sessionId);
                    } else {
                        newTagContent = String.format("%s?%s=%s&%s=%s", newTagContent, "gaiChatSessionId", chatSessionId, "gaiSessionId", sessionId);
                    }
                    contentTag = StringUtils.replace(contentTag, String.format("[%s]%s[/%s]", tag, tagContent, tag), String.format("[%s]%s[/%s]", tag, newTagContent, tag));
                }
            }
        }
        return contentTag;
    }

    /**
     * 解析contentTag中的注解标签，转换为注解对象
     */
    public static List<BaseAnnotation> parseMessageAnnotations(String contentTag) {
        // Empty or null input gives an empty list, and no lookup is made.
        List<BaseAnnotation> annotations = new ArrayList<>();
        if (StringUtils.isNotEmpty(contentTag)) {
            //\\[: 左方括号
            //(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform): 分组1: 标签名
            //\\]: 右方括号
            //(.*?): 分组2: 标签内容
            //\\[/\\1]:  [/标签名]
            String regex = "\\[(gaimsgconfig|gaitag|gaiimg|gaiimgurl|gaifile|gaiurl|gaiiframe|gairepodoc|gaiform)](.*?)\\[/\\1]";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentTag);
            List<Long> gaiimgFileIdList = new ArrayList<>();
            List<Long> gaifileIdList = new ArrayList<>();
            List<Long> gairepodocFileIdList = new ArrayList<>();

            // Inline kinds add annotations as they are met, while id-based kinds only collect ids
            // here. The final list therefore holds inline annotations in text order, followed by
            // files, images, then repository documents.
            while (matcher.find()) {
                String tag = matcher.group(1);
                String tagContent = matcher.group(2);
                // valueOf needs the enum constants spelled exactly like the regex alternatives.
                // gaimsgconfig and gaitag match but have no case below, so they yield no
                // annotation.
                GaiTagEnum gaiTagEnum = GaiTagEnum.valueOf(tag);

                switch (gaiTagEnum) {
                    case gaiimg:
                        // Content must be a plain decimal id; anything else makes Long.parseLong
                        // throw NumberFormatException and the whole parse fails.
                        gaiimgFileIdList.add(Long.parseLong(tagContent));
                        break;
                    case gaifile:
                        gaifileIdList.add(Long.parseLong(tagContent));
                        break;
                    case gairepodoc:
                        gairepodocFileIdList.add(Long.parseLong(tagContent));
                        break;
                    case gaiimgurl:
                        parseImgUrl(annotations, tagContent);
                        break;
                    case gaiurl:
                        parseUrl(annotations, tagContent);
                        break;
                    case gaiiframe:
                        parseIframe(annotations, tagContent);
                        break;
                    case gaiform:
                        parseForm(annotations, tagContent);
                        break;
                }
            }
            //解析附件
            parseFile(annotations, gaifileIdList);
            //解析图片
            parseImg(annotations, gaiimgFileIdList);
            //解析知识库文档或文件
            parseRepoDoc(annotations, gairepodocFileIdList);
        }
        return annotations;
    }

    //对应于[gairepodoc]标签，解析为注解对象
    private static void parseRepoDoc(List<BaseAnnotation> annotations, List<Long> fileIdList) {
        //查询文件信息
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByFileIds(fileIdList);
        if (CollectionUtils.isNotEmpty(repoFileVOList)) {
            // Collectors.toMap throws IllegalStateException if the lookup returns two entries with
            // the same file id.
            Map<Long, RepoFileVO> repoFileVOMap = repoFileVOList.stream().collect(Collectors.toMap(RepoFileVO::getFileId, repoFile -> repoFile));
            // Iterating the ids, not the lookup result, keeps annotations in tag order. Ids the
            // lookup did not return are skipped, and a repeated id yields a repeated annotation.
            for (Long fileId : fileIdList) {
                RepoFileVO repoFileVO = repoFileVOMap.get(fileId);
                if (repoFileVO == null) {
                    continue;
                }
                ContextData.Item item;
                log.info("查询到文件({}):{}.", fileId, JSON.toJSON(repoFileVO));
                //记录出现顺序
                int order = fileIdList.indexOf(fileId) + 1;
                // The doc and code sources get a preview URL built from the stored path, plus the
                // file name. Any other source uses the stored URL and title.
                if ("doc".equals(repoFileVO.getSource())) {
                    //来源为doc的文件
                    String fileName = repoFileVO.getName();
                    String previewPath = FilePreviewService.getPreviewUrl(repoFileVO.getPath());
                    item = new ContextData.Item(AttType.document, fileName, previewPath, order);
                } else if ("code".equals(repoFileVO.getSource())) {
                    //来源为代码库的文件
                    String fileName = repoFileVO.getName();
                    String previewPath = FilePreviewService.getPreviewUrl(repoFileVO.getPath());
                    item = new ContextData.Item(AttType.code, fileName, previewPath, order);
                } else {
                    // 其他来源的文件，使用url，{domainContextUrl}占位符替换为实际地址
                    String url = repoFileVO.getUrl();
                    // Only a leading placeholder is replaced, with the current domain context URL;
                    // other URLs pass through unchanged.
                    boolean isNextCloud = url.startsWith("{domainContextUrl}");
                    if (isNextCloud) {
                        String domainContextUrl = UrlService.getDomainContextUrl();
                        url = url.replaceFirst("\\{domainContextUrl\\}", domainContextUrl);
                    }
                    item = new ContextData.Item(AttType.knowledge, repoFileVO.getTitle(), url, order);
                }
                if (item != null) {
                    // Copies the item's fields into the annotation; type holds the AttType name,
                    // such as document, code or knowledge.
                    RepoDocAnnotation repoDocAnnotation = new RepoDocAnnotation();
                    repoDocAnnotation.setGaitag(GaiTagEnum.gairepodoc.name());
                    repoDocAnnotation.setName(item.getName());
                    repoDocAnnotation.setOrder(item.getOrder());
                    repoDocAnnotation.setType(item.getType().name());
                    repoDocAnnotation.setContent(item.getContent());
                    repoDocAnnotation.setId(String.valueOf(fileId));
                    annotations.add(repoDocAnnotation);
                }
            }
        }
    }

    //对应于[gaiiframe]标签，解析为注解对象
    private static void parseIframe(List<BaseAnnotation> annotations, String tagContent) {
        IframeAnnotation iFrameAnnotation = new IframeAnnotation();
        iFrameAnnotation.setGaitag(GaiTagEnum.gaiiframe.name());
        iFrameAnnotation.setUrl(tagContent);
        annotations.add(iFrameAnnotation);
    }

    //对应于[gaiimgurl]标签，解析为注解对象
    private static void parseImgUrl(List<BaseAnnotation> annotations, String tagContent) {
        ImgUrlAnnotation imgUrlAnnotation = new ImgUrlAnnotation();
        imgUrlAnnotation.setGaitag(GaiTagEnum.gaiimgurl.name());
        imgUrlAnnotation.setUrl(tagContent);
        annotations.add(imgUrlAnnotation);
    }

    //对应于[gaiurl]标签，解析为注解对象
    private static void parseUrl(List<BaseAnnotation> annotations, String tagContent) {
        //tag_content内容如下示例
        //<urlname>链接名称</urlname>
        //<urlhref>链接地址</urlhref>

        //(?:<urlname>(.*?)</urlname>)?: 这是一个非捕获组，表示可以有0到1次的<urlname>标签，标签内的内容将被捕获到第一个分组
        //(.*?): 这是一个捕获组，表示<urlname>标签和</urlname>标签之间的内容，这里使用了非贪婪匹配（.*?）。
        //<urlhref>(.*?)</urlhref>: 这是一个捕获组，表示<urlhref>标签和</urlhref>标签之间的内容，同样采用了非贪婪匹配
        String urlRegex = "(?:<urlname>(.*?)</urlname>)?<urlhref>(.*?)</urlhref>";
        Pattern urlPattern = Pattern.compile(urlRegex);
        Matcher urlMatcher = urlPattern.matcher(tagContent);
        // Only the first href block counts, and without one nothing is added. The name group is
        // null when <urlname> is absent, e.g. '<urlhref>u</urlhref>' gives name null and href u.
        if (urlMatcher.find()) {
            String urlname = urlMatcher.group(1);
            String urlhref = urlMatcher.group(2);
            UrlAnnotation urlAnnotation = new UrlAnnotation();
            urlAnnotation.setGaitag(GaiTagEnum.gaiurl.name());
            urlAnnotation.setUrlname(urlname);
            urlAnnotation.setUrlhref(urlhref);
            annotations.add(urlAnnotation);
        }
    }

    /**
     * All four child elements must appear in this order, though other text may sit between them.
     * If any is missing the regex fails and no annotation is added. filters stays a raw JSON
     * string for showFormByAnnotation.
     */
    private static void parseForm(List<BaseAnnotation> annotations, String tagContent) {
        //tagContent: <formid>bos_list</formid><formname>表单名称</formname><billformid>单据标识</billformid><filters>{过滤条件json}</filters>
        String urlRegex = "<formid>(.*?)</formid>.*?<formname>(.*?)</formname>.*?<billformid>(.*?)</billformid>.*?<filters>(.*?)</filters>";
        Pattern urlPattern = Pattern.compile(urlRegex);
        Matcher urlMatcher = urlPattern.matcher(tagContent);
        if (urlMatcher.find()) {
            String formId = urlMatcher.group(1);
            String formName = urlMatcher.group(2);
            String billFormId = urlMatcher.group(3);
            String filters = urlMatcher.group(4);
            FormAnnotation formAnnotation = new FormAnnotation();
            formAnnotation.setGaitag(GaiTagEnum.gaiform.name());
            formAnnotation.setFormId(formId);
            formAnnotation.setFormName(formName);
            formAnnotation.setBillFormId(billFormId);
            formAnnotation.setFilters(filters);
            annotations.add(formAnnotation);
        }
    }

    //对应于[gaifile]标签，解析为注解对象
    private static void parseFile(List<BaseAnnotation> annotations, List<Long> fileIdList) {
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            // Annotations follow the order of the query result, not the tag order, and ids the
            // query does not return produce nothing.
            List<FileInfo> fileInfoLIst = FileService.queryFileList(fileIdList);
            if (CollectionUtils.isNotEmpty(fileInfoLIst)) {
                for (FileInfo fileInfo : fileInfoLIst) {
                    FileAnnotation fileAnnotation = new FileAnnotation();
                    fileAnnotation.setGaitag(GaiTagEnum.gaifile.name());
                    fileAnnotation.setFileType(fileInfo.getFileType());
                    fileAnnotation.setFileSize(fileInfo.getFileSize());
                    fileAnnotation.setFileUrl(fileInfo.getFileUrl());
                    fileAnnotation.setPreviewUrl(fileInfo.getPreviewUrl());
                    fileAnnotation.setName(fileInfo.getName());
                    fileAnnotation.setNumber(fileInfo.getNumber());
                    fileAnnotation.setId(StrUtils.longAsString(fileInfo.getId()));
                    annotations.add(fileAnnotation);
                }
            }
        }
    }

    //对应于[gaiimg]标签，解析为注解对象
    private static void parseImg(List<BaseAnnotation> annotations, List<Long> fileIdList) {
        if (CollectionUtils.isNotEmpty(fileIdList)) {
            // Same mapping as parseFile, differing only in the annotation class and tag name.
            List<FileInfo> fileInfoLIst = FileService.queryFileList(fileIdList);
            if (CollectionUtils.isNotEmpty(fileInfoLIst)) {
                for (FileInfo fileInfo : fileInfoLIst) {
                    ImgAnnotation imgAnnotation = new ImgAnnotation();
                    imgAnnotation.setGaitag(GaiTagEnum.gaiimg.name());
                    imgAnnotation.setFileType(fileInfo.getFileType());
                    imgAnnotation.setFileSize(fileInfo.getFileSize());
                    imgAnnotation.setFileUrl(fileInfo.getFileUrl());
                    imgAnnotation.setPreviewUrl(fileInfo.getPreviewUrl());
                    imgAnnotation.setName(fileInfo.getName());
                    imgAnnotation.setNumber(fileInfo.getNumber());
                    imgAnnotation.setId(StrUtils.longAsString(fileInfo.getId()));
                    annotations.add(imgAnnotation);
                }
            }
        }
    }

    /**
     * Only a formId of bos_list, compared ignoring case, opens anything. It opens a modal 1200x700
     * lookup list of the bill form, filtered by the annotation's JSON filter; any other formId
     * does nothing.
     */
    public static void showFormByAnnotation(IFormView formView, FormAnnotation formAnnotation) {
        String formId = formAnnotation.getFormId();

        if (StringUtils.equalsIgnoreCase(formId, "bos_list")) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(formAnnotation.getBillFormId());
            lsp.setFormId(formAnnotation.getFormId());
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            //设置弹窗大小
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("700px");
            inlineStyleCss.setWidth("1200px");
            lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            lsp.setLookUp(true);
            ListFilterParameter lfp = new ListFilterParameter();
            QFilter qFilter = null;
            try {
                // Conversion errors are logged with the stack and rethrown as KDBizException, so
                // the caller gets a business error and no dialog opens.
                qFilter = EntityUtils.transFilterJson2QFilter(formAnnotation.getBillFormId(), formAnnotation.getFilters());
            } catch (Exception e) {
                log.error("过滤条件转换异常:" + e.getMessage(), e);
                throw new KDBizException("过滤条件转换异常：" + e.getMessage());
            }
            lfp.setFilter(qFilter);
            lsp.setListFilterParameter(lfp);
            formView.showForm(lsp);
        }
    }
}
