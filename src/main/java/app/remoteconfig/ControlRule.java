/*
 * Holds one "ctrl" entry; parseControlRules fills only condition and priority.
 */
package app.remoteconfig;

public class ControlRule {
    public String condition;
    public Integer priority;
    public String ruleAction;
    public String ruleValue;
}
