/*
 * Checks that Utils.saveConf writes a config that the SyncConfig singleton reads back, with
 * secretkey encrypted on disk. After each save, reinit and resetMap make the singleton read the
 * file just written. A second save of the live map must leave the secret still decrypting to the
 * plain value, which shows it is not encrypted twice.
 */
package com.i2.util;

import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SyncConfigTest {
    @BeforeAll
    static void init() {
        TestInstall.init();
    }

    private static String secret() {
        // getConfigByKey returns the stored, encrypted secret, which AESTools then decrypts to
        // text.
        return new String(AESTools.decryptAES256(SyncConfig.getInstance().getConfigByKey("secretkey")), StandardCharsets.UTF_8);
    }

    @Test
    void savedConfReadsBackWithSecretEncryptedAtRest() throws Exception {
        String conf = Utils.getConfPath() + "dtoreg.conf";
        Map<String, String> map = new HashMap<>();
        map.put("synchost_uuid", "host-1");
        map.put("accesskey", "AK");
        map.put("secretkey", "plain-sk");
        // saveConf returns 0 on success.
        assertEquals(0, Utils.saveConf(conf, map));
        SyncConfig.getInstance().reinit();
        SyncConfig.resetMap();

        // The raw file must not contain the plain secret.
        assertFalse(new String(Files.readAllBytes(new File(conf).toPath()), StandardCharsets.UTF_8).contains("plain-sk"));
        assertEquals("host-1", SyncConfig.getInstance().getConfigByKey("synchost_uuid"));
        // A key that is absent yields an empty string, not null.
        assertEquals("", SyncConfig.getInstance().getConfigByKey("no_such_key"));
        assertEquals("plain-sk", secret());

        // Saved again as the code does (change the live map, save): the secret is not wrapped twice.
        Map<String, String> live = SyncConfig.getConfigMap();
        live.put("backup_path", "/backup");
        assertEquals(0, Utils.saveConf(conf, live));
        SyncConfig.getInstance().reinit();
        SyncConfig.resetMap();
        assertEquals("/backup", SyncConfig.getInstance().getConfigByKey("backup_path"));
        // If the second save had encrypted the secret again, this decrypt would return the first
        // encrypted form instead of the plain value.
        assertEquals("plain-sk", secret());
    }
}
