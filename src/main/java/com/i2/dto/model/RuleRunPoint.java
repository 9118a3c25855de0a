/*
 * Pairs a rule id with a millisecond time point, using plain getters and setters with no checks;
 * timePoint defaults to 0.
 */
package com.i2.dto.model;

/**
 * A point in time at which a rule ran, in milliseconds.
 */
public class RuleRunPoint {
    private String ruleId;
    private long timePoint;

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public long getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(long timePoint) {
        this.timePoint = timePoint;
    }
}
