/*
 * Four methods post an object's non-null bean properties to an HTTP address and return the reply
 * body as a string, or the text of StaticValue.ERROR_310099 on any failure. Each reads the
 * object's declared fields by reflection and calls the matching public getX getter. Two methods
 * build a URL-encoded form entity; the other two join name=value& text by hand. The keep-alive
 * pair sends through the HttpClient and HttpHost held by a caller-supplied ConnObject and leaves
 * that client open, while the other pair creates a DefaultHttpClient per call and shuts it down in
 * finally.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Has no fields, so one instance can serve any number of calls; every piece of state lives in
 * locals or in the ConnObject passed in.
 */
public class HttpPostBiz
{
	/**
	 * 长连接post请求
	 * <p>
	 * @param obj 待上传对象
	 * @param httpUrl 上传地址
	 * @param connObject 连接对象
	 * @return 上传结果。
	 * @throws Exception 
	 */
	public String executeKeepAlivePost(Object obj, String httpUrl,ConnObject connObject) throws Exception
	{
		// Default result. Callers tell outcomes apart by the returned text: the error code means
		// failure, "" means a 200 reply with no body read, and anything else is the body.
		String linkStatus = String.valueOf(StaticValue.ERROR_310099);

		try
		{
			Class<?> cls = obj.getClass();
			// Only fields declared on the object's own class are read, not inherited ones, and
			// their order is not fixed by the JVM, so parameter order can vary.
			Field[] fields = cls.getDeclaredFields();
			List<BasicNameValuePair> formparams = new ArrayList<BasicNameValuePair>();
			String fieldName = null;
			String capitalizedName = null;
			Method getter = null;			
			Object val = null;

			//获取待上传的参数值
			for (int i = 0; i < fields.length; i++)
			{
				fieldName = fields[i].getName();
				// Builds the getter name from the field name, e.g. field "mobile" becomes "Mobile"
				// and then "getMobile".
				capitalizedName = new StringBuilder().append(
						Character.toUpperCase(fieldName.charAt(0))).append(
						fieldName.substring(1)).toString();
				// Only public getters are found. A field with no such getter, such as a boolean
				// exposed only through isFlag, throws NoSuchMethodException, and the outer catch
				// turns that into the error code.
				getter = cls.getMethod(new StringBuilder().append("get")
						.append(capitalizedName).toString());
				val = getter.invoke(obj);
				// Null properties are left out entirely rather than sent as empty values.
				if(val!=null)
				{
					formparams.add(new BasicNameValuePair(fieldName, String
							.valueOf(val)));
				}
			}
			
			//创建http的Post对象
			HttpPost httppost = new HttpPost(httpUrl);
			// 添加http头信息
			httppost.setHeader("Connection", "Keep-Alive");
			//设置HTTP请求参数体
			UrlEncodedFormEntity uefEntity =new UrlEncodedFormEntity(formparams, "UTF-8");
			// The form entity percent-encodes names and values as UTF-8 and sets the
			// application/x-www-form-urlencoded content type.
			httppost.setEntity(uefEntity);
			
			HttpEntity entity = null;
			HttpResponse response = null;
					
			try
			{
				// The target host comes from connObject, so the same pooled client and host are
				// reused across calls.
				response = connObject.getHttpClient().execute(connObject.getHttpHost(),httppost);
				
				// Only status 200 counts as success; any other code, including 204 or a redirect,
				// yields the error code.
				if (response != null && response.getStatusLine().getStatusCode()== 200)
				{
					entity = response.getEntity();
					
					//有返回信息，取返回的信息。
					if(entity!=null&&entity.getContentLength()>0)
					{
						try
						{
							linkStatus = EntityUtils.toString(entity);
						} catch (Exception e1)
						{
							linkStatus = "";
							Logger.getSingleton().error(e1,"获取响应内容失败！");
						}
					}
					else
					{
						linkStatus = "";
					}
				}
				else
				{
					linkStatus = String.valueOf(StaticValue.ERROR_310099);
					// Logs the status line so that the non-200 code can be seen.
					Logger.getSingleton().info("长连接请求失败："+ response.getStatusLine().toString());
				}
				// Reads what is left of the reply, so that the shared client's connection is released
				// for the next request on this connObject.
				EntityUtils.consumeQuietly(response.getEntity());
			} catch (Exception e)
			{
				// Covers I/O and protocol failures while sending or reading, for example a refused
				// or timed-out connection.
				linkStatus = String.valueOf(StaticValue.ERROR_310099);				
	        	Logger.getSingleton().error(e,"向网关请求失败！");
			} 
		} catch (Exception e)
		{
			linkStatus = String.valueOf(StaticValue.ERROR_310099);
			// Covers failures before sending: a null obj, a missing getter, a getter that throws,
			// or an invalid URL.
			Logger.getSingleton().error(e,"长连接请求方法失败！");
		}
		
		return linkStatus;
	}
	
	
	/**
	 * 长连接post请求不是urlencoded格式提交
	 * <p>
	 * @param obj 待上传对象
	 * @param httpUrl 上传地址
	 * @param connObject 连接对象
	 * @return 上传结果。
	 * @throws Exception 
	 */
	public String executeKeepAliveNotUrlEncodePost(Object obj, String httpUrl,ConnObject connObject) throws Exception
	{
		String linkStatus = String.valueOf(StaticValue.ERROR_310099);

		try
		{
			Class<?> cls = obj.getClass();
			Field[] fields = cls.getDeclaredFields();
			String fieldName = null;
			String capitalizedName = null;
			Method getter = null;			
			Object val = null;
			// Accumulates "name=value&" pairs, which are stripped of the last '&' further down.
			String entityValue="";
			//组装待上传字符串
			for (int i = 0; i < fields.length; i++)
			{
				fieldName = fields[i].getName();
				capitalizedName = new StringBuilder().append(
						Character.toUpperCase(fieldName.charAt(0))).append(
						fieldName.substring(1)).toString();
				getter = cls.getMethod(new StringBuilder().append("get")
						.append(capitalizedName).toString());
				val = getter.invoke(obj);
				if(val!=null)
				{
					// Values are appended as their toString text without percent-encoding, e.g.
					// to=138 and msg=hi give "to=138&msg=hi&".
					entityValue+=fieldName+"="+val+"&";
				}
			}
			
			//创建http的Post对象
			HttpPost httppost = new HttpPost(httpUrl);
			// 添加http头信息
			httppost.setHeader("Connection", "Keep-Alive");
			// Sets the content type by hand, because a StringEntity does not supply a form type
			// itself.
			httppost.setHeader("Content-Type", "text/x-www-form-urlencoded");
			
			//去掉末尾的"&"
			entityValue =entityValue.substring(0,entityValue.length()-1);
			// If no property is non-null, the substring call above works on "" with an end index
			// of -1, throws, and the outer catch returns the error code.
			StringEntity strEntity = new StringEntity(entityValue,"UTF-8");
			httppost.setEntity(strEntity);
			
			HttpEntity entity = null;
			HttpResponse response = null;
					
			try
			{
				// Same exchange as the URL-encoded keep-alive method; only the body format
				// differs.
				response = connObject.getHttpClient().execute(connObject.getHttpHost(),httppost);
				
				if (response != null && response.getStatusLine().getStatusCode()== 200)
				{
					entity = response.getEntity();
					
					//有返回信息，取返回的信息。
					if(entity!=null&&entity.getContentLength()>0)
					{
						try
						{
							linkStatus = EntityUtils.toString(entity);
						} catch (Exception e1)
						{
							linkStatus = "";
							Logger.getSingleton().error(e1,"获取响应内容失败！");
						}
					}
					else
					{
						linkStatus = "";
					}
				}
				else
				{
					linkStatus = String.valueOf(StaticValue.ERROR_310099);
					Logger.getSingleton().info("长连接请求失败："+ response.getStatusLine().toString());
				}
				// Reads what is left of the reply, so that the shared client's connection is released
				// for the next request on this connObject.
				EntityUtils.consumeQuietly(response.getEntity());
			} catch (Exception e)
			{
				linkStatus = String.valueOf(StaticValue.ERROR_310099);				
	        	// Any send or read failure falls back to the error code, and the connection
	        	// release below is skipped.
	        	Logger.getSingleton().error(e,"向网关请求失败！");
			} 
		} catch (Exception e)
		{
			linkStatus = String.valueOf(StaticValue.ERROR_310099);
			Logger.getSingleton().error(e,"长连接请求方法失败！");
		}
		
		return linkStatus;
	}
	
	
	/**
	 * 短连接post请求
	 * <p>
	 * @param obj 待上传对象
	 * @param httpUrl 上传地址
	 * @return 上传结果。
	 * @throws Exception 
	 */
	public String executeNotKeepAlivePost(Object obj, String httpUrl) throws Exception
	{
		// Same result convention as the keep-alive methods: error-code text, "", or the body.
		String linkStatus = String.valueOf(StaticValue.ERROR_310099);
	
		try
		{
			Class<?> cls = obj.getClass();
			Field[] fields = cls.getDeclaredFields();
			List<BasicNameValuePair> formparams = new ArrayList<BasicNameValuePair>();
			String fieldName = null;
			String capitalizedName = null;
			Method getter = null;
			Object val = null;

			for (int i = 0; i < fields.length; i++)
			{
				
				//获取表单参数
				fieldName = fields[i].getName();
				capitalizedName = new StringBuilder().append(
						Character.toUpperCase(fieldName.charAt(0))).append(
						fieldName.substring(1)).toString();
				getter = cls.getMethod(new StringBuilder().append("get")
						.append(capitalizedName).toString());
				val = getter.invoke(obj);
				
				if(val!=null)
				{
					// Collects the form parameters exactly as the keep-alive form method does.
					formparams.add(new BasicNameValuePair(fieldName, String.valueOf(val)));
				}

			}

			HttpPost httppost = new HttpPost(httpUrl);
			UrlEncodedFormEntity uefEntity =new UrlEncodedFormEntity(formparams, "UTF-8");
			// 给请求添加请求实体
			httppost.setEntity(uefEntity);
		
			// Declared outside the try so that finally can shut down whatever client was created,
			// even after a failure.
			HttpClient httpclient = null;
			
			try
			{
				// 建立一个客户连接
				httpclient = new DefaultHttpClient();

				// 设置链接超时和 Socket 超时
				httpclient.getParams().setParameter("http.connection.timeout",
						StaticValue.HTTP_REQUEST_TIMEOUT);
				// Sets the connect and read timeouts for this one client from StaticValue; their
				// units come from those constants.
				httpclient.getParams().setParameter("http.socket.timeout",
						StaticValue.HTTP_RESPONSE_TIMEOUT);

                HttpResponse response =null;
                HttpEntity entity =null;
                try
				{
                	 
					// Here the host is taken from httpUrl itself, since there is no ConnObject.
					response = httpclient.execute(httppost);

					if (response != null && response.getStatusLine().getStatusCode()== 200)
					{
						 entity = response.getEntity();

						if(entity!=null&&entity.getContentLength()>0)
						{
							try
							{
								linkStatus = EntityUtils.toString(entity);
							} catch (Exception e1)
							{
								linkStatus = "";
								Logger.getSingleton().error(e1,"获取响应内容失败！");
							}
						}
						else
						{
							linkStatus = "";
						}

					} else
					{
						linkStatus = String.valueOf(StaticValue.ERROR_310099);
						
						// Non-200 replies are logged as short-connection failures and return the
						// error code.
						Logger.getSingleton().info("短连接请求失败：" + response.getStatusLine().toString());
					}

				} catch (Exception e)
				{
					linkStatus = String.valueOf(StaticValue.ERROR_310099);
					
		        	Logger.getSingleton().error(e,"向网关请求失败！");
				}

			} catch (Exception e)
			{
				// Catches failures while creating or configuring the client itself.
				linkStatus = String.valueOf(StaticValue.ERROR_310099);

	        	Logger.getSingleton().error(e,"短连接请求方法失败！");
			}finally
			{
				try
				{
					if(httpclient!=null)
					{
						// Shutting down the connection manager closes the sockets of this client.
						// Because it runs in finally, every call that created a client releases
						// it, whatever the outcome.
						httpclient.getConnectionManager().shutdown();//至关重要
					}
				} catch (Exception e)
				{
					Logger.getSingleton().error(e,"HTTP短连接，关闭连接失败！");
				}
			}

		} catch (Exception e)
		{
			// Reflection or URL errors from before the client was created end here.
			linkStatus = String.valueOf(StaticValue.ERROR_310099);
			
			Logger.getSingleton().error(e,"短连接请求方法失败！");
		}
		// Returns whatever the last branch reached set.
		return linkStatus;
	}
	
	/**
	 * 短连接post请求不是urlencoded格式提交
	 * <p>
	 * @param obj 待上传对象
	 * @param httpUrl 上传地址
	 * @return 上传结果。
	 * @throws Exception 
	 */
	public String executeNotKeepAliveNotUrlEncodePost(Object obj, String httpUrl) throws Exception
	{
		String linkStatus = String.valueOf(StaticValue.ERROR_310099);
	
		try
		{
			Class<?> cls = obj.getClass();
			Field[] fields = cls.getDeclaredFields();
			String fieldName = null;
			String capitalizedName = null;
			Method getter = null;			
			Object val = null;
			// Built the same way as in the keep-alive raw-string method, with the same empty-input
			// behaviour.
			String entityValue="";
			//组装待上传字符串
			for (int i = 0; i < fields.length; i++)
			{
				fieldName = fields[i].getName();
				capitalizedName = new StringBuilder().append(
						Character.toUpperCase(fieldName.charAt(0))).append(
						fieldName.substring(1)).toString();
				getter = cls.getMethod(new StringBuilder().append("get")
						.append(capitalizedName).toString());
				val = getter.invoke(obj);
				if(val!=null)
				{
					// Values again go in unescaped, joined by '&'.
					entityValue+=fieldName+"="+val+"&";
				}
			}

			//创建http的Post对象
			HttpPost httppost = new HttpPost(httpUrl);
			// 添加http头信息
			httppost.setHeader("Content-Type", "text/x-www-form-urlencoded");
			//去掉末尾的"&"
			entityValue =entityValue.substring(0,entityValue.length()-1);
			// The text is sent as UTF-8 bytes, although the header names no charset.
			StringEntity strEntity = new StringEntity(entityValue,"UTF-8");
			httppost.setEntity(strEntity);
		
			// Unlike the keep-alive raw method, no Connection header is set here, so the client's
			// default applies.
			HttpClient httpclient = null;
			
			try
			{
				// 建立一个客户连接
				httpclient = new DefaultHttpClient();

				// 设置链接超时和 Socket 超时
				httpclient.getParams().setParameter("http.connection.timeout",
						StaticValue.HTTP_REQUEST_TIMEOUT);
				// Uses the same timeout constants as the other short-connection method.
				httpclient.getParams().setParameter("http.socket.timeout",
						StaticValue.HTTP_RESPONSE_TIMEOUT);

                HttpResponse response =null;
                HttpEntity entity =null;
                try
				{
                	 
					// Each call opens a new connection through this newly created client.
					response = httpclient.execute(httppost);

					if (response != null && response.getStatusLine().getStatusCode()== 200)
					{
						 entity = response.getEntity();

						if(entity!=null&&entity.getContentLength()>0)
						{
							try
							{
								linkStatus = EntityUtils.toString(entity);
							} catch (Exception e1)
							{
								linkStatus = "";
								Logger.getSingleton().error(e1,"获取响应内容失败！");
							}
						}
						else
						{
							linkStatus = "";
						}

					} else
					{
						linkStatus = String.valueOf(StaticValue.ERROR_310099);
						
						// Logs the status line before returning the error code.
						Logger.getSingleton().info("短连接请求失败：" + response.getStatusLine().toString());
					}

				} catch (Exception e)
				{
					linkStatus = String.valueOf(StaticValue.ERROR_310099);
					
		        	Logger.getSingleton().error(e,"向网关请求失败！");
				}

			} catch (Exception e)
			{
				linkStatus = String.valueOf(StaticValue.ERROR_310099);

	        	Logger.getSingleton().error(e,"短连接请求方法失败！");
			}finally
			{
				try
				{
					if(httpclient!=null)
					{
						// Runs on every path once the client exists; a failure here is only logged
						// and does not change the result.
						httpclient.getConnectionManager().shutdown();//至关重要
					}
				} catch (Exception e)
				{
					Logger.getSingleton().error(e,"HTTP短连接，关闭连接失败！");
				}
			}

		} catch (Exception e)
		{
			linkStatus = String.valueOf(StaticValue.ERROR_310099);
			
			Logger.getSingleton().error(e,"短连接请求方法失败！");
		}
		// The result reflects the request alone, because shutdown failures do not alter it.
		return linkStatus;
	}
	
}
