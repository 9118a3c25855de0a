/*
 * Checks the two registration values, unwraps the secret with RSATools and encrypts the plain
 * bytes again with AESTools. It then writes the username and the encrypted secret as a properties
 * file, replacing any earlier auth.conf. Each failing step maps to its own error code in the
 * returned JSON object rather than to an exception. The plain secret exists only in a local array
 * that is zeroed before the method returns.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Keeps the credentials the control centre hands over at registration (synchost_add/modify):
 * conf/auth.conf with {@code username} and {@code secret}, the secret RSA-unwrapped and stored AES-encrypted.
 */
public class AuthManager
{
    private static final Logger logger = LogManager.getLogger(AuthManager.class.getName());

    private static final AuthManager INSTANCE = new AuthManager();

    private AuthManager()
    {
    }

    public static AuthManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param params the registration params (username, secret RSA-encrypted with the agent's public key)
     * @return {"error":0} once auth.conf holds them; {"error":-3305} when one is blank, {"error":-3702} when the
     *         secret is not RSA-encrypted for this agent, {"error":-3301} when the file cannot be written
     */
    public Object auth(JSONObject params)
    {
        JSONObject ret = new JSONObject();
        String username = params.getString("username");
        String secret = params.getString("secret");
        if (StringUtils.isBlank(username) || StringUtils.isBlank(secret))
        {
            ret.put("error", -3305);
            return ret;
        }
        byte[] bytes;
        try
        {
            // A decryption error is logged and treated like an empty result, so both give -3702.
            bytes = RSATools.rsaDecrypt(secret);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AuthManager.class.getName()));
            bytes = null;
        }
        if (bytes == null || bytes.length == 0)
        {
            ret.put("error", -3702);
            return ret;
        }
        // From here on bytes holds the plain secret; the finally block overwrites it with zeros
        // whether the write succeeded or failed.
        try
        {
            Properties pps = new Properties();
            pps.setProperty("username", username);
            pps.setProperty("secret", AESTools.encryptAES256(bytes));
            // Files.newBufferedWriter truncates an existing file, so a new registration replaces
            // the whole file rather than merging with it.
            File authFile = new File(Utils.getConfPath() + "auth.conf");
            try (BufferedWriter writer = Files.newBufferedWriter(authFile.toPath()))
            {
                pps.store(writer, "i2dto auth config");
            }
            // Setting the permissions is inside the same try, so a failure here also gives -3301.
            Utils.setConfFilePermission(authFile);
            ret.put("error", 0);
        }
        catch (Exception e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AuthManager.class.getName()));
            ret.put("error", -3301);
        }
        finally
        {
            Arrays.fill(bytes, (byte) 0);
        }
        return ret;
    }
}
