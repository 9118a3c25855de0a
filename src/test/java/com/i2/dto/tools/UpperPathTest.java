/*
 * Runs UpperPath as a separate JVM against the local S3 host and checks the renamed keys in bkt1.
 * setUp builds an install folder holding a copy of the Utils classes, the security folder and a
 * dtoreg.conf with the endpoint and encrypted secret. It also opens an SDK client that the test
 * uses only to write and read objects. Each run call rewrites system.conf and starts the child in
 * that folder, and objects then lists every key under the run prefix in either case.
 */
package com.i2.dto.tools;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 12: UpperPath run as its own program (a child JVM, as the README starts it) from an install
 * folder of its own, against s3rver (host s3, bucket bkt1). The install path is the parent of the
 * folder Utils is loaded from, so the child loads Utils from a copy in install/lib/classes.
 */
class UpperPathTest {
    private static final String S3 = "https://127.0.0.1:4568";
    /**
     * Eight characters of a UUID, which is lower-case hex. RUN.toUpperCase therefore differs from
     * RUN, and lower-casing gives RUN back unchanged.
     */
    private static final String RUN = "up-" + UUID.randomUUID().toString().substring(0, 8);
    private static File install;
    private static AmazonS3 s3;

    @BeforeAll
    static void setUp() throws Exception {
        String testInstall = TestInstall.init();
        String secret = AESTools.encryptAES256("S3RVER");
        install = new File(testInstall, "upper-path");
        // Deleting the folder first leaves nothing from an earlier setUp in the install folder.
        FileUtils.deleteDirectory(install);
        // The folder the test's Utils class was loaded from; toURI turns the code source URL into
        // a path.
        File classes = new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The pattern takes Utils.class and its nested classes such as Utils$1.class, so the
        // copied class loads in full.
        File[] utils = new File(classes, "com/i2/util").listFiles((d, n) -> n.matches("Utils(\\$.*)?\\.class"));
        for (File f : utils) {
            FileUtils.copyFileToDirectory(f, new File(install, "lib/classes/com/i2/util"));
        }
        FileUtils.copyDirectory(new File(Utils.getSecurityPath()), new File(install, "security"));
        new File(install, "conf").mkdirs();
        // dtoreg.conf holds the secret as encryptAES256 output, while the client below uses the
        // plain value.
        Utils.saveConf(new File(install, "conf/dtoreg.conf").getPath(),
                Map.of("endpoint", S3, "accesskey", "S3RVER", "secretkey", secret));
        // The endpoint is https, so the SDK's certificate checks are turned off in this JVM before
        // the client is built.
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        // Path-style access puts the bucket in the path of the request rather than in the host
        // name.
        s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(S3, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build();
    }

    /** Runs UpperPath with these system.conf lines; returns its output once it has exited by itself. */
    private static String run(String systemConf) throws Exception {
        // system.conf is overwritten on each run, so settings from an earlier run do not carry
        // over.
        Files.writeString(new File(install, "conf/system.conf").toPath(), systemConf);
        File out = new File(install, "out.log");
        // The child uses the same java binary as the test. lib/classes comes first on its class
        // path, so the copied Utils classes are found before the ones on the test's own path.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Daws.java.v1.disableDeprecationAnnouncement=true", "-cp",
                new File(install, "lib/classes") + File.pathSeparator + System.getProperty("java.class.path"),
                UpperPath.class.getName()).directory(install).redirectErrorStream(true).redirectOutput(out).start();
        // A child still running after 120 seconds is killed, so the test does not hang.
        boolean exited = p.waitFor(120, TimeUnit.SECONDS);
        if (!exited) {
            p.destroyForcibly();
        }
        // The log is read before the assertion, so a run that timed out still shows its output in
        // the failure message.
        String log = Files.readString(out.toPath());
        assertTrue(exited, "UpperPath did not exit:\n" + log);
        return log;
    }

    private static Map<String, String> objects() {
        Map<String, String> objects = new TreeMap<>();
        // Keys are listed under both prefixes, because after an upper run they start with the
        // upper-case RUN. The TreeMap keeps a failing comparison in key order.
        for (String prefix : List.of(RUN, RUN.toUpperCase())) {
            // One listObjects call returns a single page, which holds all five keys here.
            for (S3ObjectSummary o : s3.listObjects("bkt1", prefix).getObjectSummaries()) {
                objects.put(o.getKey(), s3.getObjectAsString("bkt1", o.getKey()));
            }
        }
        return objects;
    }

    @Test
    void renamesKeysUnderThePrefixesToUpperThenLowerCase() throws Exception {
        // The folder marker Mixed/ counts as a key too, and the -c key lies outside every
        // transform_path given below.
        List<String> keys = List.of(RUN + "-a/Mixed/File1.txt", RUN + "-a/Mixed/", RUN + "-a/x.Txt",
                RUN + "-b/Deep/Dir/f.Bin", RUN + "-c/Keep.Me");
        for (String key : keys) {
            ObjectMetadata meta = new ObjectMetadata();
            meta.setContentType("text/x-test");
            meta.addUserMetadata("origin", key);
            byte[] data = ("content of " + key).getBytes(StandardCharsets.UTF_8);
            meta.setContentLength(data.length);
            s3.putObject("bkt1", key, new ByteArrayInputStream(data), meta);
        }
        // These settings are shared by all three runs: transform_endpoint is left empty, and
        // ssl_verify=false matches the https endpoint.
        String common = "transform_thread_num=3\ntransform_max_keys=2\ntransform_endpoint=\nssl_verify=false\n";

        // Without transform_to the tool logs the message and renames nothing.
        String log = run(common + "transform_path=bkt1:/" + RUN + "-a/,bkt1:" + RUN + "-b/\n");
        assertTrue(log.contains("Please set transform_to param to action!"), log);
        assertEquals(keys.size(), objects().size());
        assertTrue(objects().containsKey(RUN + "-a/x.Txt"));

        // The two paths are written with and without a slash after the colon, and both are taken.
        log = run(common + "transform_to=upper\ntransform_path=bkt1:/" + RUN + "-a/,bkt1:" + RUN + "-b/\n");
        // The 4 scanned keys are the three under -a plus the one under -b; Keep.Me under -c is
        // never scanned.
        assertTrue(log.contains("DTO UpperPath finished, scannedFileCount=4, renamedFileCount=4, failedFileCount=0"), log);
        Map<String, String> expected = new TreeMap<>();
        for (String key : keys) {
            // Each expected body is built from the key as first written, so every renamed object
            // must still carry its own content.
            expected.put(key.endsWith("Keep.Me") ? key : key.toUpperCase(), "content of " + key);
        }
        assertEquals(expected, objects());
        // The content type and user metadata survive the rename.
        ObjectMetadata meta = s3.getObjectMetadata("bkt1", (RUN + "-a/x.Txt").toUpperCase());
        assertEquals("text/x-test", meta.getContentType());
        assertEquals(RUN + "-a/x.Txt", meta.getUserMetaDataOf("origin"));

        String upperRun = RUN.toUpperCase();
        // Lower-casing walks the upper-case prefixes and turns every key to lower case, including
        // the Mixed and File1 parts.
        log = run(common + "transform_to=lower\ntransform_path=bkt1:" + upperRun + "-A/,bkt1:" + upperRun + "-B/\n");
        assertTrue(log.contains("DTO UpperPath finished, scannedFileCount=4, renamedFileCount=4, failedFileCount=0"), log);
        expected.clear();
        for (String key : keys) {
            expected.put(key.endsWith("Keep.Me") ? key : key.toLowerCase(), "content of " + key);
        }
        assertEquals(expected, objects());
    }
}
