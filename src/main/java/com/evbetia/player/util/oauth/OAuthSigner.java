/*
 * Signs text with HMAC-SHA1 and returns the Base64 of the digest. The key is built from the
 * consumer and token secrets joined by '&', and those two fields are the only state the signing
 * reads; getSignatureMethod reports the algorithm name that computeSignature uses.
 */
package com.evbetia.player.util.oauth;

import com.evbetia.player.util.Strings;
import com.evbetia.player.util.escaper.Escaper;
import com.google.common.net.PercentEscaper;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Easy making OAuth signatures - just configure consumer ans token secrets and
 * test it. Also works for two-legged OAuth. Just don't configure token secret.
 */
public class OAuthSigner {
    public OAuthSigner() {
    }

    /**
     * Either secret may be null; its part of the key is then left empty while the '&' separator
     * stays, so a key with no token secret ends in '&'.
     */
    protected String consumerSecret = "CONSUMER_SECRET_PLACEHOLDER";
    protected String tokenSecret = "TOKEN_SECRET_PLACEHOLDER";

    /**
     * Percent-escapes everything except letters, digits and the four listed marks; the false flag
     * writes a space as %20 rather than '+'.
     */
    private static final PercentEscaper SIG_ESCAPER = new PercentEscaper("-_.~", false);

    public String getSignatureMethod() {
        return "HMAC-SHA1";
    }

    /**
     * Compute OAuth signature.
     */
    public String computeSignature(String clearText, Escaper escaper) throws GeneralSecurityException {
        StringBuilder keyBuffer = new StringBuilder();
        if (consumerSecret != null) {
            // The consumer secret passes through the caller's escaper first and then through
            // SIG_ESCAPER, while the token secret below is escaped only once.
            keyBuffer.append(SIG_ESCAPER.escape(escaper.escape(consumerSecret)));
        }
        keyBuffer.append('&');
        if (tokenSecret != null) {
            keyBuffer.append(SIG_ESCAPER.escape(tokenSecret));
        }
        String signingKey = keyBuffer.toString();

        // The key bytes are the UTF-8 encoding of the escaped string, and a new Mac is created on
        // each call, so calls share no Mac state.
        SecretKeySpec signingSpec = new SecretKeySpec(signingKey.getBytes(Strings.UTF8), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingSpec);

        // The 20-byte SHA-1 digest becomes 28 Base64 characters, all ASCII, so decoding them with
        // the platform charset gives the same text.
        return new String(Base64.encodeBase64(mac.doFinal(clearText.getBytes(Strings.UTF8))));
    }

}
