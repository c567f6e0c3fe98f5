/*
 * Request parameters for every gateway call. A caller fills userid, mobile, content and the
 * optional send fields. pwd and timestamp carry the login proof, while packid, multimt and retsize
 * serve personalised sends and the report and inbound queries. Because values are read through
 * getters looked up by field name, adding, renaming or dropping a field changes what is sent.
 */
package com.drarano.mwgate.common;

/**
 * 提交到网关的请求消息。HttpPostBiz和CheckAccount按字段名反射调用get方法取值，值不为null的字段都作为请求参数，所以每个字段都要有public的get方法，且不能有其它字段。
 */
public class Message
{
	/** 用户名 */
	private String	userid;
	/** 加密后的密码 */
	private String	pwd;
	/** 手机号码，群发时以英文逗号分隔 */
	private String	mobile;
	/** 短信内容 */
	private String	content;
	/** 时间戳，格式MMddHHmmss */
	private String	timestamp;
	/** 扩展子号 */
	private String	exno;
	/** 客户自定义id */
	private String	custid;
	/** 业务类型 */
	private String	svrtype;
	/** 扩展字段 */
	private String	exdata;
	/** 个性化群发的包ID */
	private Long	packid;
	/** 个性化群发的内容，MultiMt集合的JSON */
	private String	multimt;
	/** 获取上行或状态报告的条数 */
	private Integer	retsize;

	public String getUserid()
	{
		return userid;
	}

	public void setUserid(String userid)
	{
		this.userid = userid;
	}

	public String getPwd()
	{
		return pwd;
	}

	public void setPwd(String pwd)
	{
		this.pwd = pwd;
	}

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

	/**
	 * Format MMddHHmmss; it must be the same string passed to EncryptUtil.encryptPwd, or the
	 * digest in pwd will not match what the gateway computes.
	 */
	public String getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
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

	public String getSvrtype()
	{
		return svrtype;
	}

	public void setSvrtype(String svrtype)
	{
		this.svrtype = svrtype;
	}

	public String getExdata()
	{
		return exdata;
	}

	public void setExdata(String exdata)
	{
		this.exdata = exdata;
	}

	public Long getPackid()
	{
		return packid;
	}

	public void setPackid(Long packid)
	{
		this.packid = packid;
	}

	public String getMultimt()
	{
		return multimt;
	}

	/**
	 * Takes the MultiMt list already serialised to JSON, so the whole list travels as one string
	 * parameter.
	 */
	public void setMultimt(String multimt)
	{
		this.multimt = multimt;
	}

	public Integer getRetsize()
	{
		return retsize;
	}

	public void setRetsize(Integer retsize)
	{
		this.retsize = retsize;
	}
}
