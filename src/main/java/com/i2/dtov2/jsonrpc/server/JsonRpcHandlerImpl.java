/*
 * Answers JSON-RPC calls for a sync host: it manages sync and download rules, lists local
 * directories and object storage, reads scan, archive and revert records, and drives storage
 * lifecycle settings. Most handlers follow the same path: preprocess logs the parameters with
 * credentials masked, checkNotNull and validUuid throw on a bad request, RSA-delivered secrets are
 * re-encrypted with AES, and the work is handed to RuleManager, DAO singletons, etcd helpers or a
 * pooled StorageOperator. Any thrown exception is turned into an error object by exceptionHandler.
 * Operators borrowed from StorageOperatorPool are handed back after use. The only shared state is
 * the static marker cache used to page through object listings.
 */
package com.i2.dtov2.jsonrpc.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.jsonrpc.SyncServiceImpl;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.model.SourceDate;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.common.exception.CCUuidWrongException;
import com.i2.dtov2.common.exception.InvalidEncryptPassException;
import com.i2.dtov2.common.exception.MachineUuidWrongException;
import com.i2.dtov2.common.exception.MissingParameterException;
import com.i2.dtov2.common.exception.ParamOutOfRangeException;
import com.i2.dtov2.common.exception.RuleStatusException;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.BucketMessageDao;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.MetaDao;
import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.data.dao.PathMappingDao;
import com.i2.dtov2.data.dao.RevertRecordDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.dao.SourceDateDao;
import com.i2.dtov2.data.dao.StorageMessageDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.DirSqlDao;
import com.i2.dtov2.data.sql.dao.OrphanFileSqlDao;
import com.i2.dtov2.data.sql.dao.PathMappingSqlDao;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;
import com.i2.dtov2.data.sql.dao.ScanResultSqlDao;
import com.i2.dtov2.etcd.EtcdUtils;
import com.i2.dtov2.manager.RuleManager;
import com.i2.dtov2.mode.BucketLifecycleRule;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.MarkerCache;
import com.i2.dtov2.mode.OrphanFile;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.dtov2.mode.rule.DownloadRule;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.mode.rule.SyncRule;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.dtov2.tran.RevertFileThread;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.SystemConfig;
import com.i2.util.TimeUtil;
import com.i2.util.Utils;

import io.etcd.jetcd.KeyValue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most handlers answer with an object whose error field is the negated code given to buildRetMsg,
 * so success is 0. A few return their data directly instead: readDir and getCmpResult return
 * arrays, and testUserMetaSupport returns a bare integer.
 */
public class JsonRpcHandlerImpl implements JsonRpcHandler {

    private static final Logger logger = LoggerFactory.getLogger(JsonRpcHandlerImpl.class);

    /**
     * Read once when the class loads. It makes readDir list drive roots for "/" and makes the
     * archive and revert listings turn forward slashes into backslashes.
     */
    private static final boolean IS_WINDOWS = System.getProperties().getProperty("os.name").toLowerCase().startsWith("win");

    /**
     * Holds one MarkerCache per listing prefix. Each cache links a page marker to the marker of
     * the following page, which lets read_obj_and_dir return prev and next markers. The map is
     * static, so every instance and every call shares it.
     */
    private static final Map<String, MarkerCache> MARKER_CACHE = new ConcurrentHashMap<>();

    /**
     * The secret_key arrives RSA-encrypted. Its plain bytes are re-encrypted with AESTools and
     * then zeroed, so the config only ever holds the AES form. Every other field is copied as it
     * stands, and a missing key leaves its field null. The storage-class, cold-access and bucket
     * lifecycle handlers build their operator from this config.
     */
    private static StorageConfig getStorageConfigForLifecycleManagement(JSONObject params) throws Exception {
        String secretkey = params.getString("secret_key");
        byte[] bytes = RSATools.rsaDecrypt(secretkey);
        secretkey = AESTools.encryptAES256(bytes);
        // The bytes are zeroed only after encryptAES256 has used them. Zeroing them earlier would
        // encrypt an all-zero array.
        Arrays.fill(bytes, (byte) 0);
        StorageConfig config = new StorageConfig();
        config.setAccesskey(params.getString("access_key"));
        config.setSecretkey(secretkey);
        config.setEndpoint(params.getString("endpoint"));
        config.setPartsize(params.getString("partsize"));
        config.setStorageType(params.getString("storage_type"));
        config.setStoUuid(params.getString("sto_uuid"));
        config.setSinger(params.getString("singer"));
        config.setRegion(params.getString("region"));
        config.setStyle(params.getString("style"));
        config.setSslVerify(params.getString("sslVerify"));
        return config;
    }

    @Override
    public JSON syncrule_add(JSONObject params) {
        preprocess(params);
        if (params.containsKey("ruleId")) {
            BaseRule rule = RuleManager.getInstance().getRule(params.getString("ruleId"));
            if (rule != null) {
                return buildRetMsg(0);
            }
        }
        try {
            checkSyncRuleParam(params);
            validUuid(params);
            checkPassword(params);
            String srcEncrypt = params.getString("srcEncrypt");
            String targetEncrypt = params.getString("targetEncrypt");
            // When both encryption types are set, positive and equal, srcEncrypt is reset to "0".
            // For example, srcEncrypt "2" and targetEncrypt "2" leave only the target at 2.
            // checkPassword has already run at this point, so it saw the values before this
            // change. A non-numeric value throws NumberFormatException, which is answered with the
            // unknown error code.
            if (StringUtils.isNotBlank(srcEncrypt) && StringUtils.isNotBlank(targetEncrypt)
                    && Integer.parseInt(srcEncrypt) > 0 && Integer.parseInt(targetEncrypt) > 0) {
                if (Integer.parseInt(srcEncrypt) == Integer.parseInt(targetEncrypt)) {
                    params.put("srcEncrypt", "0");
                }
            }
            // The conversion comes after every edit to params, so the rule carries the
            // AES-encrypted keys and the adjusted encryption types.
            SyncRule syncRule = params.toJavaObject(SyncRule.class);
            // In a cluster, periodic and cycle rules claim the etcd rule lock before they are
            // added. If the lock cannot be taken, the exception skips addRule and is answered
            // through exceptionHandler.
            if (Utils.isCluster()
                    && (syncRule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_PERIODIC || syncRule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_CYCLE)) {
                EtcdUtils.lockRule(syncRule.getRuleId());
            }
            // For upload rules, any storage given in the request is replaced. The source becomes a
            // new local-filesystem config and the target comes from the host's sync configuration.
            if (syncRule.getRuleType() == DtoConstant.RULE_TYPE_UPLOAD) {
                StorageConfig src = createLocalStorageConfig();
                syncRule.setSrcStorage(src);
                StorageConfig target = FileUtil.getStorageConfigFromSyncConfig();
                syncRule.setTargetStorage(target);
            }
            try {
                RuleManager.getInstance().addRule(syncRule);
            } catch (Exception e) {
                // A refused rule (its id taken, or its schedule refused) gives back the claim taken
                // above, so etcd holds what it held before.
                if (Utils.isCluster()
                        && (syncRule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_PERIODIC || syncRule.getPolicyType() == DtoConstant.SCHEDULER_TYPE_CYCLE)) {
                    EtcdUtils.unlockRule(syncRule.getRuleId());
                }
                throw e;
            }
        } catch (Exception e) {
            return exceptionHandler(e);
        }
        return buildRetMsg(0);
    }

    @Override
    public JSON syncrule_modify(JSONObject params) {
        preprocess(params);
        try {
            checkSyncRuleParam(params);
            validUuid(params);
            checkPassword(params);
            String srcEncrypt = params.getString("srcEncrypt");
            String targetEncrypt = params.getString("targetEncrypt");
            if (StringUtils.isNotBlank(srcEncrypt) && StringUtils.isNotBlank(targetEncrypt)
                    && Integer.parseInt(srcEncrypt) > 0 && Integer.parseInt(targetEncrypt) > 0) {
                if (Integer.parseInt(srcEncrypt) == Integer.parseInt(targetEncrypt)) {
                    params.put("srcEncrypt", "0");
                }
            }
            SyncRule syncRule = params.toJavaObject(SyncRule.class);
            // In a cluster, when etcd reports no lock for the rule, the rule is first loaded from
            // etcd by its id, so modifyRule works on that copy.
            if (Utils.isCluster() && !EtcdUtils.checkRuleLockExist(syncRule.getRuleId())) {
                RuleManager.getInstance().loadRuleFromEtcdById(syncRule.getRuleId());
            }
            if (syncRule.getRuleType() == DtoConstant.RULE_TYPE_UPLOAD) {
                StorageConfig src = createLocalStorageConfig();
                syncRule.setSrcStorage(src);
                StorageConfig target = FileUtil.getStorageConfigFromSyncConfig();
                syncRule.setTargetStorage(target);
            }
            RuleManager.getInstance().modifyRule(syncRule);
        } catch (Exception e) {
            return exceptionHandler(e);
        }
        return buildRetMsg(0);
    }

    @Override
    public JSON syncrule_del(JSONObject params) {
        preprocess(params);
        try {
            checkNotNull(params, "ruleId", "synchost_uuid", "cc_uuid");
            validUuid(params);
            String ruleId = params.getString("ruleId");
            if(Utils.isCluster() && !EtcdUtils.checkRuleLockExist(ruleId)) {
                RuleManager.getInstance().loadRuleFromEtcdById(ruleId);
            }
            RuleManager.getInstance().delRule(ruleId);
        } catch (Exception e) {
            return exceptionHandler(e);
        }
        return buildRetMsg(0);
    }

    @Override
    public JSON syncrule_operate(JSONObject params) {
        preprocess(params);
        String ruleId = null;
        try {
            checkNotNull(params, "ruleId");
            validUuid(params);
            ruleId = params.getString("ruleId");
            if (params.containsKey("enable")) {
                int enable = params.getIntValue("enable");
                RuleManager.getInstance().enableOrDisableRule(ruleId, enable);
            }
            if (params.containsKey("start")) {
                int command = params.getIntValue("start");
                // In a cluster, every start command except ENABLE reloads the rule from etcd.
                // Commands other than STOP and DISABLE first check the id, claim the rule lock and
                // restore the rule's meta files from the database.
                if (Utils.isCluster() && command != DtoConstant.RPC_OPERATE_COMMAND_ENABLE) {
                    // 非停止任务时，尝试获取规则锁
                    if (command != DtoConstant.RPC_OPERATE_COMMAND_STOP && command != DtoConstant.RPC_OPERATE_COMMAND_DISABLE) {
                        // The check runs before the id is used to build any file path. An id that
                        // resolves outside the meta directory, such as "../x", is refused before
                        // anything is written.
                        checkRuleMetaDir(ruleId);
                        try{
                            EtcdUtils.lockRule(ruleId);
                        } catch (RuleStatusException e){
                            List<KeyValue> kv = EtcdUtils.getKV("/synchost_info/" + ruleId);
                            if(kv.size() == 0 || !EtcdUtils.getEtcdConfig().getSynchostId().equals(kv.get(0).getValue().toString())) {
                                throw new RuleStatusException("The rule {" + ruleId + "} already running", DtoConstant.STATUS_EXCEPTION_RUNNING);
                            }
                        }

                        // 从数据库获取meta文件，保存本地
                        List<Integer> integers = MetaDao.getInstance().checkValueExist(ruleId);
                        int suffix = 1;
                        for (Integer integer : integers) {
                            File file = null;
                            switch (integer) {
                                case 1:
                                    file = new File(Utils.getMetaPath() + File.separator + ruleId + File.separator + "scan.dat");
                                    break;
                                case 2:
                                    file = new File(Utils.getMetaPath() + File.separator + ruleId + File.separator + "tran.dat");
                                    break;
                                case 3:
                                    file = new File(Utils.getMetaPath() + File.separator + ruleId + File.separator + "retry" + File.separator + String.format("retry_%d.dat", suffix));
                                    suffix+=1;
                                    break;
                                default:
                                    break;
                            }
                            if (file != null) {
                                // mkdirs creates both the rule directory and its retry
                                // subdirectory. The stored value is Base64-decoded and written
                                // over any existing file.
                                file.getParentFile().mkdirs();
                                String value = MetaDao.getInstance().selectValueByType(ruleId, integer);
                                byte[] decode = Base64.getDecoder().decode(value);
                                try(FileOutputStream fos = new FileOutputStream(file);) {
                                    fos.write(decode);
                                    fos.flush();
                                }
                            }
                        }
                    }
                    RuleManager.getInstance().loadRuleFromEtcdById(ruleId);
                }

                // Each start command maps to a RuleManager call. Both start-from-beginning and
                // continue call startRule, and so does retrying failed files, each with its own
                // flag. DISABLE and STOP both stop the rule. ENABLE does nothing here, and any
                // other value throws, which is answered with the unknown error code.
                switch (command) {
                    case DtoConstant.RPC_OPERATE_COMMAND_START_FROM_BEGINNING:
                        RuleManager.getInstance().startRule(ruleId, DtoConstant.START_FLAG_START);
                        break;
                    case DtoConstant.RPC_OPERATE_COMMAND_CONTINUE:
                        RuleManager.getInstance().startRule(ruleId, DtoConstant.START_FLAG_CONTINUE);
                        break;
                    case DtoConstant.RPC_OPERATE_COMMAND_TRAN_FAIL_FILE:
                        RuleManager.getInstance().startRule(ruleId, DtoConstant.START_FLAG_RETRY);
                        break;
                    case DtoConstant.RPC_OPERATE_COMMAND_DISABLE:
                    case DtoConstant.RPC_OPERATE_COMMAND_STOP:
                        RuleManager.getInstance().stopRule(ruleId);
                        break;
                    case DtoConstant.RPC_OPERATE_COMMAND_ENABLE:
                        break;
                    default:
                        throw new IllegalArgumentException("unknown start command: " + command);
                }
            }
        } catch (Exception e) {
            // On any failure in a cluster, the rule is removed from this host's cache only, so a
            // partly loaded rule is not kept. A failure to remove it is only logged, and the
            // original error is still answered.
            if (ruleId != null && Utils.isCluster()) {
                try {
                    RuleManager.getInstance().delRuleFromCacheOnly(ruleId, true);
                } catch (Exception ex) {
                    logger.error("cancel scheduler failed");
                }
            }
            return exceptionHandler(e);
        }
        return buildRetMsg(0);
    }

    @Override
    public JSON syncrule_getstatus(JSONObject params) {
        preprocess(params);
        try {
            checkNotNull(params, "synchost_uuid", "cc_uuid");
            validUuid(params);
            if (params.containsKey("ruleIds") && StringUtils.isNotBlank(params.getString("ruleIds"))) {
                if (Utils.isCluster()) {
                    // For example, "a,b" gives two lookups. Each answer is parsed as a JSON array,
                    // the arrays are joined in id order, and the result is sent back as one string
                    // in msg.
                    String[] ruleIds = params.getString("ruleIds").split(",");
                    JSONArray statuses = new JSONArray();
                    for (String ruleId : ruleIds) {
                        BaseRule rule = RuleManager.getInstance().getRule(ruleId);
                        // In a cluster, a listed rule that is not cached here is read from etcd,
                        // and its etcd status is given with the others'.
                        if (rule == null) {
                            rule = RuleManager.getInstance().getRuleFromEtcdById(ruleId);
                            statuses.addAll(JSONArray.parseArray(RuleManager.getInstance().getRuleStatusByIdFromEtcd(rule)));
                        } else {
                            statuses.addAll(JSONArray.parseArray(RuleManager.getInstance().getRuleStatusById(ruleId)));
                        }
                    }
                    return buildRetMsg(0, statuses.toJSONString());
                }
                return buildRetMsg(0, RuleManager.getInstance().getRuleStatusById(params.getString("ruleIds")));
            }
            return buildRetMsg(0, RuleManager.getInstance().getAllRuleStatusJson(0));
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public JSON readDir(JSONObject params) {
        preprocess(params);
        try {
            checkNotNull(params, "synchost_uuid", "dir");
            validUuid(params);
            boolean showFile = params.containsKey("showFile") && params.getIntValue("showFile") == 1;
            String dir = params.getString("dir");
            JSONArray result = new JSONArray();
            // On Windows, "/" lists the drive roots with their last character, the separator, cut
            // off, so "C:\" is shown as "C:". Roots that do not exist are skipped.
            if (IS_WINDOWS && "/".equals(dir)) {
                File[] roots = File.listRoots();
                for (File root : roots) {
                    if (root.exists()) {
                        String path = root.getPath();
                        JSONObject entry = new JSONObject();
                        entry.put("name", path.substring(0, path.length() - 1));
                        entry.put("isdir", 1);
                        result.add(entry);
                    }
                }
            } else {
                // listFiles returns null when dir is not a readable directory, and the answer is
                // then an empty array.
                File[] items = new File(dir).listFiles();
                if (items != null) {
                    for (File item : items) {
                        // && binds tighter than ||, so directories are always listed and files
                        // only when showFile is 1.
                        if (item.isDirectory() || item.isFile() && showFile) {
                            JSONObject entry = new JSONObject();
                            entry.put("name", item.getName());
                            entry.put("isdir", item.isFile() ? 0 : 1);
                            result.add(entry);
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public Object downrule_add(JSONObject params) {
        preprocess(params);
        if (params.containsKey("ruleId")) {
            BaseRule rule = RuleManager.getInstance().getRule(params.getString("ruleId"));
            if (rule != null) {
                return buildRetMsg(0);
            }
        }
        try {
            checkDownloadRuleParam(params);
            validUuid(params);
            checkPassword(params);
            String srcEncrypt = params.getString("srcEncrypt");
            String targetEncrypt = params.getString("targetEncrypt");
            // Unlike sync rules, download rules clear targetEncrypt rather than srcEncrypt when
            // both types are positive and equal.
            if (StringUtils.isNotBlank(srcEncrypt) && StringUtils.isNotBlank(targetEncrypt)
                    && Integer.parseInt(srcEncrypt) > 0 && Integer.parseInt(targetEncrypt) > 0) {
                if (Integer.parseInt(srcEncrypt) == Integer.parseInt(targetEncrypt)) {
                    params.put("targetEncrypt", "0");
                }
            }

            // An RSA-encrypted password is kept in AES form, and the plain bytes are zeroed once
            // they have been encrypted.
            String password = params.getString("password");
            if (password != null) {
                byte[] bytes = RSATools.rsaDecrypt(password);
                params.replace("password", AESTools.encryptAES256(bytes));
                Arrays.fill(bytes, (byte) 0);
            }

            DownloadRule downloadRule = params.toJavaObject(DownloadRule.class);

            // Maps each destination path to the ZFS mount that holds it. The map is empty unless
            // snapshot_enable is set to 1.
            Map<String, String> fsMap = getFsMap(downloadRule.getDest());
            downloadRule.setFsMap(fsMap);
            // A local-filesystem target is built only when the request names no target storage.
            if (downloadRule.getTargetStorage() == null) {
                StorageConfig storageConfig = createLocalStorageConfig();
                downloadRule.setTargetStorage(storageConfig);
            }
            // For restore recoveries, the rule's restoreType is copied into its status object as
            // well.
            if (downloadRule.getRecoveryType() == DtoConstant.RECOVERY_TYPE_RESTORE) {
                downloadRule.getStatus().setRestoreType(downloadRule.getRestoreType());
            }
            RuleManager.getInstance().addRule(downloadRule);
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public Object downrule_modify(JSONObject params) {
        preprocess(params);
        try {
            checkDownloadRuleParam(params);
            validUuid(params);
            checkPassword(params);
            String srcEncrypt = params.getString("srcEncrypt");
            String targetEncrypt = params.getString("targetEncrypt");
            if (StringUtils.isNotBlank(srcEncrypt) && StringUtils.isNotBlank(targetEncrypt)
                    && Integer.parseInt(srcEncrypt) > 0 && Integer.parseInt(targetEncrypt) > 0) {
                if (Integer.parseInt(srcEncrypt) == Integer.parseInt(targetEncrypt)) {
                    params.put("targetEncrypt", "0");
                }
            }

            String password = params.getString("password");
            if (password != null) {
                byte[] bytes = RSATools.rsaDecrypt(password);
                params.replace("password", AESTools.encryptAES256(bytes));
                Arrays.fill(bytes, (byte) 0);
            }
            DownloadRule downloadRule = params.toJavaObject(DownloadRule.class);
            Map<String, String> fsMap = getFsMap(downloadRule.getDest());
            downloadRule.setFsMap(fsMap);
            if (downloadRule.getTargetStorage() == null) {
                StorageConfig storageConfig = createLocalStorageConfig();
                downloadRule.setTargetStorage(storageConfig);
            }
            if (downloadRule.getRecoveryType() == DtoConstant.RECOVERY_TYPE_RESTORE) {
                downloadRule.getStatus().setRestoreType(downloadRule.getRestoreType());
            }
            RuleManager.getInstance().modifyRule(downloadRule);
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public Object downrule_del(JSONObject params) {
        return syncrule_del(params);
    }

    @Override
    public Object downrule_operate(JSONObject params) {
        return syncrule_operate(params);
    }

    @Override
    public Object downrule_getstatus(JSONObject params) {
        preprocess(params);
        try {
            checkNotNull(params, "synchost_uuid", "cc_uuid");
            validUuid(params);
            if (params.containsKey("ruleIds") && StringUtils.isNotBlank(params.getString("ruleIds"))) {
                return buildRetMsg(0, RuleManager.getInstance().getRuleStatusById(params.getString("ruleIds")));
            }
            return buildRetMsg(0, RuleManager.getInstance().getAllRuleStatusJson(1));
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public JSON getArchiveNote(JSONObject params) {
        preprocess(params);
        try {
            checkNotNull(params, "dataSource", "synchost_uuid", "cc_uuid");
            validUuid(params);
            RecordParam param = JSONObject.toJavaObject(params, RecordParam.class);
            param.setPageRows();
            if (StringUtils.isBlank(param.getDataSource()) || "0".equals(param.getDataSource())) {
                param.setDataSource(String.valueOf(LocalDateTime.now().getYear()));
            }
            Map<String, Object> resMap = new HashMap<>(2);
            // Backslashes in the search path become forward slashes so they match the stored form.
            if(StringUtils.isNotBlank(param.getSrcPath())) {
                String path = param.getSrcPath();
                param.setSrcPath(path.replace("\\", "/"));
            }
            ArchiveRecordDao archiveRecordDao = ArchiveRecordDao.getInstance();
            if (!archiveRecordDao.checkTableExists(param.getDataSource())) {
                MybatisUtil.initArchiveDB(param.getDataSource());
            }
            if (param.getFileName() != null) {
                param.setFileName(param.getFileName().trim());
            }
            int total = archiveRecordDao.selectCountByParam(param.getDataSource(), param, 1);
            resMap.put("total", total);
            if (total > 0) {
                List<ArchiveRecord> list = archiveRecordDao.listByParam(param.getDataSource(), param, 0);
                list.forEach(archiveRecord -> {
                    String srcPath = archiveRecord.getSrcPath();
                    // A path containing ":\" is in Windows drive form and gets a backslash before
                    // the file name; any other path must already end with its separator. For
                    // example, "D:\data" with "a.txt" gives "D:\data\a.txt", and "/data/" with
                    // "a.txt" gives "/data/a.txt". The destination path gets afterName appended in
                    // the same way.
                    srcPath = srcPath.contains(":\\") ? srcPath + "\\" : srcPath;
                    srcPath = srcPath + archiveRecord.getFileName();
                    if(IS_WINDOWS){
                        srcPath = srcPath.replace("/", "\\");
                    }
                    archiveRecord.setSrcPath(srcPath);
                    archiveRecord.setDestPath(archiveRecord.getDestPath() + archiveRecord.getAfterName());
                });
                resMap.put("rows", list);
            } else {
                resMap.put("rows", new ArrayList<>(0));
            }
            // The map is serialised and parsed back, which turns the record objects into plain
            // JSON.
            return JSONObject.parseObject(JSONObject.toJSONString(resMap));
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public JSON read_obj_and_dir(JSONObject params) {
        StorageOperator operator = null;
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "storage_type", "access_key", "secret_key", "endpoint", "prefix",
                    "cc_uuid", "marker");
            validUuid(params);
            JSONObject res = new JSONObject();
            JSONArray dirList = new JSONArray();
            StorageConfig storageConfig = new StorageConfig();
            String secretKey = params.getString("secret_key");
            try {
                byte[] bytes = RSATools.rsaDecrypt(secretKey);
                secretKey = AESTools.encryptAES256(bytes);
                Arrays.fill(bytes, (byte) 0);
            } catch (Exception e) {
                return buildRetMsg(3702);
            }
            storageConfig.setStorageType(params.getString("storage_type"));
            storageConfig.setAccesskey(params.getString("access_key"));
            storageConfig.setSecretkey(secretKey);
            storageConfig.setEndpoint(params.getString("endpoint"));
            storageConfig.setPartsize(String.valueOf(50));
            storageConfig.setSinger(params.getString("singer"));
            storageConfig.setRegion(params.getString("region"));
            storageConfig.setStyle(params.getString("style"));
            String stoUid = params.getString("sto_uid");
            storageConfig.setStoUuid(stoUid == null ? UUID.randomUUID().toString() : stoUid);
            storageConfig.setSslVerify(params.getString("sslVerify"));
            operator = StorageOperatorPool.getInstance().getStorageOperator(storageConfig);
            String prefix = params.getString("prefix");
            // The prefix has the form "bucket:/path". The bucket is the text before the first ':'
            // and the object prefix is the text after the first '/'. For example, "bk:/a/b/" gives
            // bucket "bk" and prefix "a/b/".
            if (!StringUtils.isBlank(prefix) && !prefix.equals("/")) {
                String bucket = prefix.substring(0, prefix.indexOf(":"));
                String objectPrefix = prefix.substring(prefix.indexOf("/") + 1);
                String marker = params.getString("marker");
                PageListFileRes listFileRes = operator.listObjectByPage(bucket, objectPrefix, marker);
                String nextMarker = listFileRes.getMarker();
                MarkerCache.CacheNode currentNode = null;
                // When a next page exists, the cache for this prefix links marker to nextMarker
                // and returns the node for the current page. On a last page reached with a
                // non-blank marker, that node is looked up instead. A single-page listing has no
                // node, so prev and next are both null.
                if (nextMarker != null) {
                    if(!MARKER_CACHE.containsKey(prefix)) {
                        MARKER_CACHE.put(prefix, new MarkerCache());
                    }
                    currentNode = MARKER_CACHE.get(prefix).addOrUpdate(marker, nextMarker);
                }
                if(nextMarker == null && !StringUtils.isBlank(marker)) {
                    currentNode = MARKER_CACHE.get(prefix).get(marker);
                }
                if(currentNode != null) {
                    MarkerCache.CacheNode prev = currentNode.getPrev();
                    MarkerCache.CacheNode next = currentNode.getNext();
                    res.put("prev", prev == null ? null : prev.getValue());
                    res.put("next", next == null ? null : next.getValue());
                } else {
                    res.put("prev", null);
                    res.put("next", null);
                }
                listFileRes.getFiles().forEach(listFileVO -> {
                    dirList.add(JSONObject.toJSON(listFileVO));
                });
                res.put("dir_list", dirList);
            } else {
                // Each bucket is shown as a directory named with a trailing ':', so it can be sent
                // back as the prefix of the next call.
                List<String> allBucket = operator.getAllBucket();
                allBucket.forEach(bucket -> {
                    dirList.add(JSONObject.toJSON(new ListFileVO(bucket + ":", true)));
                });
                res.put("dir_list", dirList);
                res.put("prev", null);
                res.put("next", null);
            }
            return res;
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(operator);
        }
    }

    @Override
    public JSON getCmpResult(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "ruleId");
            validUuid(params);

            String ruleId = params.getString("ruleId");
            if (ExecResultDao.getInstance().checkTableExists(ruleId)) {
                List<ExecResult> results;
                if (params.containsKey("resultId")) {
                    String resultId = params.getString("resultId");
                    results = ExecResultDao.getInstance().getListById(resultId, ruleId);
                } else {
                    results = ExecResultDao.getInstance().getListByRuleId(ruleId);
                }

                JSONArray jsonArray = new JSONArray();
                results.stream()
                        .filter(result -> result.getStopReason() != DtoConstant.STOP_REASON_IGNORE)
                        .forEach(result -> jsonArray.add(JSONObject.parse(result.getResultJsonString(false))));

                return jsonArray;
            }
            return new JSONArray();
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public JSON getFileCountInDB(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "ruleId", "tableName");
            validUuid(params);
            String tableName = params.getString("tableName");
            String ruleId = params.getString("ruleId");
            Integer execId = params.getInteger("resultId");

            ScanResultDao dao;
            OrphanFileDao orphanFileDao;
            Integer count;
            String orphan = "orphan";
            String fail = "fail";
            JSONObject jsonObject = new JSONObject();
            if (orphan.equals(tableName)) {
                orphanFileDao = OrphanFileSqlDao.getInstance();
                count = orphanFileDao.countByLastExecId(ruleId);
            } else if (fail.equals(tableName)) {
                dao = ScanResultSqlDao.getInstance();
                count = dao.countFailFile(ruleId, execId);
            } else {
                dao = ScanResultSqlDao.getInstance();
                count = dao.countByType(tableName, ruleId, execId);
            }
            jsonObject.put("count", count.toString());
            return jsonObject;
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public JSON getFilelistInDB(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "ruleId", "tableName", "offset", "limit");
            validUuid(params);
            String type = params.getString("tableName");
            String ruleId = params.getString("ruleId");
            Integer offset = params.getInteger("offset");
            Integer limit = params.getInteger("limit");
            Integer execId = params.getInteger("resultId");
            DirSqlDao.getInstance();
            OrphanFileDao orphanFileDao;
            JSONArray res = new JSONArray();
            String orphan = "orphan";
            String fail = "fail";
            if (orphan.equals(type)) {
                orphanFileDao = OrphanFileSqlDao.getInstance();
                List<OrphanFile> orphanFiles = orphanFileDao.pageSelectByLastExecId(ruleId, offset, limit);
                orphanFiles.forEach(orphanFile -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("dir", orphanFile.getDir());
                    JSONObject file = new JSONObject();
                    file.put("fn", orphanFile.getFileName());
                    JSONArray fileArray = new JSONArray();
                    fileArray.add(file);
                    jsonObject.put("files", fileArray.toJSONString());
                    res.add(jsonObject);
                });
            } else {
                ScanResultDao scanDao = ScanResultSqlDao.getInstance();
                List<ScanResult> scanResults = null;
                if (fail.equals(type)) {
                    scanResults = scanDao.pageSelectFailFile(offset, limit, ruleId, execId);
                } else {
                    scanResults = scanDao.pageSelectByType(type, offset, limit, ruleId, execId);
                }
                scanResults.forEach(result -> {
                    JSONObject jsonObject = new JSONObject();
                    String path = result.getSrcDir();
                    jsonObject.put("dir", path);
                    JSONObject file = new JSONObject();
                    file.put("fn", result.getFileName());
                    JSONArray fileArray = new JSONArray();
                    fileArray.add(file);
                    jsonObject.put("files", fileArray.toJSONString());
                    jsonObject.put("more", 0);
                    res.add(jsonObject);
                });
            }
            return res;
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public Object syncrule_orphan_del(JSONObject params) {
        int MAX_FILE_COUNT = 100000;
        if (!SystemConfig.getInstance().getConfigByKey("orphan_file_max").isEmpty()) {
            MAX_FILE_COUNT = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("orphan_file_max"));
        }
        logger.info("orphan file max count = {}", MAX_FILE_COUNT);
        preprocess(params);
        checkNotNull(params, "synchost_uuid", "ruleId");
        validUuid(params);
        String ruleId = params.getString("ruleId");
        SyncRule rule;
        // In a cluster the rule is read from etcd. Otherwise it comes from the local cache and is
        // cast to SyncRule.
        if(Utils.isCluster()) {
            try {
                rule = RuleManager.getInstance().getRuleFromEtcdById(ruleId);
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        } else {
            rule = (SyncRule) RuleManager.getInstance().getRule(ruleId);
        }
        StorageConfig targetStorage = rule.getTargetStorage();
        StorageOperator storageOperator = StorageOperatorPool.getInstance().getStorageOperator(targetStorage);
        OrphanFileDao orphanFileDao = OrphanFileSqlDao.getInstance();
        DirSqlDao.getInstance();
        int threadNum = rule.getTranThreadNum();
        // The pool uses the rule's transfer thread count as both its core and maximum size, and
        // its name carries the rule id.
        ThreadPoolExecutor deletePool = com.i2.dtov2.common.Utils.initPool(threadNum, threadNum, threadNum * 100,
                "delete-orphan-pool-" + rule.getRuleId());
        AtomicInteger threadCount = new AtomicInteger(0);
        Integer fileCount = orphanFileDao.countByLastExecId(ruleId);
        // The number of pages is the ceiling of fileCount divided by the page size. For example,
        // 250000 files with a page size of 100000 give 2 pages plus a remainder, so 3 pages with
        // offsets 0, 100000 and 200000.
        int queryCount = fileCount / MAX_FILE_COUNT;
        if (fileCount % MAX_FILE_COUNT != 0) {
            queryCount += 1;
        }
        try {
            for (int i = 0; i < queryCount; i++) {
                // Pagination delete
                int offset = i * MAX_FILE_COUNT;
                int limit = MAX_FILE_COUNT;
                List<OrphanFile> orphanFiles = orphanFileDao.pageSelectByLastExecId(ruleId, offset, limit);
                orphanFiles.forEach(orphanFile -> {
                    // The dir "bk:/a/b/" with the file "f.txt" splits at the first ":/" into
                    // bucket "bk" and key "a/b/f.txt". A failed delete is only logged. The counter
                    // is decremented in finally, so the wait below ends even when tasks fail.
                    Runnable deleteRunnable = () -> {
                        try {
                            String dirPath = orphanFile.getDir();
                            int index = dirPath.indexOf(":/");
                            String bucket = null;
                            String filePath = null;
                            if (index > 0) {
                                bucket = dirPath.substring(0, index);
                                filePath = dirPath.substring(index + 2) + orphanFile.getFileName();
                            }
                            storageOperator.deleteFile(bucket, filePath);
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                        } finally {
                            threadCount.decrementAndGet();
                        }
                    };
                    // The counter is raised before the task is queued. Otherwise the wait loop
                    // could read zero while tasks are still waiting in the pool.
                    threadCount.incrementAndGet();
                    deletePool.execute(deleteRunnable);
                });
            }
            // Checks once a second until every queued task has finished. The records are then
            // deleted for the whole rule, including those whose file delete failed.
            while (threadCount.get() > 0) {
                TimeUnit.SECONDS.sleep(1L);
            }
            orphanFileDao.deleteByRuleId(ruleId);
            StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            logger.info("orphan file delete finish");
        } catch (Exception e) {
            // The orphan records are kept, and the failure is answered with its error code.
            return exceptionHandler(e);
        } finally {
            // Shut down on both success and failure, so the pool's threads do not outlive the
            // call.
            deletePool.shutdown();
        }
        return buildRetMsg(0);
    }

    @Override
    public Object testUserMetaSupport(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "storageType", "accesskey", "secretkey", "endpoint", "destPath");
            validUuid(params);
            checkPassword(params);
            String secretKey = params.getString("secretkey");
            byte[] bytes = RSATools.rsaDecrypt(secretKey);
            secretKey = AESTools.encryptAES256(bytes);
            Arrays.fill(bytes, (byte) 0);

            StorageConfig storageConfig = new StorageConfig();
            storageConfig.setStorageType(params.getString("storageType"));
            storageConfig.setAccesskey(params.getString("accesskey"));
            storageConfig.setSecretkey(secretKey);
            storageConfig.setEndpoint(params.getString("endpoint"));
            storageConfig.setPartsize(params.getString("partsize"));
            storageConfig.setStoUuid(params.getString("sto_uuid"));
            storageConfig.setSinger(params.getString("singer"));
            storageConfig.setRegion(params.getString("region"));
            storageConfig.setStyle(params.getString("style"));
            storageConfig.setSslVerify(params.getString("sslVerify"));
            StorageOperator storageOperator = StorageOperatorPool.getInstance().getStorageOperator(storageConfig);
            String destPath = params.getJSONArray("destPath").toJavaList(String.class).get(0);
            boolean supportMeta = storageOperator.supportUserMetaData(destPath);
            StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            return supportMeta ? 0 : 3600;
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public JSON modifyStorageClass(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "prefix", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "endpoint", "type", "storage_class", "keys");
            validUuid(params);
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            JSONArray keysJson = params.getJSONArray("keys");
            List<String> keys = keysJson.toJavaList(String.class);
            String bucketAndPrefixStr = params.getString("prefix");
            // The prefix is split at ':' and only the first two parts are used. When the path part
            // ends with '/', its first character is dropped, so "bk:/dir/" gives the key prefix
            // "dir/", while "bk:/dir" keeps "/dir". Each key is appended to that prefix.
            String[] bucketAndPrefix = bucketAndPrefixStr.split(":");
            String bucket = bucketAndPrefix[0];
            String prefix = "";
            if (bucketAndPrefix.length > 1) {
                prefix = bucketAndPrefix[1].endsWith("/") ? bucketAndPrefix[1].substring(1) : bucketAndPrefix[1];
            }
            int type = params.getIntValue("type");
            if (type == 0) {
                checkNotNull(params, "restore_type", "days");
                int restoreType = params.getIntValue("restore_type");
                int days = params.getIntValue("days");
                for (String key : keys) {
                    storageOperator.restoreObject(bucket, prefix + key, restoreType, days);
                }
            } else if (type == 1){
                String storageClass = params.getString("storage_class");
                // checkNotNull only proves the keys field is present. When its list is null or
                // empty, the storage class is set on the bucket itself, with a null key.
                if (keys == null || keys.isEmpty()) {
                    storageOperator.setStorageClass(bucket, null, storageClass);
                } else {
                    for (String key : keys) {
                        storageOperator.setStorageClass(bucket, prefix + key, storageClass);
                    }
                }
            } else {
                throw new IllegalArgumentException("Invalid type :" + type);
            }
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
        }
    }

    @Override
    public JSON getDirectColdAccessConfiguration(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "bucket_name", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "endpoint");
            validUuid(params);
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.endsWith(":") ? bucketName.substring(0, bucketName.length() - 1) : bucketName;
            boolean flag = storageOperator.getBucketDirectColdAccess(bucketName);
            JSONObject ret = new JSONObject();
            ret.put("error", 0);
            ret.put("status", flag);
            return ret;
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            if (storageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
        }
    }

    @Override
    public JSON setDirectColdAccessConfiguration(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "bucket_name", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "endpoint", "status");
            validUuid(params);
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.endsWith(":") ? bucketName.substring(0, bucketName.length() - 1) : bucketName;
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            storageOperator.setBucketDirectColdAccess(bucketName, params.getBooleanValue("status"));
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            if (storageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
        }
    }

    @Override
    public JSON getBucketLifecycRule(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "bucket_name", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "endpoint");
            validUuid(params);
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.endsWith(":") ? bucketName.substring(0, bucketName.length() - 1) : bucketName;
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            List<BucketLifecycleRule> rules = storageOperator.getBucketLifecycleRules(bucketName);
            JSONObject ret = new JSONObject();
            ret.put("total", rules.size());
            ret.put("rows", rules);
            System.out.println(ret.toJSONString());
            return ret;
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            if (storageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
        }
    }

    @Override
    public JSON addBucketLifecycRule(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "bucket_name", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "endpoint", "prefix", "rule_id", "enabled");
            validUuid(params);
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.endsWith(":") ? bucketName.substring(0, bucketName.length() - 1) : bucketName;
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            BucketLifecycleRule bucketLifecycleRule = params.toJavaObject(BucketLifecycleRule.class);
            storageOperator.setBucketLifecycleRule(bucketLifecycleRule, bucketName, false);
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            if (storageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
        }
    }

    @Override
    public JSON modifyBucketLifecycRule(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "bucket_name", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "endpoint", "prefix", "rule_id", "enabled");
            validUuid(params);
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.endsWith(":") ? bucketName.substring(0, bucketName.length() - 1) : bucketName;
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            BucketLifecycleRule bucketLifecycleRule = params.toJavaObject(BucketLifecycleRule.class);
            storageOperator.setBucketLifecycleRule(bucketLifecycleRule, bucketName, true);
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            if (storageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
        }

    }

    @Override
    public JSON enableBucketLifecycRule(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "rule_ids", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "bucket_name", "enable");
            validUuid(params);
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.endsWith(":") ? bucketName.substring(0, bucketName.length() - 1) : bucketName;
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            List<String> ruleIds = params.getJSONArray("rule_ids").toJavaList(String.class);
            storageOperator.enableBucketLifecycleRule(bucketName, ruleIds, "1".equals(params.getString("enable")));
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            if (storageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
        }
    }

    @Override
    public JSON delBucketLifecycRule(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "rule_ids", "synchost_uuid", "cc_uuid", "storage_type", "access_key", "secret_key", "bucket_name");
            validUuid(params);
            String bucketName = params.getString("bucket_name");
            bucketName = bucketName.endsWith(":") ? bucketName.substring(0, bucketName.length() - 1) : bucketName;
            StorageConfig config = getStorageConfigForLifecycleManagement(params);
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(config);
            List<String> ruleIds = params.getJSONArray("rule_ids").toJavaList(String.class);
            storageOperator.deleteLifecycleRule(bucketName, ruleIds);
            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        } finally {
            if (storageOperator != null) {
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            }
        }
    }

    @Override
    public JSON getHostTraffic(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "aes_key");
            validUuid(params);
            // 请求参数中存在 val 并且不为空，服务端更新数据
            if (params.containsKey("val")) {
                String val = params.getString("val");
                if (StringUtils.isNotBlank(val)) {
                    JSONObject jsonObject = JSONObject.parseObject(new String(RSATools.rsaDecrypt(val), StandardCharsets.UTF_8));
                    long remote = jsonObject.getLongValue("total");
                    TranBytesUtil.syncTraffic(remote);
                }
            }
            String localConf = TranBytesUtil.getConfig("info2key1");
            JSONObject res = new JSONObject();
            if (localConf != null) {
                byte[] dataBytes = AESTools.decryptAES256(localConf);
                // The decrypted aes_key holds a hex-encoded key followed by a 16-byte IV. For
                // example, 80 bytes give 64 hex characters, which decode to a 32-byte key,
                // followed by the IV. Each plain buffer is zeroed once it has been used.
                byte[] bytes = RSATools.rsaDecrypt(params.getString("aes_key"));
                int offset = bytes.length - 16;
                byte[] hexAesKey = Arrays.copyOfRange(bytes, 0, offset);
                byte[] aesKey = Hex.decode(hexAesKey);
                Arrays.fill(hexAesKey, (byte) 0);
                byte[] iv = Arrays.copyOfRange(bytes, offset, bytes.length);
                Arrays.fill(bytes, (byte) 0);
                byte[] encrypted = AESTools.encryptAES256(aesKey, iv, dataBytes);
                Arrays.fill(aesKey, (byte) 0);
                Arrays.fill(dataBytes, (byte) 0);
                // The last iv.length bytes of the encrypted output are dropped before Base64
                // encoding.
                String aesEncryptedData = Base64.getEncoder().encodeToString(Arrays.copyOf(encrypted, encrypted.length - iv.length));
                res.put("val", aesEncryptedData);
            }
            return res;
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public Object revertFile(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "dataSource", "synchost_uuid", "cc_uuid");
            validUuid(params);
            File syncHostFile = new File(Utils.getConfPath()+ "dtoreg.conf");
            if (!syncHostFile.exists()) {
                logger.info("{}", buildRetMsg(3304));
                return buildRetMsg(3304);
            }

            // 获取ids和dataSource
            String ids = params.getString("ids");
            String year = params.getString("dataSource");
            String[] split = ids.split(",");
            List<Long> idList = new ArrayList<>();
            for (String s : split) {
                idList.add(Long.valueOf(s));
            }
            // 开启线程后台执行
            new Thread(new RevertFileThread(year, idList)).start();

            return buildRetMsg(0);
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public Object getRevertRecord(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "dataSource", "synchost_uuid", "cc_uuid");
            validUuid(params);
            RevertRecordParam param = JSONObject.parseObject(params.toString(),RevertRecordParam.class);
            param.setPageRows();
            Map<String, Object> map = null;
            try {
                if (StringUtils.isBlank(param.getDataSource()) || "0".equals(param.getDataSource())) {
                    param.setDataSource(TimeUtil.getSysYear());
                }
                map = getRevertRecordList(param);
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, SyncServiceImpl.class.getName()));
                return buildRetMsg(Constants.ERROR_UNKNOWN);
            }
            return JSONObject.parse(JSONObject.toJSONString(map));
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    @Override
    public Object syncStorage(JSONObject params) {
        StorageOperator storageOperator = null;
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "sto_uuid", "storageType", "accesskey", "cc_uuid", "secretkey", "endpoint", "partsize");
            validUuid(params);
            // 更新所有规则的sto信息
            StorageConfig storageConfig = JSONObject.parseObject(params.toString(), StorageConfig.class);
            byte[] decrypt = RSATools.rsaDecrypt(storageConfig.getSecretkey());
            String secretKey = AESTools.encryptAES256(decrypt);
            Arrays.fill(decrypt, (byte) 0);
            storageConfig.setSecretkey(secretKey);
            RuleManager.getInstance().modifyRulesByStorageUuid(storageConfig);
            // 更新目的数据源配置
            Map<String, String> configMap = SyncConfig.getConfigMap();
            // Only non-blank fields overwrite the saved configuration. The secret key is checked
            // after it has been replaced by its AES form. If the file cannot be saved, the answer
            // is code 3301 and SyncConfig is not reloaded.
            if (configMap.containsKey("sto_uuid") && configMap.get("sto_uuid").equals(storageConfig.getStoUuid())) {
                if (StringUtils.isNotBlank(storageConfig.getAccesskey())) {
                    configMap.put("accesskey", storageConfig.getAccesskey());
                }
                if (StringUtils.isNotBlank(storageConfig.getSecretkey())) {
                    configMap.put("secretkey", secretKey);
                }
                if (StringUtils.isNotBlank(storageConfig.getEndpoint())) {
                    configMap.put("endpoint", storageConfig.getEndpoint());
                }
                if (StringUtils.isNotBlank(storageConfig.getPartsize())) {
                    configMap.put("partsize", storageConfig.getPartsize());
                }
                if (StringUtils.isNotBlank(storageConfig.getSinger())) {
                    configMap.put("singer", storageConfig.getSinger());
                }
                if (StringUtils.isNotBlank(storageConfig.getRegion())) {
                    configMap.put("region", storageConfig.getRegion());
                }
                if (StringUtils.isNotBlank(storageConfig.getStyle())) {
                    configMap.put("style", storageConfig.getStyle());
                }
                if (Utils.saveConf(Utils.getConfPath()+ "dtoreg.conf", configMap) != 0) {
                    return buildRetMsg(3301);
                }
                SyncConfig.getInstance().reinit();
                logger.info("modify sync host[{}]", configMap.get("synchost_uuid"));
            }
            // 更新sto_xx表和桶信息
            StorageMessageDao storageMessageDao = StorageMessageDao.getInstance();
            StorageConfig storageMessage = storageMessageDao.getStorageByUuid(storageConfig.getStoUuid());
            final int id;
            // The storage row is inserted when the uuid is new and updated otherwise. Either way
            // its id links any bucket not yet recorded for this uuid; buckets already recorded are
            // left alone.
            if (storageMessage == null) {
                id = storageMessageDao.insertStorage(storageConfig);
            } else {
                id = storageMessageDao.updateStorage(storageConfig);
            }
            storageOperator = StorageOperatorPool.getInstance().getStorageOperator(storageConfig);
            BucketMessageDao bucketMessageDao = BucketMessageDao.getInstance();
            storageOperator.getAllBucket().forEach(bucketName -> {
                Integer pid = bucketMessageDao.getPidByBucketAndUuid(bucketName, storageConfig.getStoUuid());
                if (pid == null) {
                    bucketMessageDao.insertMessage(bucketName, id, storageConfig.getStoUuid());
                }
            });
            return buildRetMsg(0);
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SyncServiceImpl.class.getName()));
            return buildRetMsg(-6061);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
        }
    }

    @Override
    public Object deleteBakdata(JSONObject params) {
        int ret = 0;
        try {
            preprocess(params);
            checkNotNull(params, "file_name", "synchost_uuid", "cc_uuid");
            validUuid(params);
            // 判断配置文件存在
            File syncHostFile = new File(Utils.getConfPath()+ "dtoreg.conf");
            if(!syncHostFile.exists()) {
                return buildRetMsg(3304);
            }
            Map<String, String>map = SyncConfig.getConfigMap();
            String backupPath = map.get("backup_path");
            if(StringUtils.isNotBlank(backupPath)) {
                StorageConfig storageConfig = FileUtil.getStorageConfigFromSyncConfig();
                StorageOperator storageOperator = StorageOperatorPool.getInstance().getStorageOperator(storageConfig);
                String fileName = params.getString("file_name");
                String[] bucketAndKey = backupPath.split(":/");
                String bucket = bucketAndKey[0];
                String key = "";
                if (bucketAndKey.length > 1) {
                    key = bucketAndKey[1];
                }
                //1.拼接被删除的文件名
                String nameSuffix = "backup_data_i2dto_" + fileName.substring(13);
                //2.拼接目录前缀：为空或以/结尾时直接拼接，否则补/后拼接
                if (!key.endsWith("/") && !"".equals(key)) {
                    nameSuffix = key + "/" + nameSuffix;
                } else {
                    nameSuffix = key + nameSuffix;
                }
                //3.检测文件是否存在，如果存在，删除
                if (storageOperator.doesObjectExist(bucket, nameSuffix)) {
                    storageOperator.deleteFile(bucket, nameSuffix);
                }
                StorageOperatorPool.getInstance().putStorageOperator(storageOperator);
            } else {
                ret = 8895;
            }

        } catch (Exception e) {
            return exceptionHandler(e);
        }
        return buildRetMsg(ret);
    }

    @Override
    public JSON getSnapshotList(JSONObject params) {
        validUuid(params);
        checkNotNull(params, "srcPath", "limit", "offset");
        List<String> srcPath = params.getJSONArray("srcPath").toJavaList(String.class);
        Map<String, String> fsMap = getFsMap(srcPath);
        JSONArray jsonArray = new JSONArray();
        fsMap.values().stream().forEach(value -> {
            // The mount point without its first character is passed to zfs as the file-system
            // name, and every output line is added to the list.
            String fsName = value.substring(1);
            String[] command = {"zfs", "list", "-t", "snapshot", "-o", "name", fsName, "-H"};
            jsonArray.addAll(Utils.execCmd(command));
        });
        List<String> snapshotList = jsonArray.toJavaList(String.class);
        List<String> filterList = new LinkedList<>();
        if(params.containsKey("startTime") && params.containsKey("endTime")) {
            long startTime = Long.parseLong(params.getString("startTime"));
            long endTime = Long.parseLong(params.getString("endTime"));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS");
            for (String snapshot : snapshotList) {
                // The time is the text after '@', parsed with the pattern shown, and compared in
                // milliseconds against startTime and endTime given in seconds. A snapshot whose
                // time cannot be parsed is logged and left out.
                String timeString = snapshot.substring(snapshot.indexOf("@") + 1);
                try {
                    Date time = simpleDateFormat.parse(timeString);
                    if (time.getTime() >= startTime * 1000 && time.getTime() <= endTime * 1000) {
                        filterList.add(snapshot);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        } else {
            filterList.addAll(snapshotList);
        }
        int limit = params.getInteger("limit");
        int offset = params.getInteger("offset");
        // The end of the page is clipped to the list size. For example, offset 10 and limit 20 on
        // 25 snapshots return items 10 to 24.
        int end = offset + limit;
        List<String> list;
        if(end < filterList.size()) {
            list = filterList.subList(offset, end);
        } else {
            list = filterList.subList(offset, filterList.size());
        }
        JSONObject jsonObject = buildRetMsg(0);
        jsonObject.put("res", list);
        jsonObject.put("total", filterList.size());
        return jsonObject;
    }

    @Override
    public Object getSourceDate(JSONObject params) {
        try {
            preprocess(params);
            checkNotNull(params, "synchost_uuid", "cc_uuid");
            validUuid(params);
            List<SourceDate> sourceDate = SourceDateDao.getInstance().getSourceDate();
            return JSONObject.parse(JSONObject.toJSONString(sourceDate));
        } catch (Exception e) {
            return exceptionHandler(e);
        }
    }

    /**
     * Stack frame 2 is the RPC method that called this one, since frame 0 is getStackTrace and
     * frame 1 is preprocess. Calls whose method name contains one of the listed names are not
     * logged. The masking only changes the logged string; the request itself is untouched.
     */
    private void preprocess(JSONObject json) {
        String params = json.toJSONString();
        String rpc = Thread.currentThread().getStackTrace()[2].getMethodName();
        if(params == null || params.isEmpty() || rpc.contains("getstatus") || rpc.contains("getObjectDeleteTaskStatus")
            || rpc.contains("readObjectStorDir") || rpc.contains("deleteObject") || rpc.contains("getFileCountInDB")
            || rpc.contains("getFilelistInDB") || rpc.contains("getCmpResult") || rpc.contains("getSourceDate")
            || rpc.contains("getArchiveNote") || rpc.contains("read_obj_and_dir")) {
            return;
        }
        // The patterns expect "key":"value" with no spaces, as fastjson's toJSONString writes it.
        // An empty value is left as it is.
        String out = params.replaceAll("\"accesskey\":\"[^\"]+\"", "\"accesskey\":\"******\"");
        out = out.replaceAll("\"secretkey\":\"[^\"]+\"", "\"secretkey\":\"******\"");
        out = out.replaceAll("\"encryptPass\":\"[^\"]+\"", "\"encryptPass\":\"******\"");
        out = out.replaceAll("\"access_key\":\"[^\"]+\"", "\"access_key\":\"******\"");
        out = out.replaceAll("\"secret_key\":\"[^\"]+\"", "\"secret_key\":\"******\"");
        out = out.replaceAll("\"password\":\"[^\"]+\"", "\"password\":\"******\"");
        logger.info("rpc=" + rpc + ", params=" + out);
    }

    private JSONObject buildRetMsg(int error) {
        return buildRetMsg(error, null);
    }

    /**
     * The normalised rule directory must sit directly under the meta directory. "abc" passes,
     * while "../x" or "a/b" have a different parent and are refused.
     */
    private static void checkRuleMetaDir(String ruleId) {
        Path metaDir = new File(Utils.getMetaPath() + File.separator).getAbsoluteFile().toPath().normalize();
        Path ruleDir = new File(Utils.getMetaPath() + File.separator + ruleId).getAbsoluteFile().toPath().normalize();
        if (!metaDir.equals(ruleDir.getParent())) {
            throw new IllegalArgumentException("invalid ruleId: " + ruleId);
        }
    }

    /**
     * The code is negated, so 3321 becomes -3321 and -6061 becomes 6061. msg is added only when it
     * is non-null.
     */
    private JSONObject buildRetMsg(int error, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("error", error * -1);
        if (msg != null) {
            ret.put("msg", msg);
        }
        return ret;
    }

    /**
     * Only checks that each key is present; a key sent with a null value passes.
     */
    private void checkNotNull(JSONObject json, String... fields) {
        for (String field : fields) {
            if (!json.containsKey(field)) {
                throw new MissingParameterException("Missing required parameter: " + field);
            }
        }
    }

    /**
     * filterStr is needed whenever filterType is not "0", and appDBType and appDBUpSql whenever
     * appDBUpEnable is not "0". Both checks rely on their controlling field having been required
     * just above.
     */
    private void checkSyncRuleParam(JSONObject params) {
        checkNotNull(params, "synchost_uuid", "ruleId", "enable", "name", "ruleType", "cc_uuid",
                "source", "dest", "exList", "compareType", "orphan", "attrsync", "tranThreadNum", "filterType",
                "appDBUpEnable", "policyType", "policyStr");
        if (!"0".equals(params.getString("filterType"))) {
            checkNotNull(params, "filterStr");
        }
        if (!"0".equals(params.getString("appDBUpEnable"))) {
            checkNotNull(params, "appDBType", "appDBUpSql");
        }
        checkValueRange(params);
    }

    /**
     * Unlike sync rules, ruleType is not required. Each recoveryType adds its own required fields,
     * and an unknown or absent recoveryType adds none.
     */
    private void checkDownloadRuleParam(JSONObject params) {
        checkNotNull(params, "synchost_uuid", "ruleId", "enable", "name", "cc_uuid",
                "source", "dest", "exList", "compareType", "tranThreadNum", "filterType", "policyType", "policyStr");
        if (!"0".equals(params.getString("filterType"))) {
            checkNotNull(params, "filterStr");
        }
        if (params.containsKey("recoveryType")) {
            switch (params.getIntValue("recoveryType")) {
                case DtoConstant.RECOVERY_TYPE_RECOVERY_HISTORY:
                    checkNotNull(params, "real");
                    break;
                case DtoConstant.RECOVERY_TYPE_RESTORE:
                    checkNotNull(params, "restore_type", "valid_days");
                    break;
                case DtoConstant.RECOVERY_TYPE_VOLUME:
                    checkNotNull(params, "volume_uuid", "volume_name", "mount_point", "user", "password");
                    break;
                default:
                    break;
            }
        }
        checkValueRange(params);
    }

    /**
     * A present, non-blank keepCmpResultNum must be an integer from 1 to 90. For example, "0" and
     * "91" are out of range and "5x" is not a number. Both throw ParamOutOfRangeException, which
     * is answered with code 3321.
     */
    private void checkValueRange(JSONObject params) {
        if (params.containsKey("keepCmpResultNum")) {
            String keepCmpResultNum = params.getString("keepCmpResultNum");
            if (StringUtils.isNotBlank(keepCmpResultNum)) {
                try {
                    int num = Integer.parseInt(keepCmpResultNum);
                    if (num <= 0 || num > 90) {
                        throw new ParamOutOfRangeException("param keepCmpResultNum out of range");
                    }
                } catch (NumberFormatException e) {
                    throw new ParamOutOfRangeException("Parameter keepCmpResultNum is not a complete number");
                }
            }
        }
    }

    /**
     * Both uuids are compared with the host's SyncConfig values, and the synchost uuid is checked
     * first. StringUtils.equals treats two nulls as equal.
     */
    private void validUuid(JSONObject jsonObject) {
        String ccUuid = SyncConfig.getConfigMap().get("cc_uuid");
        String synchostUuid = SyncConfig.getConfigMap().get("synchost_uuid");
        if (!StringUtils.equals(synchostUuid, jsonObject.getString("synchost_uuid"))) {
            throw new MachineUuidWrongException();
        }
        if (!StringUtils.equals(ccUuid, jsonObject.getString("cc_uuid"))) {
            throw new CCUuidWrongException();
        }
    }

    /**
     * Matching is by exact class name, so a subclass of a listed exception falls through to the
     * unknown error code. Every exception is logged with its stack trace before it is mapped.
     */
    private JSONObject exceptionHandler(Exception e) {
        logger.error(e.getMessage(), e);
        switch (e.getClass().getName()) {
            case "com.i2.dtov2.common.exception.MissingParameterException":
            case "com.i2.dtov2.common.exception.ParamOutOfRangeException":
                return buildRetMsg(3321);
            case "com.i2.dtov2.common.exception.RuleAlreadyExistsException":
                return buildRetMsg(3322);
            case "com.i2.dtov2.common.exception.RuleNotExistsException":
                return buildRetMsg(3323);
            case "com.i2.dtov2.common.exception.RuleStatusException":
                RuleStatusException statusException = (RuleStatusException) e;
                if (statusException.getType() == DtoConstant.STATUS_EXCEPTION_RUNNING) {
                    return buildRetMsg(3012);
                }
                return buildRetMsg(3013);
            case "com.i2.dtov2.common.exception.MachineUuidWrongException":
                return buildRetMsg(3103);
            case "com.i2.dtov2.common.exception.CCUuidWrongException":
                return buildRetMsg(3101);
            case "org.bouncycastle.jcajce.provider.util.BadBlockException":
                return buildRetMsg(3702);
            case "com.i2.dtov2.common.exception.InvalidEncryptPassException":
                return buildRetMsg(3338, "Invalid parameter length: encryptPass");
            default:
                return buildRetMsg(Constants.ERROR_UNKNOWN);
        }
    }

    /**
     * Each call creates a new random storage uuid, so two rules never share a local config uuid.
     */
    private StorageConfig createLocalStorageConfig() {
        StorageConfig storageConfig = new StorageConfig();
        storageConfig.setStorageType("localfs");
        storageConfig.setPartsize("50");
        storageConfig.setStoUuid(UUID.randomUUID().toString());
        return storageConfig;
    }

    /**
     * Rewrites params in place. Each nested storage's secret key, and encryptPass, are turned from
     * RSA-encrypted text into AES-encrypted text.
     */
    private void checkPassword(JSONObject params) throws Exception {
        // re-encrypt storage secret keys with AES
        JSONObject targetStorage = params.getJSONObject("targetStorage");
        if (targetStorage != null) {
            params.replace("targetStorage", encryptSecretKey(targetStorage));
        }
        JSONObject srcStorage = params.getJSONObject("srcStorage");
        if (srcStorage != null) {
            params.replace("srcStorage", encryptSecretKey(srcStorage));
        }
        JSONObject listingStorage = params.getJSONObject("listingStorage");
        if (listingStorage != null) {
            params.replace("listingStorage", encryptSecretKey(listingStorage));
        }
        String encryptPass = params.getString("encryptPass");
        if (StringUtils.isNotBlank(encryptPass)) {
            // encrypt password
            int encryptType = 0;
            String targetEncrypt = params.getString("targetEncrypt");
            if (StringUtils.isNotBlank(targetEncrypt)) {
                encryptType = Integer.parseInt(targetEncrypt);
            }
            String srcEncrypt = params.getString("srcEncrypt");
            if (StringUtils.isNotBlank(srcEncrypt)) {
                encryptType = Integer.parseInt(srcEncrypt);
            }
            switch (encryptType) {
                case DtoConstant.ENCRYPT_NO:
                case DtoConstant.ENCRYPT_STANDARD:
                case DtoConstant.ENCRYPT_SSE_COS:
                case DtoConstant.ENCRYPT_SSE_C:
                    break;
                // AES keys must decrypt to 16, 24 or 32 bytes, and SM4 keys to exactly 16 bytes.
                // Any other length zeroes the bytes and throws, which is answered with code 3338
                // and a message.
                case DtoConstant.ENCRYPT_AES: {
                    byte[] keyBytes = RSATools.rsaDecrypt(encryptPass);
                    if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
                        Arrays.fill(keyBytes, (byte) 0);
                        throw new InvalidEncryptPassException("secret key length invalid");
                    }
                    if (keyBytes.length == 0) {
                        params.put("encryptPass", null);
                    } else {
                        params.put("encryptPass", AESTools.encryptAES256(keyBytes));
                    }
                    Arrays.fill(keyBytes, (byte) 0);
                    break;
                }
                case DtoConstant.ENCRYPT_SM4: {
                    byte[] keyBytes = RSATools.rsaDecrypt(encryptPass);
                    if (keyBytes.length != 16) {
                        Arrays.fill(keyBytes, (byte) 0);
                        throw new InvalidEncryptPassException("secret key length invalid");
                    }
                    if (keyBytes.length == 0) {
                        params.put("encryptPass", null);
                    } else {
                        params.put("encryptPass", AESTools.encryptAES256(keyBytes));
                    }
                    Arrays.fill(keyBytes, (byte) 0);
                    break;
                }
                // An encryption type not listed above throws UnsupportedOperationException, which
                // is answered with the unknown error code.
                default:
                    throw new UnsupportedOperationException("Not supported");
            }
        }
    }

    /**
     * When snapshot_enable is 1, each destination path is mapped to the deepest ZFS mount point
     * that contains it. Paths with no match are left out, and without snapshots the map is empty.
     */
    private Map<String, String> getFsMap(List<String> dest) {
        boolean snapshotEnable = false;
        if (!SystemConfig.getInstance().getConfigByKey("snapshot_enable").isEmpty()) {
            snapshotEnable = Integer.parseInt(SystemConfig.getInstance().getConfigByKey("snapshot_enable")) == 1;
        }
        Map<String, String> fsMap = new HashMap<>();
        if (snapshotEnable) {
            String[] command = {"zfs", "list", "-o", "mountpoint", "-H"};
            JSONArray jsonArray = Utils.execCmd(command);
            for (String targetPath : dest) {
                String mountPoint = null;
                for (int i = 0; i < jsonArray.size(); i++) {
                    // Adding "/" keeps "/pool2/x" from matching the mount "/pool". With the mounts
                    // "/pool" and "/pool/data", the path "/pool/data/x" matches both,
                    // "/pool/data/" replaces "/pool/", and "/pool/data" is stored.
                    String zfsPath = jsonArray.getString(i) + "/";
                    if (targetPath.startsWith(zfsPath)) {
                        if (mountPoint == null || zfsPath.startsWith(mountPoint)) {
                            mountPoint = zfsPath;
                        }
                    }
                }
                if (mountPoint != null) {
                    fsMap.put(targetPath, mountPoint.substring(0, mountPoint.length() - 1));
                }
            }
        }
        return fsMap;
    }

    /**
     * Changes the given object and returns that same object. A storage without secretkey comes
     * back unchanged.
     */
    private JSONObject encryptSecretKey(JSONObject storage) throws Exception {
        String secretKey = storage.getString("secretkey");
        if (secretKey != null) {
            byte[] bytes = RSATools.rsaDecrypt(secretKey);
            storage.replace("secretkey", AESTools.encryptAES256(bytes));
            Arrays.fill(bytes, (byte) 0);
        }
        return storage;
    }

    /**
     * 分页获取回迁记录
     */
    private Map<String, Object> getRevertRecordList(RevertRecordParam param) {
        Map<String, Object> map = new HashMap<>();
        // 查询数据库
        RevertRecordDao revertRecordDao = RevertRecordSqlDao.getInstance();
        PathMappingDao pathMappingDao = PathMappingSqlDao.getInstance();
        // 数据库不存在则初始化数据库
        if (!revertRecordDao.checkTableExists(TimeUtil.getSysYear())) {
            MybatisUtil.initRevertDB(TimeUtil.getSysYear());
        }

        // 路径分割符转换为正斜杠
        if(StringUtils.isNotBlank(param.getSrcPath())) {
            String srcPath = param.getSrcPath();
            param.setSrcPath(srcPath.replace("\\", "/"));
        }
        // 文件名去除前后空格
        if (param.getFileName() != null) {
            param.setFileName(param.getFileName().trim());
        }
        // The total is counted first, and rows are read only when it is positive; otherwise rows
        // is an empty list.
        Integer total = revertRecordDao.getCountByParam(param);
        map.put("total", total);
        if (total > 0) {
            List<RevertRecord> list = revertRecordDao.getList(param);
            packageRevertList(list, pathMappingDao);
            map.put("rows", list);
        } else {
            map.put("rows", new ArrayList<>());
        }
        return map;
    }

    /**
     * 包装回迁记录信息
     *
     * @param list           查询出的记录信息
     * @param pathMappingDao path_mapping sql实例
     */
    private void packageRevertList(List<RevertRecord> list, PathMappingDao pathMappingDao) {
        if (list == null || list.isEmpty() || pathMappingDao == null) {
            return;
        } else {
            list.forEach(
                    ar -> {
                        String srcPath = ar.getSrcPath() + ar.getFileName();
                        if(IS_WINDOWS) {
                            srcPath = srcPath.replace("/", "\\");
                        }
                        ar.setSrcPath(srcPath);
                        ar.setDestPath(ar.getDestPath() + ar.getAfterName());
                        ar.setRevertTime(ar.getRevertTime() / 1000);
                    }
            );
        }
    }
}
