/*
 * Defines the set of v1 calls that JRpcServer exposes. The server collects every method here that
 * takes a single JSONObject and registers it under the method's own name. Renaming a method
 * therefore renames the RPC that clients send, and a method given any other parameter list would
 * not be callable at all. Whatever a method returns is serialized by fastjson into the result
 * member of the reply, so its codes travel there rather than as JSON-RPC errors.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * v1 JSON-RPC interface: every call takes the request's named params; the method name is the RPC name.
 */
public interface SyncService
{
    /**
     * Every name here must stay different from the v2 JsonRpcHandler names, since both are kept in
     * one map keyed by name and a shared name would leave only one of them reachable.
     */
    Object synchost_add(JSONObject params);
    Object synchost_modify(JSONObject params);
    Object synchost_del(JSONObject params);
    Object synchost_getstatus(JSONObject params);
    /**
     * Suffixes such as _v1 are part of the RPC name that a client sends, exactly as written.
     */
    Object syncrule_add_v1(JSONObject params);
    Object syncrule_modify_v1(JSONObject params);
    Object syncrule_del_v1(JSONObject params);
    Object syncrule_operate_v1(JSONObject params);
    Object syncrule_getstatus_v1(JSONObject params);
    Object syncrule_orphan_del_v1(JSONObject params);
    Object downrule_add_v1(JSONObject params);
    Object downrule_modify_v1(JSONObject params);
    Object downrule_del_v1(JSONObject params);
    Object downrule_operate_v1(JSONObject params);
    Object downrule_getstatus_v1(JSONObject params);
    Object readObjectStorDir(JSONObject params);
    Object read_obj_and_dir_v1(JSONObject params);
    Object testUserMetaSupport_v1(JSONObject params);
    Object getRecoveryTimePointV1(JSONObject params);
    Object deleteObject(JSONObject params);
    Object getObjectDeleteTaskStatus(JSONObject params);
    Object readDir_v1(JSONObject params);
    Object getFileCountInDB_v1(JSONObject params);
    Object getFilelistInDB_v1(JSONObject params);
    Object getCmpResult_v1(JSONObject params);
    Object getSourceDate_v1(JSONObject params);
    Object getBackupRecord(JSONObject params);
    Object getArchiveNote_v1(JSONObject params);
    Object upGrade(JSONObject params);
    Object deleteBakdata_v1(JSONObject params);
    Object revertFile_v1(JSONObject params);
    Object get_bucket_lifecyc_rule_v1(JSONObject params);
    Object del_bucket_lifecyc_rule_v1(JSONObject params);
    Object modify_bucket_lifecyc_rule_v1(JSONObject params);
    Object add_bucket_lifecyc_rule_v1(JSONObject params);
    Object enable_bucket_lifecyc_rule_v1(JSONObject params);
    Object modify_storage_class_v1(JSONObject params);
    Object get_direct_cold_access_configuration_v1(JSONObject params);
    Object set_direct_cold_access_configuration_v1(JSONObject params);
    Object exist_rule_name(JSONObject params);
    Object getRevertRecord_v1(JSONObject params);
    Object downloadFile(JSONObject params);
    Object uploadFile(JSONObject params);
    Object syncStorage_v1(JSONObject params);
    Object getHostTraffic_v1(JSONObject params);
    /**
     * These three declare JSON instead of Object; JRpcServer treats both alike, because it only
     * serializes the returned value.
     */
    JSON getPublicKey(JSONObject params);
    JSON requestKeyRenewal(JSONObject params);
    JSON confirmKeyRenewal(JSONObject params);
}
