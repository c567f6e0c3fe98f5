/*
 * Parsed reply of the inbound-message query; with getters only, both fields come from JSON.
 */
package com.drarano.mwgate.common;

import java.util.List;

/**
 * 获取上行接口的应答。
 */
public class NearMO
{
	/** 返回码，0表示成功 */
	private int	result;
	/** 上行短信 */
	private List<MO>	mos;

	public int getResult()
	{
		return result;
	}

	public List<MO> getMos()
	{
		return mos;
	}
}
