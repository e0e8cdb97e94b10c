/*
 * Maps one sensitive-word library record from the platform's data layer into a plain holder of id,
 * number, localized name, word array and two answer texts. fromSensitiveWordsID loads the record
 * by primary key under the gai_sensitivewords entity and hands it to fromDynamicObject, which
 * copies the fields across. Both factories return a new, non-null object in every path.
 */
package kd.ai.gai.core.domain.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SensitiveWordStock {
    private Object id;
    private String number;
	private String name;
    private String[] words;
    private String inputanswer;
    private String outputanswer;

    public Object getId() {
        return id;
    }
    public void setId(Object id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public String[] getWords() {
        return words;
    }
    public void setWords(String[] words) {
        this.words = words;
    }
    public String getInputanswer() {
        return inputanswer;
    }
    public void setInputanswer(String inputanswer) {
        this.inputanswer = inputanswer;
    }
    public String getOutputanswer() {
        return outputanswer;
    }
    public void setOutputanswer(String outputanswer) {
        this.outputanswer = outputanswer;
    }

    public static SensitiveWordStock fromDynamicObject(DynamicObject dObjSenstitiveWord)
    {
    	SensitiveWordStock wordStock = new SensitiveWordStock();
    	// Only a record of the gai_sensitivewords entity is copied; any other entity type yields
    	// an empty stock whose fields are all null.
    	if(dObjSenstitiveWord.getDataEntityType().getName().equals("gai_sensitivewords"))
    	{
    		wordStock.setId(dObjSenstitiveWord.getPkValue());
    		wordStock.setName(dObjSenstitiveWord.getLocaleString("name").getLocaleValue());
            wordStock.setNumber(dObjSenstitiveWord.getString("number"));
            String sWords = dObjSenstitiveWord.getString("words_tag");
    		// Gives one word per line: "a\nb\n" becomes ["a", "b"] because String.split drops
    		// trailing empty strings, while a blank line in the middle stays as an empty entry.
    		String[] wordsArray = sWords.split("\n");
    		wordStock.setWords(wordsArray);

            wordStock.setInputanswer(dObjSenstitiveWord.getString("inputanswer"));
            wordStock.setOutputanswer(dObjSenstitiveWord.getString("outputanswer"));
    	}
    	
    	return wordStock;
    }
    
    public static SensitiveWordStock fromSensitiveWordsID(Object pkId)
    {
    	//一个敏感词库有多个敏感词
        DynamicObject dObjSenstitiveWord = BusinessDataServiceHelper.loadSingle(pkId, "gai_sensitivewords");
        // A null load falls back to an empty stock, so callers detect a missing record by its null
        // id rather than by a null result.
        if(dObjSenstitiveWord != null)
        {
        	return fromDynamicObject(dObjSenstitiveWord);
        }
        return new SensitiveWordStock();
    }
}
