/*
 * Contract for a field type that exposes a type code and a name, and resolves a type string back
 * to a field type.
 */
package kd.ai.gai.core.enuz.field.type;

public interface FieldType {
    public String getType();

    public String getName();

    public FieldType parse(String type);
}
