/*
 * XORs the UTF-8 bytes of a password with a random one-byte key and returns them as hex, with the
 * key's two hex digits placed around it.
 */
package com.lormebex.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public class SecurityUtil {
	
	public static String encryptPasswd(String passwd){
		Random r = new Random();
		int init = r.nextInt(240);
		// init is 0 to 239, so key is 16 to 255 and always prints as exactly two hex digits; for
		// example, key 0x3a and password "a" give "35ba".
		int key = init + 16;
	    byte[] b = new byte[]{};
	    try {
	    	b = passwd.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	    byte[] c = new byte[b.length];
	    for (int i = 0; i < b.length; i++) {
	      c[i] = (byte)(b[i] ^ key);
	    }
	    // the two hex digits of the key wrap the XOR-ed payload
	    String k = Integer.toHexString(key);
	    String s = toHexString(c);
	    return k.charAt(0) + s + "" + k.charAt(1);
	}
	
	public static String toHexString(byte[] bs) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bs.length; i++) {
			sb.append(String.format("%02x", bs[i]));// 十六进制格式化为字符串
		}
		return sb.toString();
	}
	
}
