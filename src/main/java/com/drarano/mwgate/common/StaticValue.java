package com.drarano.mwgate.common;

/**
 * 常量：错误码与超时设置。错误码取其编号的负数，因为查询余额接口用同一个int返回余额或错误码。
 */
public class StaticValue
{
	/** 用户名不合法 */
	public static final int ERROR_300001 = -300001;
	/** 密码不合法 */
	public static final int ERROR_300002 = -300002;
	/** 手机号码不合法 */
	public static final int ERROR_300006 = -300006;
	/** 短信内容不合法 */
	public static final int ERROR_300007 = -300007;
	/** 扩展子号不合法 */
	public static final int ERROR_300008 = -300008;
	/** 客户自定义id不合法 */
	public static final int ERROR_300009 = -300009;
	/** 密码加密失败 */
	public static final int ERROR_300010 = -300010;
	/** 业务类型不合法 */
	public static final int ERROR_300011 = -300011;
	/** 扩展字段不合法 */
	public static final int ERROR_300012 = -300012;
	/** 个性化群发的条数不合法 */
	public static final int ERROR_300014 = -300014;
	/** message为空 */
	public static final int ERROR_300015 = -300015;
	/** returnValue不合法 */
	public static final int ERROR_300016 = -300016;
	/** 发送类型不合法 */
	public static final int ERROR_300018 = -300018;
	/** 上行mos参数不合法 */
	public static final int ERROR_300019 = -300019;
	/** 状态报告rpts参数不合法 */
	public static final int ERROR_300020 = -300020;
	/** 账号地址不是 host:port 形式或无法解析 */
	public static final int ERROR_300021 = -300021;
	/** 单条发送失败 */
	public static final int ERROR_310001 = -310001;
	/** 相同内容群发失败 */
	public static final int ERROR_310002 = -310002;
	/** 个性化群发失败 */
	public static final int ERROR_310003 = -310003;
	/** 获取上行失败 */
	public static final int ERROR_310004 = -310004;
	/** 获取状态报告失败 */
	public static final int ERROR_310005 = -310005;
	/** 查询余额失败 */
	public static final int ERROR_310006 = -310006;
	/** 账号不存在或者账号不可用 */
	public static final int ERROR_310008 = -310008;
	/** 无可用的账号 */
	public static final int ERROR_310009 = -310009;
	/** 请求网关失败（网络异常或非200应答） */
	public static final int ERROR_310099 = -310099;

	/** 请求网关的连接超时（毫秒） */
	public static final int HTTP_REQUEST_TIMEOUT = 10000;
	/** 请求网关的响应超时（毫秒） */
	public static final int HTTP_RESPONSE_TIMEOUT = 30000;
	/** 检测地址是否可用的连接超时（毫秒） */
	public static final int CHECK_HTTP_REQUEST_TIMEOUT = 3000;
	/** 检测地址是否可用的响应超时（毫秒） */
	public static final int CHECK_HTTP_RESPONSE_TIMEOUT = 5000;
	/** 长连接空闲多久（毫秒）后重建 */
	public static final int SPARE_TIMEOUT = 30000;
	/** 检测异常主IP是否恢复的间隔（毫秒） */
	public static final int CHECK_MASTER_INTERVAL = 3000;
}
