/*
 * Builds a Prompt DTO from a gai_prompt record together with the language model resolved through
 * the algorithm service it names. getById reads the record, collects linked repository ids, looks
 * up the service by the prompt's language_model value and maps the service's llm value to an LLM
 * constant. A missing record, a missing service or an unsupported model each ends in a
 * KDBizException.
 */
package kd.ai.gai.core.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.PROMPT_SCOPE;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PromptService {

    public static final String ID = "id";
    public static final String PROMPT_NUMBER = "number";
    public static final String PROMPT_USE_ORG = "useorg";
    public static final String PROMPT_NAME = "name";
    public static final String PROMPT_DES = "desc";
    public static final String PROMPT_LLM_STYLE = "model_style";
    public static final String PROMPT_PROMPT_TEM = "prompt_tag";
    public static final String PROMPT_VARIABLE = "var_configs";
    public static final String PROMPT_LLM = "language_model";
    public static final String OUT_VAR = "out_var_configs";
    public static final String REMEMBER_COUNT = "remembercount";
    /**
     * Field list for list queries: name, number, desc, the three scope field names taken from
     * PROMPT_SCOPE values, then model_style.
     */
    private static final String QUERY_4_LIST_FIELDS =
            "name," + "number," + "desc," + PROMPT_SCOPE.ALL.getValue() + ","
                    + PROMPT_SCOPE.BIZ.getValue() + "," + PROMPT_SCOPE.DEV.getValue()
                    + "," + PROMPT_LLM_STYLE;
    /**
     * Field list for single-item queries, adding org, model, template, variable and
     * output-variable fields to the scope fields.
     */
    private static final String QUERY_4_ITEM =
            "number," + "useorg," + PROMPT_LLM + "," + PROMPT_SCOPE.ALL.getValue()
                    + "," + PROMPT_SCOPE.BIZ.getValue() + ","
                    + PROMPT_SCOPE.DEV.getValue() + "," + PROMPT_PROMPT_TEM + ","
                    + PROMPT_VARIABLE + "," + PROMPT_LLM_STYLE + "," + OUT_VAR;

    public static Prompt getById(long id) {
        // Throws KDBizException with the not-found error code when no record has this id.
        DynamicObject promptInfo = BusinessDataServiceHelper.loadSingle(id, "gai_prompt");
        if (Objects.isNull(promptInfo)) throw new KDBizException(
                GaiExceptionUtil.buildErr(GaiErrorCode.PRAMPT_NO_EXIET_ERROR));
        BigDecimal rememberCount = promptInfo.getBigDecimal("remembercount");
        DynamicObjectCollection repos =
                promptInfo.getDynamicObjectCollection("prompt_repo_config");
        List<Long> repoIds = new ArrayList<>(repos.size());
        // Each repository row references its repo through repoid, and the referenced primary key
        // is collected.
        for (DynamicObject repoRow : repos) {
            DynamicObject repo = repoRow.getDynamicObject("repoid");
            repoIds.add((Long)repo.getPkValue());
        }
        Prompt prompt = new Prompt();
        prompt.setId(id);
        prompt.setNumber(promptInfo.getString(PROMPT_NUMBER));
        prompt.setPrompt(promptInfo.getString(PROMPT_PROMPT_TEM));
        String serviceNumber = promptInfo.getString(PROMPT_LLM);
        prompt.setServiceNumber(serviceNumber);
        Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
        if (service != null && !service.isEmpty()) {
            // The service's llm value names the model; when it is empty, the service number itself
            // is parsed as the model.
            String llmNumber = (String)service.get("llm");
            if (StringUtils.isEmpty(llmNumber)) {
                llmNumber = serviceNumber;
            }
            LLM llm = LLM.parse(llmNumber);
            if (llm == null) throw new KDBizException(
                    "算法服务没有关联模型或是暂时不支持的大模型类型,算法服务：" + serviceNumber);
            prompt.setLlm(llm);
            // The remaining fields are set only after a model has resolved; for a null or empty
            // service map the method throws at the end instead of returning a partly filled
            // Prompt.
            prompt.setRemembercount(rememberCount.intValue());
            prompt.setRepoIds(repoIds);
            DynamicObjectCollection outFieldList =
                    promptInfo.getDynamicObjectCollection("out_var_configs");
            List<PromptOutVar> promptOutVarList = new ArrayList<>();
            // Each output row becomes a PromptOutVar carrying variable key, display name, type and
            // the out_json_analysis flag.
            for (DynamicObject outField : outFieldList) {
                String var = outField.getString("out_var");
                String name = outField.getString("out_var_name");
                String type = outField.getString("out_var_type");
                PromptOutVar promptOutVar = new PromptOutVar(var, name, type,
                        outField.getBoolean("out_json_analysis"));
                promptOutVarList.add(promptOutVar);
            }
            prompt.setPromptOutVarList(promptOutVarList);
            String modelStyle = promptInfo.getString("model_style");
            LlmStyle llmStyle = LlmStyle.parse(modelStyle);
            prompt.setLlmStyle(llmStyle);
            prompt.setCreateTime(promptInfo.getDate("createtime"));
            return prompt;
        }
        throw new KDBizException("提示对应的算法服务不存在，请在【AI能力中心】确认。");
    }
}
