/*
 * One recipient of a personalised send: its own number and content, plus optional exno, custid,
 * svrtype and exdata that mirror the fields of Message. The test reads the first item's mobile and
 * custid back from multiSend's returnValue.
 */
package com.drarano.mwgate.common;

/**
 * 个性化群发中的一条短信。
 */
public class MultiMt
{
	/** 手机号码 */
	private String	mobile;
	/** 短信内容 */
	private String	content;
	/** 业务类型 */
	private String	svrtype;
	/** 扩展子号 */
	private String	exno;
	/** 客户自定义id */
	private String	custid;
	/** 扩展字段 */
	private String	exdata;

	public String getMobile()
	{
		return mobile;
	}

	public void setMobile(String mobile)
	{
		this.mobile = mobile;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getSvrtype()
	{
		return svrtype;
	}

	public void setSvrtype(String svrtype)
	{
		this.svrtype = svrtype;
	}

	public String getExno()
	{
		return exno;
	}

	public void setExno(String exno)
	{
		this.exno = exno;
	}

	public String getCustid()
	{
		return custid;
	}

	public void setCustid(String custid)
	{
		this.custid = custid;
	}

	public String getExdata()
	{
		return exdata;
	}

	public void setExdata(String exdata)
	{
		this.exdata = exdata;
	}
}
