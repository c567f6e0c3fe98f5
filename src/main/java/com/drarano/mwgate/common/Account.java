/*
 * Holds one gateway account: its credentials, the resolved master ip:port, and the backup
 * addresses, kept in a thread-safe list together with a map back to the host:port each was given
 * as. ConfigManager.setAccountInfo builds it and stores it under the upper-cased userid.
 * ConfigManager's monitor thread rewrites ipAndPort and resets masterIPState to 0 once the master
 * answers again. The state is volatile so that the monitor thread and the sending threads see each
 * other's writes.
 */
package com.drarano.mwgate.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 账号信息：用户名、密码、主IP和备IP。
 */
public class Account
{
	/** 用户名 */
	private String				userid;
	/** 密码 */
	private String				password;
	/** 主IP和端口，形如 ip:port */
	private String				ipAndPort;
	/** 主地址以域名给出时的 host:port，否则为null */
	private String				masterDomainAndPort;
	/** 备IP和端口列表 */
	private List<String>		ipAndPortBak		= new CopyOnWriteArrayList<String>();
	/** 备IP和端口 -> 备域名和端口 */
	private Map<String, String>	ipAndDomainBakMap	= new ConcurrentHashMap<String, String>();
	/** 主IP状态：0使用主IP，1主IP异常 */
	private volatile int		masterIPState;

	public String getUserid()
	{
		return userid;
	}

	public void setUserid(String userid)
	{
		this.userid = userid;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getIpAndPort()
	{
		return ipAndPort;
	}

	public void setIpAndPort(String ipAndPort)
	{
		this.ipAndPort = ipAndPort;
	}

	public String getMasterDomainAndPort()
	{
		return masterDomainAndPort;
	}

	public void setMasterDomainAndPort(String masterDomainAndPort)
	{
		this.masterDomainAndPort = masterDomainAndPort;
	}

	/**
	 * Returns the live list, not a copy; setAccountInfo fills it by adding to it, since there is
	 * no setter.
	 */
	public List<String> getIpAndPortBak()
	{
		return ipAndPortBak;
	}

	/**
	 * Has keys only for backups whose resolved ip:port differs from the address given, that is,
	 * backups written as a host name.
	 */
	public Map<String, String> getIpAndDomainBakMap()
	{
		return ipAndDomainBakMap;
	}

	public int getMasterIPState()
	{
		return masterIPState;
	}

	public void setMasterIPState(int masterIPState)
	{
		this.masterIPState = masterIPState;
	}
}
