/*
 * Bundles one HTTP client with the host and ip:port it talks to, plus the time of its last send in
 * milliseconds. That is the unit of StaticValue.SPARE_TIMEOUT, the idle time after which a
 * keep-alive connection is rebuilt.
 */
package com.drarano.mwgate.common;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;

/**
 * 长连接对象：HTTP客户端、目标主机、地址和最后发送时间。
 */
public class ConnObject
{
	/** 长连接使用的HTTP客户端 */
	private HttpClient	httpClient;
	/** 目标主机 */
	private HttpHost	httpHost;
	/** 地址，形如 ip:port */
	private String		ipAndPort;
	/** 最后发送时间（毫秒） */
	private long		lastSendTime;

	public HttpClient getHttpClient()
	{
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient)
	{
		this.httpClient = httpClient;
	}

	public HttpHost getHttpHost()
	{
		return httpHost;
	}

	public void setHttpHost(HttpHost httpHost)
	{
		this.httpHost = httpHost;
	}

	public String getIpAndPort()
	{
		return ipAndPort;
	}

	public void setIpAndPort(String ipAndPort)
	{
		this.ipAndPort = ipAndPort;
	}

	public long getLastSendTime()
	{
		return lastSendTime;
	}

	public void setLastSendTime(long lastSendTime)
	{
		this.lastSendTime = lastSendTime;
	}
}
