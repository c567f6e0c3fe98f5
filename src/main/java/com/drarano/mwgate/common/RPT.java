/*
 * Delivery report for one number, filled from the gateway's JSON. In the test, msgid equals the id
 * that the send put in returnValue, and the stub gives errcode DELIVRD.
 */
package com.drarano.mwgate.common;

/**
 * 状态报告，由网关应答的JSON填充。
 */
public class RPT
{
	/** 短信ID */
	private Long	msgid;
	/** 客户自定义id */
	private String	custid;
	/** 手机号码 */
	private String	mobile;
	/** 状态，0表示成功 */
	private int	status;
	/** 错误码 */
	private String	errcode;
	/** 报告时间 */
	private String	rtime;

	public Long getMsgid()
	{
		return msgid;
	}

	public String getCustid()
	{
		return custid;
	}

	public String getMobile()
	{
		return mobile;
	}

	public int getStatus()
	{
		return status;
	}

	public String getErrcode()
	{
		return errcode;
	}

	public String getRtime()
	{
		return rtime;
	}
}
