/*
 * Declares the RPC surface: each method takes the request's params object and returns the reply.
 * Calls typed JSON always reply with a JSON value, and calls typed Object may reply with any
 * value. Because the wire name is the Java method name, renaming a method here changes the name
 * clients must send. Any method added here becomes callable through JRpcServer.
 */
package com.i2.dtov2.jsonrpc.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The v2 JSON-RPC calls the agent serves. The RPC method name is the Java method name; params is the
 * request's JSON object, and the reply is whatever the method returns. JRpcServer dispatches to
 * the methods of this interface only.
 */
public interface JsonRpcHandler {

    JSON syncrule_add(JSONObject params);
    JSON syncrule_modify(JSONObject params);
    JSON syncrule_del(JSONObject params);
    JSON syncrule_operate(JSONObject params);
    JSON syncrule_getstatus(JSONObject params);
    JSON readDir(JSONObject params);
    /**
     * The download-rule calls and several others return Object, so an implementation may reply
     * with a value that is not a JSON structure.
     */
    Object downrule_add(JSONObject params);
    Object downrule_modify(JSONObject params);
    Object downrule_del(JSONObject params);
    Object downrule_operate(JSONObject params);
    Object downrule_getstatus(JSONObject params);
    JSON getArchiveNote(JSONObject params);
    JSON read_obj_and_dir(JSONObject params);
    JSON getCmpResult(JSONObject params);
    JSON getFileCountInDB(JSONObject params);
    JSON getFilelistInDB(JSONObject params);
    Object syncrule_orphan_del(JSONObject params);
    Object testUserMetaSupport(JSONObject params);
    JSON modifyStorageClass(JSONObject params);
    JSON getDirectColdAccessConfiguration(JSONObject params);
    JSON setDirectColdAccessConfiguration(JSONObject params);
    JSON getBucketLifecycRule(JSONObject params);
    JSON addBucketLifecycRule(JSONObject params);
    JSON modifyBucketLifecycRule(JSONObject params);
    JSON enableBucketLifecycRule(JSONObject params);
    JSON delBucketLifecycRule(JSONObject params);
    JSON getHostTraffic(JSONObject params);
    Object revertFile(JSONObject params);
    Object getRevertRecord(JSONObject params);
    Object syncStorage(JSONObject params);
    Object deleteBakdata(JSONObject params);
    JSON getSnapshotList(JSONObject params);
    Object getSourceDate(JSONObject params);
}
