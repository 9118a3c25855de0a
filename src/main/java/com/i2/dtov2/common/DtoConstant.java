/*
 * Shared constant table: integer codes for compare modes, suffix filters, scheduling, rule
 * commands and states, stop reasons, encryption, archiving and result values, plus string keys,
 * suffixes, path separators and etcd key prefixes. Fields of an interface are implicitly public
 * static final, so code reads them by implementing the interface or by qualifying with
 * DtoConstant. Several groups reuse the same numbers, so a value only has meaning within the group
 * it is compared against.
 */
package com.i2.dtov2.common;

public interface DtoConstant {
    public static final String EMPTY_STRING = "";

    /**
     * Compare modes run from 1 to 4; 0 is not one of them.
     */
    public static final int COMPARE_TYPE_MD5 = 1;
    public static final int COMPARE_TYPE_SIZE_ONLY = 2;
    public static final int COMPARE_TYPE_SIZE_SMART = 3;
    public static final int COMPARE_TYPE_NONE = 4;


    /**
     * 0 turns the suffix filter off, and 1 and 2 select include or exclude mode.
     */
    public static final int SUFFIX_FILTER_TYPE_DISABLE = 0;
    public static final int SUFFIX_FILTER_TYPE_INCLUDE = 1;
    public static final int SUFFIX_FILTER_TYPE_EXCLUDE = 2;
    
	/**
	 * Prepended to a name to build identifiers, e.g. JOB_PREFIX + "42" gives "job_42".
	 */
	public static final String ONE_TIME_JOB_PREFIX = "oneTimeJob_"; 
	public static final String JOB_PREFIX = "job_"; 
	public static final String TRIGGER_PREFIX = "trigger_"; 
	public static final int SCHEDULER_TYPE_MANUALLY = 0;
	public static final int SCHEDULER_TYPE_PERIODIC = 1;
	public static final int SCHEDULER_TYPE_CYCLE = 2;
	
	public static final int START_FLAG_START = 1; 
	public static final int START_FLAG_CONTINUE = 2; 
	public static final int START_FLAG_RETRY = 3;

    /**
     * STOP is 0, so an int field that was never assigned reads as the stop command.
     */
    public static final int RPC_OPERATE_COMMAND_STOP = 0;
    public static final int RPC_OPERATE_COMMAND_START_FROM_BEGINNING  = 1;
    public static final int RPC_OPERATE_COMMAND_CONTINUE= 2;
    public static final int RPC_OPERATE_COMMAND_TRAN_FAIL_FILE = 3;
    public static final int RPC_OPERATE_COMMAND_DISABLE = 4;
    public static final int RPC_OPERATE_COMMAND_ENABLE = 5;

    /**
     * UNKNOWN is -1, which has every bit set in two's complement, so it passes any bit test. The
     * states from CALC to COMPARING, plus SNAPSHOTTING, are single bits. IDLE 0x0041 is
     * FINISH|CALC and EXCEPTION 0x0043 is FINISH|MIRROR|CALC, so a mask test for FINISH (0x0040)
     * also matches both.
     */
    public static final int RULE_STATUS_UNKNOWN = -1;
    public static final int RULE_STATUS_STOP = 0x0000;
    public static final int RULE_STATUS_CALC = 0x0001;
    public static final int RULE_STATUS_MIRROR = 0x0002;
    public static final int RULE_STATUS_ORPHAN = 0x0004;
    public static final int RULE_STATUS_THAWING = 0x0008;
    public static final int RULE_STATUS_COMPARING = 0x0010;
    public static final int RULE_STATUS_FINISH = 0x0040;
    public static final int RULE_STATUS_IDLE = 0x0041;
    public static final int RULE_STATUS_EXCEPTION = 0x0043;
    public static final int RULE_STATUS_SNAPSHOTTING = 0x0080;

    public static final int STATUS_EXCEPTION_RUNNING = 0;
    public static final int STATUS_EXCEPTION_STOPPED = 1;

    public static final String STORAGE_TYPE_LOCAL = "localfs";
    public static final String LOCAL_BUCKET = "LOCAL_BUCKET";

    /**
     * Rule types are ints, but RULE_TYPE_COMPRESS below is the String "1". It has to be compared
     * with equals and does not equal RULE_TYPE_UPLOAD's int 1.
     */
    public static final int RULE_TYPE_UPLOAD = 1;
    public static final int RULE_TYPE_COMPARE_ONLY = 3;
    public static final int RULE_TYPE_LISTING = 6;



    public static final String RULE_TYPE_COMPRESS = "1";


    public static final int RECOVERY_TYPE_RECOVERY_HISTORY = 1;
    public static final int RECOVERY_TYPE_RESTORE = 2;
    public static final int RECOVERY_TYPE_VOLUME = 3;

    public static final int TARGET_NAME_TO_UPPER_CASE = 1;
    public static final int TARGET_NAME_TO_LOWER_CASE = 2;

    /**
     * Single-bit values that combine without overlap, e.g. CREATE|MODIFY = 0x000C.
     */
    public static final int ARCHIVE_TIME_TYPE_CREATE = 0x0008;
    public static final int ARCHIVE_TIME_TYPE_MODIFY = 0x0004;
    public static final int ARCHIVE_TIME_TYPE_ACCESS = 0x0002;



    public static final String LOCAL_FILE_SYSTEM_BUFFER_KEY = "Local";

    public static final String ARCHIVE_METADATA_KEY = "archiveAttrs";
    public static final String CONTENT_TYPE_KEY = "contentType";

    public static final String ZIP_SUFFIX = ".dr.zip";

    public static final int COMPARE_RESULT_SAME = 0;
    public static final int COMPARE_RESULT_DIFF = 1;
    /**
     * Has the same value 1 as COMPARE_RESULT_DIFF, so a result of 1 matches both names.
     */
    public static final int COMPARE_RESULT_FAILED = 1;
    public static final int COMPARE_RESULT_NOT_EXISTS = 2;
    public static final int COMPARE_RESULT_UNKNOWN = 3;
    public static final int COMPARE_RESULT_EMPTY_DIR = 4;

    public static final int STOP_REASON_FINISH = 0;
    public static final int STOP_REASON_NOT_START_RUNNING  = 1;
    public static final int STOP_REASON_STOP_BY_USER = 2;
    public static final int STOP_REASON_RULE_DISABLED  = 3;
    public static final int STOP_REASON_IGNORE = 4;
    /**
     * Equals RULE_STATUS_EXCEPTION (0x0043) rather than continuing the sequence 0 to 4 above.
     */
    public static final int STOP_REASON_STOP_BECAUSE_OF_EXCEPTION = 0x0043;

    /**
     * FILE_PATH_SPLICE is SPLICER_COLON followed by UNIFIED_SEPARATOR, the joint in a
     * "bucket:/key" path.
     */
    public static final String FILE_PATH_SPLICE = ":/";
    public static final String UNIFIED_SEPARATOR = "/";
    public static final String SPLICER_COLON = ":";

    public static final int RULE_ORPHAN_DELETE_CONFIRM = 1;
    public static final int RULE_ORPHAN_DELETE_DIRECT = 2;

    public static final int ORPHAN_FILE_DELETED = 0;
    public static final int ORPHAN_FILE_NOT_DELETED = 1;

    /**
     * A relative directory resolved against the working directory; joined with TEST_FILE_NAME it
     * gives "./temp/i2dtotestfile.txt".
     */
    public static final String TEST_FILE_PATH = "./temp/";
    public static final String TEST_FILE_NAME = "i2dtotestfile.txt";


    public static final String USER_META_DATA_KEY_SMART = "smart";

    public static final int ARCHIVE_TYPE_SYNC_ALL_AND_DELETE = 0;
    public static final int ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_DELETE = 1;
    public static final int ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_NOT_DELETE = 2;

    public static final int ARCHIVE_NAME_NO_SUFFIX = 0;
    public static final int ARCHIVE_NAME_ADD_SUFFIX = 1;

    /**
     * Only FAIL is negative and only SUCCESS is positive, so a sign test separates them, with
     * THAWED at 0.
     */
    public static final int THAW_RESULT_FAIL = -1;
    public static final int THAW_RESULT_THAWED = 0;
    public static final int THAW_RESULT_SUCCESS = 1;

    /**
     * Each ENCRYPT_* code has a DECRYPT_* twin with the same number from 0 to 5, with 0 meaning
     * none, so one stored value maps to the matching mode in either group.
     */
    public static final int ENCRYPT_NO = 0;
    public static final int ENCRYPT_STANDARD = 1;
    public static final int ENCRYPT_SSE_COS = 2;
    public static final int ENCRYPT_SSE_C = 3;
    public static final int ENCRYPT_AES = 4;
    public static final int ENCRYPT_SM4 = 5;

    public static final int DECRYPT_NO = 0;
    public static final int DECRYPT_STANDARD = 1;
    public static final int DECRYPT_SSE_COS = 2;
    public static final int DECRYPT_SSE_C = 3;
    public static final int DECRYPT_AES = 4;
    public static final int DECRYPT_SM4 = 5;

    public static final int CACHE_TYPE_INSERT_SCAN_RESULT = 1;
    public static final int CACHE_TYPE_UPDATE_FAIL_FILE = 2;


    /**
     * DTO service keys sit under ETCD_SERVICE_PREFIX, so a prefix lookup on "/service/" returns
     * them as well. Of the lock keys, only ETCD_LOCK_SECURITY ends with a slash.
     */
    public static final String ETCD_SERVICE_PREFIX = "/service/";
    public static final String ETCD_DTO_SERVICE_PREFIX = "/service/dto/";
    public static final String ETCD_RULE_PREFIX = "/rule/";
    public static final String ETCD_RULE_SYNCHOST_INFO = "/synchost_info/";
    public static final String ETCD_LOAD_PREFIX = "/load/";
    public static final String ETCD_LOCK_SERVICE = "/lock/dto";
    public static final String ETCD_LOCK_SECURITY = "/lock/security/";
    public static final String ETCD_LOCK_RULE = "/lock/rule";
    public static final String ETCD_LOCK_TRAN_BYTES = "/lock/tranBytes";
    public static final String ETCD_LOCK_LOAD_RULE = "/lock/loadRule";
    public static final String ETCD_PREFIX_SECURITY_KEY = "/security/key/";

    /**
     * Metadata kinds are numbered from 1 to 3.
     */
    public static final int META_TYPE_SCAN = 1;
    public static final int META_TYPE_NEED_TRAN = 2;
    public static final int META_TYPE_ERROR = 3;

    public static final int SYNCHRONIZE_ACL_DISABLE = 0;
    public static final int SYNCHRONIZE_ACL_ENABLE = 1;
    
    public static final String USER_DEFINED_ATTRIBUTE_ACL = "acl";
    public static final String USER_DEFINED_ATTRIBUTE_SIZE= "dto-size";
    public static final String USER_DEFINED_ATTRIBUTE_MD5= "dto-md5";
    public static final String USER_DEFINED_ATTRIBUTE_ETAG= "dto-etag";
    
    public static final int MAX_RETRY_FILE= 100000;
}
