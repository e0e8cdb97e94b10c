/*
 * Action subclass that adds no fields or methods of its own.
 */
package kd.ai.gai.core.engine.flow;

public class ScriptAction extends Action{
}
