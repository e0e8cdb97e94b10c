/*
 * Builds a minimal request for the model holding three things: the filled system prompt with
 * retrieved context appended, the current input and the stream flag. No history messages are
 * built. getResult reads streamed delta content or the first results entry of a whole reply, and
 * filterContext drops file citations when the answer is a short apology.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.KingdeeLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KingdeeModelService extends LlmService<KingdeeLlmParam> {

    private static final Log logger = LogFactory.getLog(KingdeeModelService.class);

    public KingdeeModelService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(String user, boolean stream, LlmStyle llmStyle,
                                String systemPromptTemplate,
                                Map<String, String> variableMap,
                                List<UserHistoryMessage> history,
                                List<Chunk> chunkList,
                                String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条",history ==null?0:history.size(),
                chunkList ==null?0:chunkList.size());
        if (variableMap==null){
            variableMap=new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // Context is chosen within the tokens left after the question and system text, then
        // appended to the system text.
        String context = getContext(chunkList,getTokenCount(userInput)+getTokenCount(systemContent));
        systemContent=systemContent+context;
        KingdeeLlmParam kingdeeLlmParam=new KingdeeLlmParam();
        kingdeeLlmParam.setSystem(systemContent);
        kingdeeLlmParam.setUserInput(userInput);
        kingdeeLlmParam.setStream(stream);
        return  kingdeeLlmParam;
    }

    @Override
    public String getResult(boolean stream, String result) {
        // Streamed lines lose the "data: " prefix, then return their delta content, or "" when
        // that is absent. [DONE] returns null to end the stream, and any other line falls through
        // to the exception at the end.
        if(stream){
            if (StringUtils.isEmpty(result)){
                return "";
            }
            result=result.startsWith("data: ")?result.substring(6):result;
            if(JSONPath.contains(result,"$.choices[0].delta")){
                String msg =JSONPath.read(result,"$.choices[0].delta.content",String.class);
                return msg ==null?"":msg;
            }else{
                if (StringUtils.containsIgnoreCase(result,"[DONE]")){
                    return null;
                }
            }
        }else{
            // A whole reply is read from $.results[0], returning "" when that value is null. A
            // reply without it that contains [DONE] returns null, and anything else throws below.
            if (JSONPath.contains(result, "$.results[0]")) {
                String msg = JSONPath.read(result, "$.results[0]", String.class);
                return msg == null ? "" : msg;
            } else {
                if (StringUtils.containsIgnoreCase(result, "[DONE]")) {
                    return null;
                }
            }
        }
        throw  new KDBizException("Kingdee Model 返回结果不正确:"+result);
    }


    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // A reply of at most 10 characters that contains an apology or "don't know" phrase cites
        // no files. Otherwise each chunk id is resolved to its file and the file ids are returned
        // in the order the lookup gives them.
        if(!StringUtils.isEmpty(allMsg)&&allMsg.length()<=10&&(allMsg.contains("很抱歉")||allMsg.contains("不知道"))){
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }
}
