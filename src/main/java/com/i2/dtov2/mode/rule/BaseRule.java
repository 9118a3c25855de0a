/*
 * Carries the settings and runtime state of one transfer rule as a mutable bean: source and target
 * storage configs, filters, policy and thread counts, encryption choices, path lists, and scan and
 * transfer completion flags. Every field has a getter and a setter. Two methods compute values:
 * getLogPrefix builds a log prefix from ruleId and name, and isEncrypt works out whether either
 * side uses the ENCRYPT_AES or ENCRYPT_SM4 code. Unset fields keep Java defaults (0, null, false),
 * except status, dateFilterType, dateFilterStr, synchronizeAcl and keepCmpResultNum, which start
 * with explicit values.
 */
package com.i2.dtov2.mode.rule;

import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.RuleStatus;

import java.util.List;

public class BaseRule {
    protected StorageConfig srcStorage;
    /**
     * Private, unlike srcStorage, so a subclass can reach the target config only through
     * getTargetStorage and setTargetStorage.
     */
    private StorageConfig targetStorage;
    protected String ruleId;
    protected String name;
    protected int enable;
    /**
     * Each instance starts with its own fresh RuleStatus, so getStatus returns null only after
     * setStatus has been given null.
     */
    protected RuleStatus status = new RuleStatus();
    protected int filterType;
    protected String filterStr;
    protected int compareType;
    protected int policyType;
    protected int recoveryType;
    protected int timePoint;
    protected String policyStr;
    protected int tranThreadNum;
    protected int objScanThreadNum;
    /**
     * The lists in exList, dest and source are kept by reference, so a caller's later changes to a
     * list passed in show through the getters.
     */
    protected List<String> exList;
    protected int fileRecord;
    protected String srcCompress;
    protected String encryptPass;
    protected String encryptPassTemp;
    protected int srcEncrypt;
    protected int targetEncrypt;
    /**
     * Both completion flags start false and change only through setScanComplete and
     * setTranComplete.
     */
    private boolean scanComplete = false;
    private boolean tranComplete = false;
    protected String bw;
    private int cmpThreadNum;
    private int targetNameOption;
    /**
     * With no date filter settings, the type is 0 and the string is non-null, so readers of
     * getDateFilterStr need no null check.
     */
    private int dateFilterType = 0;
    private String dateFilterStr = "";
    protected List<String> dest;
    protected List<String> source;
    private String bucketLogPath;
    /**
     * Starts at DtoConstant.SYNCHRONIZE_ACL_DISABLE until setSynchronizeAcl is called.
     */
    private int synchronizeAcl = DtoConstant.SYNCHRONIZE_ACL_DISABLE;
    /**
     * A rule that never calls setKeepCmpResultNum reports 10.
     */
    private int keepCmpResultNum = 10;

    public int getCompareType() {
        return compareType;
    }

    public void setCompareType(int compareType) {
        this.compareType = compareType;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public List<String> getExList() {
        return exList;
    }

    public void setExList(List<String> exList) {
        this.exList = exList;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getObjScanThreadNum() {
        return objScanThreadNum;
    }

    public void setObjScanThreadNum(int objScanThreadNum) {
        this.objScanThreadNum = objScanThreadNum;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public StorageConfig getSrcStorage() {
        return srcStorage;
    }

    public void setSrcStorage(StorageConfig srcStorage) {
        this.srcStorage = srcStorage;
    }

    public int getTranThreadNum() {
        return tranThreadNum;
    }

    public void setTranThreadNum(int tranThreadNum) {
        this.tranThreadNum = tranThreadNum;
    }

    public RuleStatus getStatus() {
        return status;
    }

    public void setStatus(RuleStatus status) {
        this.status = status;
    }

    public String getBw() {
        return bw;
    }

    public void setBw(String bw) {
        this.bw = bw;
    }

    public String getPolicyStr() {
        return policyStr;
    }

    public void setPolicyStr(String policyStr) {
        this.policyStr = policyStr;
    }

    public int getPolicyType() {
        return policyType;
    }

    public void setPolicyType(int policyType) {
        this.policyType = policyType;
    }

    public int getRecoveryType() {
        return recoveryType;
    }

    public void setRecoveryType(int recoveryType) {
        this.recoveryType = recoveryType;
    }

    public int getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(int timePoint) {
        this.timePoint = timePoint;
    }

    public int getFileRecord() {
        return fileRecord;
    }

    public void setFileRecord(int fileRecord) {
        this.fileRecord = fileRecord;
    }

    public String getSrcCompress() {
        return srcCompress;
    }

    public void setSrcCompress(String srcCompress) {
        this.srcCompress = srcCompress;
    }

    public String getEncryptPass() {
        return encryptPass;
    }

    public void setEncryptPass(String encryptPass) {
        this.encryptPass = encryptPass;
    }

    public String getEncryptPassTemp() {
        return encryptPassTemp;
    }

    public void setEncryptPassTemp(String encryptPassTemp) {
        this.encryptPassTemp = encryptPassTemp;
    }

    public int getSrcEncrypt() {
        return srcEncrypt;
    }

    public void setSrcEncrypt(int srcEncrypt) {
        this.srcEncrypt = srcEncrypt;
    }

    public int getTargetEncrypt() {
        return targetEncrypt;
    }

    public void setTargetEncrypt(int targetEncrypt) {
        this.targetEncrypt = targetEncrypt;
    }

    public int getCmpThreadNum() {
        return cmpThreadNum;
    }

    public void setCmpThreadNum(int cmpThreadNum) {
        this.cmpThreadNum = cmpThreadNum;
    }

    public List<String> getDest() {
        return dest;
    }

    public void setDest(List<String> dest) {
        this.dest = dest;
    }

    public List<String> getSource() {
        return source;
    }

    public void setSource(List<String> source) {
        this.source = source;
    }

    public StorageConfig getTargetStorage() {
        return targetStorage;
    }

    public void setTargetStorage(StorageConfig targetStorage) {
        this.targetStorage = targetStorage;
    }

    public boolean isScanComplete() {
        return scanComplete;
    }

    public void setScanComplete(boolean scanComplete) {
        this.scanComplete = scanComplete;
    }

    public boolean isTranComplete() {
        return tranComplete;
    }

    public void setTranComplete(boolean tranComplete) {
        this.tranComplete = tranComplete;
    }

    public int getTargetNameOption() {
        return targetNameOption;
    }

    public void setTargetNameOption(int targetNameOption) {
        this.targetNameOption = targetNameOption;
    }
    
    /**
     * Joins ruleId and name with a colon and ends with a comma and a space, so ruleId "r1" and
     * name "daily" give "r1:daily, ". A null field appears as the text "null" because of string
     * concatenation.
     */
    public String getLogPrefix() {
        return this.ruleId + ":" + this.name + ", ";
    }

    public int getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(int dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    public String getDateFilterStr() {
        return dateFilterStr;
    }

    public void setDateFilterStr(String dateFilterStr) {
        this.dateFilterStr = dateFilterStr;
    }

    public String getBucketLogPath() {
        return bucketLogPath;
    }

    public void setBucketLogPath(String bucketLogPath) {
        this.bucketLogPath = bucketLogPath;
    }

    public int getSynchronizeAcl() {
        return synchronizeAcl;
    }

    public void setSynchronizeAcl(int synchronizeAcl) {
        this.synchronizeAcl = synchronizeAcl;
    }

    /**
     * Either side alone is enough. For example, srcEncrypt equal to ENCRYPT_SM4 with any
     * targetEncrypt gives true. If neither code equals ENCRYPT_AES or ENCRYPT_SM4, the result is
     * false.
     */
    public boolean isEncrypt() {
        return srcEncrypt == DtoConstant.ENCRYPT_AES || srcEncrypt == DtoConstant.ENCRYPT_SM4
                || targetEncrypt == DtoConstant.ENCRYPT_AES || targetEncrypt == DtoConstant.ENCRYPT_SM4;
    }

    public int getKeepCmpResultNum() {
        return keepCmpResultNum;
    }

    public void setKeepCmpResultNum(int keepCmpResultNum) {
        this.keepCmpResultNum = keepCmpResultNum;
    }

}
