/*
 * Action node type that adds no fields or behavior to Action.
 */
package kd.ai.gai.core.engine.flow;

public class MserviceAction extends Action{
}
