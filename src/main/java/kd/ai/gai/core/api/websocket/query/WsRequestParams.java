/*
 * Envelope for WebSocket messages: a RequiredParams holding type, requestId and a captured request
 * context, plus an arbitrary business payload. The convenience constructors build RequiredParams
 * from the type and requestId and snapshot the current thread's RequestContext. They therefore
 * need a thread on which that context is set. isRequest and isResponse classify a message by its
 * type prefix. toJSONString serializes the whole envelope with fastjson.
 */
package kd.ai.gai.core.api.websocket.query;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

public class WsRequestParams {
	
	/**
	 * A type such as request.<name> marks the envelope as a request, and response.<name> marks it
	 * as a response.
	 */
	public static String REQUEST_PREFIX = "request.";
	
	public static String RESPONSE_PREFIX = "response.";
	
	/**
	 * 业务参数载体
	 */
	private Object bizParams;
	/**
	 * 任务开始所必要参数
	 */
	private RequiredParams requiredParams;
	
	public WsRequestParams() {
		super();
	}
	
	public WsRequestParams(RequiredParams requiredParams, Object bizParams) {
		super();
		this.requiredParams = requiredParams;
		this.bizParams = bizParams;
	}


	public WsRequestParams(String type, String requestId, Object bizParams) {
		RequiredParams requiredParams = new RequiredParams();
		requiredParams.setType(type);
		requiredParams.setRequestId(requestId);
		initGaiRequestContext(requiredParams);
		this.requiredParams = requiredParams;
		this.bizParams = bizParams;
	}
	
	/**
	 * This overload is chosen when the payload's static type is BaseResult. It stores the payload
	 * exactly as the Object overload does.
	 */
	public WsRequestParams(String type, String requestId, BaseResult baseResult) {
		RequiredParams requiredParams = new RequiredParams();
		requiredParams.setType(type);
		requiredParams.setRequestId(requestId);
		initGaiRequestContext(requiredParams);
		this.requiredParams = requiredParams;
		this.bizParams = baseResult;
	}

	private void initGaiRequestContext(RequiredParams requiredParams) {
		// The context is read from the calling thread and wrapped in a GaiRequestContext.
		RequestContext rc = RequestContext.get();
		GaiRequestContext gaiRequestContext = new GaiRequestContext(rc);
		requiredParams.setGaiRequestContext(gaiRequestContext);
	}
	
	public Object getBizParams() {
		return bizParams;
	}

	public void setBizParams(Object bizParams) {
		this.bizParams = bizParams;
	}
	
	public RequiredParams getRequiredParams() {
		return requiredParams;
	}

	public void setRequiredParams(RequiredParams requiredParams) {
		this.requiredParams = requiredParams;
	}
	
	public boolean isRequest() {
		// requiredParams must be set. StringUtils.startsWith returns false for a null type instead
		// of throwing.
		return StringUtils.startsWith(this.getRequiredParams().getType(), REQUEST_PREFIX);
	}
	
	public boolean isResponse() {
		return StringUtils.startsWith(this.getRequiredParams().getType(), RESPONSE_PREFIX);
	}
	
	public String toJSONString() {
		// WriteMapNullValue keeps null fields in the output, so unset bizParams or requiredParams
		// still appear as null.
		return JSONObject.toJSONString(this, SerializerFeature.WriteMapNullValue);
	}
}
