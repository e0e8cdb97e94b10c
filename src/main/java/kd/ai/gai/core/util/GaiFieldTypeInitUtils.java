package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;

public class GaiFieldTypeInitUtils {

    /**
     * One combo item per active chat model: caption = model name, value = model number.
     * Embedding models and inactive ones are left out.
     */
    public static List<kd.bos.form.field.ComboItem> createLlmComboItem() {
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        for (LLM llm : LLM.values()) {
            if (llm.getModelType() != LLM.ModelType.LLM || !llm.isActive()) {
                continue;
            }
            items.add(new kd.bos.form.field.ComboItem(
                    new kd.bos.dataentity.entity.LocaleString(llm.getName()), llm.getNumber()));
        }
        return items;
    }
}
