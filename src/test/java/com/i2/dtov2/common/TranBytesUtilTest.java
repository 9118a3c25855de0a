/*
 * Checks the transfer byte counter that TranBytesUtil keeps encrypted in the sys_config entry
 * info2key1. Each test starts from an empty store, and total decrypts the stored value and reads
 * its JSON field total.
 */
package com.i2.dtov2.common;

import com.alibaba.fastjson.JSONObject;
import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;
import org.apache.commons.io.FileUtils;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The licence traffic counter (sys_config info2key1). */
class TranBytesUtilTest {

    @BeforeEach
    void freshStore() throws IOException {
        TestInstall.init();
        SyncConfig.getInstance().reinit();
        MybatisUtil.reset();
        FileUtils.deleteDirectory(new File(Utils.getDataDbPath()));
    }

    private static long total() {
        String stored = TranBytesUtil.getConfig("info2key1");
        // The stored value is AES ciphertext; decrypted, it is a JSON object whose total field
        // holds the counter.
        return JSONObject.parseObject(new String(AESTools.decryptAES256(stored), StandardCharsets.UTF_8)).getLongValue("total");
    }

    @Test
    void counterAddsOnlyGrowsAndSurvivesARestart() {
        assertNull(TranBytesUtil.getConfig("info2key1"));
        TranBytesUtil.addTranBytes(100);
        TranBytesUtil.addTranBytes(50);
        // Resetting MyBatis between the writes and the reads acts like a restart, so the counter
        // must come back from the store.
        MybatisUtil.reset();
        // The stored text does not show 150 in the clear.
        assertFalse(TranBytesUtil.getConfig("info2key1").contains("150"));
        assertEquals(150, total());
        // A smaller total from elsewhere does not lower it; a larger one is taken.
        TranBytesUtil.syncTraffic(120);
        assertEquals(150, total());
        TranBytesUtil.syncTraffic(1000);
        // After the sync to 1000, adding starts from 1000: 1000 + 1 = 1001.
        TranBytesUtil.addTranBytes(1);
        assertEquals(1001, total());
    }

    @Test
    void anUnreadableCounterIsNotStartedAgainFromZero() {
        TranBytesUtil.addTranBytes(10);
        Map<String, Object> param = new HashMap<>();
        param.put("key", "info2key1");
        // The value is overwritten with text that cannot be decrypted, directly through the
        // SysConfig.update statement.
        param.put("value", "tampered");
        try (SqlSession session = MybatisUtil.openSession()) {
            session.update("SysConfig.update", param);
        }
        // Adding to an unreadable counter throws rather than starting over at 5.
        assertThrows(IllegalStateException.class, () -> TranBytesUtil.addTranBytes(5));
        // The unreadable value is left as it was.
        assertEquals("tampered", TranBytesUtil.getConfig("info2key1"));
    }
}
