/*
 * Extends the v2 rule with an id and with setters that take OBS SDK lifecycle objects and turn
 * each one into a v2 TimeEvent of days and storage class. The parent therefore only ever stores
 * TimeEvents, whichever type the caller passed in. The setters that take SDK types are hidden from
 * fastjson, so JSON binding never goes through them.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.obs.services.model.LifecycleConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The v1 name of a bucket lifecycle rule. It is the v2 rule, filled from the OBS SDK's own rule
 * parts, so both RPC generations send the same shape.
 */
public class BucketLifecycleRule extends com.i2.dtov2.mode.BucketLifecycleRule {
    private String id;

    public BucketLifecycleRule() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setExpiration(LifecycleConfiguration.Expiration expiration) {
        // An SDK expiration carries only days, so the storage class is null; a null SDK object
        // clears the parent's value.
        setExpiration(expiration == null ? null : new TimeEvent(expiration.getDays(), null));
    }

    @JSONField(serialize = false, deserialize = false)
    public void setNoncurrentVersionExpiration(LifecycleConfiguration.NoncurrentVersionExpiration expiration) {
        setNoncurrentVersionExpiration(expiration == null ? null : new TimeEvent(expiration.getDays(), null));
    }

    /**
     * Takes the OBS SDK's transitions (or v2 TimeEvents) and keeps them as TimeEvents. The raw List
     * overrides the v2 setter, so v1 callers can pass the SDK's list as it is.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setTransitions(List transitions) {
        super.setTransitions(toTimeEvents(transitions));
    }

    /**
     * As setTransitions, for noncurrent-version transitions.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setNoncurrentVersionTransitions(List transitions) {
        super.setNoncurrentVersionTransitions(toTimeEvents(transitions));
    }

    /**
     * Each item is converted according to its type: SDK transitions of either kind keep their days
     * and storage class, and any other item is cast to TimeEvent, so an item of a different type
     * throws ClassCastException. A null list stays null rather than becoming empty.
     */
    private static List<TimeEvent> toTimeEvents(List<?> items) {
        if (items == null) {
            return null;
        }
        List<TimeEvent> events = new ArrayList<>(items.size());
        for (Object item : items) {
            if (item instanceof LifecycleConfiguration.Transition) {
                LifecycleConfiguration.Transition t = (LifecycleConfiguration.Transition) item;
                events.add(new TimeEvent(t.getDays(), t.getStorageClass()));
            } else if (item instanceof LifecycleConfiguration.NoncurrentVersionTransition) {
                LifecycleConfiguration.NoncurrentVersionTransition t = (LifecycleConfiguration.NoncurrentVersionTransition) item;
                events.add(new TimeEvent(t.getDays(), t.getStorageClass()));
            } else {
                events.add((TimeEvent) item);
            }
        }
        return events;
    }
}
