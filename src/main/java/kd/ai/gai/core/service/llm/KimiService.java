/*
 * Builds chat requests in which the system prompt, the retrieved context and the history each
 * travel as role-tagged messages, and extracts text from choices-based JSON replies. buildPrompt
 * gathers messages newest first under a character limit while summing an estimated token count,
 * which it stores on the request. The list is then reversed so system messages lead and the
 * current question comes last. getResult handles streamed delta chunks, filter metadata and the
 * end marker, or a whole reply's message content.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.KimiParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KimiService extends LlmService<KimiParam> {

    private static final Log logger = LogFactory.getLog(KimiService.class);

    public KimiService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public LlmParam buildPrompt(String user, boolean stream,
                                LlmStyle llmStyle, String systemPromptTemplate,
                                Map<String, String> variableMap,
                                List<UserHistoryMessage> history,
                                List<Chunk> chunkList,
                                String userInput) {
        logger.info("构建提示，其中历史记录{}条，上下文{}条",history ==null?0:history.size(),chunkList ==null?0:chunkList.size());
        KimiParam kimiParam=new KimiParam(llmStyle,getLlm());
        kimiParam.setStream(stream);
        int tokenCount=0;
        List<MessageItem4AzureBaiduTencentXf>  list =new ArrayList<>(16);
        if (variableMap==null){
            variableMap=new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // Context is chosen within the tokens left after the question and system text, then kept
        // as its own message instead of being appended to the system text. tokenCount starts from
        // the system text plus context and grows with each message added.
        String context = getContext(chunkList,getTokenCount(userInput)+getTokenCount(systemContent));
        tokenCount=getTokenCount(systemContent)+getTokenCount(context);
        // total counts characters. Going over the limit here only logs, while the history loop
        // below stops adding once total passes it.
        int  total =userInput.length()+systemContent.length()+context.length();
        if (total >getInputLimit()){
            logger.info("输入可能超长,请关注：{}",total);
        }
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf =new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        tokenCount+=getTokenCount(userInput);
        list.add(messageItem4AzureBaiduTencentXf);
        if (history !=null &&!history.isEmpty()){
            // Reverses the caller's list in place so the newest entry is read first. Each entry
            // adds exactly one message: its assistant text when that is non-empty, otherwise its
            // user text.
            Collections.reverse(history);
            for(UserHistoryMessage item :history){
                if (StringUtils.isNotEmpty(item.getAssistant())) {
                    total = total + item.getAssistant().length();
                    // The first entry that would push total past the limit stops the loop. That
                    // entry and all older ones are left out and are not added to tokenCount.
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount+=getTokenCount(item.getAssistant());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                    list.add(messageItem4AzureBaiduTencentXf);
                } else {
                    total += item.getUser().length();
                    if (total > getInputLimit()) {
                        break;
                    }
                    tokenCount+=getTokenCount(item.getUser());
                    messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                    list.add(messageItem4AzureBaiduTencentXf);
                }
            }
        }
        // The system message is added even when the filled template is empty; the context message
        // is added only when there is context. Because both go in last, after reversal the order
        // is context, system text, oldest to newest history, then the current question.
        messageItem4AzureBaiduTencentXf= new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
        messageItem4AzureBaiduTencentXf.setContent(systemContent);
        list.add(messageItem4AzureBaiduTencentXf);
        if (!StringUtils.isEmpty(context)) {
            messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
            messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
            messageItem4AzureBaiduTencentXf.setContent(context);
            list.add(messageItem4AzureBaiduTencentXf);
        }
        // Messages were collected newest first; the system messages end up at the front
        Collections.reverse(list);
        kimiParam.setInPutToken(tokenCount);
        kimiParam.setMessages(list);
        return  kimiParam;
    }


    @Override
    public String getResult(boolean stream,String result) {
        if(stream){
            if (StringUtils.isEmpty(result)){
                return "";
            }
            result=result.startsWith("data: ")?result.substring(6):result;
            // A streamed chunk carrying prompt_filter_results holds no answer text and yields "".
            // A delta chunk yields its content, or "" when that is absent. [DONE] yields null to
            // end the stream, and any other chunk throws with the model name.
            if(JSONPath.contains(result,"$.prompt_filter_results")) {
                return  "";
            }
            if(JSONPath.contains(result,"$.choices[0].delta")){
                String msg =JSONPath.read(result,"$.choices[0].delta.content",String.class);
                return msg ==null?"":msg;
            }else{
                if (StringUtils.containsIgnoreCase(result,"[DONE]")){
                    return null;
                }
                throw  new KDBizException(getLlm()+"返回结果不正确:"+result);
            }
        }else{
            // A whole reply must be non-empty and contain $.choices[0].message.content; otherwise
            // an exception carrying the raw reply is thrown.
            if(StringUtils.isEmpty(result)){
                throw  new KDBizException(getLlm()+"返回结果不正确:"+result);
            }
            if(JSONPath.contains(result,"$.choices[0].message.content")){
                return  JSONPath.read(result,"$.choices[0].message.content",String.class);
            }else {
                throw  new KDBizException(getLlm()+"返回结果不正确:"+result);
            }
        }
    }

    @Override
    public int  getTokenCount(String content){
        // Computes ceil(English words × 1.3) plus the count of Chinese characters, so 4 words and
        // 2 characters give ceil(5.2)+2 = 8. The same figure sizes the context budget and the
        // stored input token count.
        return (int)Math.ceil(GaiUtils.countEnglishWords(content)*1.3)+GaiUtils.countChineseCharacters(content);
    }
}
