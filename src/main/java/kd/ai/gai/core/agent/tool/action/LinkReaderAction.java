/*
 * Fetches the content at the URL given in the action parameters and returns it under the "content"
 * key. A failed fetch is not thrown; its message goes into that same key.
 */
package kd.ai.gai.core.agent.tool.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class LinkReaderAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(LinkReaderAction.class);

	@SuppressWarnings("unused")
	@Override
	public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
		Map<String, String> res = new HashMap<>(1);
		String url = params.get("url");
		logger.info("LinkReader URL : {}", url);
		String result = "";
		try {
			result = HttpClientUtils.get(url, 5000, 20000);
		} catch (Exception e) {
			logger.error("从URL链接中读取网页内容异常,异常信息：{}", e.getMessage());
			// The caller gets the exception message as the content, so a failed read still returns
			// a one-entry map.
			result = String.format("从URL链接中读取网页内容异常,异常信息：%s", e.getMessage());
		}
		res.put("content", result);
		return res;
	}


}
