/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters, or null when the
 * MD5 algorithm is unavailable.
 */
package com.sydanor.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
	
	public static String encodeMD5(String pswd) {
		try {
			// 获得MD5消息摘要
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] r = messageDigest.digest(pswd.getBytes());
			
			// 一个字节对应2位十六进制
			StringBuffer sBuffer = new StringBuffer();
			for(byte b : r) {
				// 这一步将当前字节转换成十六进制:00 ff
				String hex = Integer.toHexString(b & 0xFF);
				// 约定一个字节十六进制位数为2位,不足2位则高位补0
				if (hex.length() == 1) {
					sBuffer.append(0);
				}
				sBuffer.append(hex);
			}
			return sBuffer.toString();// 32位MD5加密串
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
