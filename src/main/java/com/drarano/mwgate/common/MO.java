/*
 * Inbound message parsed from the gateway's JSON reply. Most fields have only getters, so the
 * reader fills them rather than code. content is the one field with a setter, so it can be
 * rewritten after parsing.
 */
package com.drarano.mwgate.common;

/**
 * 上行短信，由网关应答的JSON填充。
 */
public class MO
{
	/** 上行短信ID */
	private Long	msgid;
	/** 手机号码 */
	private String	mobile;
	/** 扩展子号 */
	private String	exno;
	/** 接收时间 */
	private String	rtime;
	/** 上行内容 */
	private String	content;

	public Long getMsgid()
	{
		return msgid;
	}

	public String getMobile()
	{
		return mobile;
	}

	public String getExno()
	{
		return exno;
	}

	public String getRtime()
	{
		return rtime;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
