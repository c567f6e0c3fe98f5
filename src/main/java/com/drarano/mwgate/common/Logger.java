package com.drarano.mwgate.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志：在控制台输出带时间的日志行，错误日志附带异常堆栈。
 */
public class Logger
{
	private static final Logger	singleton	= new Logger();

	/**
	 * 获取日志对象
	 * @return 唯一的日志对象
	 */
	public static Logger getSingleton()
	{
		return singleton;
	}

	/**
	 * 输出普通日志
	 * @param info 日志内容
	 */
	public void info(String info)
	{
		System.out.println(now() + " INFO " + info);
	}

	/**
	 * 输出错误日志及异常堆栈
	 * @param e 异常
	 * @param info 日志内容
	 */
	public void error(Exception e, String info)
	{
		System.err.println(now() + " ERROR " + info);
		// A null exception logs the line without a stack trace.
		if (e != null)
		{
			e.printStackTrace();
		}
	}

	private String now()
	{
		// A new formatter per call, because SimpleDateFormat is not thread-safe and this one
		// logger is shared by all threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
