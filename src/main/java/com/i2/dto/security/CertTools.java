/*
 * Creates and replaces the agent's TLS keystore. initTmpCert brings the security folder to a
 * usable state, and renewCert makes a fresh RSA key and certificate and writes the keystore
 * through a temporary file. selfSign builds the X.509 certificate from Bouncy Castle ASN.1 classes
 * and the JDK Signature API. The keystore password is tied to the local key files, so the keystore
 * must be reissued whenever they change.
 */
package com.i2.dto.security;

import com.i2.util.Utils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import javax.security.auth.x500.X500Principal;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * The HTTPS certificate of the agent's RPC server: a self-signed RSA certificate in
 * security/i2_cert.p12 (PKCS12, alias i2dto_cert, password AESTools.getKeyFromFileChar()).
 */
public final class CertTools {
    private static final Logger logger = LogManager.getLogger(CertTools.class.getName());
    private static final String P12_NAME = "i2_cert.p12";
    private static final String ALIAS = "i2dto_cert";
    private static final String DEFAULT_SUBJECT = "CN=i2dto";
    /**
     * 3650 days in milliseconds, which is 315,360,000,000; the long literal keeps the product from
     * overflowing int.
     */
    private static final long VALIDITY_MS = 3650L * 24 * 3600 * 1000;

    private CertTools() {
    }

    /**
     * Makes the security folder complete: the local key files, the RSA pair "i2" and the keystore
     * are created when missing. With overwrite the keystore is rebuilt even if present, as it must be
     * after the key files (and so the keystore password) have changed.
     */
    public static void initTmpCert(String securityDir, boolean overwrite) throws IOException {
        try {
            AESTools.ensureKeyFiles();
            // The "i2" RSA pair is separate from the certificate key, since renewCert generates
            // its own pair and does not read this one.
            if (RSATools.checkKeyNotExists(securityDir, "i2")) {
                RSATools.generateKeyPair(securityDir, "i2");
            }
            // Without overwrite, an existing keystore is kept as it is, whatever key files are
            // current.
            if (overwrite || !new File(securityDir, P12_NAME).isFile()) {
                renewCert(securityDir, new X500Principal(DEFAULT_SUBJECT));
            }
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown as IOException, so callers handle one exception
            // type.
            throw new IOException(e);
        }
    }

    /** Issues a new key and self-signed certificate for the subject and replaces the keystore. */
    public static void renewCert(String securityDir, X500Principal subject) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RandomTools.getSecureRandom());
        KeyPair pair = generator.generateKeyPair();
        X509Certificate cert = selfSign(pair, subject);

        // The password is derived from the key files as they are at this moment, so the stored
        // keystore opens only with those same files.
        char[] password = AESTools.getKeyFromFileChar();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty in-memory keystore, so nothing from the old file
            // is carried over.
            keyStore.load(null, null);
            keyStore.setKeyEntry(ALIAS, pair.getPrivate(), password, new Certificate[]{cert});
            File target = new File(securityDir, P12_NAME);
            File tmp = new File(securityDir, P12_NAME + ".tmp");
            // The keystore is written in full to a .tmp file first, so a failure while storing
            // leaves the existing keystore untouched.
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                keyStore.store(out, password);
            }
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Permissions are set after the move, on the final file.
            Utils.setKeyFilePermission(target);
        } finally {
            // Clears the password chars whether or not storing succeeded.
            Arrays.fill(password, '\0');
        }
        logger.info("certificate {} issued for {}", ALIAS, subject.getName());
    }

    private static X509Certificate selfSign(KeyPair pair, X500Principal subject) throws GeneralSecurityException, IOException {
        X500Name name = X500Name.getInstance(subject.getEncoded());
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();

        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        // A random 63-bit serial fits a signed 64-bit integer and is never negative.
        tbsGenerator.setSerialNumber(new ASN1Integer(new BigInteger(63, RandomTools.getSecureRandom())));
        tbsGenerator.setIssuer(name);
        tbsGenerator.setSubject(name);
        // Backdated by one minute, so a peer whose clock runs slightly behind does not see the
        // certificate as not yet valid.
        tbsGenerator.setStartDate(new Time(new Date(now - 60_000L)));
        tbsGenerator.setEndDate(new Time(new Date(now + VALIDITY_MS)));
        // The signature algorithm appears inside the signed data and again outside it; X.509 needs
        // the two to match, so both use the same AlgorithmIdentifier.
        tbsGenerator.setSignature(algorithm);
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        // Only the DER form of the TBS part is signed.
        signature.update(tbs.getEncoded(ASN1Encoding.DER));

        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        // A sequence of the TBS part, the algorithm and the signature bits is the X.509
        // certificate structure; parsing it through CertificateFactory gives a JDK X509Certificate
        // and fails if the encoding is malformed.
        byte[] der = new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
