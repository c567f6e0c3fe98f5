/*
 * Result of the remaining-balance query. The one-argument constructor builds a reply carrying only
 * a result code, so chargetype, balance and money keep their defaults of 0, 0 and null. The test's
 * stub answers 0, 100 and "5.00".
 */
package com.drarano.mwgate.common;

/**
 * 剩余金额或条数的查询结果。
 */
public class Remains
{
	/** 返回码，0表示成功 */
	private int	result;
	/** 计费类型 */
	private int	chargetype;
	/** 剩余条数 */
	private int	balance;
	/** 剩余金额 */
	private String	money;

	/**
	 * 创建查询结果
	 */
	public Remains()
	{
	}

	/**
	 * 创建只含返回码的查询结果
	 * @param result 返回码
	 */
	public Remains(int result)
	{
		this.result = result;
	}

	public int getResult()
	{
		return result;
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	public int getChargetype()
	{
		return chargetype;
	}

	public void setChargetype(int chargetype)
	{
		this.chargetype = chargetype;
	}

	public int getBalance()
	{
		return balance;
	}

	public void setBalance(int balance)
	{
		this.balance = balance;
	}

	public String getMoney()
	{
		return money;
	}

	public void setMoney(String money)
	{
		this.money = money;
	}
}
