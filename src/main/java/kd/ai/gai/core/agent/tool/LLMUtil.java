/*
 * Converts between OpenAI-style chat JSON and the agent's own types. Request-side helpers read the
 * "messages" array of a parameter object, either joining the system and user text into one string
 * or turning each message into an AgentHistoryMessage. getGPTMessageByHistory turns such a history
 * back into role-tagged message items. Response-side helpers read or overwrite
 * choices[0].message.content in a JSON result string, and the one instance method maps LLM combo
 * captions to their values. Calls share no state.
 */
package kd.ai.gai.core.agent.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.agent.entity.AgentHistoryMessage;
import kd.ai.gai.core.domain.llm.base.MessageItem4AzureBaiduTencentXf;
import kd.ai.gai.core.enuz.LlmRole;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;

public class LLMUtil {


    /**
     * Keys are the locale captions, so when two items share a caption the later item's value
     * replaces the earlier one; 50 is only the initial capacity.
     */
    public Map<String, String> getAllLLMs() {
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createLlmComboItem();
        Map<String, String> comboMap = new HashMap<String, String>(50);
        for (ComboItem comboItem : comboItems) {
            String key = comboItem.getCaption().getLocaleValue();
            String value = comboItem.getValue();
            comboMap.put(key, value);
        }
        return comboMap;
    }


    /**
     * Later messages overwrite earlier ones, so only the last system and last user contents
     * survive, and assistant messages are ignored. For example, [system "S", user "U1", assistant
     * "A", user "U2"] gives "S\nU2", and with no system message the result starts with "\n".
     */
    public static String getGPT40Content(JSONObject llmParam) {
        JSONArray messageArray = llmParam.getJSONArray("messages");
        Iterator iterator = messageArray.iterator();
        StringBuilder needCheckStr = new StringBuilder();
        String promptStr = "";
        String contentStr = "";
        while (iterator.hasNext()) {
            JSONObject roleJson = (JSONObject) iterator.next();
            String role = roleJson.getString("role");
            if (role.equals("system")) {
                promptStr = roleJson.getString("content");
            }
            if (role.equals("user")) {
                contentStr = roleJson.getString("content");
            }
        }
        needCheckStr.append(promptStr);
        needCheckStr.append("\n");
        needCheckStr.append(contentStr);
        return needCheckStr.toString();
    }

    /**
     * Each message yields one AgentHistoryMessage with at most one of user, assistant or system
     * set. A message with any other role still adds an entry with none set, so the list length
     * always equals the message count.
     */
    public static List<AgentHistoryMessage> getGPT40History(JSONObject llmParam) {

        JSONArray messageArray = llmParam.getJSONArray("messages");
        List<AgentHistoryMessage> list = new ArrayList<AgentHistoryMessage>(messageArray.size());
        messageArray.stream().forEach(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                JSONObject contentJson = (JSONObject) o;
                String role = contentJson.getString("role");
                String content = contentJson.getString("content");
                AgentHistoryMessage agentHistoryMessage = new AgentHistoryMessage();
                if (StringUtils.equals(role, "user")) {
                    agentHistoryMessage.setUser(content);
                }
                if (StringUtils.equals(role, "assistant")) {
                    agentHistoryMessage.setAssistant(content);
                }
                if (StringUtils.equals(role, "system")) {
                    agentHistoryMessage.setSystem(content);
                }
                list.add(agentHistoryMessage);
            }
        });
        return list;
    }

    /**
     * One history entry can yield up to three items, in user, assistant, system order; null or
     * empty strings are skipped, so an entry with nothing set adds nothing. For example, an entry
     * with user "Q" and assistant "A" becomes [user "Q", assistant "A"].
     */
    public static List<MessageItem4AzureBaiduTencentXf> getGPTMessageByHistory(List<AgentHistoryMessage> userHistoryMessages) {
        List<MessageItem4AzureBaiduTencentXf> messageItem= new ArrayList<MessageItem4AzureBaiduTencentXf>(userHistoryMessages.size());
        userHistoryMessages.stream().forEach(new Consumer<AgentHistoryMessage>()
        {

            @Override
            public void accept(AgentHistoryMessage agentHistoryMessage) {
                String user = agentHistoryMessage.getUser();
                String assistant = agentHistoryMessage.getAssistant();
                String system = agentHistoryMessage.getSystem();

                // each role gets its own message item
                if (!StringUtils.isEmpty(user)){
                    MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.user);
                    messageItem4AzureBaiduTencentXf.setContent(user);
                    messageItem.add(messageItem4AzureBaiduTencentXf);
                }
                if (!StringUtils.isEmpty(assistant)){
                    MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.assistant);
                    messageItem4AzureBaiduTencentXf.setContent(assistant);
                    messageItem.add(messageItem4AzureBaiduTencentXf);
                }
                if (!StringUtils.isEmpty(system)){
                    MessageItem4AzureBaiduTencentXf messageItem4AzureBaiduTencentXf = new MessageItem4AzureBaiduTencentXf();
                    messageItem4AzureBaiduTencentXf.setRole(LlmRole.system);
                    messageItem4AzureBaiduTencentXf.setContent(system);
                    messageItem.add(messageItem4AzureBaiduTencentXf);
                }
            }
        });
        return messageItem;
    }

    /**
     * Parses the result, replaces only the first choice's message content, and reserializes the
     * whole object, so the other choices and fields are kept.
     */
    public static String updateOpenAIResultContent(String result,String content){
        JSONObject resultJson =  JSON.parseObject(result);
        JSONObject choiceJson = resultJson.getJSONArray("choices").getJSONObject(0);
        JSONObject messageJSON = choiceJson.getJSONObject("message");
        messageJSON.put("content",content);
        return resultJson.toJSONString();
    }

    /**
     * Reads only the first choice's message content, using getString, and ignores any further
     * choices.
     */
    public static String getOpenAIContent(String result){
        JSONObject resultJson = JSON.parseObject(result);
        JSONObject choiceJson = resultJson.getJSONArray("choices").getJSONObject(0);
        JSONObject messageJSON = choiceJson.getJSONObject("message");
        String centent = messageJSON.getString("content");
        return centent;
    }
}
