package com.lorrazo.utility;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The hash that marks an event: HMAC-SHA256 of its fingerprint, keyed with its event id, in hex.
 */
public class HashManager
{
    public static String createHash(String data, String key)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Utility.toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex)
        {
            throw new IllegalStateException("createHash: " + ex.getMessage(), ex);
        }
    }
}
