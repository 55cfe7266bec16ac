/*
 * Checks a server certificate against an expected service domain and an expected host, skipping a
 * check whose value is null or empty. Each check goes through matches, which picks IP or DNS
 * matching. Names are normalised, and the common name is read only when the certificate has no DNS
 * entries.
 */
package com.jaltatia.clientservices.provider.certificate.internal;

import com.jaltatia.clientservices.client.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Checks that a server certificate names the expected service domain and remote host.
 * An IP literal must be one of the certificate's IP address entries. A name must match one of its
 * DNS entries, or its common name when it has none; a wildcard stands for exactly one leftmost
 * label.
 */
class AndroidHostnameValidator
{
  private static final String TAG            = AndroidHostnameValidator.class.getSimpleName();
  /**
   * GeneralName tag numbers from RFC 5280: 2 is dNSName and 7 is iPAddress.
   */
  private static final int    SUBJECT_ALT_DNS = 2;
  private static final int    SUBJECT_ALT_IP  = 7;

  /**
   * @param certificate server certificate
   * @param expectedServiceDomain domain to check; empty or null skips the check
   * @param expectedHostname host to check; empty or null skips the check
   * @param port port of the peer, for logging
   * @param requestId id of the native request, for logging
   * @throws CertificateException if the certificate does not name the domain or the host
   */
  void validateHostname(X509Certificate certificate, String expectedServiceDomain, String expectedHostname, int port, int requestId) throws CertificateException
  {
    // The request id prefix lets log lines be tied to the native request.
    final String METHOD_TAG = TAG + ".validateHostname(): " + RequestIdLogger.create(requestId);

    // The domain is checked first; when both values are given, both must match.
    if (expectedServiceDomain != null && !expectedServiceDomain.isEmpty() && !matches(certificate, expectedServiceDomain))
    {
      Log.e(METHOD_TAG + "Certificate does not match the service domain " + expectedServiceDomain);
      throw new CertificateException("Certificate does not match the service domain " + expectedServiceDomain);
    }
    if (expectedHostname != null && !expectedHostname.isEmpty() && !matches(certificate, expectedHostname))
    {
      Log.e(METHOD_TAG + "Certificate does not match the host " + expectedHostname + ":" + port);
      throw new CertificateException("Certificate does not match the host " + expectedHostname);
    }
  }

  private static boolean matches(X509Certificate certificate, String host) throws CertificateParsingException
  {
    final String name = normalise(host);
    final boolean isAddress = isIpAddress(host);
    final List<String> dnsNames = new ArrayList<String>();
    // Null when the certificate has no subject alternative name extension.
    final Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();

    if (altNames != null)
    {
      for (List<?> entry : altNames)
      {
        // Each entry holds the Integer tag at index 0 and, for DNS and IP entries, a String at
        // index 1.
        final int type = (Integer) entry.get(0);
        // Addresses are compared as InetAddress values, so "::1" matches "0:0:0:0:0:0:0:1".
        // Literal parsing makes no DNS lookup.
        if (isAddress && type == SUBJECT_ALT_IP && sameAddress(host, (String) entry.get(1)))
        {
          return true;
        }
        if (type == SUBJECT_ALT_DNS)
        {
          dnsNames.add(normalise((String) entry.get(1)));
        }
      }
    }
    // An address never falls back to DNS names or the common name.
    if (isAddress)
    {
      return false;
    }
    // The common name counts only when no DNS entry exists.
    if (dnsNames.isEmpty())
    {
      final String commonName = getCommonName(certificate);
      if (commonName != null)
      {
        dnsNames.add(normalise(commonName));
      }
    }
    for (String pattern : dnsNames)
    {
      if (matchesPattern(name, pattern))
      {
        return true;
      }
    }
    return false;
  }

  private static boolean matchesPattern(String name, String pattern)
  {
    // A wildcard covers exactly one leftmost label: "*.example.com" matches "a.example.com" but
    // not "a.b.example.com" or "example.com".
    if (pattern.startsWith("*."))
    {
      final int dot = name.indexOf('.');
      // dot > 0 rejects names that have no dot or start with one. For "a.example.com", dot is 1
      // and ".example.com" equals the pattern without "*".
      return dot > 0 && name.substring(dot).equals(pattern.substring(1));
    }
    return name.equals(pattern);
  }

  private static String normalise(String name)
  {
    String lower = name.trim().toLowerCase(Locale.ROOT);
    // "Host.Example.COM." becomes "host.example.com", so absolute and relative forms compare
    // equal.
    return lower.endsWith(".") ? lower.substring(0, lower.length() - 1) : lower;
  }

  private static boolean isIpAddress(String host)
  {
    return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
  }

  private static boolean sameAddress(String host, String address)
  {
    try
    {
      return InetAddress.getByName(host).equals(InetAddress.getByName(address));
    }
    catch (UnknownHostException e)
    {
      return false;
    }
  }

  /**
   * Reads the first CN attribute of the RFC 2253 subject name, undoing backslash escapes.
   */
  private static String getCommonName(X509Certificate certificate)
  {
    // getName() gives RFC 2253 form, with attributes separated by commas and special characters
    // escaped with backslashes.
    final String subject = certificate.getSubjectX500Principal().getName();
    int start = 0;
    while (start < subject.length())
    {
      final StringBuilder value = new StringBuilder();
      int i = start;
      // Case-insensitive, and it must sit at the start of an attribute, so "xCN=" does not count.
      final boolean isCommonName = subject.regionMatches(true, start, "CN=", 0, 3);
      // Attributes other than CN are also scanned with escapes honoured, so an escaped comma
      // inside them does not split the next attribute.
      for (i = isCommonName ? start + 3 : start; i < subject.length() && subject.charAt(i) != ','; i++)
      {
        // A backslash is skipped and the next character copied as is, so "CN=a\,b,O=x" gives
        // "a,b".
        if (subject.charAt(i) == '\\' && i + 1 < subject.length())
        {
          i++;
        }
        value.append(subject.charAt(i));
      }
      if (isCommonName)
      {
        return value.toString();
      }
      // Jumps past the comma to the next attribute; the loop ends after the last one and returns
      // null.
      start = i + 1;
    }
    return null;
  }
}
