/*
 * Turns a system prompt template, retrieved chunks, chat history and the current question into a
 * request that keeps the system text apart from the user/assistant messages, and reads answers
 * back from streamed or whole JSON replies. buildPrompt fills the template and appends context
 * chosen within a token budget. It then walks history newest first under a character limit,
 * keeping strict user/assistant alternation. getResult pulls the $.result field, filterContext
 * maps cited chunks to file ids, and getTokenCount supplies the estimate used to budget context.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.llm.BaiduWithSystemLlmParam;
import kd.ai.gai.core.domain.llm.base.LlmParam;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.domain.llm.base.UserHistoryMessage;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class BaiduErnieWithSystemService extends LlmService<BaiduWithSystemLlmParam> {
    private static final Log logger = LogFactory.getLog(BaiduErnieWithSystemService.class);
    private String botEnsure ="我会确保首先严格遵守以上提示。";

    public BaiduErnieWithSystemService(int inputLimit, LLM llm) {
        super(inputLimit, llm);
    }

    @Override
    public  LlmParam buildPrompt(String user, boolean stream,
                                 LlmStyle llmStyle, String systemPromptTemplate,
                                 Map<String, String> variableMap,
                                 List<UserHistoryMessage> history,
                                 List<Chunk> chunkList,
                                 String userInput){
        logger.info("构建提示，其中历史记录{}条，上下文{}条",history ==null?0:history.size(),
                chunkList ==null?0:chunkList.size());
        BaiduWithSystemLlmParam baiduLlmParam=new BaiduWithSystemLlmParam(llmStyle);
        baiduLlmParam.setStream(stream);
        baiduLlmParam.setUser_id(user);
        List<MessageItem4AzureBaiduTencentXf>  list =new ArrayList<>(16);
        if (variableMap==null){
            variableMap=new HashMap<>();
        }
        String systemContent = fillVariable(systemPromptTemplate, chunkList, variableMap);
        // The budget given to getContext is the estimated tokens already used by the question plus
        // the filled system text. The chosen context is appended to the system text rather than
        // sent as a separate message.
        String context = getContext(chunkList,getTokenCount(userInput)+getTokenCount(systemContent));
        systemContent=systemContent+context;
        // total counts characters, not tokens, and includes the length of botEnsure. Going over
        // the limit here only logs; the system text and question are still sent whole.
        int  total =userInput.length()+systemContent.length()+ botEnsure.length();
        if (total >getInputLimit()){
            logger.info("输入可能超长,请关注：{}",total);
        }
        // Messages are collected newest first, alternating user/assistant, and reversed at the end
        MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf =new MessageItem4AzureBaiduTencentXf();
        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
        messageItem4AzureBaiduTencentXf.setContent(userInput);
        list.add(messageItem4AzureBaiduTencentXf);
        if (history !=null &&!history.isEmpty()){
            // Reverses the caller's list in place so the newest exchange is read first. With an
            // odd count, the last element after reversal (the oldest entry) is dropped: [h1,h2,h3]
            // becomes [h3,h2,h1] and then [h3,h2].
            Collections.reverse(history);
            if(history.size()%2 !=0){
                history.remove(history.size()-1);
            }
            for(UserHistoryMessage item :history){
                if(StringUtils.isNotEmpty(item.getAssistant())){
                    // An assistant reply is taken only after a user message, and a user turn only
                    // after an assistant reply, so the list keeps alternating. The first text that
                    // would push total past the limit stops the loop, so that text and all older
                    // history are dropped.
                    if (list.isEmpty() || list.get(list.size()-1).getRole() == LlmRole.user){
                        total+=item.getAssistant().length();
                        if (total>getInputLimit()){
                            break;
                        }
                        messageItem4AzureBaiduTencentXf =new MessageItem4AzureBaiduTencentXf();
                        messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                        messageItem4AzureBaiduTencentXf.setContent(item.getAssistant());
                        list.add(messageItem4AzureBaiduTencentXf);
                    }

                }
                if(StringUtils.isNotEmpty(item.getUser()) &&!list.isEmpty()){
                    if(list.get(list.size()-1).getRole()==LlmRole.assistant){
                        total+=item.getUser().length();
                        if (total>getInputLimit()){
                            break;
                        }
                        messageItem4AzureBaiduTencentXf =new MessageItem4AzureBaiduTencentXf();
                        messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                        messageItem4AzureBaiduTencentXf.setContent(item.getUser());
                        list.add(messageItem4AzureBaiduTencentXf);
                    }
                }
            }
        }

        // The oldest kept message opens the conversation after reversal, so it must be a user
        // turn. If the loop stopped right after an assistant reply, that reply is removed: [input,
        // a3] becomes [input].
        if (!list.isEmpty()){
            int lastIndex = list.size()-1;
            MessageItem4AzureBaiduTencentXf baidu= list.get(lastIndex);
            if (baidu.getRole() ==LlmRole.assistant){
                list.remove(lastIndex);

            }
        }
        // An empty system text is left unset rather than sent as an empty field.
        if (StringUtils.isNotEmpty(systemContent)){
            baiduLlmParam.setSystem(systemContent);
        }
        Collections.reverse(list);
        baiduLlmParam.setMessages(list);
        return baiduLlmParam;
    }

    @Override
    public String  getResult(boolean stream,String result){
        // A streamed line may start with "data: ", which is stripped before parsing. An empty line
        // yields "". A line without $.result that mentions [DONE] yields null to mark the end of
        // the stream, and anything else throws.
        if(stream){
            if (StringUtils.isEmpty(result)){
                return "";
            }
            result=result.startsWith("data: ")?result.substring(6):result;
            if(JSONPath.contains(result,"$.result")){
                String msg =JSONPath.read(result,"$.result",String.class);
                return msg ==null?"":msg;
            } else{
                if (kd.bos.dataentity.utils.StringUtils.containsIgnoreCase(result,"[DONE]")){
                    return null;
                }
                throw  new KDBizException("BAIDU_ERNIE_BOT 返回结果不正确:"+result);
            }
        }else{
            // A whole reply must contain $.result; otherwise control falls through to the
            // exception below.
            if(JSONPath.contains(result,"$.result")){
              return JSONPath.read(result,"$.result",String.class);
            }
        }
        throw  new KDBizException("BAIDU_ERNIE_BOT 返回结果不正确:"+result);
    }


    @Override
    public List<Long> filterContext(String allMsg, List<Long> chunkIdList, List<Long> fileIdList) {
        // A reply of at most 10 characters that contains an apology or "don't know" phrase counts
        // as no answer, so no source files are cited. Otherwise the chunk ids are resolved to the
        // ids of their files.
        if(!kd.bos.dataentity.utils.StringUtils.isEmpty(allMsg)&&allMsg.length()<=10&&(allMsg.contains("很抱歉")||allMsg.contains("不知道"))){
            logger.info("不知道过滤引用");
            return new ArrayList<>();
        }
        List<RepoFileVO> repoFileVOList = RepoService.getFilesByChunkIds(chunkIdList);
        return repoFileVOList.stream().map(RepoFileVO::getFileId).collect(Collectors.toList());
    }

    @Override
    public int  getTokenCount(String content){
        // Estimates tokens as English words times 1.3, rounded up, plus one per Chinese character.
        // 10 words and 5 characters give ceil(13.0)+5 = 18, and 3 words alone give ceil(3.9) = 4.
        return (int)Math.ceil(GaiUtils.countEnglishWords(content)*1.3)+GaiUtils.countChineseCharacters(content);
    }
}
