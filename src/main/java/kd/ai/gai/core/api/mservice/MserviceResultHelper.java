/*
 * Converts engine results and parsed LLM callback messages into the same response-map shape as
 * APIResultHelper, adding fields specific to those results. build(Result) copies the error code,
 * data and callback flag. build(Result2User) nests the task id and content in a data map.
 * buildCallMsg flattens a parsed message, converts its citations through KnowledgeCitationHelper
 * and generates a new requestId.
 */
package kd.ai.gai.core.api.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.api.APIResultHelper;
import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.message.llmcallback.LLMParsedMessage;
import kd.ai.gai.core.helper.KnowledgeCitationHelper;
import kd.bos.util.StringUtils;

public class MserviceResultHelper extends APIResultHelper{
	/**
	 * The private constructor leaves only the static builders usable.
	 */
	private MserviceResultHelper() {}
	
	public static Map<String, Object> build(String requestId, Result result) {
		Map<String, Object> resp = new HashMap<>(6);
		resp.put("requestId", requestId);
		resp.put("errCode", result.getErrorCode().getCode());
		resp.put("errMsg", result.getErrorCode().getMessage());
		resp.put("data", result.getData());
		resp.put("isCallback", result.isCallback());
		// Status is true only when the result's code equals the OK code, ignoring case.
		resp.put("status", GaiErrorCode.OK.getCode().equalsIgnoreCase(result.getErrorCode().getCode()));
		return resp;
	}
	
	public static Map<String, Object> build(String requestId, Result2User result) {
		Map<String, Object> resp = new HashMap<>(5);
		Map<String, Object> data = new HashMap<>(2);
		data.put("taskId", result.getTaskId());
		data.put("llmValue", result.getContent());
		resp.put("requestId", requestId);
		resp.put("errCode", result.getCode());
		resp.put("errMsg", result.getErrMsg());
		resp.put("data", data);
		resp.put("status", GaiErrorCode.OK.getCode().equalsIgnoreCase(result.getCode()));
		return resp;
	}
	
	public static Map<String, Object> buildCallMsg(LLMParsedMessage respMsg) {
		Map<String, Object> resp = new HashMap<>(5);
		Map<String, Object> data = new HashMap<>(8);
		data.put("taskId", respMsg.getTaskId());
		data.put("chatSessionId", respMsg.getChatSessionId());
		data.put("seqNo", respMsg.getSeqNo());
		data.put("isStream", respMsg.isStream());
		data.put("isEnd", respMsg.isEnd());
		data.put("llmValue", respMsg.getLlmValue());
		data.put("referenceInfos", KnowledgeCitationHelper.boxCitationInfoToAPIService(respMsg.getCitationInfos()));
		data.put("jsonValue", respMsg.getJsonValue());
		// The requestId is freshly generated for each message rather than carried over from the
		// originating request.
		resp.put("requestId", buildRequestId());
		// When the message has a null or empty error code, both errCode and errMsg fall back to
		// MESSAGE_CALLBACK_ERROR. Both tests check the code, not the message text.
		resp.put("errCode", StringUtils.isEmpty(respMsg.getErrCode()) ? GaiErrorCode.MESSAGE_CALLBACK_ERROR.getCode() : respMsg.getErrCode());
		resp.put("errMsg", StringUtils.isEmpty(respMsg.getErrCode()) ? GaiErrorCode.MESSAGE_CALLBACK_ERROR.getMsg() : respMsg.getErrMsg());
		resp.put("data", data);
		// Status compares against the literal "0", so an empty code yields false even though
		// errCode was replaced above.
		resp.put("status", "0".equalsIgnoreCase(respMsg.getErrCode()));
		return resp;
	}
}
