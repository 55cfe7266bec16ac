/*
 * Builds RSA test certificates with Bouncy Castle and prepares App and CertificateManager for the
 * certificate tests. issue is the one builder; ca calls it for a self-signed CA valid for 365
 * days. useApplication must run before newCertificateManager so the manager works with the current
 * Robolectric application.
 */
package com.jaltatia.clientservices.provider.certificate;

import com.jaltatia.clientservices.base.App;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** RSA certificates made by the tests, and a CertificateManager made the way the core makes it. */
public final class TestCertificates {

    /**
     * Starts at the wall-clock milliseconds and is incremented for each certificate, so serials
     * stay distinct even when two certificates are made in the same millisecond.
     */
    private static final AtomicLong SERIALS = new AtomicLong(new Date().getTime());

    public final KeyPair keys;
    public final X509Certificate certificate;

    private TestCertificates(KeyPair keys, X509Certificate certificate) {
        this.keys = keys;
        this.certificate = certificate;
    }

    /** A self-signed CA. */
    public static TestCertificates ca(String commonName) throws Exception {
        return issue(commonName, null, true, 365, null, null);
    }

    /**
     * A certificate signed by {@code issuer} (self-signed when null), valid from a day ago for
     * {@code days} days (negative: already expired), naming {@code hosts} (DNS names or IP
     * addresses) and an OCSP responder when given.
     */
    public static TestCertificates issue(String commonName, TestCertificates issuer, boolean ca,
            long days, String[] hosts, String ocspUrl) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + commonName);
        long now = new Date().getTime(); // wall clock: Robolectric fakes System.currentTimeMillis()
        // notBefore is one day back, or 30 days back when days is negative so that it stays before
        // notAfter; notAfter is days plus one hour ahead. For example, days 100 runs from one day
        // ago to 100 days and one hour ahead, and days -2 ends 47 hours ago.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? subject : new X500Name(issuer.certificate.getSubjectX500Principal().getName()),
                BigInteger.valueOf(SERIALS.incrementAndGet()),
                new Date(now - TimeUnit.DAYS.toMillis(days < 0 ? 30 : 1)),
                new Date(now + TimeUnit.DAYS.toMillis(days) + TimeUnit.HOURS.toMillis(1)),
                subject, keys.getPublic());
        // Always added and critical; ca false marks an end-entity certificate.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (hosts != null) {
            GeneralName[] names = new GeneralName[hosts.length];
            for (int i = 0; i < hosts.length; i++) {
                boolean address = Character.isDigit(hosts[i].charAt(0));
                names[i] = new GeneralName(address ? GeneralName.iPAddress : GeneralName.dNSName, hosts[i]);
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        if (ocspUrl != null) {
            // Names the OCSP responder URI in the authority information access extension.
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        // With no issuer the certificate is self-signed; otherwise the issuer's key signs it.
        KeyPair signer = issuer == null ? keys : issuer.keys;
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
        return new TestCertificates(keys, certificate);
    }

    /** Makes this test's application the one App hands out, dropping one a former test left. */
    public static void useApplication() {
        // Releases repeatedly until App.get returns null, so anything a former test left is gone
        // before the new application is set.
        while (App.get() != null) {
            App.release();
        }
        App.set(RuntimeEnvironment.getApplication());
    }

    /** A CertificateManager created as the core creates it (private constructor). */
    public static CertificateManager newCertificateManager() throws Exception {
        Constructor<CertificateManager> constructor = CertificateManager.class.getDeclaredConstructor();
        // The constructor is private, so access is opened before newInstance.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
