/*
 * Checks how AnnotationService turns bracket tags in a message into annotation objects, and how a
 * form annotation opens a list on a form view. RecordingFormView keeps each form it is asked to
 * show, so tests read from it what was opened. The tag test stores a small file first so that its
 * id can go in a gaifile tag.
 */
package kd.ai.gai.core.service.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.HostTestSupport;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.annotations.BaseAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FileAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.IframeAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.ImgUrlAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.RepoDocAnnotation;
import kd.ai.gai.core.domain.dto.agent.annotations.UrlAnnotation;
import kd.bos.exception.KDBizException;
import kd.bos.form.RecordingFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

class AnnotationServiceTest {

    /**
     * Message form tag with the form id and the filters JSON left as format slots; the bill form
     * id is er_bill.
     */
    private static final String FORM = "[gaiform]<formid>%s</formid><formname>Bills</formname><billformid>er_bill</billformid>"
            + "<filters>%s</filters>[/gaiform]";

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
    }

    @Test
    void formAnnotationOfAMessageOpensItsFilteredListAsAModalLookup() {
        String message = "Your bills: " + String.format(FORM, "bos_list", "[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":\"ER-%\"}]");
        FormAnnotation form = (FormAnnotation) AnnotationService.parseMessageAnnotations(message).get(0);
        RecordingFormView view = new RecordingFormView("assistant-page");
        AnnotationService.showFormByAnnotation(view, form);
        // The list is opened for the bill form id, modal and as a lookup, with the tag's filter
        // applied.
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("er_bill", shown.getBillFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertTrue(shown.isLookUp());
        // The like condition from the filters JSON comes through as a plain billno filter.
        assertEquals("billno like ER-%", shown.getListFilterParameter().getFilter().toString());
    }

    @Test
    void otherFormsOpenNothingAndABadFilterIsRefused() {
        RecordingFormView view = new RecordingFormView("assistant-page");
        // A bos_card form id opens nothing.
        AnnotationService.showFormByAnnotation(view, form(String.format(FORM, "bos_card", "[]")));
        assertTrue(view.getShownForms().isEmpty());
        // Filters that are not a JSON array are refused with KDBizException.
        assertThrows(KDBizException.class, () -> AnnotationService.showFormByAnnotation(view, form(String.format(FORM, "bos_list", "billno = 1"))));
    }

    @Test
    void eachTagTypeGivesItsAnnotation() {
        FileInfo info = new FileInfo();
        info.setName("policy.docx");
        info.setFileType("application/msword");
        info.setFileSize(3L);
        info.setInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // A three-byte file is saved so that a real id can go in the gaifile tag.
        long fileId = FileService.save(info).getId();
        // Eleven tags in all. Annotations come back in message order, and the trailing
        // gaimsgconfig, gaitag and href-less gaiurl add none.
        List<BaseAnnotation> annotations = AnnotationService.parseMessageAnnotations(
                "[gaiurl]<urlhref>https://a/b</urlhref>[/gaiurl] [gaiurl]<urlname>R</urlname><urlhref>https://a/r</urlhref>[/gaiurl]"
                        + " [gaiimgurl]https://a/c.png[/gaiimgurl] [gaiiframe]https://a/d[/gaiiframe]"
                        + " [gaifile]" + fileId + "[/gaifile] [gairepodoc]19112[/gairepodoc] [gairepodoc]19111[/gairepodoc]"
                        + " [gairepodoc]19999[/gairepodoc]"
                        + " [gaimsgconfig]{\"needPushMsg\":false}[/gaimsgconfig] [gaitag]0[/gaitag] [gaiurl]no href[/gaiurl]");
        // a document without a record (19999) is left out
        assertEquals(7, annotations.size());
        // The first url tag has only an href, so its name is null.
        assertNull(((UrlAnnotation) annotations.get(0)).getUrlname());
        assertEquals("https://a/r", ((UrlAnnotation) annotations.get(1)).getUrlhref());
        assertEquals("https://a/c.png", ((ImgUrlAnnotation) annotations.get(2)).getUrl());
        assertEquals("https://a/d", ((IframeAnnotation) annotations.get(3)).getUrl());
        FileAnnotation file = (FileAnnotation) annotations.get(4);
        assertEquals("policy.docx", file.getName());
        // The file's url carries its id and name as path segments.
        assertTrue(file.getFileUrl().contains("/" + fileId + "/policy.docx?"));
        RepoDocAnnotation community = (RepoDocAnnotation) annotations.get(5);
        // 19112 resolves to a community knowledge entry whose content is its community url, at
        // order 1.
        assertEquals("knowledge", community.getType());
        assertEquals("How do I claim a taxi?", community.getName());
        assertEquals("http://127.0.0.1:8080/ierp/community/faq/12", community.getContent());
        assertEquals(1, community.getOrder());
        RepoDocAnnotation doc = (RepoDocAnnotation) annotations.get(6);
        // 19111 is a document whose content is a preview link with its storage path url-encoded.
        assertEquals("document", doc.getType());
        assertTrue(doc.getContent().endsWith("/attachment/preview.do?path=tenant%2F1%2Frepo%2F19101%2Fexpense-policy.pdf"));
    }

    private static FormAnnotation form(String tag) {
        // Parses a single tag and casts the first annotation it gives.
        return (FormAnnotation) AnnotationService.parseMessageAnnotations(tag).get(0);
    }
}
