/*
 * Serves the sync host's JSON-RPC calls: host registration, sync and download rule management,
 * storage browsing, bucket lifecycle settings, record queries, chunked configuration backup
 * transfer and key renewal. Most calls pass the same gate first: preprocess logs a masked copy of
 * the parameters, dtoreg.conf must exist, the required keys must be present, and validate_uuid
 * must match the host and control-centre uuids against stored config. The real work goes to task
 * managers, DAOs and storage operators. Replies come from buildRetMsg, which negates the code it
 * is given. Secrets arrive RSA-encrypted and are re-encrypted with AES, and the plain bytes are
 * zeroed straight after.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.backup.DataBackupThread;
import com.i2.dto.backup.DataRevertThread;
import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.dao.CompareDao;
import com.i2.dto.dao.Dao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.FileMappingDao;
import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.dao.RevertRecordDao;
import com.i2.dto.dao.SourceDateDao;
import com.i2.dto.dao.SysConfigDao;
import com.i2.dto.dao.es.EsBackUpRecordDao;
import com.i2.dto.dao.es.EsTimePointDao;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.download.RevertFileThread;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.BackupRecord;
import com.i2.dto.model.BucketLifecycleRule;
import com.i2.dto.model.CompareResult;
import com.i2.dto.model.DownloadRule;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FileType;
import com.i2.dto.model.ParaRule;
import com.i2.dto.model.PathMapping;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.model.RpcResult;
import com.i2.dto.model.RuleRunPoint;
import com.i2.dto.model.SourceDate;
import com.i2.dto.model.StorageConfig;
import com.i2.dto.model.SyncRule;
import com.i2.dto.param.BackupRecordParam;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.dto.security.RSATools;
import com.i2.dto.security.RandomTools;
import com.i2.dto.sync.BrowseStorage;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dto.sync.StorageDeleteStatus;
import com.i2.dto.sync.StorageDeleteTaskManager;
import com.i2.dto.sync.SyncMainOptions;
import com.i2.dto.sync.SyncTask;
import com.i2.dto.sync.SyncTaskManager;
import com.i2.dtov2.data.clickhouse.ClickHouseMybatisUtils;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.etcd.EtcdWatchClient;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.ScanResult;
import com.i2.up.UpGradeThread;
import com.i2.util.AgentConfig;
import com.i2.util.ConfigReader;
import com.i2.util.Decoder;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.Encoder;
import com.i2.util.EsConfig;
import com.i2.util.FileUtil;
import com.i2.util.I2Config;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.SyncConfig;
import com.i2.util.TimeUtil;
import com.i2.util.Utils;
import com.obs.services.model.LifecycleConfiguration;
import com.obs.services.model.StorageClassEnum;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * 目录同步实现类
 */
public class SyncServiceImpl implements SyncService
{

    /**
     * Three static fields are shared by every call. This logger is one. MAX_SKIP_NUM caps page
     * times rows in getBackupRecord. historyMap is read once from EsConfig when the class loads;
     * when it is null, history-tree browsing and recovery time points are switched off.
     */
    private static final Logger logger = LogManager.getLogger(SyncServiceImpl.class.getName());
    //历史记录最大跳页条数
    private static final int MAX_SKIP_NUM = 1000000;

    //搜索服务访问路径
    private static final Map<String,String> historyMap = EsConfig.getEsHistorymap();

    /**
     * Adds the sync host. The parameters are logged through preprocess, which skips synchost_add
     * by name so the credentials are never written out. The raw JSON text then goes to
     * synchost_reg in add mode. Any exception becomes the unknown-error reply.
     */
    @Override
    public Object synchost_add(JSONObject params)
    {
        try
        {
            // preprocess returns early for this rpc name, so this call only keeps the calling
            // pattern the same across methods; nothing is logged.
            preprocess("synchost_add", params.toString());
            return synchost_reg(false, params.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Modifies the sync host registration through synchost_reg in modify mode. It is refused with
     * code 3307 whenever RuleManager reports local rules, so the registration cannot change
     * underneath existing rules.
     */
    @Override
    public Object synchost_modify(JSONObject params)
    {
        try
        {
            // getLocalRulesCount returns a boolean here. True means rules are present and the
            // modification is blocked.
            if(RuleManager.getInstance().getLocalRulesCount()){
                return buildRetMsg(3307);
            }
            preprocess("synchost_modify", params.toString());
            // synchost_reg turns modify mode into add mode when dtoreg.conf is missing, so this
            // call can still register a host from scratch.
            return synchost_reg(true, params.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Unregisters the sync host. In order, it deletes dtoreg.conf, drops the file-mapping
     * collection for the given host uuid, stops every sync task, and tears down the etcd
     * registration when regdto.conf shows cluster mode. Each step runs only after the earlier
     * checks pass.
     */
    @Override
    public Object synchost_del(JSONObject params)
    {
        try
        {
            preprocess("synchost_del", params.toString());
            int ret = 0;

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            // dtoreg.conf is the marker of a registered host. Almost every method here answers
            // 3304 when it is absent.
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3305);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            // The config file goes before anything else. If the delete fails, the reply is 3302
            // and no mapping data or task is touched.
            if(!syncHostFile.delete())
            {
                return buildRetMsg(3302);
            }

            //同步删除文件映射表
            DaoFactory daoFactory = DtoDaoProvider.getInstnace();
            // The mapping collection is looked up by the request's host uuid, which validate_uuid
            // has already matched to the stored one.
            FileMappingDao mappingDao = daoFactory.getFileMappingDao(params.getString("synchost_uuid"));
            mappingDao.deleteCollection();

            //删除syncer，将所有的任务都停掉
            Collection<SyncTask> list = SyncTaskManager.getInstance().getTasks();
            // Tasks are only stopped here, not removed from SyncTaskManager.
            for (SyncTask task : list)
            {
                task.stop();
            }
            //如果为集群模式，注销服务
            File regDtoFile = new File(Utils.getConfPath() + "regdto.conf");
            // regdto.conf is written by synchost_reg only for cluster registrations, so its
            // presence selects the etcd teardown.
            if(regDtoFile.exists())
            {
                EtcdUtils.destroy();
            }
            logger.info("All tasks are stopped. Syncer is deleted.");

            // ret is still 0, so the reply is {"error":0}; buildRetMsg negates 0 to 0.
            return buildRetMsg(ret);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Health probe for the control centre. After the usual gate it returns code 0 with a JSON
     * string in msg that carries a fixed build version.
     */
    @Override
    public Object synchost_getstatus(JSONObject params)
    {
        try
        {
            // The rpc name contains "getstatus", so preprocess skips logging for this frequent
            // poll.
            preprocess("synchost_getstatus", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3305);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            JSONObject statusObject = new JSONObject();
            statusObject.put("version","9.1.2-2502280124");
            // The status object is sent as text in msg, not as a nested object, so callers must
            // parse msg themselves.
            return buildRetMsg(0, statusObject.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Adds a sync (upload) rule. Validation, building and registration all happen in syncrule_reg.
     */
    @Override
    public Object syncrule_add_v1(JSONObject params)
    {
        try
        {
            preprocess("syncrule_add", params.toString());
            return syncrule_reg(false, params.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Modifies an existing sync rule. syncrule_reg rejects the change unless the rule exists and
     * its task is stopped.
     */
    @Override
    public Object syncrule_modify_v1(JSONObject params)
    {
        try
        {
            preprocess("syncrule_modify", params.toString());
            return syncrule_reg(true, params.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Deletes a sync rule by ruleId. The task must exist (else 3323) and be stopped (else 3012).
     * Missing keys give 3321, not the 3305 used by most getters.
     */
    @Override
    public Object syncrule_del_v1(JSONObject params)
    {
        try
        {
            preprocess("syncrule_del", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("ruleId") || !params.containsKey("synchost_uuid")
                || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            SyncTask task = SyncTaskManager.getInstance().getTask(params.getString("ruleId"));
            if (task == null)
            {
                return buildRetMsg(3323);
            }
            // A running task cannot be deleted, so the caller has to stop it first through
            // syncrule_operate_v1 with start 0.
            if (!task.isStopped())
            {
                return buildRetMsg(3012);
            }
            // The id comes from the task's own rule, which equals the requested ruleId because
            // getTask found it by that id. The manager's result code is returned as is.
            result = SyncTaskManager.getInstance().delTask(task.getRule().getRuleId());

            return buildRetMsg(result);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Enables, disables, starts or stops a sync rule. A request can do both: "enable" is applied
     * and saved first, then "start" picks the action. start 0 stops, 1 clears statistics and
     * starts, 3 retries failed files when the last stop reason was 4, and any other non-zero value
     * just starts. Clients that send "rpcClient" find the rule by name instead of ruleId.
     */
    @Override
    public Object syncrule_operate_v1(JSONObject params)
    {
        try
        {
            preprocess("syncrule_operate", params.toString());
            int ret = 0;

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            JSONObject jObject = params;

            // Filled by one of the two lookup branches below; null after either means no such
            // rule, reply 3323.
            SyncTask task = null;
            //如果是rpcClient执行，使用ruleName
           if(!jObject.containsKey("rpcClient"))
           {
               //检查参数:start与enable不能全部为空，ruleId、synchost_uuid、cc_uuid不能为空
               if (((!jObject.containsKey("enable") && !jObject.containsKey("start"))) ||
                       (!jObject.containsKey("ruleId") || !jObject.containsKey("synchost_uuid")
                               || !jObject.containsKey("cc_uuid")))
               {
                   // At least one of enable or start is needed; the ids are mandatory.
                   return buildRetMsg(3305);
               }
               // 检查UUID是否有效
               int result = validate_uuid("synchost_uuid", jObject);
               if (result != 0)
               {
                   return buildRetMsg(result);
               }
               // The lookup is by ruleId, so the rule name plays no part on this path.
               task = SyncTaskManager.getInstance().getTask(jObject.getString("ruleId"));

           }
           else
           {
               // by rule name too, only with this host's and the control centre's uuids
               int result = jObject.containsKey("cc_uuid") ? validate_uuid("synchost_uuid", jObject) : 3305;
               // Without cc_uuid, result is 3305 and validate_uuid is never called, because it
               // would call equals on a null cc_uuid.
               if (result != 0)
               {
                   return buildRetMsg(result);
               }
               // Rule names are assumed unique; syncrule_reg refuses to add a rule whose name is
               // already taken.
               task  = SyncTaskManager.getInstance().getTaskByRuleName(jObject.getString("ruleName"));
           }

            if (task == null)
            {
                return buildRetMsg(3323);
            }

            // The enable flag is handled before start, so a request holding both enables the rule
            // and then starts it.
            if (jObject.containsKey("enable"))
            {
                // "enable" is read as text and parsed. A non-numeric value throws
                // NumberFormatException, which the outer catch turns into the unknown-error reply.
                int enable = Integer.parseInt(jObject.getString("enable"));
                // RuleManager records the flag, and saveRule writes the rule under
                // SyncTaskManager.RULE_KIND so the change lasts past a restart.
                RuleManager.getInstance().enableOrDisableRule(task.getRule().getRuleId(), enable);
                SyncMainOptions.saveRule(SyncTaskManager.RULE_KIND, task.getRule().getRuleId(), task.getRule());
            }

            if (jObject.containsKey("start"))
            {
                int start = Integer.parseInt(jObject.getString("start"));
                // start 0 stops. Stopping a task that is already stopped is an error (3013), not a
                // silent success.
                if (0 == start)
                {
                    // This check makes stop requests non-idempotent: a second stop always answers
                    // 3013.
                    if (task.isStopped())
                    {
                        return buildRetMsg(3013);
                    }
                    task.stop();
                }
                else
                {
                    //是否为已停止状态
                    if (!task.isStopped())
                    {
                        // Any non-zero start needs a stopped task, so a running task answers 3012
                        // rather than being restarted.
                        return buildRetMsg(3012);
                    }

                    //授权判断
                    if(!task.tranBytesUpdate(0L))
                    {
                        // tranBytesUpdate(0L) adds no bytes and serves only as a gate. On false
                        // the start is refused with 3400 and the task stays stopped.
                        logger.error("!!!LicenseCheckFail, hack is forbidden!!!");
                        return buildRetMsg(3400);
                    }

                    // Mode 1 clears the counters and the traffic-done flag before starting, so the
                    // status reflects only the new run.
                    if (1 == start) // 清除统计信息
                    {
                        // reset runs only for mode 1; modes 2 and 3 keep the previous run's
                        // counters.
                        task.getStatus().reset();
                        task.getStatus().setTrafficDone(false);
                    }
                    // Mode 3 retries failed files only when the last stop reason was 4. With any
                    // other stop reason, mode 3 falls through to a normal start.
                    if ((3 == start) && task.getStatus().getStopReason() == 4)
                    {
                        // 重新传输失败文件
                        task.tranFailFile();
                    }
                    else
                    {
                      // Both modes 1 and 2 end here, as does mode 3 when the stop reason is not 4.
                      task.start();
                    }
                }
            }
            return buildRetMsg(ret);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Returns the status of all sync tasks, or of those whose ruleId appears in "ruleIds", as a
     * JSON array string in msg.
     */
    @Override
    public Object syncrule_getstatus_v1(JSONObject params)
    {
        try
        {
            preprocess("syncrule_getstatus", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3305);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            // An absent "ruleIds" stays empty, which selects every task.
            String ruleIds = "";
            if (params.containsKey("ruleIds"))
            {
                ruleIds = params.getString("ruleIds");
            }
            // The task collection is read from SyncTaskManager on each call, so the reply reflects
            // tasks added or deleted since the last poll.
            Collection<SyncTask> taskList = SyncTaskManager.getInstance().getTasks();
            List<SyncTask> retTaskList = new ArrayList<SyncTask>();
            //没有ruleId，获取全部
            if(ruleIds.isEmpty())
            {
                retTaskList.addAll(taskList);
            }
            //否则获取指定ruleId对应的任务
            else
            {
                // Filtering walks the tasks, not the requested ids. Requested ids without a task
                // are silently left out instead of causing an error.
                for (SyncTask tempTask : taskList)
                {
                    // Matching is a substring test on the raw ruleIds text, so a comma list, a
                    // JSON array or any other wrapping works. For example, "r1,r2" selects tasks
                    // r1 and r2.
                    if (ruleIds.indexOf(tempTask.getRule().getRuleId()) >= 0)
                    {
                        retTaskList.add(tempTask);
                    }
                }
            }

            // With no match the reply is code 0 and "[]", not an error.
            if (retTaskList.isEmpty())
            {
                return buildRetMsg(0, "[]");
            }
            // The array is assembled by hand from each task's status JSON, joined by commas.
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (SyncTask tempTask : retTaskList)
            {
                builder.append(tempTask.getStatus().getStatusJsonString(tempTask.getRule()))
                        .append(",");
            }
            // Removes the trailing comma. The list is known to be non-empty here, so at least one
            // comma is always present.
            builder.deleteCharAt(builder.length() - 1);
            builder.append("]");
            return buildRetMsg(0, builder.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Starts orphan processing for one stopped sync rule. The task must exist (3323) and must not
     * be running (3012).
     */
    @Override
    public Object syncrule_orphan_del_v1(JSONObject params)
    {
        try
        {
            preprocess("syncrule_orphan_del", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid") ||
                    !params.containsKey("ruleId"))
            {
                return buildRetMsg(3305);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String ruleId = params.getString("ruleId");
            SyncTask task = SyncTaskManager.getInstance().getTask(ruleId);

            if (task == null)
            {
                return buildRetMsg(3323);
            }
            //如果任务处于运行状态，返回错误
            if (!task.isStopped())
            {
                return buildRetMsg(3012);
            }
            // Orphan processing is started directly, without the license gate that
            // syncrule_operate_v1 applies before a start.
            task.startOrphanProcessing();
            return buildRetMsg(0);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Adds a download rule. All validation and building happen in downrule_reg.
     */
    @Override
    public Object downrule_add_v1(JSONObject params)
    {
        try
        {
            preprocess("downrule_add", params.toString());
            return downrule_reg(false, params.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Modifies a download rule through downrule_reg in modify mode. This is the only wrapper that
     * also logs the exception before replying with the unknown-error code.
     */
    @Override
    public Object downrule_modify_v1(JSONObject params)
    {
        try
        {
            preprocess("downrule_add", params.toString());
            return downrule_reg(true, params.toString());
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Deletes a download rule held by DownloadManager. It mirrors syncrule_del_v1 but uses codes
     * 3331 for missing keys and 3333 for an unknown rule.
     */
    @Override
    public Object downrule_del_v1(JSONObject params)
    {
        try
        {
            preprocess("downrule_del", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            if (!params.containsKey("ruleId") || !params.containsKey("synchost_uuid")
                || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3331);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            // The lookup is by ruleId in DownloadManager; sync rules with the same id are not
            // considered.
            DownloadTask task = DownloadManager.getInstance().getTask(params.getString("ruleId"));
            if (task == null)
            {
                return buildRetMsg(3333);
            }
            if (!task.isStopped())
            {
                return buildRetMsg(3012);
            }
            // delTask's return code becomes the reply as is.
            result = DownloadManager.getInstance().delTask(task.getRule().getRuleId());

            return buildRetMsg(result);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Enable, disable, start or stop a download rule. This follows syncrule_operate_v1 with three
     * differences: there is no rpcClient name lookup, mode 1 resets status without touching a
     * traffic flag, and mode 3 with stop reason 4 calls downFailFile.
     */
    @Override
    public Object downrule_operate_v1(JSONObject params)
    {
        try
        {
            preprocess("downrule_operate", params.toString());
            int ret = 0;

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            JSONObject jObject = params;
            // All three ids are required here. Besides them, at least one of enable or start must
            // be present.
            if (((!jObject.containsKey("enable") && !jObject.containsKey("start")))
                || !jObject.containsKey("ruleId") || !jObject.containsKey("synchost_uuid")
                || !jObject.containsKey("cc_uuid"))
            {
                return buildRetMsg(3331);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", jObject);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            DownloadTask task = DownloadManager.getInstance().getTask(jObject.getString("ruleId"));
            if (task == null)
            {
                return buildRetMsg(3333);
            }

            // As with sync rules, enable is applied and saved under DownloadManager.RULE_KIND
            // before any start or stop.
            if (jObject.containsKey("enable"))
            {
                int enable = Integer.parseInt(jObject.getString("enable"));
                RuleManager.getInstance().enableOrDisableRule(task.getRule().getRuleId(), enable);
                SyncMainOptions.saveRule(DownloadManager.RULE_KIND, task.getRule().getRuleId(), task.getRule());
            }

            // start 0 stops a running task. Any other value starts a stopped task after the
            // license gate.
            if (jObject.containsKey("start"))
            {
                int start = Integer.parseInt(jObject.getString("start"));
                if (0 == start)
                { // 终止
                    if (task.isStopped())
                    {
                        return buildRetMsg(3013);
                    }
                    task.stop();
                }
                else
                {
                    if (!task.isStopped())
                    {
                        return buildRetMsg(3012);
                    }

                    //授权判断
                    if(!task.tranBytesUpdate(0L))
                    {
                        logger.error("!!!LicenseCheckFail, hack is forbidden!!!");
                        return buildRetMsg(3400);
                    }

                    // Mode 1 clears the status counters; other modes keep them.
                    if (1 == start) // 全量
                    {
                        task.getStatus().reset();
                    }
                    // Mode 3 retries failed downloads only when the recorded stop reason is 4.
                    // Otherwise it falls back to a normal start.
                    if ((3 == start) && task.getStatus().getStopReason() == 4)
                    {
                        task.downFailFile();
                    }
                    else
                    {
                        task.start();
                    }
                }
            }

            return buildRetMsg(ret);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Status of all download tasks, or of those whose ruleId is a substring of "ruleIds", returned
     * as a JSON array text in msg.
     */
    @Override
    public Object downrule_getstatus_v1(JSONObject params)
    {
        try
        {
            preprocess("downrule_getstatus", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3305);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            String ruleIds = "";
            if (params.containsKey("ruleIds"))
            {
                ruleIds = params.getString("ruleIds");
            }
            Collection<DownloadTask> taskList = DownloadManager.getInstance().getTasks();
            List<DownloadTask> retTaskList = new ArrayList<DownloadTask>();
            if(ruleIds.isEmpty())
            {
                retTaskList.addAll(taskList);
            }
            else
            {
                for (DownloadTask tempTask : taskList)
                {
                    // The substring test is the same as in syncrule_getstatus_v1; "r1,r2" selects
                    // tasks r1 and r2.
                    if (ruleIds.indexOf(tempTask.getRule().getRuleId()) >= 0)
                    {
                        retTaskList.add(tempTask);
                    }
                }
            }

            if (retTaskList.isEmpty())
            {
                return buildRetMsg(0, "[]");
            }
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (DownloadTask tempTask : retTaskList)
            {
                builder.append(tempTask.getStatus().getStatusJsonString(tempTask.getRule()))
                    .append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append("]");
            return buildRetMsg(0, builder.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Lists one level of an object store or FTP server under "prefix" and returns the browser's
     * text directly. Unlike most calls it does not require dtoreg.conf or cc_uuid, though
     * validate_uuid still compares cc_uuid.
     */
    @Override
    public Object readObjectStorDir(JSONObject params)
    {
        try
        {
            preprocess("readObjectStorDir", params.toString());

            // Object stores send accesskey, secretkey and endpoint; FTP sends userName, password
            // and address. Each pair is an either-or, so either set passes.
            if (!params.containsKey("synchost_uuid") || !params.containsKey("storageType")
                || (!params.containsKey("accesskey") && !params.containsKey("userName"))
                || (!params.containsKey("secretkey") && !params.containsKey("password"))
                || (!params.containsKey("endpoint") && !params.containsKey("address"))
                || !params.containsKey("prefix"))
            {
                return buildRetMsg(3321);
            }

            // onlydir "1" asks the browser for directories only; any other value or absence lists
            // objects too.
            boolean onlyShowDir = false;

            if (params.containsKey("onlydir") && "1".equals(params.getString("onlydir")))
            {
                onlyShowDir = true;
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            StorageConfig storConfig = null;
            String ret = "";
            // Every type except "ftp" goes through the object-store path with the RSA-encrypted
            // secret.
            if (!"ftp".equals(params.getString("storageType")))
            {
                // The secret arrives RSA-encrypted. It is decrypted, immediately re-encrypted with
                // AES for StorageConfig, and the plain bytes are wiped.
                String secretkey = params.getString("secretkey");
                byte[] bytes = RSATools.rsaDecrypt(secretkey);

                secretkey = AESTools.encryptAES256(bytes);
                // Zeroing the decrypted key bytes keeps the plain secret out of memory once the
                // AES form exists.
                Arrays.fill(bytes, (byte) 0);

                // The fifth argument "10" is passed as the part size; it matches the value used by
                // every browse call in this class.
                storConfig = new StorageConfig(params.getString("storageType"),
                    params.getString("accesskey"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));
                ret = BrowseStorage.browse(storConfig, params.getString("prefix"), onlyShowDir);
            }
            else
            {
                // FTP credentials are passed as received, with no RSA step, and remotePath fills
                // an extra constructor slot.
                storConfig = new StorageConfig(params.getString("storageType"),
                    params.getString("userName"), params.getString("password"),
                    params.getString("address"), "10",params.getString("remotePath"),
                    params.getString("singer"), params.getString("region"), params.getString("style"));
              ret = BrowseStorage.showFtp(storConfig, params.getString("prefix"), onlyShowDir);
            }

            // The browser's text is returned unwrapped, not passed through buildRetMsg, so success
            // replies carry no "error" field.
            return ret;
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Pages through an object store under "prefix" from "marker". With a non-zero "timepoint" it
     * instead reads the history tree from the search service through historyMap and "mapper_path".
     * FTP storage types get no listing here.
     */
    @Override
    public Object read_obj_and_dir_v1(JSONObject params)
    {
        try
        {
            if(StringUtils.isBlank(params.toString()))
            {
                logger.info(buildRetMsg(3321));
                return buildRetMsg(3321);
            }

            preprocess("read_obj_and_dir",params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                logger.info(buildRetMsg(3304));
                return buildRetMsg(3304);
            }

            // storage_type, access_key and secret_key use underscore names here, unlike
            // readObjectStorDir, while the FTP alternatives keep their camel-case names.
            if (!params.containsKey("synchost_uuid") || !params.containsKey("storage_type")
                    || (!params.containsKey("access_key") && !params.containsKey("userName"))
                    || (!params.containsKey("secret_key") && !params.containsKey("password"))
                    || (!params.containsKey("endpoint") && !params.containsKey("address"))
                    || !params.containsKey("prefix") || !params.containsKey("cc_uuid") || !params.containsKey("marker"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                logger.info(buildRetMsg(result));
                return buildRetMsg(result);
            }

            StorageConfig storConfig = null;
            String ret = "";
            // FTP skips both branches, so ret stays the empty string.
            if (!"ftp".equals(params.getString("storage_type")))
            {
                //获取传入参数
                String prefix = params.getString("prefix");
                //历史树查询参数
                long timepoint = 0;
                // The key must exist and hold a non-null value; otherwise timepoint stays 0 and
                // the real-time listing is used.
                if(params.containsKey("timepoint") && null != params.get("timepoint")) {
                    timepoint = params.getLong("timepoint");
                }
                //历史树查询
                if(timepoint != 0) {
                   //校验配置
                    if(null ==historyMap) {
                        // Without a search service config, the reply is the JSON text of
                        // createNullRecord, which holds code 500 and an empty list.
                        return createNullRecord(new HashMap<>());
                    }

                    // The history query needs no storage credentials; it is addressed by prefix,
                    // timepoint and mapper path alone.
                    ret = BrowseStorage.getHistoryMapper(prefix,String.valueOf(timepoint),historyMap,
                            params.getString("mapper_path"));
                }
                //实时树查询
                else {

                    // A decryption failure here is reported as 3702, meaning the key was not
                    // RSA-encrypted, instead of the generic unknown error.
                    String secretKey = params.getString("secret_key");
                    // This inner try exists only to map a decryption failure to its own code.
                    try {
                        byte[] bytes = RSATools.rsaDecrypt(secretKey);

                        secretKey = AESTools.encryptAES256(bytes);
                        Arrays.fill(bytes, (byte) 0);
                    } catch (Exception e) {
                        //非加密传输，需要返回特定错误代码
                        return buildRetMsg(3702);
                    }



                    // Built only after the secret has been re-encrypted; the plain bytes are
                    // already wiped at this point.
                    storConfig = new StorageConfig(params.getString("storage_type"),
                            params.getString("access_key"), secretKey, params.getString("endpoint"), "10",
                            params.getString("singer"), params.getString("region"), params.getString("style"));
                    //设置挂载点名称
                    storConfig.setStoUuid(params.getString("sto_uuid"));
                    // sto_uuid is set just before, so the listing can carry the mount-point name.
                    ret = BrowseStorage.getObjectByPage(storConfig, params.getString("prefix"), params.getString("marker"));
                }
            }
            // Both the history and the page listing return JSON text, which is parsed so the reply
            // is a JSON value, not a quoted string.
            return JSONObject.parse(ret);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Checks whether the target store keeps user metadata on objects. The answer is 0 when it does
     * and 3600 when it does not.
     */
    @Override
    public Object testUserMetaSupport_v1(JSONObject params)
    {
        try
        {
            preprocess("testUserMetaSupport", params.toString());

            if (!params.containsKey("synchost_uuid") || !params.containsKey("storageType") || !params.containsKey("accesskey")
                    || !params.containsKey("secretkey") || !params.containsKey("endpoint") || !params.containsKey("destPath"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String secretkey = params.getString("secretkey");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storageType"),
                    params.getString("accesskey"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            // Only the first entry of the destPath array is probed; an empty array throws and
            // gives the unknown-error reply.
            List<String> destPaths = params.getJSONArray("destPath").toJavaList(String.class);
            String destPath = destPaths.get(0);

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());
            boolean doesSupportMeta = operator.doesSupportUserMeta(destPath);

            // A positive code means "not supported"; buildRetMsg negates it to -3600.
            int ret = doesSupportMeta ? 0 : 3600;

            return buildRetMsg(ret);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Lists the rule-run time points available for recovery from the search service. The reply
     * always has code 0; "list" is added only when historyMap is configured.
     */
    @Override
    public Object getRecoveryTimePointV1(JSONObject params) {
        try
        {
            Map<String,Object> resultMap = new HashMap<>();
            preprocess("getRecoveryTimePoint", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3305);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            // code 0 is set before the history check, so a host without a search service still
            // answers success with no list.
            resultMap.put("code",0);
            if(null == historyMap) {
                logger.info("system is not support history record");
            }
            else{
                // A new DAO is built for each call and its client is closed straight after the
                // read.
                EsTimePointDao  esTimePointDao = new EsTimePointDao(historyMap);
                List<RuleRunPoint> list = esTimePointDao.getAllTimePoints();
                resultMap.put("list",list);
                // closeClient runs only when getAllTimePoints returns normally; an exception skips
                // it and goes to the outer catch.
                esTimePointDao.closeClient();
            }
            return JSONObject.parse(JSONObject.toJSONString(resultMap));
        }
        catch (Exception ex) {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }
    /**
     * Queues an asynchronous delete of files and subdirectories under one path in an object store.
     * The reply only confirms queuing; progress is read back through getObjectDeleteTaskStatus
     * with the same taskId.
     */
    @Override
    public Object deleteObject(JSONObject params)
    {
        try
        {
            preprocess("deleteObject", params.toString());

            if (!params.containsKey("synchost_uuid") || !params.containsKey("storageType") || !params.containsKey("accesskey")
                    || !params.containsKey("secretkey") || !params.containsKey("endpoint") || !params.containsKey("path")
                    || !params.containsKey("list"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String secretkey = params.getString("secretkey");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storageType"),
                    params.getString("accesskey"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            // taskId is not among the required keys. When absent, it is null and the manager gets
            // a null id.
            String taskId = params.getString("taskId");
            DtoDir dtoDir = new DtoDir(params.getString("path"));
            JSONArray jArr = params.getJSONArray("list");
            Set<DtoFile> fileset = new HashSet<DtoFile>();
            Set<String> subDirSet = new HashSet<String>();
            // Each entry's "dir" is parsed as text. Only "true", in any case, marks a
            // subdirectory; anything else, including absence, marks a file.
            for (int i = 0; i < jArr.size(); i++)
            {
                JSONObject tmpObj = jArr.getJSONObject(i);
                logger.info(tmpObj);
                // Directories go into subDirSet by name; files become DtoFile entries in a set, so
                // duplicate names collapse.
                if (Boolean.parseBoolean(tmpObj.getString("dir")))
                {
                    subDirSet.add(tmpObj.getString("name"));
                }
                else
                {
                    DtoFile dtoFile = new DtoFile(tmpObj.getString("name"));
                    fileset.add(dtoFile);
                }
            }
            dtoDir.setFileList(fileset);
            dtoDir.setSubDirList(subDirSet);
            List<DtoDir> theList = new LinkedList<DtoDir>();
            theList.add(dtoDir);
            // All entries form a single DtoDir for the given path, handed over in a one-element
            // list.
            StorageDeleteTaskManager.getInstance().addTask(storConfig, taskId, theList);
            return buildRetMsg(0);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Reads the progress of a delete queued by deleteObject. An unknown taskId answers 3011;
     * otherwise the single status object is wrapped in a one-element JSON array text in msg.
     */
    @Override
    public Object getObjectDeleteTaskStatus(JSONObject params)
    {
        try
        {
            preprocess("getObjectDeleteTaskStatus", params.toString());
            if (!params.containsKey("synchost_uuid") || !params.containsKey("taskId"))
            {
                return buildRetMsg(3321);
            }
            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            String taskId = params.getString("taskId");
            // A null status means the manager holds no task under this id, either never queued or
            // no longer kept.
            StorageDeleteStatus status = StorageDeleteTaskManager.getInstance().getTaskStatusById(taskId);
            String ret = "";
            if (status != null)
            {
                // The status is wrapped in brackets to keep the array shape that the other status
                // calls return.
                ret = "[" + status.getStatusJsonString() + "]";
            } else
            {
                return buildRetMsg(3011);
            }
            return buildRetMsg(0, ret);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Lists a local directory on the sync host, directories first, then files when showFile is
     * "1", as a JSON array of {name, isdir}. On Windows the path "/" lists drive roots instead.
     */
    @Override
    public Object readDir_v1(JSONObject params)
    {
        try
        {
            preprocess("readDir", params.toString());

            if (!params.containsKey("synchost_uuid") || !params.containsKey("dir"))
            {
                return buildRetMsg(3321);
            }

            // 是否列出文件
            boolean showFile = params.containsKey("showFile")
                    && "1".equals(params.getString("showFile"));

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            // Any local path is accepted; only existence is checked below.
            String dirPath = params.getString("dir");

            // Entries are appended with trailing commas; the last comma is removed before closing.
            StringBuilder builder = new StringBuilder("[");
            // windows 上打开根目录的处理
            if (Utils.isWindows() && dirPath.equals("/"))
            {
                // On Windows, "/" has no listing of its own, so drive roots stand in for it.
                File[] roots = File.listRoots();
                for (File item : roots)
                {
                    String theRoot = item.toString();
                    boolean hasSpace = true;

                    // 判断目录是否存在
                    File tmpFile = new File(theRoot);
                    if (!tmpFile.exists())
                    {
                        hasSpace = false;
                    }

                    if (hasSpace)
                    {
                        // A root such as "C:\" loses its last character and is sent as "C:",
                        // marked as a directory.
                        builder.append("{")
                                .append("\"name\":\"")
                                .append(
                                        Utils.string2Json(theRoot.substring(0,
                                                theRoot.length() - 1))).append("\", \"isdir\":\"1\"")
                                .append("},");
                    }
                }
            }
            else
            {
                // A missing directory answers 3500. A path that exists but cannot be read gives a
                // null array and an empty list.
                File theDir = new File(dirPath);
                if (!theDir.exists())
                {
                    return buildRetMsg(3500);
                }

                // listFiles returns null for a non-directory or an unreadable one; both fall
                // through to "[]".
                File[] items = theDir.listFiles();
                if (items != null)
                {
                    // The sort uses File's natural path order, so names come back in a stable
                    // order.
                    Arrays.sort(items);
                    String isdir = "1";
                    // The first pass emits only directories, so folders precede files whatever the
                    // sort order.
                    for (File item : items)
                    {
                        if (item.isDirectory())
                        {
                            builder.append("{")
                                    .append("\"name\":\"")
                                    .append(Utils.string2Json(item.getName()))
                                    .append("\", \"isdir\":\"").append(isdir).append("\"")
                                    .append("},");
                        }
                    }

                    // The second pass over the same sorted array adds plain files, marked isdir
                    // "0".
                    if (showFile)
                    {
                        isdir = "0";
                        for (File item : items)
                        {
                            if (item.isFile())
                            {
                                builder.append("{")
                                        .append("\"name\":\"")
                                        .append(Utils.string2Json(item.getName()))
                                        .append("\", \"isdir\":\"").append(isdir).append("\"")
                                        .append("},");
                            }
                        }
                    }
                }
            }

            // When nothing was added, the builder is just "[", so there is no trailing comma to
            // remove.
            if (!builder.toString().equals("["))
            {
                builder.delete(builder.length() - 1, builder.length());
            }
            builder.append("]");
            return JSONObject.parse(builder.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Returns the row count of one rule-scoped table, picked by tableName and ruleId, as
     * {"count":"<n>"} with the number as a string.
     */
    @Override
    public Object getFileCountInDB_v1(JSONObject params)
    {
        try
        {
            preprocess("getFileCountInDB_v1", params.toString());

            if (!params.containsKey("synchost_uuid") || !params.containsKey("ruleId")
                    || !params.containsKey("tableName"))
            {
                return buildRetMsg(3321);
            }
            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            DaoFactory factory = DtoDaoProvider.getInstnace();
            // An unrecognised tableName gives a null DAO, reported as the unknown-error code.
            Dao dao = factory.getDaoByType(params.getString("tableName"), params.getString("ruleId"));
            if (dao == null)
            {
                return buildRetMsg(-Constants.ERROR_UNKNOWN);
            }
            // The count is written in quotes, so callers receive a string rather than a number.
            String countJson = "{\"count\":\"" + dao.getCount() + "\"}";
            return JSONObject.parse(countJson);

        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Returns one page (offset, limit) of directory rows from a rule-scoped table, each with its
     * files as a JSON string and a "more" count.
     */
    @Override
    public Object getFilelistInDB_v1(JSONObject params)
    {
        try
        {
            preprocess("getFilelistInDB_v1", params.toString());

            if (!params.containsKey("synchost_uuid") || !params.containsKey("ruleId")
                    || !params.containsKey("tableName") || !params.containsKey("offset")
                    || !params.containsKey("limit"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            DaoFactory factory = DtoDaoProvider.getInstnace();
            Dao dao = factory.getDaoByType(params.getString("tableName"), params.getString("ruleId"));
            if (dao == null)
            {
                return buildRetMsg(-Constants.ERROR_UNKNOWN);
            }
            // offset and limit are parsed from text; non-numeric values throw and give the
            // unknown-error reply.
            List<DtoDir> list = dao.getDtoDirList(Integer.parseInt(params.getString("offset")),
                    Integer.parseInt(params.getString("limit")));
            StringBuilder builder = new StringBuilder("[");

            if (list != null)
            {
                for (DtoDir theDir : list)
                {
                    int more = 0;
                    Set<DtoFile> fileset = null;
                    // Directories with more than 1000 files are cut to their first 100, in set
                    // iteration order, and "more" reports the full size. For example, 2500 files
                    // are sent as 100 with more "2500".
                    if ((theDir.getFileList() != null) && (theDir.getFileList().size() > 1000))
                    {
                        more = theDir.getFileList().size();
                        fileset = new TreeSet<DtoFile>();
                        int count = 0;
                        for (DtoFile theFile : theDir.getFileList())
                        {
                            // The post-increment makes exactly 100 files pass, counts 0 to 99,
                            // before the loop breaks.
                            if (count++ < 100)
                            {
                                fileset.add(theFile);
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Sets of up to 1000 are sent whole and "more" stays 0.
                        fileset = theDir.getFileList();
                    }
                    theDir.setFileList(fileset);

                    builder.append("{").append("\"dir\":\"")
                            .append(Utils.string2Json(theDir.getDirPathForSkipExistence()))
                            .append("\", \"files\":\"")
                            .append(Utils.string2Json(theDir.getFileJsonString()))
                            .append("\", \"more\":\"").append(more).append("\"").append("},");
                }
            }
            // An empty page leaves only "[" in the builder, so no comma is removed.
            if (!builder.toString().equals("["))
            {
                builder.delete(builder.length() - 1, builder.length());
            }
            builder.append("]");
            return JSONObject.parse(builder.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Returns the compare results of a rule. With resultId set, only that result is listed and in
     * detailed form; otherwise all results in short form.
     */
    @Override
    public Object getCmpResult_v1(JSONObject params)
    {
        try
        {
            preprocess("getCmpResultCount", params.toString());

            if (!params.containsKey("synchost_uuid") || !params.containsKey("ruleId"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            String ruleId = params.getString("ruleId");
            String resultId = null;
            if (params.containsKey("resultId"))
            {
                resultId = params.getString("resultId");
            }
            DaoFactory factory = DtoDaoProvider.getInstnace();
            CompareDao dao = factory.getCompareDao();
            if (dao == null)
            {
                return buildRetMsg(-Constants.ERROR_UNKNOWN);
            }
            // resultId is null when absent, which the DAO is expected to read as "all results".
            List<CompareResult> resultList = dao.getList(ruleId, resultId);
            StringBuilder builder = new StringBuilder("[");
            for (CompareResult cmpResult : resultList)
            {
                // The same flag, resultId != null, selects both the filter above and the detail
                // level here.
                if (resultId != null)
                {
                    builder.append(cmpResult.getResultJsonString(true));
                }
                else
                {
                    builder.append(cmpResult.getResultJsonString(false));
                }
                builder.append(",");
            }
            if (!builder.toString().equals("["))
            {
                builder.delete(builder.length() - 1, builder.length());
            }
            builder.append("]");
            return JSONObject.parse(builder.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Returns the source-date rows as a JSON array. Note that missing uuid keys answer 3304 here,
     * not 3305.
     */
    @Override
    public Object getSourceDate_v1(JSONObject params)
    {
        try
        {
            if(StringUtils.isBlank(params.toString()))
            {
                return buildRetMsg(3321);
            }
            preprocess("getSourceDate", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3304);
            }
            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            // The inner try only turns DAO failures into the unknown-error code, the same reply
            // the outer catch gives.
            try
            {
                DaoFactory factory = DtoDaoProvider.getInstnace();
                SourceDateDao sourceDateDao = factory.getSourceDateDao();
                List<SourceDate> list = sourceDateDao.getSourceDate();
                return JSONObject.parse(JSONObject.toJSONString(list));
            }
            catch (Exception ex)
            {
               return buildRetMsg(-Constants.ERROR_UNKNOWN);
            }
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Searches backup records in the search service with paging and optional source or destination
     * paths. Each hit gets full source and destination paths rebuilt from path-mapping ids. Every
     * failure answers an empty {"total":0,"rows":[]} instead of an error code, so the caller's
     * table simply shows nothing.
     */
    @Override
    public Object getBackupRecord(JSONObject params)
    {
        try
        {
            // Failures are logged with the code they would have had, but the reply is always the
            // empty table.
            if (StringUtils.isBlank(params.toString()))
            {
                logger.info(buildRetMsg(3321));
                return createErrorMessage();
            }
            preprocess("getBackupRecord", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                logger.info(buildRetMsg(3304));
                return createErrorMessage();
            }

            //返回搜索服务端未部署错误
            File esFile = new File(Utils.getConfPath() + "es.conf");
            // es.conf marks a configured search service; without it the search cannot run.
            if(!esFile.exists()) {
                logger.info(buildRetMsg(8894));
                return createErrorMessage();
            }

            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                logger.info(buildRetMsg(3321));
                return createErrorMessage();
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                logger.info(buildRetMsg(result));
                return createErrorMessage();
            }

            // The raw request is bound to BackupRecordParam, so field names must match that class.
            BackupRecordParam param = JSONObject.parseObject(params.toString(), BackupRecordParam.class);
            //判断搜索最大记录数是否超过maxSkip配置
            if(param.getPage() * param.getRows() > MAX_SKIP_NUM){
                logger.info("select count more than {}",MAX_SKIP_NUM);
                return createErrorMessage();
            }

            // setPageRows runs only after the cap check above, which uses the page and rows values
            // as received. The check rejects when page times rows exceeds 1,000,000; for example,
            // page 2000 with 600 rows gives 1,200,000 and is refused.
            param.setPageRows();

            Map<Long,String> map = new HashMap<>();

            /*
             * 历史记录搜索
             * */
            //获取搜索服务IP地址
            Map<String, String> esMap = EsConfig.getEsMap();
            //如果未配置检索服务
            if (null == esMap){
                logger.info("System is not support backup record");
                return createErrorMessage();
            }
            // A new client is built for each call; the finally below closes it on every exit from
            // the search block.
            EsBackUpRecordDao esManager = new EsBackUpRecordDao(esMap);
            // init runs before any lookup so the path-mapping calls below have a live client.
            esManager.init(false);

            //如果目标目录不为空，通过目的目录获取对应的路径id
            if(StringUtils.isNotBlank(param.getDestPath())) {
                String destPath = param.getDestPath();
                // One trailing separator is removed, so "d/x/" and "d/x" map to the same id. The
                // map keeps the form without a separator.
                if(destPath.endsWith("/") || destPath.endsWith("\\")) {
                    destPath = destPath.substring(0,destPath.length() - 1);
                }
                // An id of 0 means the path was never mapped, so no record can match and the empty
                // table is returned.
                long destId = esManager.getPathMappingId(destPath);
                if(0 == destId) {
                    return createErrorMessage();
                }
                param.setDestId(destId);
                map.put(destId,destPath);
            }

            //如果源目录不为空，则获取源目录的查询路径id
            if(StringUtils.isNotBlank(param.getSrcPath())) {
                String srcPath = param.getSrcPath();
                // The source path is given a trailing separator, "/" when it starts with "/" and
                // "\" otherwise, then looked up without it. The map thus holds "src/" and file
                // names can be appended directly. For example, "/data" becomes "/data/" and the
                // lookup uses "/data".
                if(!srcPath.endsWith("/") && !srcPath.endsWith("\\")) {
                    srcPath = srcPath + (srcPath.startsWith("/") ? "/" : "\\");
                }
                // A blank source path skips this block, so the search is not narrowed by source.
                long srcId = esManager.getPathMappingId(srcPath.substring(0,srcPath.length() - 1));
                if(0 == srcId) {
                    return createErrorMessage();
                }
                param.setSrcId(srcId);
                map.put(srcId,srcPath);
            }

            //进行模糊搜索
            try {
                // Counting first lets an empty result return early without running the page query.
                long count = esManager.searchCount(param);
                if(0 == count){
                    //关闭连接
                    esManager.closeClient();
                    return createErrorMessage();
                }
                List<BackupRecord> list = esManager.fuzzySearch(param);
                // The map caches id-to-path lookups, so each distinct path id costs at most one
                // getPathById call per request.
                for(BackupRecord record : list) {
                    if(map.containsKey(record.getSrcId())) {
                        record.setSrcPath(map.get(record.getSrcId()) + record.getFileName());
                    }
                    else {
                        // Source paths fetched here get the same separator rule as the request
                        // path before caching, so cached and new entries join names the same way.
                        String srcPath = esManager.getPathById(record.getSrcId());
                        srcPath += srcPath.startsWith("/") ? "/" : "\\";
                        record.setSrcPath( srcPath + record.getFileName());
                        map.put(record.getSrcId(),srcPath);
                    }

                    // Destination paths are cached without a separator and always joined with "/",
                    // whatever the source style.
                    if(map.containsKey(record.getDestId())) {
                        record.setDestPath(map.get(record.getDestId()) + "/" + record.getAfterName());
                    }else {
                        String destPath = esManager.getPathById(record.getDestId());
                        record.setDestPath(destPath + "/" + record.getAfterName());
                        map.put(record.getDestId(),destPath);
                    }
                }
                // The reply carries the total hit count and the current page of records.
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("total",count);
                resultMap.put("rows", list);
                return JSONObject.parse(JSONObject.toJSONString(resultMap));
            }
            catch (Exception ex) {
                return createErrorMessage();
            }
            finally {
                // Closing here also covers the early return on zero hits, after its own
                // closeClient call.
                esManager.closeClient();
            }
        }
        catch (Exception ex)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Returns archive records for one year ("dataSource") with paging. The source path is resolved
     * to a mapping id and every row's paths are rebuilt through getRecordList and packageList.
     */
    @Override
    public Object getArchiveNote_v1(JSONObject params)
    {
        try
        {
            if (StringUtils.isBlank(params.toString()))
            {
                logger.info(buildRetMsg(3321));
                return createErrorMessage();
            }
            preprocess("getArchiveNote", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                logger.info(buildRetMsg(3304));
                return createErrorMessage();
            }

            if (!params.containsKey("dataSource") || !params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                logger.info(buildRetMsg(3321));
                return createErrorMessage();
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                logger.info(buildRetMsg(result));
                return createErrorMessage();
            }

            // The host uuid is copied onto the param by hand.
            RecordParam param = JSONObject.parseObject(params.toString(), RecordParam.class);
            param.setSynchostUuid(params.getString("synchost_uuid"));
            param.setPageRows();
            Map<String, Object> map = null;
            try
            {
                // A blank or "0" year means the current system year.
                if (StringUtils.isBlank(param.getDataSource()) || "0".equals(param.getDataSource()))
                {
                    param.setDataSource(TimeUtil.getSysYear());
                }
                // A failure here is only logged; map stays null and what is serialised below comes
                // from that null.
                map = getRecordList(param.getDataSource(), param);
            }
            catch (Exception e)
            {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            }
            // The map is serialised and parsed back so the reply is a plain JSONObject.
            return JSONObject.parseObject(JSONObject.toJSONString(map));
        }
        catch (Exception ex)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Starts a self-upgrade. It asks the control centre for the latest package URL, takes the
     * version from the URL path, checks it with Utils.validVersion, and then hands the process id,
     * install path and URL to a background UpGradeThread. The reply comes before the upgrade
     * finishes.
     */
    @Override
    public Object upGrade(JSONObject params) {
        try{
            preprocess("upGrade", params.toString());
            int ret = 0;
            if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                return buildRetMsg(3305);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            // A blank URL, whether no control-centre address, a failed request or no dtoreg.conf,
            // answers 8892.
            String downloadUrl = getDownloadUrl();
            if(StringUtils.isBlank(downloadUrl)){
                return buildRetMsg(8892);
            }

            //获取版本号
            String version = null;
            // The version is the path segment right after "upgrade"; for example,
            // ".../upgrade/X/pkg" gives "X". Without such a segment, version stays null for
            // validVersion.
            String[] split = downloadUrl.split("/");
            for(int i = 0; i < split.length; i++){
                if("upgrade".equals(split[i])){
                    version = split[i + 1];
                    break;
                }
            }
            // A non-zero result from validVersion is returned and no thread is started.
            ret = Utils.validVersion(version);
            if(0 != ret){
                return buildRetMsg(ret);
            }
            // The runtime name has the form "pid@host", so the text before "@" is this process's
            // id, given to the upgrade thread.
            RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
            String name = bean.getName();
            String pid = name.substring(0, name.indexOf("@"));
            // The thread is started and not joined; its success or failure never reaches this
            // reply.
            UpGradeThread thread = new UpGradeThread(pid,Utils.getInstallPath(),downloadUrl);
            thread.start();

            return buildRetMsg(ret);
        }
        catch (Exception ex) {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Deletes one configuration backup object from the backup bucket. backup_path holds
     * "bucket:key-prefix", and the object name is "backup_data_i2dto_" followed by file_name
     * without its first 13 characters. A missing object is not an error; the reply is 0.
     */
    @Override
    public Object deleteBakdata_v1(JSONObject params)
    {
        try
        {
            int ret = 0;

            if (StringUtils.isBlank(params.toString()))
            {
                logger.info(buildRetMsg(3321));
                return buildRetMsg(3321);
            }
            preprocess("deleteBakdata", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                logger.info(buildRetMsg(3304));
                return buildRetMsg(3304);
            }

            if (!params.containsKey("file_name") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid"))
            {
                logger.info(buildRetMsg(3321));
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                logger.info(buildRetMsg(result));
                return buildRetMsg(result);
            }

            String date = params.getString("file_name");

            // The operator is built from the host's own storage config, so the backup bucket is
            // reached with the registered credentials.
            DataOperator operator = DataTransferFactory.getDataOperator(SyncConfig.getConfigMap());

            Map<String, String> map = SyncConfig.getConfigMap();
            String backupPath = map.get("backup_path");
            if(StringUtils.isNotBlank(backupPath)){
                // backup_path is split on ":", with the bucket in [0] and the key prefix in [1];
                // the prefix is joined with "/" unless it already ends in one.
                String[] bucketAndKey = backupPath.split(":");
                //获取备份数据配置文件的名称
                String nameSuffix = "backup_data_i2dto_"+date.substring(13);
                if(bucketAndKey[1].endsWith("/")){
                    nameSuffix = bucketAndKey[1] + nameSuffix;
                }else {
                    nameSuffix = bucketAndKey[1] + "/" + nameSuffix;
                }

                // Existence is checked on "bucket:key", but deleteBackupData gets the key and
                // bucket separately.
                String fullPath = bucketAndKey[0] + ":" + nameSuffix;
                boolean isObjectExist = operator.doesObjectExist(fullPath);

                // When the object is absent, ret stays 0, so deleting twice succeeds both times.
                if(isObjectExist){
                    ret = operator.deleteBackupData(nameSuffix,bucketAndKey[0]);
                }
            }else{
                // No configured backup path answers 8895.
                ret = 8895;
            }
            return buildRetMsg(ret);

        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Starts a background restore of the archived files named by "ids" for the year in
     * "dataSource". The reply is 0 once the thread starts; restore results are read later through
     * getRevertRecord_v1.
     */
    @Override
    public Object revertFile_v1(JSONObject params)
    {
        try
        {
            int ret = 0;

            if (StringUtils.isBlank(params.toString()))
            {
                logger.info(buildRetMsg(3321));
                return buildRetMsg(3321);
            }
            preprocess("revertFile", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                logger.info(buildRetMsg(3304));
                return buildRetMsg(3304);
            }

            if (!params.containsKey("dataSource") || !params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid"))
            {
                logger.info(buildRetMsg(3321));
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                logger.info(buildRetMsg(result));
                return buildRetMsg(result);
            }

            // ids is not a required key; when absent, null is passed to the thread.
            String ids = params.getString("ids");
            String year = params.getString("dataSource");
            // The thread is started and not awaited, so errors inside it never reach this reply.
            Thread revertThread = new Thread(new RevertFileThread(year,ids));
            revertThread.start();

            return buildRetMsg(ret);

        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Reads a bucket's lifecycle rules and returns {"total":n,"rows":[...]}, each rule copied into
     * a BucketLifecycleRule. Rows is null when the bucket has none.
     */
    @Override
    public Object get_bucket_lifecyc_rule_v1(JSONObject params)
    {
        try
        {
            Map<String,Object> map = new HashMap<>();
            preprocess("getBucketLifecycleRules", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                logger.info(buildRetMsg(3304));
                return buildRetMsg(3304);
            }
            if (!params.containsKey("bucket_name") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid") || !params.containsKey("storage_type") || !params
                    .containsKey("access_key") || !params
                    .containsKey("secret_key") || !params.containsKey("endpoint"))
            {
                logger.info(buildRetMsg(3321));
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                logger.info(buildRetMsg(result));
                return buildRetMsg(result);
            }

            String secret_key = params.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secret_key);

            secret_key = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storage_type"),
                    params.getString("access_key"), secret_key, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());
            String bucketName = params.getString("bucket_name");
            // The last character of bucket_name is dropped, so a name sent as "b1/" is used as
            // "b1". The same trimming runs in every bucket call in this class.
            bucketName = bucketName.substring(0, bucketName.length() - 1);

            List<LifecycleConfiguration.Rule> rules = operator.getBucketlifecycleRules(bucketName);

            List<BucketLifecycleRule> list  = null;
            // total starts at 0 and is overwritten only when rules exist, so a bucket with no
            // rules answers total 0 and null rows.
            map.put("total",0);
            if (null != rules && rules.size() > 0) {
                list = new ArrayList<BucketLifecycleRule>();
                // The rule id fills both id and ruleName, since the lifecycle rule itself has no
                // separate name.
                for (LifecycleConfiguration.Rule rule : rules)
                {
                    BucketLifecycleRule lifeRule = new BucketLifecycleRule();
                    lifeRule.setId(rule.getId());
                    lifeRule.setRuleName(rule.getId());
                    lifeRule.setEnabled(rule.getEnabled());
                    lifeRule.setExpiration(rule.getExpiration());
                    lifeRule.setNoncurrentVersionExpiration(rule.getNoncurrentVersionExpiration());
                    lifeRule.setNoncurrentVersionTransitions(rule.getNoncurrentVersionTransitions());
                    lifeRule.setPrefix(rule.getPrefix());
                    lifeRule.setTransitions(rule.getTransitions());
                    list.add(lifeRule);
                }
                map.put("total",list.size());
            }
            // JSONObject.toJSON returns a JSON value, not text, so callers get an object.
            map.put("rows", list);
            return JSONObject.toJSON(map);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Deletes the lifecycle rules listed in "rule_ids" from one bucket in a single call on the
     * storage operator.
     */
    @Override
    public Object del_bucket_lifecyc_rule_v1(JSONObject params)
    {
        try
        {
            preprocess("del_bucket_lifecyc_rule_v1", params.toString());

            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("rule_ids") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid") || !params.containsKey("storage_type") || !params
                    .containsKey("access_key") || !params
                    .containsKey("secret_key") || !params.containsKey("endpoint")
                    || !params.containsKey("bucket_name"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.substring(0, bucketName.length() - 1);

            String secretkey = params.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storage_type"),
                    params.getString("access_key"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());

            // The ids go into a map keyed and valued by themselves, which is the form
            // deleteLifecycleRule takes; duplicate ids collapse.
            List<String> ruleIds = params.getJSONArray("rule_ids").toJavaList(String.class);
            Map<String, String> ruleMap = new HashMap<String, String>();
            for (String ruleId : ruleIds)
            {
                ruleMap.put(ruleId, ruleId);
            }

            // The operator's return code becomes the reply unchanged.
            int ret = operator.deleteLifecycleRule(bucketName, ruleMap);

            return buildRetMsg(ret);
        }
        catch (Exception ex)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Modifies one lifecycle rule, found by rule_id, in place through bucketLifecycRule_reg.
     */
    @Override
    public Object modify_bucket_lifecyc_rule_v1(JSONObject params)
    {
        try
        {
            preprocess("modify_bucket_lifecyc_rule_v1", params.toString());
            return bucketLifecycRule_reg(true, params.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Appends a new lifecycle rule to the bucket's configuration through bucketLifecycRule_reg.
     */
    @Override
    public Object add_bucket_lifecyc_rule_v1(JSONObject params)
    {
        try
        {
            preprocess("add_bucket_lifecyc_rule_v1", params.toString());
            return bucketLifecycRule_reg(false, params.toString());
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Turns the listed lifecycle rules on or off. It reads the whole configuration, flips the
     * enabled flag of the matching rules, and writes the whole configuration back.
     */
    @Override
    public Object enable_bucket_lifecyc_rule_v1(JSONObject params)
    {
        try
        {
            int ret = 0;
            preprocess("enable_bucket_lifecyc_rule_v1", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("rule_ids") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid") || !params.containsKey("storage_type") || !params
                    .containsKey("access_key") || !params
                    .containsKey("secret_key") || !params.containsKey("endpoint")
                    || !params.containsKey("bucket_name") || !params.containsKey("enable"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.substring(0, bucketName.length() - 1);

            String secretkey = params.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storage_type"),
                    params.getString("access_key"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());

            List<String> ruleIds = params.getJSONArray("rule_ids").toJavaList(String.class);
            Map<String, String> ruleMap = new HashMap<String, String>();
            for (String ruleId : ruleIds)
            {
                ruleMap.put(ruleId, ruleId);
            }

            // The full configuration is read so that the write below leaves the other rules
            // untouched.
            LifecycleConfiguration config = operator.getLifecycleConfig(bucketName);
            boolean enable = "1".equals(params.getString("enable"));
            // A null config, meaning no lifecycle on the bucket, throws here and answers the
            // unknown-error code. Ids not found in the bucket are ignored.
            for (LifecycleConfiguration.Rule rule : config.getRules())
            {
                if (ruleMap.containsKey(rule.getId()))
                {
                    rule.setEnabled(enable);
                }
            }
            // The configuration is written back even when no rule matched.
            ret = operator.setBucketLifecycleConfiguration(bucketName, config);
            return buildRetMsg(ret);
        }
        catch (Exception ex)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }

    }

    /**
     * Changes the storage class of objects (type 1) or restores archived objects for a given
     * number of days (any other type). It works on the listed keys under "prefix", or, for a class
     * change only, on the whole prefix when no keys are given. The first negative result stops the
     * loop and answers the unknown-error code.
     */
    @Override
    public Object modify_storage_class_v1(JSONObject params)
    {
        try
        {
            int ret = 0;
            preprocess("modify_storage_class_v1", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("prefix") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid") || !params.containsKey("storage_type") || !params
                    .containsKey("access_key") || !params
                    .containsKey("secret_key") || !params.containsKey("endpoint")
                    || !params.containsKey("type") || !params.containsKey("storage_class") ||
                    !params.containsKey("keys"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String secretkey = params.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storage_type"),
                    params.getString("access_key"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());
            String prefix = params.getString("prefix");
            // keys stays null when the array is empty, which picks the whole-prefix branch for a
            // class change.
            String[] keys = null;
            if (params.containsKey("keys"))
            {
                JSONArray jsonArray = params.getJSONArray("keys");
                // The explicit null and size check is needed because an empty array would
                // otherwise produce a zero-length keys array and skip the prefix branch.
                if (null != jsonArray && jsonArray.size() > 0)
                {
                    keys = new String[jsonArray.size()];
                    keys = (String[]) jsonArray.toArray(keys);
                }
            }
            String storageType = params.getString("storage_class");

            // type为1时修改存储类型，否则恢复归档对象
            if (1 == params.getInteger("type"))
            {
                // Each key is appended to the prefix and split on ":" into bucket and object key,
                // and the object key loses its first character. For example, "b1:" plus "/dir/a"
                // becomes bucket "b1" and key "dir/a".
                if (null != keys)
                {
                    for (String key : keys)
                    {
                        // A key that itself contains ":" splits into more parts; only the first
                        // two are used.
                        String[] bucketAndKey = (prefix + key).split(":");
                        ret = operator.modifyStorageType(bucketAndKey[0],bucketAndKey[1].substring(1), storageType);
                        // Keys processed before a failure keep their new class; there is no
                        // rollback.
                        if (ret < 0)
                        {
                            ret = -Constants.ERROR_UNKNOWN;
                            return buildRetMsg(ret);
                        }
                    }
                    return buildRetMsg(ret);
                }
                else
                {
                    // Without keys, the last character of the prefix is dropped and the whole
                    // prefix is changed with a null key, and the operator's result is ignored.
                    prefix = prefix.substring(0, prefix.length() - 1);
                    operator.modifyStorageType(prefix,null, storageType);
                    return buildRetMsg(ret);
                }
            }
            else
            {
                // A restore needs explicit keys. restore_type and days are read for each key, so
                // missing values fail the call.
                if (null != keys)
                {
                    for (String key : keys)
                    {
                        // Here the prefix plus key is passed whole, without the ":" split used for
                        // class changes.
                        ret = operator.restoreObject(prefix + key, params.getInteger("restore_type"), params.getInteger("days"));
                        if (ret < 0)
                        {
                            ret = -Constants.ERROR_UNKNOWN;
                            return buildRetMsg(ret);
                        }
                    }
                    return buildRetMsg(ret);
                }
                else
                {
                    // Without keys there is nothing to restore; the throw reaches the outer catch
                    // and answers the unknown-error code.
                    throw new NullPointerException();
                }
            }
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Reports whether direct cold access is turned on for a bucket as {"error":0,"status":bool}.
     */
    @Override
    public Object get_direct_cold_access_configuration_v1(JSONObject params)
    {
        try
        {
            Map<String,Object> map = new HashMap<>();
            preprocess("get_direct_cold_access_configuration_v1", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("bucket_name") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid") || !params.containsKey("storage_type") || !params
                    .containsKey("access_key") || !params
                    .containsKey("secret_key") || !params.containsKey("endpoint"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            String secretkey = params.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storage_type"),
                    params.getString("access_key"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());

            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.substring(0, bucketName.length() - 1);

            // The status boolean is sent as is; any failure in the operator goes to the catch.
            boolean status = operator.getBucketDirectColdAccess(bucketName);
            map.put("error",0);
            map.put("status",status);
            return JSONObject.toJSON(map);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Turns a bucket's direct cold access on or off from the boolean "status".
     */
    @Override
    public Object set_direct_cold_access_configuration_v1(JSONObject params)
    {
        try
        {
            int ret = 0;
            preprocess("set_direct_cold_access_configuration_v1", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("bucket_name") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid") || !params.containsKey("storage_type") || !params
                    .containsKey("access_key") || !params
                    .containsKey("secret_key") || !params.containsKey("endpoint") ||
                    !params.containsKey("status"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String secretkey = params.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storage_type"),
                    params.getString("access_key"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());

            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.substring(0, bucketName.length() - 1);

            // The boolean is turned into the "Enabled" or "Disabled" text the operator expects.
            String status = params.getBoolean("status") ? "Enabled" : "Disabled";

            ret = operator.setDirectColdAccess(bucketName, status);
            // Any negative result becomes the unknown-error code; zero and positive results pass
            // through.
            if (ret < 0)
            {
                ret = -Constants.ERROR_UNKNOWN;
            }

            return buildRetMsg(ret);
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Checks whether a lifecycle rule id equal to "rule_name" already exists on the bucket. The
     * answer is 3336 when it does and 0 otherwise, including when the bucket has no rules.
     */
    @Override
    public Object exist_rule_name(JSONObject params)
    {
        try
        {
            int ret = 0;
            preprocess("set_direct_cold_access_configuration_v1", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("rule_name") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid") || !params.containsKey("storage_type") || !params
                    .containsKey("access_key") || !params
                    .containsKey("secret_key") || !params.containsKey("endpoint") ||
                    !params.containsKey("bucket_name"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            String secretkey = params.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storConfig = new StorageConfig(params.getString("storage_type"),
                    params.getString("access_key"), secretkey, params.getString("endpoint"), "10",
                    params.getString("singer"), params.getString("region"), params.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());

            String ruleName = params.getString("rule_name");
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.substring(0, bucketName.length() - 1);

            // rule_name is compared with rule ids because setLifeConfigEntity stores the given
            // name as the id.
            List<LifecycleConfiguration.Rule> rules = operator.getBucketlifecycleRules(bucketName);
            // A null rule list and an empty one both leave ret at 0.
            if (null != rules)
            {
                for (LifecycleConfiguration.Rule rule : rules)
                {
                    if (ruleName.equals(rule.getId()))
                    {
                        ret = 3336;
                        break;
                    }

                }
                return buildRetMsg(ret);
            }
            else
            {
                return buildRetMsg(ret);
            }
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Returns the revert (restore) records of one year with paging. Rows are built by
     * getRevertRecordList, and failures before the query answer an empty table.
     */
    @Override
    public Object getRevertRecord_v1(JSONObject params)
    {
        try
        {
            if (StringUtils.isBlank(params.toString()))
            {
                logger.info(buildRetMsg(3321));
                return createErrorMessage();
            }
            preprocess("getRevertRecord", params.toString());
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                logger.info(buildRetMsg(3304));
                return createErrorMessage();
            }
            if (!params.containsKey("dataSource") || !params.containsKey("synchost_uuid")
                    || !params.containsKey("cc_uuid"))
            {
                logger.info(buildRetMsg(3321));
                return createErrorMessage();
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                logger.info(buildRetMsg(result));
                return createErrorMessage();
            }

            // Unlike getArchiveNote_v1, the host uuid is not copied onto the param, and a DAO
            // failure answers the unknown-error code instead of a null map.
            RevertRecordParam param = JSONObject.parseObject(params.toString(), RevertRecordParam.class);

            param.setPageRows();
            Map<String, Object> map = null;
            try
            {
                // Blank or "0" means the current year.
                if (StringUtils.isBlank(param.getDataSource()) || "0".equals(param.getDataSource()))
                {
                    param.setDataSource(TimeUtil.getSysYear());
                }
                map = getRevertRecordList(param);
            }
            catch (Exception ex)
            {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SyncServiceImpl.class.getName()));
                return buildRetMsg(-Constants.ERROR_UNKNOWN);
            }

            return JSONObject.parse(JSONObject.toJSONString(map));
        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Checks the raw parameters against a ParaRule and, when asked, matches cc_uuid against
     * I2Config. It returns 0 when both pass, 6085 when the rule check fails and 6086 on a cc_uuid
     * mismatch.
     */
    private int checkParam(String para,ParaRule rule,boolean checkCCuuid)
    {
        int ret = 0;
        // The rule check runs first; cc_uuid is compared only for parameters that passed it.
        if(!rule.CheckPara(para))
            ret = 6085;
        else
        {
            if(checkCCuuid)
            {
                String ccUuid = ((String) rule.Para().get("cc_uuid"));
                // An empty configured cc_uuid turns off the comparison, so any cc_uuid is accepted
                // until one is configured.
                if(!"".equals(I2Config.GetInstance().GetCcUuid()) &&
                        !I2Config.GetInstance().GetCcUuid().equals(ccUuid))
                {
                    ret = 6086;
                }
            }
        }
        return ret;
    }

    /**
     * Sends a file to the control centre in 1 MiB chunks. Each call takes data_offset and returns
     * the next offset, and the file is deleted once the last, shorter chunk is sent. "listing"
     * builds a zip of the miss, diff and fail lists of one compare run in the temp dir, sent as
     * Base64. The config type zips the conf and security dirs into the conf dir, sent as a
     * comma-separated list of signed byte values, and starts a backup thread at the end of the
     * file.
     */
    @Override
    public Object downloadFile(JSONObject params) {
        try
        {
            // cc_uuid and file_type are required. file_path and data_offset are set as the rule's
            // alternates, whose semantics ParaRule defines.
            String[] req = {"cc_uuid", "file_type"};
            String[] alt = {"file_path", "data_offset"};
            ParaRule pr = new ParaRule(req);
            pr.AddAlter(alt);
            int ret = checkParam(params.toString(), pr, true);
            if (ret != 0)
            {
                // checkParam codes are positive, so they are negated here to make buildRetMsg emit
                // them as positive error values.
                return buildRetMsg(-ret);
            }
            RpcResult result = new RpcResult();
            String fileType = params.getString("file_type");
            String data_offset = params.getString("data_offset");
            // A blank offset means the first chunk.
            int dataOffset = StringUtils.isBlank(data_offset) ? 0 : Integer.parseInt(data_offset);
            String filePath = params.getString("file_path");
            boolean isEof = false;
            // file_type is already required, so this is effectively a type check for "listing".
            if (params.containsKey("file_type")
                    && "listing".equals(params.getString("file_type")))
            {
                String ruleId = params.getString("rule_id");
                Integer execId = params.getInteger("exec_id");
                // Only the first call, offset 0 with no path, builds the zip; later calls pass
                // back the file_path from the previous reply.
                if (dataOffset == 0 && StringUtils.isBlank(filePath))
                {
                    if (StringUtils.isBlank(filePath))
                    {
                        filePath = Utils.getTempPath() + "CompareResult_"
                                + ruleId + "_" + execId + ".zip";
                    }
                    // The default name sits in the temp dir, but a ruleId holding path parts could
                    // move it, so the resolved path is checked to stay inside.
                    if (!isInsideDir(filePath, Utils.getTempPath()))
                    {
                        return buildRetMsg(-6034);
                    }
                    // An existing zip from an earlier run with the same rule and exec id is reused
                    // and not rebuilt.
                    if (!new File(filePath).exists())
                    {
                        final String LISTING_TYPE_MISS = "miss";
                        final String LISTING_TYPE_DIFF = "diff";
                        final String LISTING_TYPE_FAIL = "fail";
                        final String LISTING_SUFFIX = ".txt";
                        // The three lists are written into a per-rule folder in the temp dir,
                        // checked once to stay inside it.
                        String missFilePath = Utils.getTempPath() +
                                File.separator + ruleId + File.separator + LISTING_TYPE_MISS + LISTING_SUFFIX;
                        if (!isInsideDir(new File(missFilePath).getParent(), Utils.getTempPath()))
                        {
                            return buildRetMsg(-6034);
                        }
                        // "miss" is exported first because exportListing creates the parent folder
                        // only for non-fail types; "fail" is written last, into the folder that
                        // already exists by then.
                        exportListing(LISTING_TYPE_MISS, ruleId, execId, missFilePath);

                        String diffFilePath = Utils.getTempPath() +
                                File.separator + ruleId + File.separator + LISTING_TYPE_DIFF + LISTING_SUFFIX;
                        exportListing(LISTING_TYPE_DIFF, ruleId, execId, diffFilePath);

                        String failFilePath = Utils.getTempPath() +
                                File.separator + ruleId + File.separator + LISTING_TYPE_FAIL + LISTING_SUFFIX;
                        exportListing(LISTING_TYPE_FAIL, ruleId, execId, failFilePath);
                        // The per-rule folder is zipped with an empty entry prefix, so the text
                        // files sit at the top level of the zip.
                        Map<String, String> filePathMap = new HashedMap<>();
                        filePathMap.put(Utils.getTempPath() + ruleId + File.separator, "");
                        // The text files and their folder are removed only when the zip was built;
                        // on failure they remain for inspection or reuse.
                        if(FileUtil.zipCompress(filePath, filePathMap)){
                            FileUtil.deleteFile(missFilePath);
                            FileUtil.deleteFile(diffFilePath);
                            FileUtil.deleteFile(failFilePath);
                            FileUtil.deleteFile(new File(missFilePath).getParent());
                        }

                    }
                }
                // Checked again on every chunk, because later calls supply file_path themselves.
                if (StringUtils.isBlank(filePath) || !isInsideDir(filePath, Utils.getTempPath()))
                {
                    return buildRetMsg(-6034);
                }
                // The returned array is indexed from the file's start, which is why the copy below
                // begins at dataOffset.
                byte[] bytes = FileUtil.binaryFromFile(filePath, dataOffset);
                // Chunks are at most 1,048,576 bytes. For a 2.5 MiB file, offset 0 gives a full
                // chunk and next offset 1,048,576, and offset 2,097,152 gives 524,288 bytes and
                // ends the transfer.
                int length = Math.min(bytes.length - dataOffset, 1048576);
                byte[] newBytes = new byte[length];
                System.arraycopy(bytes, dataOffset, newBytes, 0, length);
                // A chunk shorter than 1 MiB marks the end. A file that is an exact multiple of 1
                // MiB ends with an extra zero-length chunk.
                isEof = length < 1048576;
                if (isEof) {
                    logger.info("Compressed file transfer completed.");
                    FileUtil.deleteFile(filePath);
                }
                result.setParamJson("file_format", 0);
                result.setParamJson("file_data", Base64.getEncoder().encodeToString(newBytes));
                result.setParamJson("data_offset", dataOffset + length);
           }
            else
            {
                // The storage type is read before the backup path is stored; "localfs" cannot hold
                // configuration backups.
                Map<String, String> configMap = SyncConfig.getConfigMap();
                boolean backupPathNull = false;
                boolean isLocalfs = true;
                String storageType = configMap.get("destType");
                isLocalfs = "localfs".equals(storageType);

                // Every non-listing call stores the request's backup_path in dtoreg.conf and
                // reloads the config, even when it is null and before the file type is checked.
                String backupPath = params.getString("backup_path");
                Map<String, String> syncConfig = SyncConfig.getInstance().getConfigMap();
                syncConfig.put("backup_path", backupPath);
                Utils.saveConf(Utils.getConfPath() + "dtoreg.conf", syncConfig);
                SyncConfig.getInstance().reinit();
                SyncConfig.resetMap();
                // Only the config type is handled; other non-listing types send no file data but
                // still get the code-6024 reply below.
                if (fileType.equals(FileType.CONFIG.toString()))
                {

                    String configPath = Utils.getConfPath();
                    String securityPath = Utils.getSecurityPath();
                    String configPathPrefix = "conf";
                    String securityPathPrefix = "securityTemp";
                    // The conf dir is stored under "conf" and the security dir under
                    // "securityTemp" in the zip. uploadFile later unpacks into the install path
                    // and reads the key from "securityTemp".
                    Map<String,String> filePathMap = new HashMap<>();
                    filePathMap.put(configPath,configPathPrefix);
                    filePathMap.put(securityPath,securityPathPrefix);
                    // Only the first chunk, offset 0 with an empty path, builds the zip. A null
                    // file_path would throw here, so callers send an empty string.
                    if (dataOffset == 0 && filePath.isEmpty())
                    {
                        String fileName = params.getString("file_name");
                        // The zip name is "i2dto_" plus file_name without its first 13 characters.
                        // uploadFile later expects what follows "i2dto_" to match
                        // yyyy-MM-dd_HH-mm-ss.
                        filePath = configPath + "i2dto_" + fileName.substring(13);
                        // Backups need object storage and a backup path; either missing answers
                        // 8895 before any zip is built.
                        if(isLocalfs)
                        {
                            logger.info("backup local file need bind storage");
                            result.setCode(8895);
                            return result.toJsonStr();
                        }
                        if(StringUtils.isBlank(backupPath))
                        {
                            logger.info("backup local file need configure backup path");
                            backupPathNull = true;
                            result.setCode(8895);
                            return result.toJsonStr();
                        }
                        if (filePath.endsWith(".zip") == false) {
                            result.setCode(-6034);
                            return result.toJsonStr();
                        }

                        // A failed zip answers -6034 and nothing is sent.
                        if(!FileUtil.zipCompress(filePath,filePathMap)){
                            result.setCode(-6034);
                            return result.toJsonStr();
                        }
                        logger.info("Configuration file compression completed.");
                    }
                    else
                    {
                        //防止路径遍历
                        filePath = new File(filePath).getCanonicalPath();
                        // Later chunks must name a canonical path under the conf dir.
                        if (!filePath.startsWith(configPath)) {
                            return buildRetMsg(-6034);
                        }
                        // The parent folder must be the conf dir itself, not a subfolder, and the
                        // name must end in ".zip".
                        int id = filePath.lastIndexOf(File.separator);
                        String fpath = filePath.substring(0, id + 1);
                        // The comparison depends on Utils.getConfPath() ending with the separator,
                        // since fpath keeps the trailing one.
                        if (!fpath.equals(configPath) || filePath.endsWith(".zip") == false) {
                            result.setCode(-6034);
                            return result.toJsonStr();
                        }
                    }
                    // The same 1 MiB chunking as the listing branch, copied with Utils.arrayCopy.
                    byte[] bytes = FileUtil.binaryFromFile(filePath, dataOffset);
                    int length = Math.min(bytes.length - dataOffset, 1048576);
                    byte[] newBytes = new byte[length];
                    Utils.arrayCopy(bytes, dataOffset, newBytes, 0, length);
                    // Arrays.toString gives "[1, -2, 3]"; the brackets are cut, so "1, -2, 3" is
                    // sent.
                    String data = Arrays.toString(newBytes);
                    data = data.substring(1, data.length() - 1);
                    // At the end of the file, the local zip is deleted, then a background thread
                    // uploads the backup, named relative to the conf dir, to the backup path.
                    isEof = length < 1048576;
                    if (isEof)
                    {
                        logger.info("Compressed file transfer completed.");
                        FileUtil.deleteFile(filePath);
                        // The name relative to the conf dir, such as "i2dto_<stamp>.zip", is what
                        // DataBackupThread receives.
                        String fileName = filePath.substring(Utils.getConfPath().length());
                        if(!isLocalfs && !backupPathNull && StringUtils.isNotBlank(backupPath)){
                            Thread backupThread = new Thread(new DataBackupThread(fileName,backupPath));
                            backupThread.start();
                        }
                    }
                    result.setParamJson("file_format", 0);
                    result.setParamJson("file_data", data);
                    result.setParamJson("data_offset", dataOffset + length);
                }
            }
            // 6024 marks a chunk reply; buildRetMsg is not used here, so the code is sent as is.
            result.setCode(6024);
            result.setParamJson("is_eof", isEof);
            result.setParamJson("file_path", filePath);
            return JSONObject.parse(result.toJsonStr());
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
            // All failures, including path checks that throw, answer 6061.
            return buildRetMsg(-6061);
        }
    }


    /**
     * Receives a configuration backup zip in chunks into the conf dir and, on the last chunk,
     * restores from it. The zip is unpacked into the install path; auth.conf and dtoreg.conf
     * secrets are decrypted with the key from the unpacked "securityTemp" and re-encrypted with
     * the one-argument AESTools.encryptAES256; then DataRevertThread starts with the time parsed
     * from the file name. The reply echoes the path in Base64 so the next chunk can send it back.
     */
    @Override
    public Object uploadFile(JSONObject params)
    {

        try
        {
            int ret = 6024;
            String[] req = {"cc_uuid", "file_type", "file_data","file_format","is_eof"};
            String[] alt = {"file_path"};
            ParaRule pr = new ParaRule(req);
            pr.AddAlter(alt);
            ret = checkParam(params.toString(), pr, true);
            if (ret != 0)
            {
                return buildRetMsg(-ret);
            }
            String fileType = params.getString("file_type");
            String fileData = params.getString("file_data");
            String fileFormat = params.getString("file_format");
            // file_path travels Base64-encoded in both directions, matching the Encoder call in
            // the reply.
            String filePath = Decoder.GetInstance().DecodeBASE64(params.getString("file_path"));
            boolean isEof = params.getBoolean("is_eof");
            //防止空值绕过
            if (filePath.isEmpty()) {
                // An empty path would resolve to the working dir, so it is refused before
                // resolving.
                return buildRetMsg(-6033);
            }
            //防止路径穿越
            filePath = new File(filePath).getCanonicalPath();
            // After canonical resolution, the parent must be exactly the conf dir and the name
            // must end in ".zip"; other targets answer -6033.
            int id = filePath.lastIndexOf(File.separator);
            String fpath = filePath.substring(0, id + 1);
            String configPath = Utils.getConfPath();
            if (!fpath.equals(configPath) || filePath.endsWith(".zip") == false) {
                return buildRetMsg(-6033);
            }
            // 限制文件大小为512m内
            if(new File(filePath).length()>512*1024*1024){
                // The size check is on the partly written file before this chunk is added, so
                // writing stops once the file passes 536,870,912 bytes.
                return buildRetMsg(-6033);
            }
            // Only the config type with format "0" writes data; other types or formats skip the
            // write, but an end-of-file flag still starts the restore.
            if (fileType.equals(FileType.CONFIG.toString()))
            {
                if (fileFormat.equals("0"))
                {
                    FileUtil.binaryToFile(filePath, fileData);
                    logger.info("Data writing completed.");
                }
            }

            // The restore runs only on the chunk marked as the end; earlier chunks only append.
            if (isEof)
            {
                logger.info("download path:" + filePath);
                File fp = new File(filePath);
                // Unpacking into the install path recreates the zip's "conf" and "securityTemp"
                // folders there, matching the prefixes set by downloadFile.
                FileUtil.zipDecompress(fp, Utils.getInstallPath());
                FileUtil.deleteFile(filePath);
                String securityPath = Utils.getInstallPath() + "securityTemp";
                // The key read from the unpacked "securityTemp" belongs to the host that made the
                // backup, which is why the stored secrets are re-encrypted below.
                byte[] key = AESTools.getKeyFromFile(securityPath);

                File authFile = new File(Utils.getConfPath() + "auth.conf");
                // The secret in auth.conf is decrypted with the backup's key and encrypted again
                // with the one-argument AESTools.encryptAES256 call used for secrets elsewhere in
                // this class.
                if (authFile.exists()) {
                    Properties pps = Utils.loadConf(Utils.getConfPath() + "auth.conf");
                    if (pps.containsKey("username") && pps.containsKey("secret")) {
                        String localSecret = pps.getProperty("secret").trim();
                        // Stored secrets are Base64 text; decoding gives the cipher bytes for
                        // decryptAES256.
                        byte[] decode = Base64.getDecoder().decode(localSecret.getBytes());
                        byte[] bytes = AESTools.decryptAES256(key, decode);
                        pps.replace("secret", AESTools.encryptAES256(bytes));

                        Arrays.fill(decode, (byte) 0);
                        Arrays.fill(bytes, (byte) 0);
                        try (BufferedWriter writer = Files.newBufferedWriter(authFile.toPath())) {
                            pps.store(writer, "i2dto auth config");
                        }
                        Utils.setConfFilePermission(authFile);
                    }
                }

                File syncHostConfigFile = new File(Utils.getConfPath() + "dtoreg.conf");
                // Both the storage secretkey and ctrl_secret_key must be present; with either
                // missing, dtoreg.conf is left as unpacked.
                if (syncHostConfigFile.exists()) {
                    Properties pps = Utils.loadConf(Utils.getConfPath() + "dtoreg.conf");
                    if (pps.containsKey("secretkey") && pps.containsKey("ctrl_secret_key")) {
                        String storageSecretKey = pps.getProperty("secretkey").trim();
                        String ctrlSecretKey = pps.getProperty("ctrl_secret_key").trim();

                        byte[] storageSecretKeyDecode = Base64.getDecoder().decode(storageSecretKey.getBytes());
                        byte[] ctrlSecretKeyDecode = Base64.getDecoder().decode(ctrlSecretKey.getBytes());

                        byte[] storageSecretKeyBytes = AESTools.decryptAES256(key, storageSecretKeyDecode);
                        byte[] ctrlSecretKeyBytes = AESTools.decryptAES256(key, ctrlSecretKeyDecode);

                        pps.replace("secretkey", AESTools.encryptAES256(storageSecretKeyBytes));
                        pps.replace("ctrl_secret_key", AESTools.encryptAES256(ctrlSecretKeyBytes));

                        Arrays.fill(storageSecretKeyDecode, (byte) 0);
                        Arrays.fill(ctrlSecretKeyDecode, (byte) 0);
                        Arrays.fill(storageSecretKeyBytes, (byte) 0);
                        Arrays.fill(ctrlSecretKeyBytes, (byte) 0);

                        try (BufferedWriter writer = Files.newBufferedWriter(syncHostConfigFile.toPath())) {
                            pps.store(writer, "i2dto auth config");
                        }
                        Utils.setConfFilePermission(syncHostConfigFile);
                    }
                }
                // The backup key is wiped once both files are rewritten.
                Arrays.fill(key, (byte) 0);
                //通过文件名获取还原的时间点
                String fileName = filePath.substring(Utils.getConfPath().length());

                // The stamp is the text between "i2dto_" and ".zip", parsed with pattern
                // yyyy-MM-dd_HH-mm-ss into epoch milliseconds.
                String dateStr = fileName.substring(fileName.indexOf("i2dto_") + 6, fileName.lastIndexOf(".zip"));

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                // A name that does not fit the pattern throws ParseException, giving -6061 after
                // the files have already been rewritten.
                long timestamp = formatter.parse(dateStr).getTime();
                String backupPath = params.getString("backup_path");
                // The restore itself runs in the background with the file name, time point and
                // request backup_path.
                Thread revertThread = new Thread(new DataRevertThread(fileName, timestamp, backupPath));
                revertThread.start();
                logger.info("Configuration restored successfully.");
            }
            RpcResult result = new RpcResult();
            result.setCode(6024);
            // The reply echoes the canonical path, so the next chunk is sent to the same resolved
            // file.
            result.setParamJson("file_path", Encoder.GetInstance().EncodeBASE64(filePath));
            return JSONObject.parse(result.toJsonStr());
        }
        catch (Exception e)
        {
            return buildRetMsg(-6061);
        }
    }

    /**
     * Applies new connection settings for one storage (sto_uuid) to every sync and download rule
     * that uses it and saves all rules. When it is also the host's own storage, the settings are
     * written to dtoreg.conf as well. Missing keys answer 3331.
     */
    @Override
    public Object syncStorage_v1(JSONObject params)
    {
        try
        {
            preprocess("syncStorage", params.toString());
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            //当前未部署同步
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }
            if (!params.containsKey("synchost_uuid") || !params.containsKey("sto_uuid")
                    || !params.containsKey("storageType") || !params
                    .containsKey("accesskey") || !params.containsKey("cc_uuid")
                    || !params.containsKey("secretkey") || !params.containsKey("endpoint")
                    || !params.containsKey("partsize"))
            {
                return buildRetMsg(3331);
            }
            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", params);
            if (result != 0)
            {
                return buildRetMsg(result);
            }

            String storageId = params.getString("sto_uuid");
            List<SyncTask> syncTasks = SyncTaskManager.getInstance().getTasks();
            // The secret is decrypted and re-encrypted once and shared by all matching configs.
            byte[] decrypt = RSATools.rsaDecrypt(params.getString("secretkey"));
            String secretKey = AESTools.encryptAES256(decrypt);
            Arrays.fill(decrypt,(byte)0);
            // Rules are changed in place on the live task objects; nothing is restarted.
            syncTasks.forEach(syncTask -> {
                SyncRule rule = syncTask.getRule();
                StorageConfig srcStorConfig = rule.getSrcStorConfig();
                // A sync rule can match on its source, its target or both; each side is updated on
                // its own.
                if(srcStorConfig!=null && srcStorConfig.getStoUuid()!=null && srcStorConfig.getStoUuid().equals(storageId))
                {
                    srcStorConfig.setEndpoint(params.getString("endpoint"));
                    srcStorConfig.setAccessKey(params.getString("accesskey"));

                    srcStorConfig.setSecretKey(secretKey);
                    srcStorConfig.setStorageType(params.getString("storageType"));
                    srcStorConfig.setPartsize(params.getString("partsize"));
                    srcStorConfig.setStyle(params.getString("style"));
                    srcStorConfig.setSinger(params.getString("singer"));
                    srcStorConfig.setRegion(params.getString("region"));
                    logger.info("modify sync rule: [{}]", rule.getRuleId());
                }
                StorageConfig targetStorConfig = rule.getTargetStorConfig();
                if(targetStorConfig!=null && targetStorConfig.getStoUuid()!=null && targetStorConfig.getStoUuid().equals(storageId))
                {
                    targetStorConfig.setEndpoint(params.getString("endpoint"));
                    targetStorConfig.setAccessKey(params.getString("accesskey"));

                    targetStorConfig.setSecretKey(secretKey);
                    targetStorConfig.setStorageType(params.getString("storageType"));
                    targetStorConfig.setPartsize(params.getString("partsize"));
                    targetStorConfig.setStyle(params.getString("style"));
                    targetStorConfig.setSinger(params.getString("singer"));
                    targetStorConfig.setRegion(params.getString("region"));
                    logger.info("modify sync rule: [{}]", rule.getRuleId());
                }
            });
            // Download rules have only a source storage.
            List<DownloadTask> downloadTasks = DownloadManager.getInstance().getTasks();
            downloadTasks.forEach(downloadTask -> {
                DownloadRule rule = downloadTask.getRule();
                StorageConfig storConfig = rule.getSrcStorConfig();
                if(storConfig!=null && storConfig.getStoUuid()!=null && storConfig.getStoUuid().equals(storageId))
                {
                    storConfig.setEndpoint(params.getString("endpoint"));
                    storConfig.setAccessKey(params.getString("accesskey"));

                    storConfig.setSecretKey(secretKey);
                    storConfig.setStorageType(params.getString("storageType"));
                    storConfig.setPartsize(params.getString("partsize"));
                    storConfig.setStyle(params.getString("style"));
                    storConfig.setSinger(params.getString("singer"));
                    storConfig.setRegion(params.getString("region"));
                    logger.info("modify download rule: [{}]", rule.getRuleId());
                }
            });
            // the rules are kept with the new storage settings for the next start
            for (SyncTask syncTask : syncTasks)
            {
                // Every rule is saved, not only the changed ones, so unchanged rules are rewritten
                // with their current state.
                SyncMainOptions.saveRule(SyncTaskManager.RULE_KIND, syncTask.getRule().getRuleId(), syncTask.getRule());
            }
            for (DownloadTask downloadTask : downloadTasks)
            {
                SyncMainOptions.saveRule(DownloadManager.RULE_KIND, downloadTask.getRule().getRuleId(), downloadTask.getRule());
            }

            // The host's own storage is recognised by the sto_uuid stored in dtoreg.conf.
            Map<String, String> configMap = SyncConfig.getConfigMap();
            // Only keys present in the request are copied, so absent style, singer or region keep
            // their stored values; unlike the rules above, storageType is not copied.
            if(configMap.containsKey("sto_uuid") && configMap.get("sto_uuid").equals(storageId))
            {

                if(params.containsKey("accesskey"))
                {
                    configMap.put("accesskey", params.getString("accesskey"));
                }
                if(params.containsKey("secretkey"))
                {
                    configMap.put("secretkey", secretKey);
                }
                if(params.containsKey("endpoint"))
                {
                    configMap.put("endpoint", params.getString("endpoint"));
                }
                if(params.containsKey("partsize"))
                {
                    configMap.put("partsize", params.getString("partsize"));
                }
                if(params.containsKey("singer"))
                {
                    configMap.put("singer", params.getString("singer"));
                }
                if(params.containsKey("region"))
                {
                    configMap.put("region", params.getString("region"));
                }
                if(params.containsKey("style"))
                {
                    configMap.put("style", params.getString("style"));
                }
                // The config is written and then reloaded so SyncConfig readers see the new
                // values.
                Utils.saveConf(Utils.getConfPath() + "dtoreg.conf", configMap);
                SyncConfig.getInstance().reinit();
                logger.info("modify sync host[{}]", configMap.get("synchost_uuid"));
            }
            return buildRetMsg(0);
        }
        catch (Exception ex){
            return buildRetMsg(-6061);
        }
    }

    /**********************************************************
     *
     *               以下是私有方法
     *
     *********************************************************/
    private Map<String,Object> getRevertRecordList(RevertRecordParam param) {
        // Builds {"total","rows"} for one year's revert records. The optional source path is
        // turned into a mapping id first; an unknown path short-circuits to an empty result
        // without querying records.
        Map<String,Object> map = new HashMap<>();
        DaoFactory factory = DtoDaoProvider.getInstnace();
        RevertRecordDao revertDao = factory.getRevertRecordDao(param.getDataSource());
        PathMappingDao pathMappingDao = factory.getPathMappingDao();

        //根据srcPath获取对应的id,通过id查询数据库
        if(StringUtils.isNotBlank(param.getSrcPath()))
        {
            String path = param.getSrcPath();
            // A root such as "/" or "C:\" keeps its separator; other paths lose one trailing
            // separator, so "/d/x/" is looked up as "/d/x".
            boolean isRootDir =  (path.endsWith(":\\") || path.equals("/"));
            if(!isRootDir && (path.endsWith("/") || path.endsWith("\\")) ) {
                path = path.substring(0,path.length() - 1);
            }
            // An id of 0 means the path is not mapped, so no record can match.
            int mappingId = pathMappingDao.getPathMappingIdForSearch(path);
            if(mappingId == 0) {
                map.put("total",0);
                map.put("rows", new ArrayList<>());
                return map;
            }
            param.setSrcPathId(mappingId);
        }
        // setPageRows is applied here a second time; getRevertRecord_v1 has already called it on
        // the same param.
        param.setPageRows();
        // Counting first avoids the row query and path rebuilding when nothing matches.
        long total = revertDao.getCountByParam(param);
        map.put("total",total);
        if(total > 0) {
            List<RevertRecord> list = revertDao.getList(param);
            packageRevertList(list, pathMappingDao);
            map.put("rows",list);
        }
        else {
            map.put("rows",new ArrayList<>());
        }
        return map;
    }

    /**
     * Fills in each revert record's full source and destination paths from its mapping ids and
     * turns revertTime into seconds. Mappings are cached by id so each id is fetched once per
     * list.
     */
    private void packageRevertList(List<RevertRecord> list, PathMappingDao pathMappingDao) {
        if(null == list || list.size() == 0) return;
        if(null == pathMappingDao) return;
        //key为pathId
        Map<Integer,PathMapping> map = new HashMap<>();
        PathMapping tempMapping = null;
        // tempMapping is reused across lookups; each branch sets it before use.
        for(RevertRecord record : list) {
            // On a cache hit the stored path is used as cached, including a root already changed
            // to "".
            if(map.containsKey((int)record.getSrcPathId())) {
                tempMapping = map.get((int)record.getSrcPathId());
                record.setSrcPath(tempMapping.getPath() + File.separator + record.getFileName());
            }
            else {
                tempMapping = pathMappingDao.getEntityByMappingId((int)record.getSrcPathId());
                if(null != tempMapping) {
                    map.put((int)record.getSrcPathId(), tempMapping);
                    // A root "/" is changed to "" on the cached object, so joining gives "/name"
                    // instead of "//name".
                    if("/".equals(tempMapping.getPath())){
                        tempMapping.setPath("");
                    }
                    record.setSrcPath(tempMapping.getPath() + File.separator  + record.getFileName());
                }
            }

            // destPath stays empty when the mapping is unknown, and then no destination path is
            // set.
            String destPath = "";
            if(map.containsKey((int)record.getDestPathId())) {
                tempMapping = map.get((int)record.getDestPathId());
                destPath = tempMapping.getPath();
            }
            else {
                tempMapping = pathMappingDao.getEntityByMappingId((int)record.getDestPathId());
                if(null != tempMapping) {
                    map.put((int)record.getDestPathId(), tempMapping);
                    destPath = tempMapping.getPath();
                }
            }

            if(StringUtils.isNotBlank(destPath)) {
                // The separator comes from the character after the first ":". If ":" is last, as
                // in "b1:", "/" is used. "D:\x" gives "\", and a path with no ":" such as "/data"
                // reads index 0 and gives "/".
                String splitSymbol = (destPath.indexOf(":") == destPath.length() - 1) ? "/" : String.valueOf(destPath.charAt(destPath.indexOf(":") + 1));
                record.setDestPath(destPath + splitSymbol + record.getAfterName());
            }
            //时间戳修改为秒
            record.setRevertTime(record.getRevertTime()/1000);
        }
    }
    /**
     * Asks the control centre for the latest package of this platform and returns its downloadUrl,
     * or "" when there is no registration, no address or an error. The request goes over HTTPS to
     * a fixed port on cc_address, with "i2dto_win.x86_64" or "i2dto_lin.x86_64" as the platform.
     */
    private String getDownloadUrl(){

        String downloadUrl = "";
        String url;
        try{
            // dtoreg.conf is located through the install path here, not through Utils.getConfPath
            // as elsewhere.
            File theFile = new File(Utils.getInstallPath() + File.separator + "conf" + File.separator + "dtoreg.conf");
            if (theFile.exists())
            {
                url = SyncConfig.getInstance().getConfigByKey("cc_address");
                // processIPV6 prepares the address for use in a URL, since an IPv6 host needs
                // brackets.
                url = com.i2.dtov2.common.Utils.processIPV6(url);
                if(StringUtils.isNotBlank(url)){
                    // The platform query value is appended right after "plat=".
                    url = "https://" + url + ":58086/api/check/latest_version?plat=";
                    if(Utils.isWindows()){
                        url = url + "i2dto_win.x86_64";
                    }else {
                        url = url + "i2dto_lin.x86_64";
                    }
                    downloadUrl = SimpleHttpClient.httpsGet(url);
                    JSONObject jObject = JSONObject.parseObject(downloadUrl);
                    // Only "ret" equal to "200" replaces the response with data.downloadUrl; any
                    // other reply leaves the raw response text in downloadUrl.
                    if("200".contentEquals(jObject.getString("ret"))){
                        JSONObject object = jObject.getJSONObject("data");
                        downloadUrl = object.getString("downloadUrl");
                    }
                }
            }
        }catch (Exception ex){
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SyncServiceImpl.class.getName()));
        }
        return downloadUrl;
    }

    /**
     * Tells whether path resolves to a location strictly under baseDir, after both are made
     * canonical, so ".." and links cannot escape. A separator is added to the base so that
     * "/tmp/x" does not accept "/tmp/xy/a", and baseDir itself is not inside.
     */
    private static boolean isInsideDir(String path, String baseDir) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * The empty table {"total":0,"rows":[]} that record searches return in place of error codes.
     */
    private Object createErrorMessage(){
        Map<String,Object> map = new HashMap<>();
        map.put("total",0);
        map.put("rows", new ArrayList<>());
        return JSONObject.parse(JSONObject.toJSONString(map));
    }
    /**
     * History-tree reply with code 500 and an empty list, returned as JSON text when no search
     * service is configured.
     */
    private  String createNullRecord(Map<String,Object> map) {
        DtoFile[] paths = new DtoFile[0];
        map.put("code",500);
        map.put("list",paths);
        return JSONObject.toJSONString(map);
    }
    /**
     * Builds {"total","rows"} for one year's archive records; mirrors getRevertRecordList but uses
     * ArchiveDao and sets mappingId on the param.
     */
    private Map<String, Object> getRecordList(String year, RecordParam param)
    {
        Map<String, Object> map = new HashMap<>();
        DaoFactory factory = DtoDaoProvider.getInstnace();
        ArchiveDao archiveDao = factory.getArchiveDao(year);
        PathMappingDao pathMappingDao = factory.getPathMappingDao();

        // 根据srcPath获取对应的id,通过id查询数据库
        if (StringUtils.isNotBlank(param.getSrcPath()))
        {
            String path = param.getSrcPath();
            // Roots keep their trailing separator; any other path loses one, so lookups use the
            // stored form.
            boolean isRootDir = (path.endsWith(":\\") || path.equals("/"));
            if (!isRootDir && (path.endsWith("/") || path
                    .endsWith("\\")))
            {
                path = path.substring(0, path.length() - 1);
            }
            // An unmapped path means no archive row can match; the empty result is returned
            // without a count query.
            int mappingId = pathMappingDao.getPathMappingIdForSearch(path);
            if (mappingId == 0)
            {
                map.put("total", 0);
                map.put("rows", new ArrayList<>());
                return map;
            }
            param.setMappingId(mappingId);

        }

        // The count and list both read the param, so the mapping id set above narrows both.
        long total = archiveDao.getCountByParam(param);
        map.put("total", total);
        if (total > 0)
        {
            List<ArchiveRecord> list = archiveDao.getList(param);
            packageList(list, pathMappingDao);
            map.put("rows", list);
        }
        else
        {
            map.put("rows", new ArrayList<>());
        }
        return map;
    }

    /**
     * Rebuilds each archive record's source and destination paths from mapping ids, caching
     * mappings by id within the list.
     */
    private void packageList(List<ArchiveRecord> list, PathMappingDao pathMappingDao)
    {
        if (null == list || list.size() == 0)
            return;
        if (null == pathMappingDao)
            return;
        // key为pathId
        Map<Integer, PathMapping> map = new HashMap<>();
        PathMapping tempMapping = null;
        for (ArchiveRecord record : list)
        {
            // Source and destination ids share one cache, so a path used as both is fetched once.
            if (map.containsKey(record.getMappingId()))
            {
                tempMapping = map.get(record.getMappingId());
                record.setSrcPath(tempMapping.getPath() + File.separator + record.getFileName());
            }
            else
            {
                tempMapping = pathMappingDao.getEntityByMappingId(record.getMappingId());
                if (null != tempMapping)
                {
                    // Root "/" becomes "" before caching, so "/" plus a name is not doubled.
                    if("/".equals(tempMapping.getPath()))
                    {
                        tempMapping.setPath("");
                    }
                    map.put(record.getMappingId(), tempMapping);
                    record.setSrcPath(tempMapping.getPath() + File.separator + record.getFileName());
                }
            }

            String destPath = "";
            if (map.containsKey(record.getDestMappingId()))
            {
                tempMapping = map.get(record.getDestMappingId());
                destPath = tempMapping.getPath();
            }
            else
            {
                tempMapping = pathMappingDao.getEntityByMappingId(record.getDestMappingId());
                if (null != tempMapping)
                {
                    map.put(record.getDestMappingId(), tempMapping);
                    destPath = tempMapping.getPath();
                }
            }

            if (StringUtils.isNotBlank(destPath))
            {
                // The same separator rule as packageRevertList: "b1:" gives "/", "D:\x" gives "\",
                // and a path without ":" uses its first character.
                String splitSymbol = (destPath.indexOf(":") == destPath.length() - 1) ? "/"
                        : String.valueOf(destPath.charAt(destPath.indexOf(":") + 1));
                record.setDestPath(destPath + splitSymbol + record.getAfterName());
            }
        }
    }


    /**
     * 获取主机流量信息
     * 
     * @param params
     * @return
     */
    @Override
    public Object getHostTraffic_v1(JSONObject params){
        // Syncs the traffic value stored under "info2key1" with one sent by another client, when
        // both exist, then returns the stored value AES-encrypted under a key the caller sends
        // RSA-encrypted in "aes_key". The reply is {"val":...}, or {} when nothing is stored.
        try{
            preprocess("getHostTraffic_v1", params.toString());
            JSONObject jObject = params;
            // Missing uuid or aes_key answers 3321. cc_uuid is not checked here, but validate_uuid
            // still reads it.
            if(!jObject.containsKey("synchost_uuid")||!params.containsKey("aes_key"))
            {
                return buildRetMsg(3321);
            }

            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", jObject);
            if (result != 0) {
                return buildRetMsg(result);
            }

            // SysConfigDao holds the traffic value; a null DAO answers the unknown-error code.
            DaoFactory factory = DtoDaoProvider.getInstnace();
            SysConfigDao dao = factory.getSysConfigDao();
            if (dao == null)
            {
                return buildRetMsg(-Constants.ERROR_UNKNOWN);
            }

            // 获取配置
            Map<String, String> sysMap = dao.getConfigs("info2key1");

            // 分别存放本地流量和其他客户端传过来的流量值
            String localStr = "";
            String remoteStr = "";

            // localStr stays "" when no config row exists, and then no merge happens.
            String local = sysMap.get("info2key1");
            if (sysMap.size() > 0) {
                localStr = local;
            }

            // 如果有参数就去修改流量值
            if (jObject.containsKey("val")) {
                // syncTraffic runs only when both values are non-empty. Its result is read back by
                // the second getConfigs rather than returned.
                remoteStr = jObject.getString("val");
                // An empty "val" or a missing local row skips the merge, and the stored value is
                // returned as is.
                if (!remoteStr.isEmpty() && !localStr.isEmpty()) {
                    dao.syncTraffic(localStr, remoteStr);
                }
            }

            // 再次查询已经修改后的值
            sysMap = dao.getConfigs("info2key1");

            // When nothing is stored, the builder closes to "{}" with no "val" key.
            StringBuilder builder = new StringBuilder("{");
            // The stored value is AES-decrypted with the local key before being encrypted for the
            // caller.
            if (sysMap.size() > 0) {
                //解密获取的本地值
                byte[] dataBytes = AESTools.decryptAES256(sysMap.get("info2key1"));


                // The decrypted aes_key holds a hex-encoded key followed by a 16-byte IV; for
                // example 80 bytes split into 64 hex characters and 16 IV bytes.
                byte[] bytes = RSATools.rsaDecrypt(params.getString("aes_key"));
                // The IV is always the last 16 bytes, so an input shorter than 16 bytes gives a
                // negative offset and the call fails.
                int offset = bytes.length - 16;
                byte[] hexAesKey = Arrays.copyOfRange(bytes, 0, offset);

                // Hex decoding halves the length; 64 hex characters give a 32-byte AES-256 key.
                byte[] aesKey = Hex.decode(hexAesKey);

                Arrays.fill(hexAesKey, (byte) 0);

                // bytes is wiped right after the IV is copied out.
                byte[] iv = Arrays.copyOfRange(bytes, offset, bytes.length);
                Arrays.fill(bytes, (byte) 0);
                // The key and the plain value are wiped straight after encryption.
                byte[] encrypted = AESTools.encryptAES256(aesKey, iv, dataBytes);
                Arrays.fill(aesKey, (byte) 0);

                Arrays.fill(dataBytes, (byte) 0);

                // The last iv.length bytes of the encrypt output are cut before Base64, so the
                // caller gets only the first encrypted.length - 16 bytes.
                String aesEncryptedData = Base64.getEncoder().encodeToString(
                        Arrays.copyOf(encrypted, encrypted.length - iv.length));
                builder.append("\"val\":\"").append(aesEncryptedData).append("\"");
            }
            builder.append("}");
            return JSONObject.parse(builder.toString());

        }
        catch (Exception e)
        {
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Returns the PEM public key of the "i2" key pair from the security path, with error 0, or
     * error 3701 and a null key when the pair is missing. There is no uuid check, so this call
     * works before registration, and it always answers with both fields.
     */
    @Override
    /**
     * 获取公钥
     *
     * @param params
     * @return
     */
    public JSON getPublicKey(JSONObject params) {
        // Logged with params.toJSONString; preprocess masks any secrets in it.
        preprocess("getPublicKey", params.toJSONString());

        String pubKey = null;
        int error;

        try {
            // error holds the final code; a missing key pair is a normal 3701 reply, not an
            // exception.
            if (RSATools.checkKeyNotExists(Utils.getSecurityPath(), "i2")) {
                error = 3701;
            } else {
                pubKey = RSATools.getPublicKeyPem(Utils.getSecurityPath(), "i2");
                error = 0;
            }
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            error = -Constants.ERROR_UNKNOWN;
        }
        // The reply is built directly, not through buildRetMsg, so error codes are sent as they
        // are: 3701, 0, or the negative unknown-error value.
        JSONObject res = new JSONObject();
        res.put("error", error);
        res.put("publicKey", pubKey);

        return res;
    }

    /**
     * save aesKey and return random
     *
     * @param params
     * @return
     */
    @Override
    public JSON requestKeyRenewal(JSONObject params) {
        // First half of key renewal. It decrypts the caller's hex AES key and IV, makes an 8-digit
        // random, returns the random and the hex key encrypted with that AES key, and stores the
        // random through RSATools.putRandom. confirmKeyRenewal then expects the same 8 characters
        // back.
        preprocess("requestKeyRenewal", params.toJSONString());

        // Key checks run before the key-pair check, and neither sits in the try block, so failures
        // here give plain codes 3321, 3101, 3103 or 3701.
        if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid")
                ||!params.containsKey("aes_key")) {
            return buildRetMsg(3321);
        }
        // 检查UUID是否有效
        int result = validate_uuid("synchost_uuid", params);
        if (result != 0) {
            return buildRetMsg(result);
        }

        String confPath = Utils.getSecurityPath();
        // Without the "i2" key pair, aes_key cannot be decrypted, so 3701 is returned first.
        if (RSATools.checkKeyNotExists(confPath, "i2")) {
            return buildRetMsg(3701);
        }

        try {
            // The layout matches getHostTraffic_v1: hex key bytes first, then a 16-byte IV.
            byte[] bytes = RSATools.rsaDecrypt(params.getString("aes_key"));
            // Anything shorter than 16 bytes gives a negative offset, and copyOfRange throws into
            // the catch.
            int offset = bytes.length - 16;
            byte[] hexAesKey = Arrays.copyOfRange(bytes, 0, offset);
            byte[] iv = Arrays.copyOfRange(bytes, offset, bytes.length);
            Arrays.fill(bytes, (byte) 0);

            StringBuilder builder = new StringBuilder();

            // Eight digits come from nextInt(9), so each digit is from 0 to 8.
            SecureRandom secureRandom = RandomTools.getSecureRandom();
            // Fixed at 8 digits because confirmKeyRenewal reads the random from bytes 64 to 72 of
            // its input.
            for (int i = 0; i < 8; i++) {
                builder.append(secureRandom.nextInt(9));
            }
            // The digits are ASCII, so the 8 characters make 8 bytes.
            byte[] randomByte = builder.toString().getBytes(StandardCharsets.UTF_8);
            // The plain text is the 8 random bytes followed by the hex key bytes; for a
            // 64-character hex key that makes 72 bytes.
            byte[] random = Arrays.copyOf(randomByte, randomByte.length + hexAesKey.length);

            for (int i = 0; i < hexAesKey.length; i++) {
                random[randomByte.length + i] = hexAesKey[i];
            }

            // The same hex key, decoded, encrypts the reply, so only a holder of that key can read
            // the random.
            byte[] aesKey = Hex.decode(hexAesKey);
            byte[] encrypted = AESTools.encryptAES256(aesKey, iv, random);
            Arrays.fill(aesKey, (byte) 0);
            Arrays.fill(hexAesKey, (byte) 0);

            // As in getHostTraffic_v1, the last iv.length bytes of the output are cut before
            // Base64.
            String aesEncryptedRandom = Base64.getEncoder().encodeToString(
                    Arrays.copyOf(encrypted, encrypted.length - iv.length));
            JSONObject res = buildRetMsg(0);
            res.put("random", aesEncryptedRandom);

            // Stored only after encryption succeeded, so a failed request leaves no pending
            // random.
            RSATools.putRandom(builder.toString());

            return res;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * generate and return work key
     *
     * @param params
     * @return
     */
    @Override
    public JSON confirmKeyRenewal(JSONObject params) {
        // Second half of key renewal. The RSA-decrypted "random" must carry a 64-byte hex key, the
        // 8-character random from requestKeyRenewal and a 16-byte IV. If the random passes
        // RSATools.checkRandom, the work RSA key is renewed with the key and IV, and the new
        // public key is returned.
        preprocess("confirmKeyRenewal", params.toJSONString());

        if (!params.containsKey("synchost_uuid") || !params.containsKey("cc_uuid")
                ||!params.containsKey("random") || !params.containsKey("aes_key")) {
            return buildRetMsg(3321);
        }

        // 检查UUID是否有效
        int result = validate_uuid("synchost_uuid", params);
        if (result != 0) {
            return buildRetMsg(result);
        }

        String confPath = Utils.getSecurityPath();
        if (RSATools.checkKeyNotExists(confPath, "i2")) {
            return buildRetMsg(3701);
        }

        try {
            // Only "random" is decrypted; the "aes_key" key is required but never read.
            byte[] decrypt = RSATools.rsaDecrypt(params.getString("random"));

            // Fixed layout: bytes 0 to 64 are the hex key, 64 to 72 the random, 72 to 88 the IV.
            // copyOfRange pads with zeros when the input is shorter.
            byte[] aesKey = Arrays.copyOfRange(decrypt, 0, 64);
            String random = new String(Arrays.copyOfRange(decrypt, 64, 72), StandardCharsets.UTF_8);
            byte[] iv = Arrays.copyOfRange(decrypt, 72, 88);

            // A random that does not pass answers 3703 and no key is renewed.
            if (!RSATools.checkRandom(random)) {
                return buildRetMsg(3703);
            }

            // The key bytes are wiped after renewal; the decrypt array and the IV are not wiped.
            String publicKey = RSATools.renewWorkRSAKey(confPath, aesKey, iv);
            Arrays.fill(aesKey, (byte) 0);
            JSONObject jsonObject = buildRetMsg(0);

            jsonObject.put("publicKey", publicKey);
            return jsonObject;

        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            return buildRetMsg(-Constants.ERROR_UNKNOWN);
        }


    }


    /**
     * 目录同步规则注册, 包括新增和修改 规则注册参数，需要确保都是正确的
     *
     * @param params 规则的json描述
     * @return 返回码
     */
    private Object syncrule_reg(boolean isModify, String params)
    {

        // Validates and registers a sync rule in add or modify mode. The required keys, plus
        // filterStr when filterType is not "0" and the app-DB keys when appDBUpEnable is not "0",
        // must be present. In modify mode the rule must exist and be stopped; in add mode neither
        // the id nor the name may exist. A fresh SyncRule is built from the JSON and passed to
        // SyncTaskManager's addTask or modifyTask, whose result becomes the reply.
        int ret = 0;

        // 返回同步服务端未部署错误
        File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
        if (!syncHostFile.exists())
        {
            return buildRetMsg(3304);
        }

        // params is the JSON text from the wrapper, parsed again here.
        JSONObject jObject = JSONObject.parseObject(params);
        int result = 0;
        // Missing required keys answer 3321 before the uuid check.
        if (!jObject.containsKey("synchost_uuid") || !jObject.containsKey("ruleId")
            || !jObject.containsKey("enable") || !jObject.containsKey("name")
            || !jObject.containsKey("ruleType") || !jObject.containsKey("cc_uuid")
            || !jObject.containsKey("source") || !jObject.containsKey("dest")
            || !jObject.containsKey("exList") || !jObject.containsKey("compareType")
            || !jObject.containsKey("orphan") || !jObject.containsKey("attrsync")
            || !jObject.containsKey("tranThreadNum") || !jObject.containsKey("filterType")
            || !jObject.containsKey("appDBUpEnable") || !jObject.containsKey("policyType")
            || !jObject.containsKey("policyStr"))
        {
            return buildRetMsg(3321);
        }

        // filterType is compared as text, so "0" and the value 0 both skip the filterStr check.
        String filterType = jObject.getString("filterType");
        if(!filterType.equals("0"))
        {
            if(!jObject.containsKey("filterStr"))
                return buildRetMsg(3321);
        }

        // Any value other than "0" enables the app-DB step and needs both its type and SQL.
        String appDBUpEnable = jObject.getString("appDBUpEnable");
        if(!appDBUpEnable.equals("0"))
        {
            if(!jObject.containsKey("appDBType") || !jObject.containsKey("appDBUpSql"))
                return buildRetMsg(3321);
        }

        // 检查UUID是否有效
        result = validate_uuid("synchost_uuid", jObject);
        if (result != 0)
        {
            return buildRetMsg(result);
        }

        String ruleId = jObject.getString("ruleId");
        // 存在目录同步规则，检查是否是合法的操作对象
        try
        {
            // Both checks use SyncTaskManager, so sync and download rules may share ids.
            if (isModify)
            {// 修改规则
                if (SyncTaskManager.getInstance().getTask(ruleId) == null)
                {
                    return buildRetMsg(3323);
                }
                if (!SyncTaskManager.getInstance().getTask(ruleId).isStopped())
                {
                    return buildRetMsg(3012);
                }

            }
            else
            { // 新增规则
                // The name must be free too, because syncrule_operate_v1 can find rules by name.
                if ((SyncTaskManager.getInstance().getTask(ruleId) != null) || (SyncTaskManager
                    .getInstance().getTaskByRuleName(jObject.getString("name")) != null))
                {
                    return buildRetMsg(3322);
                }
            }

            // The rule is built new in both modes, so fields not sent in a modify request fall
            // back to SyncRule's defaults.
            SyncRule rule = new SyncRule();
            rule.setRuleId(jObject.getString("ruleId"));
            rule.setEnable(Integer.parseInt(jObject.getString("enable")));
            rule.setRuleName(jObject.getString("name"));
            rule.setSynchostId(jObject.getString("synchost_uuid"));
            rule.setRuleType(Integer.parseInt(jObject.getString("ruleType")));
            rule.setCompareType(Integer.parseInt(jObject.getString("compareType")));
            rule.setOrphan(Integer.parseInt(jObject.getString("orphan")));
            if (jObject.containsKey("fileRecord"))
            {
                rule.setFileRecord(Integer.parseInt(jObject.getString("fileRecord")));
            }
            if (jObject.containsKey("targetNameOption"))
            {
                rule.setTargetNameOption(Integer.parseInt(jObject.getString("targetNameOption")));
            }
            rule.setAttrSync(Integer.parseInt(jObject.getString("attrsync")));
            rule.setTranThreadNum(Integer.parseInt(jObject.getString("tranThreadNum")));
            // Optional thread counts and the compare algorithm are set only when present and not
            // empty; otherwise the defaults stay.
            if (jObject.containsKey("objScanThreadNum") && !jObject.getString("objScanThreadNum").isEmpty())
            {
                rule.setObjScanThreadNum(Integer.parseInt(jObject.getString("objScanThreadNum")));
            }
            if(jObject.containsKey("cmpThreadNum") && !jObject.getString("cmpThreadNum").isEmpty())
            {
                rule.setCmpThreadNum(Integer.parseInt(jObject.getString("cmpThreadNum")));
            }
            if(jObject.containsKey("cmpAlgorithm") && !jObject.getString("cmpAlgorithm").isEmpty())
            {
                rule.setCmpAlgorithm(Integer.parseInt(jObject.getString("cmpAlgorithm")));
            }

            rule.setFilterType(Integer.parseInt(jObject.getString("filterType")));
            rule.setAppDBUpEnable(Integer.parseInt(jObject.getString("appDBUpEnable")));
            // Read back from the rule, matching the earlier text checks: any non-zero value needs
            // the extra strings.
            if(rule.getFilterType() != 0)
            {
                rule.setFilterStr(jObject.getString("filterStr"));
            }
            if(rule.getAppDBUpEnable() != 0)
            {
                rule.setAppDBType(jObject.getString("appDBType"));
                rule.setAppDBUpSql(jObject.getString("appDBUpSql"));
            }

            rule.setPolicyType(Integer.parseInt(jObject.getString("policyType")));
            rule.setPolicyStr(jObject.getString("policyStr"));

            // A TreeMap sorts the pairs by source path; a duplicated source keeps its last
            // destination.
            Map<String, String> dirMap = new TreeMap<String, String>();
            List<String> srcList = jObject.getJSONArray("source").toJavaList(String.class);
            List<String> destList = jObject.getJSONArray("dest").toJavaList(String.class);

            // Sources and destinations pair by index, so the lists must be equal in length.
            if (srcList.size() != destList.size())
                return buildRetMsg(3321);
            // For example, source ["/a","/b"] and dest ["x","y"] give {/a->x, /b->y}.
            for (int i = 0; i < srcList.size(); i++)
            {
                dirMap.put(srcList.get(i), destList.get(i));
            }
            rule.setConfigDirMap(dirMap);            
            // exList is required but may be empty, and then no exclusions are compiled.
            JSONArray jsonArray = jObject.getJSONArray("exList");
            if (jsonArray != null && jsonArray.size() > 0)
            {
                List<String> exList = jsonArray.toJavaList(String.class);
                rule.compileExMap(exList);
            }

            // Without srcStorage the source is local, and the rule keeps no source storage config.
            if (jObject.containsKey("srcStorage"))
            {
                JSONObject srcStorObj = jObject.getJSONObject("srcStorage");
                setSrcStorageConfig(srcStorObj, rule);
            }



            // A target given in the request gets its RSA secret re-encrypted; otherwise the host's
            // own storage from dtoreg.conf is used.
            if (jObject.containsKey("targetStorage"))
            {
                JSONObject targetStorObj = jObject.getJSONObject("targetStorage");

                // The plain secret lives only between decryption and re-encryption, then is wiped.
                byte[] decryptedSecret = RSATools.rsaDecrypt(targetStorObj.getString("secretkey"));
                String secretkey = AESTools.encryptAES256(decryptedSecret);
                Arrays.fill(decryptedSecret, (byte) 0);

                StorageConfig targetStorConf = new StorageConfig(targetStorObj.getString("storageType"),
                    targetStorObj.getString("accesskey"), secretkey, targetStorObj.getString("endpoint"),
                    targetStorObj.getString("partsize"), targetStorObj.getString("singer"), targetStorObj.getString("region"),
                    targetStorObj.getString("style"));
                targetStorConf.setStoUuid(targetStorObj.getString("sto_uuid"));
                rule.setTargetStorConfig(targetStorConf);
            }
            else
            {
                // The default target copies the host config map held by SyncConfig.
                rule.setTargetStorConfig(new StorageConfig(SyncConfig.getConfigMap()));
            }
            if (jObject.containsKey("keepCmpResultNum"))
            {
                rule.setKeepCmpResultNum(Integer.parseInt(jObject.getString("keepCmpResultNum")));
            }

            if (jObject.containsKey("bw"))
            {
                rule.setBwStr(jObject.getString("bw"));
            }

            if (jObject.containsKey("targetCompress"))
            {
                rule.setCompress(Integer.parseInt(jObject.getString("targetCompress")));
            }

            // A positive targetEncrypt stores encryptPass as the rule's code; zero or less clears
            // it to "".
            if (jObject.containsKey("targetEncrypt"))
            {
                int encrypt = Integer.parseInt(jObject.getString("targetEncrypt"));
                if(encrypt > 0)
                {
                    rule.setCode(jObject.getString("encryptPass"));
                }
                else {
                    rule.setCode("");
                }
            }
            if(jObject.containsKey("archiveFlag")) {
                rule.setArchiveFlag(jObject.getInteger("archiveFlag"));
            }

            if(jObject.containsKey("archiveDays")) {
                rule.setArchiveDays(jObject.getInteger("archiveDays"));
            }

            if(jObject.containsKey("archiveType")) {
                rule.setArchiveType(jObject.getInteger("archiveType"));
            }
            if(jObject.containsKey("scanObjFlag")) {
                rule.setScanObjFlag(jObject.getInteger("scanObjFlag"));
            }

            // Archive filters live in a nested object; each field is optional.
            if(jObject.containsKey("archiveObject")) {
                JSONObject archiveObject = jObject.getJSONObject("archiveObject");
                if(archiveObject.containsKey("timeType")) {
                    rule.setTimeType(archiveObject.getInteger("timeType"));
                }
                if(archiveObject.containsKey("fileType")) {
                    rule.setFileType(archiveObject.getString("fileType"));
                }
                if(archiveObject.containsKey("nameFeature")) {
                    rule.setNameFeature(archiveObject.getString("nameFeature"));
                }
            }

            // The raw request text is kept on the rule next to the parsed fields.
            rule.setJsonStr(params);
            // For archive rules, the target is probed once for user-metadata support using the
            // first destination, and the answer is stored on the rule.
            if(rule.isArchiveEnable()){
                DataOperator operator = DataTransferFactory.getDataOperator(rule.getTargetStorConfig().getConfigMap());
                rule.setTargetSupportUserMeta(operator.doesSupportUserMeta(destList.get(0)));
            }
            // isModify still reflects the request here, and the matching manager call is made.
            if (isModify)
            {
                // 调用TaskManager进行修改
                ret = SyncTaskManager.getInstance().modifyTask(rule);
            }
            else
            {
                // 调用taskManger进行注册
                ret = SyncTaskManager.getInstance().addTask(rule);
            }

        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            // Any failure while building, such as a non-numeric field or a decryption error, gives
            // the unknown-error code.
            ret = -Constants.ERROR_UNKNOWN;
        }
        
        // Every outcome inside the try, including manager results, passes through buildRetMsg
        // once.
        return buildRetMsg(ret);
    }

    /**
     * 设置源端存储配置
     * @param srcStorObj 源端存储json
     * @param rule 规则类
     * @throws Exception 抛出异常
     */
    private void setSrcStorageConfig(JSONObject srcStorObj, SyncRule rule) throws Exception
    {
        // Builds the source storage config of a sync rule from "srcStorage", unless it is
        // "localfs". Object stores have their RSA secret re-encrypted with AES. FTP keeps userName
        // and password as sent, with part size "0" and remotePath.
        StorageConfig srcStorConf = null;
        // localfs returns without setting a source config, leaving the rule's source config
        // untouched.
        if ("localfs".equals(srcStorObj.getString("storageType"))){
            return;
        }else {
            // Every non-FTP type is treated as an object store with an encrypted secret.
            if (!"ftp".equals(srcStorObj.getString("storageType"))){
                byte[] decrypt = RSATools.rsaDecrypt(srcStorObj.getString("secretkey"));
                String secretkey = AESTools.encryptAES256(decrypt);
                Arrays.fill(decrypt, (byte) 0);

                srcStorConf = new StorageConfig(srcStorObj.getString("storageType"), srcStorObj.getString("accesskey"),
                        secretkey, srcStorObj.getString("endpoint"), srcStorObj.getString("partsize"),
                        srcStorObj.getString("singer"), srcStorObj.getString("region"), srcStorObj.getString("style"));
            }
            else  {
                // The FTP constructor takes remotePath as an extra argument; the password is not
                // decrypted.
                srcStorConf = new StorageConfig(srcStorObj.getString("storageType"), srcStorObj.getString("userName"),
                        srcStorObj.getString("password"), srcStorObj.getString("address"), "0",
                        srcStorObj.getString("remotePath"), srcStorObj.getString("singer"), srcStorObj.getString("region"),
                        srcStorObj.getString("style"));
            }
            // sto_uuid links the config to a storage, so syncStorage_v1 can later update it by
            // that id.
            srcStorConf.setStoUuid(srcStorObj.getString("sto_uuid"));
            rule.setSrcStorConfig(srcStorConf);
        }
    }



    /**
     * 下载规则注册，包括新增和修改 规则注册参数，需要确保都是正确的
     *
     * @param params 规则的json描述
     * @return 返回码
     */
    private Object downrule_reg(boolean isModify, String params)
    {

        // Validates and registers a download rule in add or modify mode. The flow is like
        // syncrule_reg, with extras: history-recovery rules need a "real" list paired with the
        // sources, restore rules need restore type and valid days, and volume rules need a full
        // volume login with an RSA-encrypted password. The source storage comes from the request
        // or from the host config.
        int ret = 0;

        // 返回同步服务端未部署错误
        File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
        if (!syncHostFile.exists())
        {
            return buildRetMsg(3304);
        }

        JSONObject jObject = JSONObject.parseObject(params);
        int result = 0;
        // All missing-key and mismatch cases answer 3331 here, unlike 3321 for sync rules.
        if (!jObject.containsKey("synchost_uuid") || !jObject.containsKey("ruleId")
            || !jObject.containsKey("enable") || !jObject.containsKey("name")
            || !jObject.containsKey("cc_uuid") || !jObject.containsKey("source")
            || !jObject.containsKey("dest") || !jObject.containsKey("exList")
            || !jObject.containsKey("compareType") || !jObject.containsKey("tranThreadNum")
            || !jObject.containsKey("filterType") || !jObject.containsKey("policyType")
            || !jObject.containsKey("policyStr")
            )
        {
            return buildRetMsg(3331);
        }
        String filterType = jObject.getString("filterType");
        if(!"0".equals(filterType))
        {
            if(!jObject.containsKey("filterStr"))
                return buildRetMsg(3331);
        }
        // 检查UUID是否有效
        result = validate_uuid("synchost_uuid", jObject);
        if (result != 0)
        {
            return buildRetMsg(result);
        }

        String ruleId = jObject.getString("ruleId");
        // 存在目录同步规则，检查是否是合法的操作对象
        try
        {
            if (isModify)
            {// 修改规则
                if (DownloadManager.getInstance().getTask(ruleId) == null)
                {
                    return buildRetMsg(3333);
                }
                if (!DownloadManager.getInstance().getTask(ruleId).isStopped())
                {
                    return buildRetMsg(3012);
                }

            }
            else
            { // 新增规则
                // Only the id is checked for duplicates; names may repeat among download rules.
                if ((DownloadManager.getInstance().getTask(ruleId) != null))
                {
                    return buildRetMsg(3332);
                }
            }
            DownloadRule rule = new DownloadRule();
            rule.setRuleId(jObject.getString("ruleId"));
            rule.setEnable(Integer.parseInt(jObject.getString("enable")));
            rule.setRuleName(jObject.getString("name"));
            rule.setCompareType(Integer.parseInt(jObject.getString("compareType")));
            rule.setTranThreadNum(Integer.parseInt(jObject.getString("tranThreadNum")));
            // recoveryType is not among the required keys; when absent, parseInt receives null and
            // the catch answers the unknown-error code.
            rule.setRecoveryType(Integer.parseInt(jObject.getString("recoveryType")));
            rule.setTimePoint(jObject.getLongValue("timePoint"));
            if (jObject.containsKey("fileRecord"))
            {
                rule.setFileRecord(Integer.parseInt(jObject.getString("fileRecord")));
            }
            if (jObject.containsKey("objScanThreadNum") && !jObject.getString("objScanThreadNum").isEmpty())
            {
                rule.setObjScanThreadNum(Integer.parseInt(jObject.getString("objScanThreadNum")));
            }
            rule.setFilterType(Integer.parseInt(jObject.getString("filterType")));
            if(rule.getFilterType() != 0)
            {
                rule.setFilterStr(jObject.getString("filterStr"));
            }

            rule.setPolicyType(Integer.parseInt(jObject.getString("policyType")));
            rule.setPolicyStr(jObject.getString("policyStr"));

            Map<String, String> dirMap = new TreeMap<String, String>();
            // realMap stays empty unless the rule recovers a history tree.
            Map<String,String> realMap = new TreeMap<>();
            List<String> srcList = jObject.getJSONArray("source").toJavaList(String.class);
            List<String> destList = jObject.getJSONArray("dest").toJavaList(String.class);
            List<String> realList = null;
            if (srcList.size() != destList.size()) {
                return buildRetMsg(3331);
            }
            //历史树恢复
            if(rule.isRecoveryHistoryRule()) {
               // For a history recovery, each source has a matching real path at the same index.
               realList = jObject.getJSONArray("real").toJavaList(String.class);
               if(srcList.size() != realList.size()) {
                   return buildRetMsg(3331);
               }
            }
            // All three lists are walked by the same index, and their lengths were checked above.
            for (int i = 0; i < srcList.size(); i++)
            {
                dirMap.put(srcList.get(i), destList.get(i));
                if(rule.isRecoveryHistoryRule()) {
                    if(realList == null) throw new NullPointerException();
                    realMap.put(srcList.get(i),realList.get(i));
                }
            }

            rule.setDirMap(dirMap);
            rule.setRealMap(realMap);

            // restore_type and valid_days are read only for restore rules; absent values make
            // getInteger return null.
            if(rule.isRestoreRule())
            {
                rule.setRestoreType(jObject.getInteger("restore_type"));
                rule.setValidDays(jObject.getInteger("valid_days"));
            }

            if (jObject.containsKey("bw"))
            {
                rule.setBwStr(jObject.getString("bw"));
            }

            // Volume rules need every field non-empty; the password is decrypted from RSA and
            // stored under AES.
            if(rule.isVolumeRule())
            {
                if(StringUtils.isEmpty(jObject.getString("volume_uuid")) || StringUtils.isEmpty(jObject.getString("volume_name")) ||
                        StringUtils.isEmpty(jObject.getString("mount_point")) || StringUtils.isEmpty(jObject.getString("user"))
                || StringUtils.isEmpty(jObject.getString("password")))
                {
                    return buildRetMsg(3331);
                }
                rule.setVolumeUuid(jObject.getString("volume_uuid"));
                rule.setVolumeName(jObject.getString("volume_name"));
                rule.setMountPoint(jObject.getString("mount_point"));
                rule.setVolumeUser(jObject.getString("user"));
                String passwordStr = jObject.getString("password");
                // The plain password bytes are wiped after re-encryption.
                byte[] passwd = RSATools.rsaDecrypt(passwordStr);
                rule.setVolumePassword(AESTools.encryptAES256(passwd));
                Arrays.fill(passwd,(byte)0);
            }

            // An empty exclusion list compiles nothing.
            JSONArray excludeStr = jObject.getJSONArray("exList");
            if (excludeStr != null && excludeStr.size() > 0)
            {
                List<String> exList = excludeStr.toJavaList(String.class);
                rule.compileExList(exList);
            }

            // A source given in the request always goes through RSA decryption, so FTP-style plain
            // passwords are not supported here.
            if (jObject.containsKey("srcStorage"))
            {
                JSONObject srcStorObj = jObject.getJSONObject("srcStorage");

                byte[] decrypt = RSATools.rsaDecrypt(srcStorObj.getString("secretkey"));
                String secretKey = AESTools.encryptAES256(decrypt);
                Arrays.fill(decrypt, (byte) 0);

                StorageConfig srcStorConf = new StorageConfig(srcStorObj.getString("storageType"),
                    srcStorObj.getString("accesskey"), secretKey, srcStorObj.getString("endpoint"),
                    srcStorObj.getString("partsize"), srcStorObj.getString("singer"),
                    srcStorObj.getString("region"), srcStorObj.getString("style"));
                srcStorConf.setStoUuid(srcStorObj.getString("sto_uuid"));
                rule.setSrcStorConfig(srcStorConf);
            }
            else
            {
                // Without srcStorage, downloads read from the host's own storage in dtoreg.conf.
                StorageConfig srcStorConf = new StorageConfig(SyncConfig.getConfigMap());
                rule.setSrcStorConfig(srcStorConf);
            }

            if (jObject.containsKey("srcCompress"))
            {
                rule.setUncompress(Integer.parseInt(jObject.getString("srcCompress")));
            }

            // A positive srcEncrypt keeps encryptPass as the decrypt code; otherwise the code is
            // cleared.
            if (jObject.containsKey("srcEncrypt"))
            {
                int encrypt = Integer.parseInt(jObject.getString("srcEncrypt"));
                if(encrypt > 0)
                {
                    rule.setCode(jObject.getString("encryptPass"));
                }
                else {
                    rule.setCode("");
                }
            }

            if (isModify)
            {
                // 调用TaskManager进行修改
                ret = DownloadManager.getInstance().modifyTask(rule);
            }
            else
            {
                // 调用taskManger进行注册
                ret = DownloadManager.getInstance().addTask(rule);
            }
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            ret = -Constants.ERROR_UNKNOWN;
        }

        return buildRetMsg(ret);
    }

    /**
     * synchost注册, 包括新增和修改
     *
     * @param params synchost的描述
     * @return 返回码
     */
    private Object synchost_reg(boolean isModify, String params)
    {

        // Registers or re-registers this sync host. It checks the request, authenticates through
        // AuthManager, writes dtoreg.conf (plus regdto.conf in cluster mode) with secrets
        // re-encrypted, then reinitialises config, database, logging and the TLS certificate. On
        // success, ret becomes -1 on Windows or -2 elsewhere, so the reply carries error 1 or 2
        // with os_type. When a standalone host had no dtoreg.conf before this call, rules are
        // reloaded after a delay.
        int ret = 0;

        // An existing config refuses add mode with 3303; a missing config forces add mode even
        // when modify was asked for.
        File agentFile = new File(Utils.getConfPath() + "dtoreg.conf");
        if (agentFile.exists())
        {
            if (!isModify)
            {// 如果是注册模式
                return buildRetMsg(3303);
            }
        }
        else
        {
            // 配置文件不存在，按新建处理
            isModify = false;
        }

        // The text from the wrapper is parsed again here.
        JSONObject jObject = JSONObject.parseObject(params);

        if (!jObject.containsKey("synchost_uuid") || !jObject.containsKey("name") || !jObject
            .containsKey("address") || !jObject.containsKey("cc_uuid") || !jObject
            .containsKey("cc_address") || !jObject.containsKey("username") || !jObject
            .containsKey("secret") || !jObject.containsKey("syncdb_host") || !jObject
            .containsKey("destType"))
        {
            return buildRetMsg(3305);
        }
        // A missing sync_type means standalone; only 1 means standalone, and any other value means
        // cluster.
        boolean standAlone;
        if (jObject.containsKey("sync_type"))
        {
            standAlone = jObject.getInteger("sync_type") == 1;
        }
        else
        {
            standAlone = true;
        }

        // Destination types starting with "s3" need keys, endpoint and part size.
        String destType = jObject.getString("destType");
        if (destType.startsWith("s3"))
        {
            if (!jObject.containsKey("accesskey") || !jObject.containsKey("secretkey")
                || !jObject.containsKey("endpoint") || !jObject.containsKey("partsize"))
            {
                return buildRetMsg(3305);
            }
        }

        //如果是第一次安装，则先清空配置表数据
        if(!isModify) {
            // On a first install, an existing sysconfig database is emptied so no earlier
            // registration's values remain.
            String path = Utils.getDataPath() + "db" + File.separator + "sysconfig";
            File file = new File(path);
            if (file.exists()) {
                DaoFactory factory = DtoDaoProvider.getInstnace();
                SysConfigDao dao = factory.getSysConfigDao();
                dao.zeroBytes();
            }
        }

        String synchostId = jObject.getString("synchost_uuid");
        // uuid checks apply only to modify mode, since a new host has no stored uuids to compare
        // with.
        if (isModify)
        {// 如果是修改模式
            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", jObject);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            // A change of destination type, or of default bucket for non-local types, makes the
            // old file mappings invalid, so the collection is dropped.
            String old_destType = SyncConfig.getInstance().getConfigByKey("destType");
            String old_default_buckect = SyncConfig.getInstance().getConfigByKey("default_bucket");
            // If default_bucket is missing from the stored config, old_default_buckect is null and
            // equals throws; the exception goes to the wrapper's catch.
            if (!old_destType.equals(destType) || (!destType.equals("localfs") && !(old_default_buckect
                .equals(jObject.getString("default_bucket")))))
            {
                logger.warn("Filemapping collection is dropped.old_destType=" + old_destType 
                        + ", old_default_buckect=" + old_default_buckect + ", destType=" + destType + ", default_bucket=" + jObject.getString("default_bucket")
                        );
                DaoFactory daoFactory = DtoDaoProvider.getInstnace();
                daoFactory.getFileMappingDao(synchostId).deleteCollection();
            }
        }

        // A non-zero auth error is returned as received, before any file is written.
        JSONObject authResult = (JSONObject) AuthManager.getInstance().auth(jObject);
        if (authResult.containsKey("error") && authResult.getInteger("error") != 0)
        {
            return authResult;
        }

        try
        {
            // map becomes dtoreg.conf and etcdMap becomes regdto.conf; both are TreeMaps so keys
            // are written in sorted order.
            Map<String, String> map = new TreeMap<String, String>();
            Map<String, String> etcdMap = new TreeMap<String, String>();

            map.put("synchost_uuid", jObject.getString("synchost_uuid"));
            etcdMap.put("synchost_uuid", jObject.getString("synchost_uuid"));

            map.put("name", jObject.getString("name"));

            map.put("address", jObject.getString("address"));
            etcdMap.put("synchost", jObject.getString("address"));

            etcdMap.put("synchost_port", jObject.getString("port"));

            // 将同步数据库的地址保存到地址
            map.put("syncdb_host", jObject.getString("syncdb_host"));
            if (jObject.containsKey("syncdb_username"))
            {
                map.put("syncdb_username", jObject.getString("syncdb_username"));
            }

            // An empty password is skipped here, but the later syncdb_password block runs for it
            // anyway and overwrites this entry.
            if (jObject.containsKey("syncdb_password") && !jObject.getString("syncdb_password").isEmpty())
            {
                String syncDbPassword = jObject.getString("syncdb_password");
                byte[] bytes = RSATools.rsaDecrypt(syncDbPassword);
                String password = AESTools.encryptAES256(bytes);
                Arrays.fill(bytes, (byte) 0);
                map.put("syncdb_password", password);
            }

            // 存储类型
            map.put("destType", jObject.getString("destType"));

            map.put("cc_uuid", jObject.getString("cc_uuid"));
            map.put("cc_address", jObject.getString("cc_address"));

            if (jObject.containsKey("accesskey"))
            {
                map.put("accesskey", jObject.getString("accesskey"));
            }
            // The raw secret is put first and immediately replaced by its AES form, so only the
            // encrypted value is written.
            if (jObject.containsKey("secretkey"))
            {
                map.put("secretkey", jObject.getString("secretkey"));

                // A decryption failure throws out of this block to the catch before anything is
                // saved.
                byte[] sk = RSATools.rsaDecrypt(jObject.getString("secretkey"));
                map.put("secretkey", AESTools.encryptAES256(sk));
                Arrays.fill(sk, (byte) 0);
            }

            if (jObject.containsKey("endpoint"))
            {
                map.put("endpoint", jObject.getString("endpoint"));
            }
            if (jObject.containsKey("default_bucket"))
            {
                map.put("default_bucket", jObject.getString("default_bucket"));
            }
            if (jObject.containsKey("partsize"))
            {
                map.put("partsize", jObject.getString("partsize"));
            }
            if (jObject.containsKey("singer"))
            {
                map.put("singer", jObject.getString("singer"));
            }
            if (jObject.containsKey("region"))
            {
                map.put("region", jObject.getString("region"));
            }
            if (jObject.containsKey("style"))
            {
                map.put("style", jObject.getString("style"));
            }
            if (jObject.containsKey("sto_uuid"))
            {
                map.put("sto_uuid", jObject.getString("sto_uuid"));
            }
            // An existing backup_path is carried over, since the registration request does not
            // include it.
            if(SyncConfig.getConfigMap().containsKey("backup_path")){
                map.put("backup_path", SyncConfig.getInstance().getConfigByKey("backup_path"));
            }

            if (jObject.containsKey("ctrl_access_key"))
            {
                map.put("ctrl_access_key", jObject.getString("ctrl_access_key"));
            }
            // When RSA decryption returns null, the control secret is stored as received.
            if (jObject.containsKey("ctrl_secret_key"))
            {
                String ctrlSecretKey = jObject.getString("ctrl_secret_key");
                byte[] bytes = RSATools.rsaDecrypt(ctrlSecretKey);
                // Only non-null results are re-encrypted and wiped.
                if (bytes != null)
                {
                    ctrlSecretKey = AESTools.encryptAES256(bytes);
                    Arrays.fill(bytes, (byte) 0);
                }
                map.put("ctrl_secret_key", ctrlSecretKey);
            }

            if (jObject.containsKey("syncdb_type"))
            {
                map.put("syncdb_type", jObject.getString("syncdb_type"));
            }
            if (jObject.containsKey("syncdb_host"))
            {
                map.put("syncdb_host", jObject.getString("syncdb_host"));
            }
            if (jObject.containsKey("syncdb_port"))
            {
                map.put("syncdb_port", jObject.getString("syncdb_port"));
            }
            if (jObject.containsKey("syncdb_name"))
            {
                map.put("syncdb_name", jObject.getString("syncdb_name"));
                MybatisUtil.setMysqlDatabaseName(jObject.getString("syncdb_name"));
            }
            if (jObject.containsKey("syncdb_username"))
            {
                map.put("syncdb_username", jObject.getString("syncdb_username"));
            }
            // This block runs again for syncdb_password and overwrites the earlier entry,
            // including when the value was empty.
            if (jObject.containsKey("syncdb_password"))
            {
                String syncDbPassword = jObject.getString("syncdb_password");
                byte[] bytes = RSATools.rsaDecrypt(syncDbPassword);
                if (bytes != null)
                {
                    syncDbPassword = AESTools.encryptAES256(bytes);
                    Arrays.fill(bytes, (byte) 0);
                }
                map.put("syncdb_password", syncDbPassword);
            }

            //同步服务端修改归档数据库受管
            if (jObject.containsKey("archive_db_type"))
            {
                map.put("archive_db_type", jObject.getString("archive_db_type"));
            }
            if (jObject.containsKey("archive_db_host"))
            {
                map.put("archive_db_host", jObject.getString("archive_db_host"));
            }
            if (jObject.containsKey("archive_db_port"))
            {
                map.put("archive_db_port", jObject.getString("archive_db_port"));
            }
            if (jObject.containsKey("archive_db_name"))
            {
                map.put("archive_db_name", jObject.getString("archive_db_name"));
            }
            if (jObject.containsKey("archive_db_user"))
            {
                map.put("archive_db_user", jObject.getString("archive_db_user"));
            }
            // A blank archive password is stored as given; a non-blank one is decrypted and
            // re-encrypted.
            if(jObject.containsKey("archive_db_password"))
            {
                String archiveDbPassword = jObject.getString("archive_db_password");
                if(StringUtils.isNotBlank(archiveDbPassword))
                {
                    byte[] bytes = RSATools.rsaDecrypt(archiveDbPassword);
                    archiveDbPassword = AESTools.encryptAES256(bytes);
                    Arrays.fill(bytes,(byte)0);
                }
                map.put("archive_db_password", archiveDbPassword);
            }

            // reloadFlag is set only for a standalone host whose dtoreg.conf is missing at this
            // point, meaning a first registration.
            boolean reloadFlag = false;
            // Cluster hosts write regdto.conf with the etcd settings before dtoreg.conf.
            if (!standAlone)
            {
                JSONObject clusterParams = jObject.getJSONObject("cluster_params");
                String clusterId = clusterParams.getString("cluster_id");
                JSONArray etcdAddress = clusterParams.getJSONArray("etcd_address");
                StringBuilder addStr = new StringBuilder();
                for (int i = 0; i < etcdAddress.size(); i++)
                {
                    JSONObject jsonObject = etcdAddress.getJSONObject(i);
                    String ip = jsonObject.getString("ip");
                    String port = jsonObject.getString("port");
                    addStr.append("http://" + ip + ":" + port);
                    if (i < etcdAddress.size() - 1)
                    {
                        addStr.append(",");
                    }
                }
                etcdMap.put("cluster_id", clusterId);
                etcdMap.put("etcd_address", addStr.toString());
                // A missing username or password is stored as null so an older value is not kept.
                if (clusterParams.containsKey("etcd_username"))
                {
                    etcdMap.put("etcd_username", clusterParams.getString("etcd_username"));
                }
                else
                {
                    etcdMap.put("etcd_username", null);
                }
                if (clusterParams.containsKey("etcd_password"))
                {
                    String etcdPassword = clusterParams.getString("etcd_password");
                    byte[] bytes = RSATools.rsaDecrypt(etcdPassword);
                    etcdMap.put("etcd_password", AESTools.encryptAES256(bytes));
                    Arrays.fill(bytes, (byte) 0);
                }
                else
                {
                    etcdMap.put("etcd_password", null);
                }

                // A failed write of either file answers 3301.
                if (Utils.saveConf(Utils.getConfPath() + "regdto.conf", etcdMap) != 0)
                {
                    return buildRetMsg(3301);
                }
            }
            else
            {
                // Checked before dtoreg.conf is written below, so it still tells a first
                // registration apart.
                File dtoregFile = new File(Utils.getConfPath() + "dtoreg.conf");
                if(!dtoregFile.exists())
                {
                    reloadFlag = true;
                }
            }

            // 写入文件
            if (Utils.saveConf(Utils.getConfPath() + "dtoreg.conf", map) != 0)
            {
                // The config file is now written; everything below reloads components from it.
                return buildRetMsg(3301);
            }

            //如果以集群方式运行，进入原集群修改信息
            if(Utils.isCluster() && isModify)
            {
                // In cluster mode a modified host restarts its etcd session with the new settings.
                EtcdUtils.restart();
            }

            // The system-config database is set up again before any component reads from it.
            MybatisUtil.initSysConfigDB();
            if (!standAlone)
            {
                // 调用服务注册方法,先注册服务，再监听注册的服务
                if(!EtcdUtils.serviceRegistry())
                {
                    return buildRetMsg(-Constants.ERROR_UNKNOWN);
                }
                // Registration comes first so the watch below has a registered service to watch;
                // failure answers the unknown-error code.
                Runnable runnable = () -> {
                    EtcdWatchClient etcdWatchClient = new EtcdWatchClient(EtcdUtils.getClient());
                    etcdWatchClient.watch();
                };
                Thread thread = new Thread(runnable);
                thread.start();
            }
            // reinit and resetMap make SyncConfig readers pick up the new file.
            SyncConfig.getInstance().reinit();
            SyncConfig.resetMap();
            //使新配置生效
            ClickHouseMybatisUtils.reset();
            // Logging is started again after the reset of the ClickHouse connection.
            DtoSqliteLogger.init();
            // The keystore password comes from the key file and is cleared right after loading.
            char[] passArray = AESTools.getKeyFromFileChar();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            File keystore = new File(Utils.getSecurityPath() + File.separator +"i2_cert.p12");
            try (InputStream is = Files.newInputStream(keystore.toPath())){
                ks.load(is,passArray);
            }
            Arrays.fill(passArray,'\0');

            // The certificate is renewed with the same subject as the current "i2dto_cert" entry.
            Certificate certificate = ks.getCertificate("i2dto_cert");
            X509Certificate sslCert = (X509Certificate) certificate;
            CertTools.renewCert(Utils.getSecurityPath(),sslCert.getSubjectX500Principal());
            // Rules are reloaded only on a standalone first registration, and only after a
            // 10-second delay.
            if(reloadFlag) {
                // 调用TaskManager的重新加载规则方法
                reloadRule();
            }
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            ret = -Constants.ERROR_UNKNOWN;
        }
        // ret 0 is turned into -1 on Windows and -2 otherwise; buildRetMsg negates it to error 1
        // or 2 with os_type.
        String osType = "";
        // Failures keep their own code and an empty os_type.
        if(ret == 0)
        {
            String osInfo = System.getProperty("os.name").toLowerCase();
            if( osInfo.indexOf("windows") >= 0) {
                ret = -1;
                osType = "Windows";
            }
            else {
                ret = -2;
                osType = "Linux";
            }
        }

        // In add mode all storage configs are reloaded, even when registration failed above.
        if(!isModify)
        {
            //加载所有存储配置
            SyncMainOptions.getInstance().loadAllStorage();
        }

        return buildRetMsg(ret, "", osType);
    }

    /**
     * 重新加载规则
     */
    private void reloadRule() {
        // Reloads rules and storage in a background thread after a 10-second wait, so the caller's
        // reply is not held up. Any exception, including an interrupted sleep, is dropped
        // silently.
        Runnable reloadRuleRunnable = () ->
        {
            try {
                //延迟10s进行规则加载
                TimeUnit.SECONDS.sleep(10);
                SyncMainOptions.getInstance().loadRulesAndStorage();
            }
            catch (Exception ignored) {
            }
        };
        Thread reloadRuleThread = new Thread(reloadRuleRunnable);
        reloadRuleThread.start();
    }

    /**
     * 检查UUID是否有效, agent和synchost的都在这检查，防止外界随意调用命令
     *
     * @param machine_uuid
     * @return 0表示有效
     */
    private int validate_uuid(String machine_uuid, JSONObject jObject)
    {
        // Compares the request's machine uuid and cc_uuid with the stored config, AgentConfig for
        // "agent_uuid" and SyncConfig otherwise. Returns 3103 on a machine mismatch, 3101 on a cc
        // mismatch, 0 when both match.
        ConfigReader confReader = null;

        // Only the exact key name "agent_uuid" picks the agent config.
        if (machine_uuid.equals("agent_uuid"))
        {
            confReader = AgentConfig.getInstance();
        }
        else
        {
            confReader = SyncConfig.getInstance();
        }

        // 本机uuid
        String mach_uuid_infile = confReader.getConfigByKey(machine_uuid);
        String mach_uuid = "";
        // A missing machine key stays "", which fails the check unless the stored value is also
        // "".
        if (jObject.containsKey(machine_uuid))
        {
            mach_uuid = jObject.getString(machine_uuid);
        }
        // The stored value is the argument of equals, so a null stored uuid is a mismatch rather
        // than an exception.
        if (!mach_uuid.equals(mach_uuid_infile))
        {
            return 3103;// 返回本机UUID无效的错误
        }

        // cc的uuid
        String cc_uuid_infile = confReader.getConfigByKey("cc_uuid");
        // cc_uuid is read without a presence check; callers check containsKey first, because
        // equals on null would throw.
        String cc_uuid = jObject.getString("cc_uuid");
        if (!cc_uuid.equals(cc_uuid_infile))
        {
            return 3101; // 返回CC无效的错误
        }

        return 0;// 返回正确
    }

    /**
     * 添加/修改桶生命周期
     *
     * @param params
     * @return
     */
    private Object bucketLifecycRule_reg(boolean modifyFlag, String params)
    {
        // Adds a lifecycle rule to a bucket or modifies one by rule_id. The bucket's whole
        // configuration is read, changed in memory and written back in one call, so other rules
        // stay intact.
        int ret = 0;
        try
        {
            // 返回同步服务端未部署错误
            File syncHostFile = new File(Utils.getConfPath() + "dtoreg.conf");
            if (!syncHostFile.exists())
            {
                return buildRetMsg(3304);
            }

            JSONObject jObject = JSONObject.parseObject(params);
            if (!jObject.containsKey("rule_id") || !jObject.containsKey("synchost_uuid")
                || !jObject.containsKey("cc_uuid") || !jObject.containsKey("storage_type") || !jObject
                .containsKey("access_key") || !jObject.containsKey("secret_key")
                || !jObject.containsKey("endpoint") || !jObject.containsKey("bucket_name")
                || !jObject.containsKey("enabled") || !jObject.containsKey("prefix"))
            {
                return buildRetMsg(3321);
            }
            // 检查UUID是否有效
            int result = validate_uuid("synchost_uuid", jObject);
            if (result != 0)
            {
                return buildRetMsg(result);
            }
            String secretkey = jObject.getString("secret_key");
            byte[] bytes = RSATools.rsaDecrypt(secretkey);

            secretkey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);
            StorageConfig storConfig = new StorageConfig(jObject.getString("storage_type"),
                jObject.getString("access_key"), secretkey, jObject.getString("endpoint"), "10",
                jObject.getString("singer"), jObject.getString("region"), jObject.getString("style"));

            DataOperator operator = DataTransferFactory.getDataOperator(storConfig.getConfigMap());

            String bucketName = jObject.getString("bucket_name");
            // Trimmed like every bucket name here: "b1/" becomes "b1".
            bucketName = bucketName.substring(0, bucketName.length() - 1);

            // In add mode a bucket without lifecycle gets a new empty configuration; in modify
            // mode a null config throws into the catch.
            LifecycleConfiguration config = operator.getLifecycleConfig(bucketName);
            // Add mode always appends, so the same name sent twice gives two rules.
            if (!modifyFlag)
            {
                if (null == config)
                {
                    config = new LifecycleConfiguration();
                }
                // Rule is an inner class of LifecycleConfiguration, so it is created through the
                // config instance.
                LifecycleConfiguration.Rule rule = config.new Rule();
                setLifeConfigEntity(jObject, config, rule);
                config.addRule(rule);
            }
            else
            {
                // Every rule whose id equals rule_id is updated; an unknown id changes nothing but
                // the configuration is still written.
                for (LifecycleConfiguration.Rule rule : config.getRules())
                {
                    if (rule.getId().equals(jObject.getString("rule_id")))
                    {
                        setLifeConfigEntity(jObject, config, rule);
                    }
                }
            }

            // The operator's result is returned as the reply code.
            ret = operator.setBucketLifecycleConfiguration(bucketName, config);

        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            ret = -Constants.ERROR_UNKNOWN;
        }
        return buildRetMsg(ret);
    }


    private void setLifeConfigEntity(JSONObject jObject, LifecycleConfiguration config,
        LifecycleConfiguration.Rule rule)
    {
        // Copies enabled, prefix, expiration days, transitions and the rule name from the request
        // into the rule. The rule's id is set from rule_name, so modifying with a new name renames
        // the rule. Expiration and transitions change only when their keys are present; a null or
        // empty value clears them.
        rule.setEnabled(jObject.getBooleanValue("enabled"));
        // A present key with a null value clears expiration; an absent key leaves it as it was.
        if (jObject.containsKey("expiration"))
        {
            JSONObject expirObj = jObject.getJSONObject("expiration");
            if (null != expirObj)
            {
                rule.setExpiration(config.new Expiration(expirObj.getInteger("days")));
            }
            else
            {
                rule.setExpiration(null);
            }
        }
        rule.setPrefix(jObject.getString("prefix"));
        // Each transition takes its days and storage class code, converted through
        // StorageClassEnum.getValueFromCode.
        if (jObject.containsKey("transitions"))
        {
            JSONArray jsonArray = jObject.getJSONArray("transitions");
            if (null != jsonArray && jsonArray.size() > 0)
            {
                List<LifecycleConfiguration.Transition> list =
                    new ArrayList<LifecycleConfiguration.Transition>();
                for (int i = 0; i < jsonArray.size(); i++)
                {
                    JSONObject tranObj = jsonArray.getJSONObject(i);
                    // Expiration and Transition are inner classes, so they are created from the
                    // config.
                    list.add(config.new Transition(tranObj.getInteger("days"),
                        StorageClassEnum.getValueFromCode(tranObj.getString("storage_class"))));
                }
                rule.setTransitions(list);
            }
            else
            {
                rule.setTransitions(null);
            }
        }
        // The id is set last, from rule_name rather than rule_id; lookups use rule_id only to find
        // the rule.
        rule.setId(jObject.getString("rule_name"));
    }

    /**
     * 预处理
     *
     * @param rpc
     * @param params
     */
    private void preprocess(String rpc, String params)
    {

        // 过滤部分接口日志
        if (params != null && params.length() > 0)
        {
            // Logs a call with its parameters after masking credentials, except for frequent polls
            // and host registration, which are skipped by rpc name substring. Parameters that do
            // not parse as JSON are not logged. Empty or null parameters are not logged either.
            if (rpc.indexOf("getstatus") >= 0)
            {
                return;
            }

            if (rpc.indexOf("getObjectDeleteTaskStatus") >= 0)
            {
                return;
            }

            if (rpc.indexOf("readObjectStorDir") >= 0)
            {
                return;
            }
            if (rpc.indexOf("deleteObject") >= 0)
            {
                return;
            }

            if (rpc.indexOf("getFileCountInDB_v1") >= 0)
            {
                return;
            }

            if (rpc.indexOf("getFilelistInDB_v1") >= 0)
            {
                return;
            }

            if (rpc.indexOf("getCmpResult") >= 0)
            {
                return;
            }
            if (rpc.indexOf("getSourceDate") >= 0)
            {
                return;
            }
            if (rpc.indexOf("getArchiveNote") >= 0)
            {
                return;
            }
            if (rpc.indexOf("read_obj_and_dir") >= 0)
            {
                return;
            }

            if(rpc.indexOf("synchost_add") >= 0)
            {
                return;
            }

            if(rpc.indexOf("synchost_modify") >= 0)
            {
                return;
            }

            // Logging failures are swallowed, so preprocess never stops an RPC.
            try
            {
                // The parse only validates; its result is unused, and unparsable input returns
                // before anything is logged.
                JSONObject.parse(params);
                // Each pattern replaces both key and value with asterisks, so even the field name
                // is hidden; for example "password":"x" becomes "******":"******". Only string
                // values are matched.
                String out = params.replaceAll("\"accesskey\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"secretkey\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"secret_key\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"secretKey\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"ctrl_secret_key\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"token\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"secret\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"username\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"ctrl_access_key\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"aes_key\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"random\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"password\":\"[^\"]+\"", "\"******\":\"******\"");
                out = out.replaceAll("\"encryptPass\":\"[^\"]+\"", "\"******\":\"******\"");
                logger.info("rpc=" + rpc + ", params=" + out);
            }
            catch (Exception e)
            {
                return;
            }
        }
    }

    /**
     * Builds {"error":-code}. Callers pass positive codes for failures, so 3304 gives -3304, and
     * -ERROR_UNKNOWN gives a positive value.
     */
    private JSONObject buildRetMsg(int error)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("error", error * -1);

        return jsonObject;
    }

    /**
     * As above, with the text payload in "msg".
     */
    private JSONObject buildRetMsg(int error, String msg)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("error", error * -1);
        jsonObject.put("msg", msg);

        return jsonObject;
    }

    /**
     * As above, with "os_type"; synchost_reg uses it to report the platform on success.
     */
    private JSONObject buildRetMsg(int error, String msg, String osType)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("error", error * -1);
        jsonObject.put("msg", msg);
        jsonObject.put("os_type", osType);

        return jsonObject;
    }

    private String exportListing(String type, String ruleId, Integer execId, String exportPath)
            throws IOException
    {
        // Writes one file path per line, source dir plus file name, for one compare run's "fail"
        // list or for another listing type, reading the database in pages of 100,000. The page
        // count rounds up, so 250,000 rows take 3 pages. The file is overwritten and the path
        // returned.
        int MAX_COUNT = 100000;
        ScanResultDao scanResultDao = ScanResultDao.getInstance();
        // The fail list uses its own count and page queries; other types share the type-based
        // queries.
        if (type.equals("fail"))
        {
            Integer count = scanResultDao.countFailFile(ruleId, execId);
            // A count of 0 gives 0 pages, and the file is still created empty.
            int page = count / MAX_COUNT;
            if (count % MAX_COUNT != 0)
            {
                page++;
            }
            File file = new File(exportPath);
            // The fail branch does not create the parent folder, so downloadFile exports "miss"
            // first to make it.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath())))){
                for (int i = 0; i < page; i++)
                {
                    List<ScanResult> listing =
                            scanResultDao.pageSelectFailListing(i * MAX_COUNT, MAX_COUNT, ruleId, execId);
                    for (ScanResult scanResult : listing)
                    {
                        // Source dir and name are joined directly, so the dir is expected to end
                        // with a separator.
                        writer.write(scanResult.getSrcDir() + scanResult.getFileName());
                        writer.newLine();

                    }
                }
            }
        }
        else
        {
            Integer count = scanResultDao.countByType(type, ruleId, execId);
            int page = count / MAX_COUNT;
            if (count % MAX_COUNT != 0)
            {
                page++;
            }
            File file = new File(exportPath);
            // For non-fail types, a missing file gets its folder and itself created before
            // opening.
            if (!file.exists())
            {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // The writer uses the platform's default charset, since no charset is given.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath())))){
                for (int i = 0; i < page; i++)
                {
                    List<ScanResult> listing =
                            scanResultDao.pageSelectListingByType(type, i * MAX_COUNT, MAX_COUNT, ruleId, execId);
                    for (ScanResult scanResult : listing)
                    {
                        writer.write(scanResult.getSrcDir() + scanResult.getFileName());
                        writer.newLine();
                    }
                }
            }
        }
        return exportPath;
    }
}
