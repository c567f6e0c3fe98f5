package com.drarano.mwgate.common;

/**
 * 参数合法性校验。发送接口不做URL编码就提交这些值，所以合法的值都不含'&'、'='和空格。
 */
public class ValidateParamTool
{
	/**
	 * 校验用户名：去掉首尾空格后为1到6位字母或数字
	 * @param userid 用户名
	 * @return 是否合法
	 */
	public static boolean validateUserId(String userid)
	{
		// Only the trimmed value is checked, so " j1000a " passes. ConfigManager stores it trimmed
		// and upper-cased.
		return userid != null && userid.trim().matches("[A-Za-z0-9]{1,6}");
	}

	/**
	 * 校验密码：1到32个字符
	 * @param pwd 密码
	 * @return 是否合法
	 */
	public static boolean validatePwd(String pwd)
	{
		return pwd != null && pwd.length() >= 1 && pwd.length() <= 32;
	}

	/**
	 * 校验手机号码：一个1到21位数字的号码
	 * @param mobile 手机号码
	 * @return 是否合法
	 */
	public static boolean validateMobile(String mobile)
	{
		return mobile != null && mobile.matches("[0-9]{1,21}");
	}

	/**
	 * 校验群发手机号码：1到1000个以英文逗号分隔的号码
	 * @param mobiles 手机号码
	 * @return 是否合法
	 */
	public static boolean validateMobiles(String mobiles)
	{
		// The first number plus up to 999 more gives at most 1000 numbers. Empty items, a trailing
		// comma or spaces fail.
		return mobiles != null && mobiles.matches("[0-9]{1,21}(,[0-9]{1,21}){0,999}");
	}

	/**
	 * 校验短信内容：不为空白，最多990个字符
	 * @param content 短信内容
	 * @return 是否合法
	 */
	public static boolean validateMessage(String content)
	{
		// Besides \s, the ideographic space also counts as blank. Length counts chars, not bytes,
		// so 990 Chinese characters pass.
		return content != null && !content.matches("[\\s　]*") && content.length() <= 990;
	}

	/**
	 * 校验扩展子号：为空，或1到6位数字
	 * @param exno 扩展子号
	 * @return 是否合法
	 */
	public static boolean validateSubPort(String exno)
	{
		// {0,6} lets an empty string pass, as well as null.
		return exno == null || exno.matches("[0-9]{0,6}");
	}

	/**
	 * 校验客户自定义id：为空，或最多64个字母、数字、'_'或'-'
	 * @param custid 客户自定义id
	 * @return 是否合法
	 */
	public static boolean validateCustId(String custid)
	{
		return custid == null || custid.matches("[A-Za-z0-9_-]{0,64}");
	}

	/**
	 * 校验业务类型：为空，或最多32个字母或数字
	 * @param svrtype 业务类型
	 * @return 是否合法
	 */
	public static boolean validateSvrType(String svrtype)
	{
		return svrtype == null || svrtype.matches("[A-Za-z0-9]{0,32}");
	}

	/**
	 * 校验扩展字段：为空，或最多64个字母、数字或'_'
	 * @param exdata 扩展字段
	 * @return 是否合法
	 */
	public static boolean validateExData(String exdata)
	{
		return exdata == null || exdata.matches("[A-Za-z0-9_]{0,64}");
	}
}
