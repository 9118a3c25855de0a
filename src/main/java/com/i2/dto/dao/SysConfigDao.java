/*
 * Reads sysconfig values through TranBytesUtil and feeds its transferred-bytes counter.
 * syncTraffic decrypts the caller's count and hands it over; zeroBytes adds nothing, so the
 * counter is stored if it is absent. No SQL is run here.
 */
package com.i2.dto.dao;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.security.RSATools;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.util.I2ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The sysconfig values, among them the transferred-bytes counter info2key1 that the licence meters. The
 * counter is kept by the v2 TranBytesUtil; this face never lowers it.
 */
public class SysConfigDao
{
    private static final Logger logger = LogManager.getLogger(SysConfigDao.class.getName());

    SysConfigDao()
    {
    }

    /** The stored (AES at rest) value of the key, as a one-entry map; empty when the key is not stored. */
    public Map<String, String> getConfigs(String key)
    {
        Map<String, String> map = new HashMap<>();
        // The value is returned as stored; nothing here decrypts it.
        String value = TranBytesUtil.getConfig(key);
        if (value != null)
        {
            map.put(key, value);
        }
        return map;
    }

    /**
     * Merges the control centre's count into the local counter.
     *
     * @param local     the local counter as stored (TranBytesUtil reads it itself)
     * @param remoteVal the caller's count: RSA-encrypted JSON {"total": bytes}
     */
    public void syncTraffic(String local, String remoteVal)
    {
        try
        {
            // A failure in decrypting or parsing is logged, and TranBytesUtil is not called.
            byte[] bytes = RSATools.rsaDecrypt(remoteVal);
            // A JSON without "total" reads as 0 under fastjson's getLongValue, and that 0 is
            // passed on.
            long remote = JSONObject.parseObject(new String(bytes, StandardCharsets.UTF_8)).getLongValue("total");
            TranBytesUtil.syncTraffic(remote);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SysConfigDao.class.getName()));
        }
    }

    /**
     * Makes sure the counter is stored, starting at zero bytes on a fresh install; a count already stored
     * stays as it is.
     */
    public void zeroBytes()
    {
        TranBytesUtil.addTranBytes(0L);
    }
}
