package com.i2.dto.backup;

import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data backup that goes with a configuration backup, on the registered storage (s3rver, bash
 * bin/hosts.sh s3), and its return.
 */
class DataBackupTest
{
    @Test
    void dataBackupIsStoredAndBroughtBack() throws Exception
    {
        TestInstall.init();
        Map<String, String> reg = new HashMap<>();
        reg.put("synchost_uuid", "bak-host");
        reg.put("cc_uuid", "bak-cc");
        reg.put("destType", "s3");
        reg.put("accesskey", "S3RVER");
        reg.put("secretkey", AESTools.encryptAES256("S3RVER"));
        reg.put("endpoint", "https://127.0.0.1:4568");
        reg.put("partsize", "10");
        reg.put("backup_path", "bkt1:v1bak/");
        new File(Utils.getConfPath()).mkdirs();
        Utils.saveConf(Utils.getConfPath() + "dtoreg.conf", reg);
        SyncConfig.getInstance().reinit();
        SyncConfig.resetMap();

        File marker = new File(Utils.getDataPath(), "backup-marker.txt");
        Files.write(marker.toPath(), "before".getBytes(StandardCharsets.UTF_8));
        String date = "2026-12-15_02-50-00";
        new DataBackupThread("i2dto_" + date + ".zip", "bkt1:v1bak/").run();
        assertTrue(DataTransferFactory.getDataOperator(SyncConfig.getConfigMap())
                .doesObjectExist("bkt1:/v1bak/backup_data_i2dto_" + date + ".zip"));

        Files.write(marker.toPath(), "after".getBytes(StandardCharsets.UTF_8));
        long timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").parse(date).getTime();
        new DataRevertThread("i2dto_" + date + ".zip", timestamp, "bkt1:v1bak/").run();
        assertEquals("before", new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
    }
}
