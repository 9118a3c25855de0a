/*
 * Converts lifecycle rules read from an OBS bucket into a JSON-friendly shape, and reads the same
 * shape back from request JSON through fastjson. The SDK constructor flattens each expiration and
 * transition into a TimeEvent, keeping only the day count and, for transitions, the storage class.
 * The no-arg constructor and the setters are the path fastjson uses when reading a request.
 * Sub-objects and lists left null stay null, and fastjson leaves null fields out of its output by
 * default.
 */
package com.i2.dtov2.mode;

import com.alibaba.fastjson.annotation.JSONField;
import com.obs.services.model.LifecycleConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * One bucket lifecycle rule as the RPCs send and receive it. The rule's id travels as "rule_id";
 * expirations and transitions are plain {"days": N, "storageClass": "CODE"} objects, so fastjson
 * can build them from a request.
 */
public class BucketLifecycleRule {
    /**
     * The same annotation sits on the field, the getter and the setter, so fastjson writes
     * "rule_id" and accepts either "rule_id" or "ruleName" on input. Keep all three in step when
     * renaming.
     */
    @JSONField(name = "rule_id", alternateNames = {"ruleName"})
    private String ruleName;
    private String prefix;
    private Boolean enabled;
    private TimeEvent expiration;
    private TimeEvent noncurrentVersionExpiration;
    private List<TimeEvent> transitions;
    private List<TimeEvent> noncurrentVersionTransitions;

    public BucketLifecycleRule() {
    }

    /**
     * Reads only getDays from each expiration, so anything else an SDK expiration carries is not
     * kept. The storage class of an expiration event is always null here.
     */
    public BucketLifecycleRule(LifecycleConfiguration.Rule rule) {
        this.ruleName = rule.getId();
        this.prefix = rule.getPrefix();
        this.enabled = rule.getEnabled();
        if (rule.getExpiration() != null) {
            this.expiration = new TimeEvent(rule.getExpiration().getDays(), null);
        }
        if (rule.getNoncurrentVersionExpiration() != null) {
            this.noncurrentVersionExpiration = new TimeEvent(rule.getNoncurrentVersionExpiration().getDays(), null);
        }
        // A list is created only when the SDK list is non-null. An SDK rule without transitions
        // therefore yields null, not an empty list, while an empty SDK list yields an empty one.
        if (rule.getTransitions() != null) {
            this.transitions = new ArrayList<>();
            rule.getTransitions().forEach(t -> transitions.add(new TimeEvent(t.getDays(), t.getStorageClass())));
        }
        if (rule.getNoncurrentVersionTransitions() != null) {
            this.noncurrentVersionTransitions = new ArrayList<>();
            rule.getNoncurrentVersionTransitions().forEach(t ->
                    noncurrentVersionTransitions.add(new TimeEvent(t.getDays(), t.getStorageClass())));
        }
    }

    @JSONField(name = "rule_id", alternateNames = {"ruleName"})
    public String getRuleName() {
        return ruleName;
    }

    @JSONField(name = "rule_id", alternateNames = {"ruleName"})
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public TimeEvent getExpiration() {
        return expiration;
    }

    public void setExpiration(TimeEvent expiration) {
        this.expiration = expiration;
    }

    public TimeEvent getNoncurrentVersionExpiration() {
        return noncurrentVersionExpiration;
    }

    public void setNoncurrentVersionExpiration(TimeEvent noncurrentVersionExpiration) {
        this.noncurrentVersionExpiration = noncurrentVersionExpiration;
    }

    public List<TimeEvent> getTransitions() {
        return transitions;
    }

    public void setTransitions(List<TimeEvent> transitions) {
        this.transitions = transitions;
    }

    public List<TimeEvent> getNoncurrentVersionTransitions() {
        return noncurrentVersionTransitions;
    }

    public void setNoncurrentVersionTransitions(List<TimeEvent> noncurrentVersionTransitions) {
        this.noncurrentVersionTransitions = noncurrentVersionTransitions;
    }

    /**
     * Days after which an expiration or a transition applies; storageClass is the storage class
     * code a transition moves to (null for an expiration).
     */
    public static class TimeEvent {
        private Integer days;
        private String storageClass;

        public TimeEvent() {
        }

        /**
         * days is boxed, so a missing value stays null rather than reading as 0 days.
         */
        public TimeEvent(Integer days, String storageClass) {
            this.days = days;
            this.storageClass = storageClass;
        }

        public Integer getDays() {
            return days;
        }

        public void setDays(Integer days) {
            this.days = days;
        }

        public String getStorageClass() {
            return storageClass;
        }

        public void setStorageClass(String storageClass) {
            this.storageClass = storageClass;
        }
    }
}
