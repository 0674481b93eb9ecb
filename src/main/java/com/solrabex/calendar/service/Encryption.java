/*
 * Computes the MD5 digest of a string's bytes in the platform default charset. It returns the
 * 16-byte hash, or null when MD5 is unavailable.
 */
package com.solrabex.calendar.service;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encryption {
    public static final String MD5 = "MD5";

    public static byte[] EncryptionStr(final String valueStr) {
        try {
            MessageDigest md5 = MessageDigest.getInstance(MD5);// 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            md5.update(valueStr.getBytes());// 写入待计算摘要的字节
            return md5.digest();
        } catch (NoSuchAlgorithmException ex) {
            System.out.println("加密算法: " + MD5 + " 不存在: ");
        }
        return null;
    }
}
