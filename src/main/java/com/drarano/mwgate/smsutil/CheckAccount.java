/*
 * Probes gateway addresses for an account by posting a balance query and reading the numeric
 * result code from its JSON reply. checkAddress walks the account's backup address list and calls
 * checkAddressAvailable on each entry. When an entry fails and has a mapped backup domain, it
 * resolves that domain with getIpByDomain and probes the resolved IP on the same port.
 * executeNotKeepAlivePost builds the form body by reflection over the message's getters and opens
 * a fresh HTTP client for each call. A working domain-derived address replaces the old entry in
 * the shared ConfigManager.accountMap, in both the backup list and the address-to-domain map.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.EncryptUtil;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 检测帐号是否可用
 *
 */
public class CheckAccount {

	/**
	 * 时间戳格式
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
	
	/**
	 * 检测地址信息是否可用
	 * @param userid 用户号码
	 * @param pwd 用户密码
	 * @param ipAndPort IP和端口
	 * @return 是否可用的错误码
	 */
	public int checkAddressAvailable(String userid,String pwd,String  ipAndPort)
	{
		// Default failure code, also returned when the reply is missing, empty or unparseable;
		// only a reply whose result is 0 means the address works.
		int errorCode = StaticValue.ERROR_310006;
			
		try
		{
			Message message = new Message();
			// The timestamp is ten digits (month, day, hour, minute, second). It is both sent with
			// the request and fed into the password encryption, so both must use this same value.
			String timestamp = sdf.format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			
			//验证用户号码格式是否正确
			if(!ValidateParamTool.validateUserId(userid))
			{
				return StaticValue.ERROR_300001;
			}
			// The uppercased id is stored first because encryptPwd below reads it back from the
			// message rather than from the raw argument.
			message.setUserid(userid.toUpperCase());
			
			//验证密码格式是否正确
			if(!ValidateParamTool.validatePwd(pwd))
			{
				return StaticValue.ERROR_300002;
			}
			EncryptUtil encryptUtil = new EncryptUtil();
			String encrypPwd = encryptUtil.encryptPwd(message.getUserid(), pwd, timestamp);
			// A null from encryptPwd is reported with its own code instead of being sent as a
			// missing password.
			if(encrypPwd == null)
			{
				return StaticValue.ERROR_300010;
			}
			message.setPwd(encrypPwd);
			
			String response = null;
			
			//请求协议地址
			String url = new StringBuilder("http://").append(ipAndPort).toString();
			response = executeNotKeepAlivePost(message,new StringBuilder(url).append(ConfigManager.REQUEST_PATH).append("get_balance").toString());
	        
			//未获取到接口应答信息
			if (String.valueOf(StaticValue.ERROR_310099).equals(response))
			{
				// executeNotKeepAlivePost returns the ERROR_310099 text for any transport failure
				// or non-200 status, and that sentinel is mapped to the generic failure code here.
				errorCode = StaticValue.ERROR_310006;
			}
			//已获取到接口应答信息
			else
			{
				// An empty string means a 200 reply with no readable body.
				if(response == null || "".equals(response.trim()))
				{
					return StaticValue.ERROR_310006;
				}
				
				JSONObject jobj = (JSONObject)JSONValue.parse(response);
				
				//返回码，为零时表示成功，其它是具体原因。
				String result = String.valueOf(jobj.get("result"));
				
				// Whatever the server puts in "result" becomes the return value. A missing key
				// yields "null", the parse throws, and the catch below turns that into
				// ERROR_310006.
				errorCode = Integer.parseInt(result);
				
			}
			
		}
		catch (Exception e) 
		{
			// Any exception, including a reply that is not a JSON object, is logged with the
			// account and address and ends as the generic failure code.
			Logger.getSingleton().error(e,"检测地址信息是否可用失败,"+"账号:"+userid+",IP和端口:"+ipAndPort);
			
			errorCode = StaticValue.ERROR_310006;
		}
		return errorCode;
	}
	
	/**
	 * 检测账号的备IP是否可用
	 * @param account 账号信息
	 * @return 可用的备IP和端口，没有可用的则返回null
	 */
	public String checkAddress(Account account)
	{
		String address = null;
			
		try
		{
			String ipAndPort = "";
			int rst = StaticValue.ERROR_310006;
			// Set only when a domain-resolved address passes, which triggers the list rewrite
			// after the loop.
			boolean isUpdateGetFromDomain = false;
			List<String> ipAndPortBakList = account.getIpAndPortBak();
			// With no backup addresses there is nothing to probe, and null tells the caller no
			// backup is usable.
			if(ipAndPortBakList == null || ipAndPortBakList.size() <= 0)
			{
				return null;
			}
			// Entries are tried in list order, and the loop stops at the first one that answers
			// with result 0.
			for(int i=0;i<ipAndPortBakList.size();i++)
			{
				ipAndPort = ipAndPortBakList.get(i);
				
				//检测是否可用
				rst = checkAddressAvailable(account.getUserid(),account.getPassword(),ipAndPort);
				if(rst == 0)
				{//可用
					// Entries are expected as host:port; the split takes the host at index 0 and
					// the port at index 1 for logging.
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
																	.append("]备IP是否可用时,")
																	.append("检测出备IP[").append(ipAndPort.split(":")[0])
																	.append("]可用，端口:").append(ipAndPort.split(":")[1]).toString());
					address = ipAndPort;
					break;
				}
				else
				{//不可用
					Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
																	.append("]备IP是否可用时,")
																	.append("检测出备IP[").append(ipAndPort.split(":")[0])
																	.append("]不可用，端口:").append(ipAndPort.split(":")[1]).toString());
					
					//通过该备IP获取对应的备域名
					String domain = account.getIpAndDomainBakMap().get(ipAndPort);
					// Only failing entries with a non-empty mapped domain get a second probe. The
					// domain is also host:port, but only its host part is resolved.
					if(domain != null && !"".equals(domain))
					{//存在对应的备域名
						//通过备域名获取对应的IP
						String ipGetByDomain = getIpByDomain(domain.split(":")[0]);
						// getIpByDomain returns null when the lookup fails. Null or blank means no
						// retry for this entry, and the loop moves on.
						if(ipGetByDomain == null || "".equals(ipGetByDomain.trim()))
						{//获取不到备IP
							Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
							.append("]备IP是否可用时,")
							.append("通过备域名[").append(domain.split(":")[0])
							.append("]获取备IP失败,").append("端口:")
							.append(domain.split(":")[1]).toString());
						}
						else
						{//获取到备域名对应的备IP
							Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
							.append("]备IP是否可用时,")
							.append("通过备域名[").append(domain.split(":")[0])
							.append("]获取到备IP[").append(ipGetByDomain)
							.append("],端口:").append(domain.split(":")[1]).toString());
							//通过备域名获取到的备IP+端口
							String ipAndPortGetByDomain = new StringBuilder(ipGetByDomain).append(":")
																						  .append(ipAndPort.split(":")[1]).toString();
							// The retry reuses the port of the backup entry, not the domain's
							// port. For example, entry "ipA:8080" mapped to "name:9000", with name
							// resolving to ipB, gives "ipB:8080". If the result equals the
							// original entry, that address was just probed, so it is skipped.
							if(!ipAndPort.equals(ipAndPortGetByDomain))
							{//通过备域名获取到的IP和备IP不一致，则用通过备域名获取到的IP进行检测
								Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
																				.append("]备IP是否可用时,")
																				.append("备IP[").append(ipAndPort.split(":")[0])
																				.append("]与通过备域名[").append(domain.split(":")[0])
																				.append("]获取的备IP[").append(ipGetByDomain)
																				.append("]不一致,")
																				.append("端口:").append(domain.split(":")[1])
																				.append(",则检测备域名获取的备IP。").toString());
								//检测是否可用
								rst = checkAddressAvailable(account.getUserid(),account.getPassword(),ipAndPortGetByDomain);
								if(rst == 0)
								{//检测出可用
									Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
																					.append("]备IP是否可用时,")
																					.append("通过备域名[").append(domain.split(":")[0])
																					.append("]获取的备IP[").append(ipGetByDomain)
																					.append("]检测,检测出此备IP可用,")
																					.append("端口:").append(domain.split(":")[1]).append("。")
																					.append("账号的备IP从[").append(ipAndPort.split(":")[0])
																					.append("]换成通过备域名获取的备IP[").append(ipGetByDomain)
																					.append("]").toString());
									// The map edits go through ConfigManager.accountMap, looked up
									// by user id, so the shared configuration changes: the same
									// domain is now keyed by the resolved address.
									isUpdateGetFromDomain = true;
									//将原备IP从备IP与备域名的对应关系中移除
									ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().remove(ipAndPort);
									
									//将可用的备IP与备域名的对应关系放入
									ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().put(ipAndPortGetByDomain, domain);
									
									
									address = ipAndPortGetByDomain;
									// Breaking here leaves ipAndPort holding the failed entry,
									// which the block after the loop then removes.
									break;
								}
								else
								{//检测出不可用
									Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
																					.append("]备IP是否可用时,")
																					.append("通过备域名[").append(domain.split(":")[0])
																					.append("]获取的备IP[").append(ipGetByDomain)
																					.append("]检测,检测出此备IP不可用,")
																					.append("端口:").append(domain.split(":")[1]).append("。").toString());
								}
							}
							else
							{//通过备域名获取到的IP和备IP一致，不检测
								Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
																				.append("]备IP是否可用时,")
																				.append("备IP[").append(ipAndPort.split(":")[0])
																				.append("]与通过备域名[").append(domain.split(":")[0])
																				.append("]获取的备IP[").append(ipGetByDomain)
																				.append("]一致,")
																				.append("端口:").append(domain.split(":")[1])
																				.append(",这次不检测备域名获取的备IP。").toString());
								
							}
							
							
						}
						
					}
					else
					{//不存在对应的备域名
						Logger.getSingleton().info(new StringBuilder("检测账号[").append(account.getUserid())
																		.append("]备IP是否可用时,")
																		.append("备IP[").append(ipAndPort.split(":")[0])
																		.append("]不可用,该备IP没有对应的域名,")
																		.append("不通过域名获取IP进行检测。").toString());
						
					}
					
				}
			}
			
			// Only a domain-derived success rewrites the backup list; a direct hit on an existing
			// entry leaves the list as it is.
			if(address != null && !"".equals(address) && isUpdateGetFromDomain)
			{//根据备域名获取到可用的IP
				// The old entry is removed and the new one appended, so the replacement moves to
				// the end of the list.
				ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().remove(ipAndPort);
				ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().add(address);
			}
			
		}
		catch (Exception e) 
		{
			// On the error path, the backup list is joined with commas only to build the log
			// message.
			String ipAndPort = "";
			try
			{
				List<String> ipAndPortBakList = account.getIpAndPortBak();
				if(ipAndPortBakList != null && ipAndPortBakList.size() > 0)
				{
					for(int i=0;i<ipAndPortBakList.size();i++)
					{
						ipAndPort = new StringBuilder(ipAndPort).append(ipAndPortBakList.get(i)).append(",").toString();
					}
					if(!"".equals(ipAndPort))
					{
						// Drops the trailing comma, so "a:1,b:2," becomes "a:1,b:2".
						ipAndPort = ipAndPort.substring(0, ipAndPort.length()-1);
					}
				}
			}
			catch (Exception e1)
			{}
			
			Logger.getSingleton().error(e,"检测账号["+account.getUserid()+"]的备IP信息是否可用失败,"+"主IP信息:"+account.getIpAndPort()+",备IP信息："+ipAndPort);
			// Any exception discards a partly found address, so the caller sees null.
			address = null;
		}
		return address;
	}
	
	/**
	 * 提交消息(http非长连接)
	 */
	@SuppressWarnings("resource")
	private  String executeNotKeepAlivePost(Object object,String url) throws Exception
	{
		// Starts as the transport-failure sentinel. Only a 200 response changes it, to the body
		// text, or to "" when there is no body.
		String iMesageSendResult = String.valueOf(StaticValue.ERROR_310099);
		
		//拼装消息体http请求参数
		HttpEntity entity = null;
		HttpClient hc = null;
		try 
		{	
			Class<?> clazz = object.getClass();
			// Each declared field of the object becomes a form parameter named after the field,
			// with its value read through a public get-prefixed getter. A field without such a
			// getter makes getMethod throw, and the outer catch returns the sentinel.
			Field[] field = clazz.getDeclaredFields();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String fieldName = null;
			String capitalizedName= null;
			Method getter = null;
			for(int j = 0 ; j < field.length;j++)
			{
				//获取属性的名字
				fieldName = field[j].getName();
				// For example, field "userid" maps to getter "getUserid".
				capitalizedName = new StringBuilder().append(Character.toUpperCase(fieldName.charAt(0))).append(fieldName.substring(1)).toString();
		        getter = clazz.getMethod(new StringBuilder().append("get").append(capitalizedName).toString());
		        Object obj = getter.invoke(object);
		        // Null values are left out, so unset message fields are not sent.
		        if(obj != null)
		        {
		        	params.add(new BasicNameValuePair(fieldName, String.valueOf(obj)));
		        }
			}
			
			//参数进行封装
			HttpPost httppost = new HttpPost(url);
	        // The parameters are sent as a URL-encoded form in UTF-8.
	        HttpEntity paramEntity= new UrlEncodedFormEntity(params,"UTF-8");
	        httppost.setEntity(paramEntity);
	        
	      //新建HttpClient 
	        hc = new DefaultHttpClient();
	        
	        //设置HTTP请求超时时间
	        hc.getParams().setParameter("http.connection.timeout",StaticValue.CHECK_HTTP_REQUEST_TIMEOUT);
	        
	        //设置HTTP响应超时时间
	        hc.getParams().setParameter("http.socket.timeout",StaticValue.CHECK_HTTP_RESPONSE_TIMEOUT);
	        
	        //向网关发送消息
	        HttpResponse response = null;
	        
	        try 
	        {
	    		response = hc.execute(httppost);	
	        	//返回状态成功
	    		if((response != null) && (response.getStatusLine().getStatusCode() == 200)) 
	    		{
	    			entity = response.getEntity();
	    			// A body of zero length, or of unknown length (-1), is treated as empty and
	    			// gives "".
	    			if((entity != null) && (entity.getContentLength() > 0))
	    			{	    				
	    				//获取网关应答消息
	    				try 
	    				{
							// A failure while reading the body also gives "" rather than the
							// sentinel, so the caller sees an empty reply instead of a transport
							// failure.
							iMesageSendResult = EntityUtils.toString(entity);
						}
	    				catch (Exception e) 
	    				{
	    					iMesageSendResult = "";
						}
	    			}
	    			else
	    			{
	    				iMesageSendResult = "";
	    			}
	    		}
	    		else
	    		{
	    			iMesageSendResult = String.valueOf(StaticValue.ERROR_310099);
	    		}
	    	} 
	    	catch (Exception e) 
	    	{
	    		// Connection errors and timeouts from execute map to the sentinel.
	    		iMesageSendResult = String.valueOf(StaticValue.ERROR_310099);
	    	} 
			
		}
		catch (Exception e)
		{
			iMesageSendResult = String.valueOf(StaticValue.ERROR_310099);
		}
		finally
		{
			//无论如何必须关闭连接
			if(hc != null)
			{
				// A new client is created per call, so its connection manager is shut down whether
				// or not the request succeeded. A failure here is only logged and does not change
				// the result.
				try 
				{
					//关闭
					hc.getConnectionManager().shutdown();
				}
				catch (Exception e) 
				{
					Logger.getSingleton().error(e,"HTTP短连接，关闭连接失败！");
				}
			}
		}
		
		return iMesageSendResult;
	}

	/**
	 * 根据域名获取IP
	 * @param domain 域名
	 * @return ip 返回获取的IP
	 */
	private String getIpByDomain(String domain)
	{
		String ip = null;
		try
		{
			// Resolves the name through the system resolver and returns one address in textual
			// form.
			ip = InetAddress.getByName(domain).getHostAddress();
		}
		catch (Exception e) 
		{
			// A failed lookup is logged and reported as null, which checkAddress treats as no
			// resolved IP.
			ip = null;
			Logger.getSingleton().error(e,"通过域名获取IP失败,域名:"+domain);
		}
		return ip;
	}
}
