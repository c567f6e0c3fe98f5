package com.drarano.mwgate.common;

import java.security.MessageDigest;

/**
 * 密码加密工具
 */
public class EncryptUtil
{
	/**
	 * 加密密码：userid + pwd + timestamp 的MD5
	 * @param userid 用户名
	 * @param pwd 密码
	 * @param timestamp 时间戳，须与请求中的timestamp一致
	 * @return 32位小写十六进制的MD5，失败时返回null
	 */
	public String encryptPwd(String userid, String pwd, String timestamp)
	{
		try
		{
			// Plain concatenation with no separator, so the other side must build the same string.
			// A null argument becomes the text "null".
			byte[] digest = MessageDigest.getInstance("MD5").digest((userid + pwd + timestamp).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
			{
				// The mask gives 0 to 255, so each byte prints as exactly two digits: 16 bytes
				// give 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "密码加密失败,账号:" + userid);
			return null;
		}
	}
}
