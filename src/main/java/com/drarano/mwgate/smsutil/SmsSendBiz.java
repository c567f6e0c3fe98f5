/*
 * Submits SMS to an HTTP SMS gateway and fetches uplink messages, status reports or balance from
 * it, either over pooled keep-alive connections (ConnObject values in a map keyed by ip:port) or
 * over short connections (a map of usable addresses). Each method finds an account and address
 * through ConnManager, fills the message password by encrypting the account password with the
 * message timestamp, maps sendType to a gateway method name appended to
 * ConfigManager.REQUEST_PATH, and posts. A response equal to the text of ERROR_310099 means the
 * transport failed. Success appends the gateway body to messageBuffer and returns 0; failure
 * returns an error code chosen by sendType. Only keep-alive sending retries, once, after
 * re-resolving the account's domain, and may rewrite addresses in ConfigManager.accountMap.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.EncryptUtil;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;

import java.util.Calendar;
import java.util.Map;

/**
 * 提供短信发送服务
 */
public class SmsSendBiz {
	/**
	 * 使用长连接 发送短信
	 * @param sendType 消息发送类型，为1时表单条发送、为2时为批量发送、为3时为群发
	 * @param message 发送消息体，输入实体
	 * @param messageBuffer 提交到短信网关后返回的结果输出实体
	 * @param connMap 账号连接管理有效对象Map
	 * @return 错误码为0时表示短信提交成功，非0表示失败，返回错误码
	 */
	public int sendSmsByKeepAlive(int sendType,Message message,StringBuffer messageBuffer,Map<String,ConnObject> connMap)
    {
		// Starts as the single-send code so that an exception thrown before sendType is examined
		// still returns a failure code.
		int failCode=StaticValue.ERROR_310001;
		//长连接发送时使用的相关初始化变量
		ConnObject connObject=null;
		try
    	{
    		ConnManager connManager=new ConnManager();

    		//校验账号是否传递，如果没传递，说明使用系统分配的账号
    		if(message.getUserid()!=null&&message.getUserid().trim().length()>0)
        	{
    			 //校验userid
    			 if(!ValidateParamTool.validateUserId(message.getUserid()))
    			 {
    				 return StaticValue.ERROR_300001;
    			 }
    			// Normalized only after validation, so the connection lookup and later accountMap
    			// lookups use the trimmed upper-case id, e.g. " ab12 " becomes "AB12".
    			message.setUserid(message.getUserid().trim().toUpperCase());
    			//查找账号关联的长连接，确定ip和端口
    			Account account =new Account();

    			// The fresh Account is handed to the lookup and is then read for its userid and
    			// password, so the lookup must run before encryption.
    			connObject=connManager.getConnByUserID(account,message.getUserid(),connMap);
    			if(connObject==null)
    			{
    				Logger.getSingleton().info("账号不存在或者账号不可用,错误码:"+StaticValue.ERROR_310008+",账号:"+message.getUserid());
    	    		return StaticValue.ERROR_310008;
    			}
    			//对密码进行加密操作
    			EncryptUtil encryptUtil=new EncryptUtil();
            	String encryptPwd=encryptUtil.encryptPwd(account.getUserid(), account.getPassword(),message.getTimestamp());
            	// An empty encrypted password is rejected here; the system-account branch below
            	// checks only for null.
            	if(encryptPwd==null||encryptPwd.length()<1)
    			{
            		return StaticValue.ERROR_300010;
    			}
            	message.setPwd(encryptPwd);
        	}
    		else
        	{
    			//使用系统分配的连接
    			Account account =new Account();
        		connObject=connManager.getConnByPriority(connMap, account);
    			if(connObject==null)
    			{
    				Logger.getSingleton().info("无可用的账号,错误码:"+StaticValue.ERROR_310009);
    	    		return StaticValue.ERROR_310009;
    			}

    			// The message takes the system account's id, which the retry path later uses as
    			// the key into ConfigManager.accountMap.
    			message.setUserid(account.getUserid());

    			//对密码进行加密操作
    			EncryptUtil encryptUtil=new EncryptUtil();
    			String encryptPwd=encryptUtil.encryptPwd(account.getUserid(), account.getPassword(),message.getTimestamp());
            	if(encryptPwd==null)
    			{
            		return StaticValue.ERROR_300010;
    			}
            	message.setPwd(encryptPwd);
        	}

    		String requestHost="http://"+connObject.getIpAndPort();

    		String response=null;
    		// sendType is checked only after the account lookup and password encryption, so an
    		// invalid type still leaves userid and pwd rewritten on the message before
    		// ERROR_300018 is returned.
    		String methodName="";

    		//消息类型
    		if(sendType == 1)
    		{
    			methodName="single_send";
		    	failCode=StaticValue.ERROR_310001;
    		}
    		else if(sendType == 2)
    		{
    			methodName="batch_send";
		    	failCode=StaticValue.ERROR_310002;
    		}
    		else if(sendType == 3)
    		{
    			methodName="multi_send";
		    	failCode=StaticValue.ERROR_310003;
    		}
    		else
    		{
    			Logger.getSingleton().info("发送类型不合法,错误码:"+StaticValue.ERROR_300018+",发送类型:"+sendType);
    			return StaticValue.ERROR_300018;
    		}

    		HttpPostBiz httpPostBiz=new HttpPostBiz();
    		response=httpPostBiz.executeKeepAliveNotUrlEncodePost(message, requestHost+ConfigManager.REQUEST_PATH+methodName, connObject);
    		// The transport failure is signalled in-band as a string; any other response,
    		// including an empty one, counts as a successful submit.
    		if(String.valueOf(StaticValue.ERROR_310099).equals(response))
    		{
    			//错误处理，目前如果connObject中ipAndPort中ip点分十进制和masterDomainAndPort的域名不对应，或者ipAndPort中ip点分十进制和ipAndDomainBakMap中找到的ip点分十进制不对应
    			//表明域名变化了
    			String oldIpAndPort=connObject.getIpAndPort();

    			//isMasterIpAndPort为true标记oldIp为主域名对应的ip地址
    			Account account =ConfigManager.accountMap.get(message.getUserid());
    			String domainAndPort=null;
    			boolean isMasterIpAndPort=false;
    			// Works out whether the failed address is the account's master address, whose
    			// domain is masterDomainAndPort, or a backup address, whose domain comes from
    			// IpAndDomainBakMap.
    			if(account.getIpAndPort().equals(oldIpAndPort))
    			{
    				isMasterIpAndPort=true;
    				domainAndPort=account.getMasterDomainAndPort();
    			}
    			else
    			{
    				domainAndPort=account.getIpAndDomainBakMap().get(oldIpAndPort);
    			}
    			String ip=null;
    			if(domainAndPort!=null&&!"".equals(domainAndPort.trim()))
    			{
    				// Only the host part of "domain:port" is resolved; the port is reused from the
    				// old address.
    				ip=connManager.getIpByDomain(domainAndPort.split(":")[0]);
    			}

    			boolean isNewIpSend=false;
    			String newIpAndPort=null;
    			// If resolution gives nothing or the same ip, the existing address is reconnected;
    			// otherwise a connection is opened at the new ip with the old port, e.g. old "A:P"
    			// with new ip "B" gives "B:P".
    			if(ip==null||"".equals(ip.trim())||ip.equals(oldIpAndPort.split(":")[0]))
    			{
    				//域名不变的连接重连
    				connObject=connManager.reconnection(connObject,connMap);
    			}
    			else
    			{
    				newIpAndPort=ip+":"+oldIpAndPort.split(":")[1];
    				connObject=connManager.newconnection(connObject, connMap,newIpAndPort);

    				isNewIpSend=true;
    			}

    			// A single retry, addressed from connObject, which may now point at the new ip.
    			response=httpPostBiz.executeKeepAliveNotUrlEncodePost(message, "http://"+connObject.getIpAndPort()+ConfigManager.REQUEST_PATH+methodName, connObject);
    			if(String.valueOf(StaticValue.ERROR_310099).equals(response))
    			{
    				//失败处理
        			connManager.handleLongConnFail(connObject,message.getUserid(),oldIpAndPort,connMap);
        			// A second transport failure is handed to handleLongConnFail together with the
        			// address that failed first, and the sendType-specific code is returned.
        			return failCode;
    			}
    			else
    			{
    				// Only a successful send through a new ip updates the configuration. The
    				// master entry has its ipAndPort replaced. A backup entry is re-keyed in
    				// IpAndDomainBakMap and swapped in the IpAndPortBak collection, so later
    				// lookups see the new address.
    				if(isNewIpSend)
    				{
    					//更新配置内存域名对应的取值
    					if(isMasterIpAndPort)
        				{
    						ConfigManager.accountMap.get(account.getUserid()).setIpAndPort(newIpAndPort);
        				}
        				else
        				{
        					ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().remove(oldIpAndPort);
        					ConfigManager.accountMap.get(account.getUserid()).getIpAndDomainBakMap().put(newIpAndPort, domainAndPort);

        					ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().remove(oldIpAndPort);
        					ConfigManager.accountMap.get(account.getUserid()).getIpAndPortBak().add(newIpAndPort);
        				}
    				}
    			}
    		}

			//置发送时间
			connObject.setLastSendTime(Calendar.getInstance().getTimeInMillis());
			// Re-stored under the connection's current address, which after a new connection
			// differs from the key it was taken from.
			connMap.put(connObject.getIpAndPort(), connObject);

    		// Appended rather than replaced, so any text already in the caller's buffer stays in
    		// front of the response.
    		messageBuffer.append(response);

    		return 0;
    	}
    	catch(Exception e)
    	{
    		Logger.getSingleton().error(e,"长连接发送方法出现失败！");
    		// Returns the code matching the sendType already mapped, or ERROR_310001 if the
    		// exception came earlier.
    		return failCode;
    	}
    }


	/**
	 * 使用短连接 发送短信
	 * @param sendType 消息发送类型，为1时表单条发送、为2时为批量发送、为3时为群发
	 * @param message 发送消息体，输入实体
	 * @param messageBuffer 提交到短信网关后返回的结果输出实体
	 * @param availIpMap 账号连接管理有效地址Map
	 * @return 错误码为0时表示短信提交成功，非0表示失败，返回错误码
	 */
	public int sendSmsByNotKeepAlive(int sendType, Message message, StringBuffer messageBuffer,Map<String,String> availIpMap)
    {
		int failCode = StaticValue.ERROR_310001;

		//短连接发送时使用的相关初始化变量
    	String availableAddress=null;

    	try
		{
			ConnManager connManager=new ConnManager();
			//校验账号是否传递，如果没传递，说明使用系统分配的账号
			if(message.getUserid()!=null&&!"".equals(message.getUserid()))
        	{
				//校验userid
    			 if(!ValidateParamTool.validateUserId(message.getUserid()))
    			 {
    				 return StaticValue.ERROR_300001;
    			 }
				message.setUserid(message.getUserid().trim().toUpperCase());
				Account account =new Account();
				availableAddress=connManager.getAddressByUserID(account,message.getUserid(),availIpMap);
    			if(availableAddress==null)
    			{
    				Logger.getSingleton().info("账号不存在或者账号不可用,错误码:"+StaticValue.ERROR_310008+",账号:"+message.getUserid());
    	    		return StaticValue.ERROR_310008;
    			}
    			//对密码进行加密操作
    			EncryptUtil encryptUtil=new EncryptUtil();
            	String encryptPwd=encryptUtil.encryptPwd(account.getUserid(), account.getPassword(),message.getTimestamp());
            	if(encryptPwd==null||encryptPwd.length()<1)
    			{
            		return StaticValue.ERROR_300010;
    			}
            	message.setPwd(encryptPwd);
        	}
			else
        	{
				//使用系统分配的连接
				Account account =new Account();
				// The same fresh-Account pattern as above, with the address chosen by priority
				// from availIpMap.
				availableAddress=connManager.getAccountByPriority(account, availIpMap);
    			if(availableAddress==null)
    			{
    				Logger.getSingleton().info("无可用的账号,错误码:"+StaticValue.ERROR_310009);
    	    		return StaticValue.ERROR_310009;
    			}
				message.setUserid(account.getUserid());
				//对密码进行加密操作
				EncryptUtil encryptUtil=new EncryptUtil();
				String encryptPwd=encryptUtil.encryptPwd(account.getUserid(), account.getPassword(),message.getTimestamp());
				// The encrypted password is set with no null or empty check on this path.
				message.setPwd(encryptPwd);
        	}
			String requestHost="http://"+availableAddress;

    		String response=null;
    		String methodName="";

    		//消息类型
    		if(sendType == 1)
    		{
    			methodName="single_send";
		    	failCode=StaticValue.ERROR_310001;
    		}
    		else if(sendType == 2)
    		{
    			methodName="batch_send";
		    	failCode=StaticValue.ERROR_310002;
    		}
    		else if(sendType == 3)
    		{
    			methodName="multi_send";
		    	failCode=StaticValue.ERROR_310003;
    		}
    		else
    		{
    			Logger.getSingleton().info("发送类型不合法,错误码:"+StaticValue.ERROR_300018+",发送类型:"+sendType);
    			return StaticValue.ERROR_300018;
    		}

    		HttpPostBiz httpPostBiz=new HttpPostBiz();
    		// Short connections get one attempt and no domain re-resolution.
    		response=httpPostBiz.executeNotKeepAliveNotUrlEncodePost(message, requestHost+ConfigManager.REQUEST_PATH+methodName);
    		if(String.valueOf(StaticValue.ERROR_310099).equals(response))
    		{
    			//失败处理

    			connManager.handleShortConnFail(message.getUserid(), availableAddress, availIpMap);
    			// handleShortConnFail receives the failed address and the address map before the
    			// failure code is returned.
    			return failCode;
    		}
    		messageBuffer.append(response);
    		return 0;
    	}
    	catch(Exception e)
    	{
    		Logger.getSingleton().error(e,"短连接发送方法出现失败！");
    		return failCode;
    	}
    }


	/**
	 * 使用长连接 获取上行、状态报告或余额
	 * @param sendType 为4时：获取上行信息
	 *                   为5时：获取状态报告信息
	 *                   为6时：获取余额
	 * @param message 请求消息体，输入实体
	 * @param messageBuffer 网关返回的结果输出实体
	 * @param connMap 账号连接管理有效对象Map
	 * @return 0表示成功，非0为错误码
	 */
	public int getMoRptFeeByKeepAlive(int sendType, Message message, StringBuffer messageBuffer,Map<String,ConnObject> connMap)
	{
		// The query methods default to the uplink failure code until sendType picks another.
		int failCode = StaticValue.ERROR_310004;
		
		try
    	{
			ConnManager connManager=new ConnManager();
			Account account =new Account();
			
			// There is no priority fallback here, so the message must already carry a userid. The
			// id is also used as given, without validation or upper-casing.
			ConnObject connObject=connManager.getConnByUserID(account,message.getUserid(),connMap);
			if(connObject==null)
			{
				Logger.getSingleton().info("账号不存在或者账号不可用,错误码:"+StaticValue.ERROR_310008+",账号:"+message.getUserid());
	    		return StaticValue.ERROR_310008;
			}
			EncryptUtil encryptUtil=new EncryptUtil();
        	String encryptPwd=encryptUtil.encryptPwd(account.getUserid(), account.getPassword(),message.getTimestamp());
        	// The encrypted password is set without any check.
        	message.setPwd(encryptPwd);
    		String requestHost="http://"+connObject.getIpAndPort();
			
    		String response=null;
    		String methodName="";
    		//消息类型
    		if(sendType == 4)
    		{
    			methodName="get_mo";
			    
    			failCode=StaticValue.ERROR_310004;
    		}
    		else if(sendType == 5)
    		{
    			methodName="get_rpt";
			    
    			failCode=StaticValue.ERROR_310005;
    		}
    		else if(sendType == 6)
    		{
    			methodName="get_balance";
			    
    			failCode=StaticValue.ERROR_310006;
    		}
    		else
    		{
    			Logger.getSingleton().info("发送类型不合法,错误码:"+StaticValue.ERROR_300018+",发送类型:"+sendType);
    			return StaticValue.ERROR_300018;
    		}
    		HttpPostBiz httpPostBiz=new HttpPostBiz();
    		// Uses executeKeepAlivePost rather than the NotUrlEncode variant that the send methods
    		// use.
    		response=httpPostBiz.executeKeepAlivePost(message, requestHost+ConfigManager.REQUEST_PATH+methodName, connObject);
    		if(String.valueOf(StaticValue.ERROR_310099).equals(response))
    		{
    			//失败处理
    			connManager.handleLongConnFail(connObject,message.getUserid(),connObject.getIpAndPort(), connMap);
    			return failCode;
    		}
    		
    		//置发送时间
			connObject.setLastSendTime(Calendar.getInstance().getTimeInMillis());
			// The last-send time is stamped and the entry is re-stored under the same key it was
			// looked up by.
			connMap.put(connObject.getIpAndPort(), connObject);
			
			messageBuffer.append(response);
	        return 0;
    	}
    	catch(Exception e)
    	{
    		Logger.getSingleton().error(e,"长连接获取上行、状态报告、余额方法出现失败！");
    		return failCode;
    	}
	}
	
	
	/**
	 * 使用短连接 获取上行、状态报告或余额
	 * @param sendType 为4时：获取上行信息
	 *                   为5时：获取状态报告信息
	 *                   为6时：获取余额
	 * @param message 请求消息体，输入实体
	 * @param messageBuffer 网关返回的结果输出实体
	 * @param availIpMap 账号连接管理有效地址Map
	 * @return 0表示成功，非0为错误码
	 */
	public int getMoRptFeeByNotKeepAlive(int sendType, Message message, StringBuffer messageBuffer,Map<String,String> availIpMap)
    {
		int failCode = StaticValue.ERROR_310004;
		
		String availableAddress=null;
		
    	try
		{
    		ConnManager connManager=new ConnManager();
    		Account account =new Account();
			// The same lookup as in the short send path, but with no userid validation or
			// normalization first.
			availableAddress=connManager.getAddressByUserID(account,message.getUserid(),availIpMap);
			if(availableAddress==null)
			{
				Logger.getSingleton().info("账号不存在或者账号不可用,错误码:"+StaticValue.ERROR_310008+",账号:"+message.getUserid());
	    		return StaticValue.ERROR_310008;
			}
			//对密码进行加密操作
			EncryptUtil encryptUtil=new EncryptUtil();
        	String encryptPwd=encryptUtil.encryptPwd(account.getUserid(), account.getPassword(),message.getTimestamp());
        	message.setPwd(encryptPwd);
			
			String requestHost="http://"+availableAddress;
			
    		String response=null;
    		String methodName="";
    		//消息类型
    		if(sendType == 4)
    		{
    			methodName="get_mo";
			    
    			failCode=StaticValue.ERROR_310004;
    		}
    		else if(sendType == 5)
    		{
    			methodName="get_rpt";
			    
    			failCode=StaticValue.ERROR_310005;
    		}
    		else if(sendType == 6)
    		{
    			methodName="get_balance";
			    
    			failCode=StaticValue.ERROR_310006;
    		}
    		else
    		{
    			Logger.getSingleton().info("发送类型不合法,错误码:"+StaticValue.ERROR_300018+",发送类型:"+sendType);
    			return StaticValue.ERROR_300018;
    		}
    		HttpPostBiz httpPostBiz=new HttpPostBiz();
    		// One short-connection post; the address is taken from availIpMap.
    		response=httpPostBiz.executeNotKeepAlivePost(message, requestHost+ConfigManager.REQUEST_PATH+methodName);
    		
    		if(String.valueOf(StaticValue.ERROR_310099).equals(response))
    		{
    			//失败处理
    			connManager.handleShortConnFail(message.getUserid(), availableAddress, availIpMap);
    			// handleShortConnFail receives the failed address and the map, then the
    			// query-specific failure code is returned.
    			return failCode;
    		}
    		messageBuffer.append(response);
	        return 0;
    	}
    	catch(Exception e)
    	{
    		Logger.getSingleton().error(e,"短连接获取上行、状态报告、余额方法出现失败！");
    		// Exceptions are logged and mapped to the failure code chosen by sendType, or
    		// ERROR_310004 if the exception came before that.
    		return failCode;
    	}
    }
}
