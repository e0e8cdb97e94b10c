/*
 * Holds the OCR text of a PDF as one entry per page, tied to a business task id. PageInfo pairs a
 * page number with that page's text.
 */
package kd.ai.gai.core.domain.dto;

import java.util.List;

// pdf ocr 识别内容实体
public class PdfOcrData {

	private Long bizTaskId;
	private List<PageInfo> pdfContents;

	public PdfOcrData() {

	}

	/**
	 * The page list is stored as passed, not copied, so later changes to it by the caller show up
	 * here.
	 */
	public PdfOcrData(Long bizTaskId, List<PageInfo> pdfContents) {
		this.bizTaskId = bizTaskId;
		this.pdfContents = pdfContents;
	}

	public Long getBizTaskId() {
		return bizTaskId;
	}

	public void setBizTaskId(Long bizTaskId) {
		this.bizTaskId = bizTaskId;
	}

	public List<PageInfo> getPdfContents() {
		return pdfContents;
	}

	public void setPdfContents(List<PageInfo> pdfContents) {
		this.pdfContents = pdfContents;
	}

	/**
	 * A static nested class, so a PageInfo can be created without a PdfOcrData. pageNum is
	 * whatever the producer assigns, with no check on order or duplicates.
	 */
	public static class PageInfo {

		private int pageNum;
		private String pageDocument;

		/**
		 * Leaves pageNum 0 and pageDocument null until the setters fill them.
		 */
		public PageInfo() {

		}

		public PageInfo(int pageNum, String pageDocument) {
			this.pageNum = pageNum;
			this.pageDocument = pageDocument;
		}

		public int getPageNum() {
			return pageNum;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public String getPageDocument() {
			return pageDocument;
		}

		public void setPageDocument(String pageDocument) {
			this.pageDocument = pageDocument;
		}
	}

}
