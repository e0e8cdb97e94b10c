/*
 * Describes a branch condition as a named list of rows, each comparing a variable from some node
 * against either fixed text or another node's variable. Operator maps its symbols to and from the
 * platform's CompareTypeEnum filter types. A row's check() only confirms that its left variable
 * name and operator are set.
 */
package kd.ai.gai.core.engine.flow;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.exception.KDBizException;

public class Condition implements Serializable {

    private String name;

    private String desc;

    private List<Row> conditionRows;

    /**
     * Each constant carries its expression symbol, which toString returns and parse matches
     * against.
     */
    public static enum Operator {
        GT(">"), GET(">="), LT("<"), LET("<="), NE("!="), EQ("=="), ISNULL("== null"), ISNOTNULL("!= null");

        String value;

        Operator(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Maps to the platform filter compare type; each of the eight constants has its own case,
         * so the default null is not reached.
         */
        public CompareTypeEnum toCompareTypeEnum() {
            switch (this) {
                case EQ:
                    return CompareTypeEnum.EQUAL;
                case NE:
                    return CompareTypeEnum.NOTEQUAL;
                case GT:
                    return CompareTypeEnum.GREATER;
                case GET:
                    return CompareTypeEnum.GREATEROREQUAL;
                case LT:
                    return CompareTypeEnum.LESS;
                case LET:
                    return CompareTypeEnum.LESSOREQUAL;
                case ISNULL:
                    return CompareTypeEnum.ISNULL;
                case ISNOTNULL:
                    return CompareTypeEnum.ISNOTNULL;
                default:
                    return null;
            }
        }

        /**
         * Matches the whole symbol text ignoring case, so "==" gives EQ and "== null" gives
         * ISNULL; any other string, including null, returns null.
         */
        public static Operator parse(String operatorStr) {
            for (Operator op : Operator.values()) {
                if (op.value.equalsIgnoreCase(operatorStr)) {
                    return op;
                }
            }
            return null;
        }

        /**
         * Inverse of toCompareTypeEnum for the eight supported types; a null argument fails at the
         * switch.
         */
        public static Operator fromCompareTypeEnum(CompareTypeEnum compareTypeEnum) {
            switch (compareTypeEnum) {
                case EQUAL:
                    return EQ;
                case NOTEQUAL:
                    return NE;
                case GREATER:
                    return GT;
                case GREATEROREQUAL:
                    return GET;
                case LESS:
                    return LT;
                case LESSOREQUAL:
                    return LET;
                case ISNULL:
                    return ISNULL;
                case ISNOTNULL:
                    return ISNOTNULL;
                default:
                    // Any other compare type is rejected with a KDBizException that names it by
                    // its localized name from FilterMetadata, so callers converting filters must
                    // expect this for unsupported comparisons.
                    CompareType compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
                    throw new KDBizException(String.format("任务编排暂不支持比较符[%s]", compareType.getName().getLocaleValue()));
            }
        }
    }

    /**
     * Says whether a row's right side is the fixed text or the variable given by rightNodeId and
     * rightVarName.
     */
    public static enum ValueType {
        TEXT,
        PARAM
    }

    /**
     * One comparison: the left variable, identified by node id and name, is compared by the
     * operator with the right side that valueType selects.
     */
    public static class Row implements Serializable {

        // 左变量的节点id和名称
        private int leftNodeId;
        private String leftVarName;

        // 操作符
        private Operator operator;

        // 'text' or 'param'
        private ValueType valueType;

        // 设定的值
        private String text;

        // 变量的节点id
        private int rightNodeId;

        // 变量名称
        private String rightVarName;

        public int getLeftNodeId() {
            return leftNodeId;
        }

        public void setLeftNodeId(int leftNodeId) {
            this.leftNodeId = leftNodeId;
        }

        public String getLeftVarName() {
            return leftVarName;
        }

        public void setLeftVarName(String leftVarName) {
            this.leftVarName = leftVarName;
        }

        public Operator getOperator() {
            return operator;
        }

        public void setOperator(Operator operator) {
            this.operator = operator;
        }

        public ValueType getValueType() {
            return valueType;
        }

        public void setValueType(ValueType valueType) {
            this.valueType = valueType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getRightNodeId() {
            return rightNodeId;
        }

        public void setRightNodeId(int rightNodeId) {
            this.rightNodeId = rightNodeId;
        }

        public String getRightVarName() {
            return rightVarName;
        }

        public void setRightVarName(String rightVarName) {
            this.rightVarName = rightVarName;
        }

        /**
         * Valid once leftVarName and operator are set; the right side is not checked, so an ISNULL
         * row with no text or right variable passes, and so does a TEXT row with null text.
         */
        public boolean check() {
            if (leftVarName == null || operator == null) {
                return false;
            }
            return true;
        }

    }

    public String getName() {
        return this.name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Row> getConditionRows() {
        return conditionRows;
    }

    public void setConditionRows(List<Row> conditionRows) {
        this.conditionRows = conditionRows;
    }
}
