/*
 * Hashes URL strings into hex MD5 cache keys and runs a blocking OkHttp request for a URL, closing
 * its response.
 */
package com.solrabex.calendar.service;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CacheHelper {

    private static boolean downloadUrlToStream(String urlString, OutputStream outputStream) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(urlString)
                .build();
        Response response;
        try {
            // execute() blocks the calling thread until the response arrives, so callers must stay
            // off the Android main thread.
            response = client.newCall(request).execute();
            response.cacheResponse();
            response.close();
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return false;
    }

    private static String hashKeyFromUrl(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(System.err);
            // If MD5 is unavailable, the key falls back to the decimal String hashCode, so keys
            // then take a different form and may collide.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 0xFF turns a negative byte into 0-255 so toHexString gives at most two
            // digits; a single digit gets a leading 0, e.g. byte 0x0A becomes "0a", which keeps a
            // 16-byte MD5 digest at 32 characters.
            String hex = Integer.toHexString(0xFF & aByte);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
