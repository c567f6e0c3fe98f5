/*
 * Parsed reply of the delivery-report query; with getters only, both fields come from JSON.
 */
package com.drarano.mwgate.common;

import java.util.List;

/**
 * 获取状态报告接口的应答。
 */
public class NearRPT
{
	/** 返回码，0表示成功 */
	private int	result;
	/** 状态报告 */
	private List<RPT>	rpts;

	public int getResult()
	{
		return result;
	}

	public List<RPT> getRpts()
	{
		return rpts;
	}
}
