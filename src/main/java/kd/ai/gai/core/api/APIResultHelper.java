/*
 * Builds the map-shaped response bodies returned by API services. A success map carries requestId,
 * errCode, errMsg, data and status true. An error map carries the code and message of either a
 * platform ErrorCode or a GaiErrorCode, with status false. buildRequestId supplies a fresh
 * identifier. Each call returns a new HashMap, so callers may add keys without affecting other
 * responses.
 */
package kd.ai.gai.core.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.bos.exception.ErrorCode;

/**
 * AI大模型核心引擎服务 API服务结果转换工具类
 */
public class APIResultHelper {
	public static Map<String, Object> buildOk(String requestId, Object data) {
		Map<String, Object> resp = new HashMap<>(6);
		resp.put("requestId", requestId);
		resp.put("errCode", GaiErrorCode.OK.getCode());
		resp.put("errMsg", GaiErrorCode.OK.getMsg());
		resp.put("data", data);
		resp.put("status", Boolean.TRUE);
		return resp;
	}

	public static Map<String, Object> buildErr(String requestId, ErrorCode errorCode) {
		Map<String, Object> resp = new HashMap<>(4);
		resp.put("requestId", requestId);
		resp.put("errCode", errorCode.getCode());
		resp.put("errMsg", errorCode.getMessage());
		resp.put("status", Boolean.FALSE);
		return resp;
	}
	
	/**
	 * Unlike the other overloads, this map has no requestId key at all, so readers of that key get
	 * null.
	 */
	public static Map<String, Object> buildErr(ErrorCode errorCode) {
		Map<String, Object> resp = new HashMap<>(4);
		resp.put("errCode", errorCode.getCode());
		resp.put("errMsg", errorCode.getMessage());
		resp.put("status", Boolean.FALSE);
		return resp;
	}

	public static Map<String, Object> buildErr(String requestId, GaiErrorCode errorCode) {
		Map<String, Object> resp = new HashMap<>(4);
		resp.put("requestId", requestId);
		resp.put("errCode", errorCode.getCode());
		// GaiErrorCode exposes its text through getMsg, where the platform ErrorCode uses
		// getMessage.
		resp.put("errMsg", errorCode.getMsg());
		resp.put("status", Boolean.FALSE);
		return resp;
	}

	public static Map<String, Object> buildErr(String requestId, GaiErrorCode errorCode, String extMsg) {
		Map<String, Object> resp = new HashMap<>(4);
		resp.put("requestId", requestId);
		resp.put("errCode", errorCode.getCode());
		// extMsg is appended with no separator, so "A" plus "B" gives "AB", and a null extMsg
		// appends the text "null".
		resp.put("errMsg", String.format("%s%s", errorCode.getMsg(), extMsg));
		resp.put("status", Boolean.FALSE);
		return resp;
	}
	
	public static String buildRequestId() {
		// A random UUID with its hyphens stripped gives a 32-character hex string.
		return UUID.randomUUID().toString().replaceAll("-", "");	
	}
}
