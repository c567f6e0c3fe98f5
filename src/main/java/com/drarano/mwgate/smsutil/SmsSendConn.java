/*
 * Wraps an SMS gateway client with six public calls: single send, same-content batch send,
 * personalised multi-send, balance, uplink (MO) messages, status reports and remaining quota. Each
 * call validates its arguments, builds a Message stamped with the current time, and passes it to
 * SmsSendBiz with a request-kind number. The constructor fixes whether that goes through the
 * keep-alive method with connMap or the per-request method with availIpMap. SmsSendBiz writes the
 * JSON reply into a StringBuffer, which is parsed into the caller's output buffer or list, or into
 * the return value; an int code is returned, with 0 meaning success. Both maps are held for the
 * object's lifetime and reused by every call.
 */
package com.drarano.mwgate.smsutil;

import com.google.gson.Gson;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.NearMO;
import com.drarano.mwgate.common.NearRPT;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.Remains;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SmsSendConn
{
	/**
	 * Formats as month, day, hour, minute, second; 15 March 14:25:30 becomes "0315142530". Each
	 * thread calling this object gets its own instance, since SimpleDateFormat is not thread-safe.
	 */
	private ThreadLocal<SimpleDateFormat>	sdf		= ThreadLocal.withInitial(() -> new SimpleDateFormat("MMddHHmmss"));
	/**
	 * Fixed by the constructor; for every call it decides whether SmsSendBiz receives connMap
	 * (keep-alive method) or availIpMap (per-request method).
	 */
	private boolean				isKeepAlive		= true;
	/**
	 * Passed to SmsSendBiz on every keep-alive call and kept between calls, so whatever SmsSendBiz
	 * stores there carries over; a ConcurrentHashMap, so it can be shared by threads calling this
	 * object at the same time.
	 */
	private Map<String, ConnObject>		connMap			= new ConcurrentHashMap<String, ConnObject>();
	/**
	 * Passed to SmsSendBiz on every per-request call and kept between calls, in the same way
	 * connMap is used in keep-alive mode.
	 */
	private Map<String, String> availIpMap    = new ConcurrentHashMap<String, String>();
	/**
	 * One Gson instance is reused to serialise MultiMt lists and to map MO and report replies.
	 */
	private Gson gson=new Gson();

	/**
	 * 短信接口封装类
	 * @param isKeepAlive 是否为长连接
	 */
	public SmsSendConn(boolean isKeepAlive)
	{
		this.isKeepAlive = isKeepAlive;
	}

	/**
	 * 单发短信接口
	 * @param message 对象
	 * @param returnValue 返回值，内容是手机号码、客户自定义id、短信ID
	 * @return 错误码(0表示成功)
	 */
	public int singleSend(Message message, StringBuffer returnValue)
	{
		// Stays at 310001 until a reply's result field is parsed; the catch block relies on this
		// to tell a parse failure after a successful send apart from other failures.
		int returnInt = StaticValue.ERROR_310001;//默认失败状态
		// Holds SmsSendBiz's status; only 0 counts as sent.
		int sendSuccess = StaticValue.ERROR_310001;
		try
		{
			if (message == null)
			{
				Logger.getSingleton().info("验证message不合法,错误码:" + (StaticValue.ERROR_300015)+",message为空。");
				return StaticValue.ERROR_300015;
			}
			// returnValue is an output buffer: it must be non-null and empty, because the method
			// only appends to it and the caller reads the whole buffer as the result.
			if (null == returnValue || returnValue.length() > 0)
			{
			    String returnValueStr="";
			    if(returnValue==null)
				{
				    returnValueStr="returnValue为空。";
				}
				else{
				    returnValueStr="returnValue:"+returnValue.toString();
				}
				Logger.getSingleton().info("returnValue参数不合法,错误码:" + (StaticValue.ERROR_300016) + ","+returnValueStr);
				return StaticValue.ERROR_300016;
			}

			if (!ValidateParamTool.validateMobile(message.getMobile()))//手机号码合法性校验
			{
				return StaticValue.ERROR_300006;
			}
			if (!ValidateParamTool.validateMessage(message.getContent()))//内容合法性校验
			{
				return StaticValue.ERROR_300007;
			}
			// Runs after the content check, so validation sees the raw text; trailing ASCII and
			// full-width spaces are stripped, and the rest is URL-encoded as GBK, replacing the
			// content on the caller's Message in place, e.g. "hi  " is sent as "hi".
			message.setContent(URLEncoder.encode((message.getContent().replaceAll("[　 ]+$", "")), "GBK"));
			String timestamp = sdf.get().format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			if (!ValidateParamTool.validateSubPort(message.getExno()))//短信子号码验证
			{
				return StaticValue.ERROR_300008;
			}
			if (!ValidateParamTool.validateCustId(message.getCustid()))//客户自定义id验证
			{
				return StaticValue.ERROR_300009;
			}
			if (!ValidateParamTool.validateSvrType(message.getSvrtype()))//业务类型验证
			{
				return StaticValue.ERROR_300011;
			}
			if (!ValidateParamTool.validateExData(message.getExdata()))//扩展字段
			{
				return StaticValue.ERROR_300012;
			}
			String response = null;
			StringBuffer messageBuffer = new StringBuffer("");
			SmsSendBiz smsSendBiz = new SmsSendBiz();

			// Request kind 1 is the single send; the reply JSON is written into messageBuffer.
			if (isKeepAlive)
			{
				sendSuccess = smsSendBiz.sendSmsByKeepAlive(1, message, messageBuffer, connMap);
			}
			else
			{
				sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(1, message, messageBuffer,availIpMap);
			}
			// A non-zero status from SmsSendBiz is returned unchanged as the error code, and
			// returnValue stays empty.
			if (sendSuccess != 0)
			{
				return sendSuccess;
			}
			else
			{
				response = messageBuffer.toString();
				Long rMsgid = null;
				String rCustid = "";
				// Expects JSON with result, plus msgid and custid when result is 0; msgid is cast
				// to Long because json-simple parses integer numbers as Long. For example,
				// {"result":0,"msgid":9001,"custid":"a1"} for mobile M yields "M,a1,9001".
				if (response != null&&!"".equals(response.trim()))
				{
					JSONObject parseObject = (JSONObject) JSONValue.parse(response);
					// A non-zero result from the gateway becomes the return value, and nothing is
					// appended.
					returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));
					if (returnInt == 0)
					{
						rMsgid = (Long) parseObject.get("msgid");
						rCustid = (String) parseObject.get("custid");
						returnValue.append(message.getMobile() + "," + rCustid + "," + rMsgid);
					}
				}
				else
				{
					// An empty reply after a successful send counts as success, with returnValue
					// left empty.
					returnInt = 0;
				}
			}
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "单条发送接口失败！");
			// If the send returned 0 but parsing the reply threw, the message counts as sent and 0
			// is returned. An exception before the send leaves 310001.
			if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310001)
			{
				returnInt = 0;
			}
		}
		return returnInt;

	}

	/**
	 * 相同内容群发短信接口
	 * @param message 对象
	 * @param returnValue 返回值，内容是第一个手机号码、客户自定义id、短信ID
	 * @return 错误码(0表示成功)
	 */
	public int batchSend(Message message, StringBuffer returnValue)
	{
		int returnInt = StaticValue.ERROR_310002;//默认失败状态
		int sendSuccess = StaticValue.ERROR_310002;
		try
		{
			if (message == null)
			{
				Logger.getSingleton().info("验证message不合法,错误码:" + (StaticValue.ERROR_300015)+",message为空。");
				return StaticValue.ERROR_300015;
			}
			if (null == returnValue || returnValue.length() > 0)
			{
			    String returnValueStr="";
				if(returnValue==null)
				{
				    returnValueStr="returnValue为空。";
				}
				else
				{
				    returnValueStr="returnValue:"+returnValue.toString();
				}
				Logger.getSingleton().info("returnValue参数不合法,错误码:"+(StaticValue.ERROR_300016)+","+returnValueStr);
				return StaticValue.ERROR_300016;
			}

			// validateMobiles checks the comma-separated number list used by the same-content
			// send.
			if (!ValidateParamTool.validateMobiles(message.getMobile()))//手机号码合法性校验
			{
				return StaticValue.ERROR_300006;
			}
			if (!ValidateParamTool.validateMessage(message.getContent()))//内容验证
			{
				return StaticValue.ERROR_300007;
			}
			String timestamp = sdf.get().format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			message.setContent(URLEncoder.encode((message.getContent().replaceAll("[　 ]+$", "")), "GBK"));
			if (!ValidateParamTool.validateSubPort(message.getExno()))//短信子号码验证
			{
				return StaticValue.ERROR_300008;
			}
			if (!ValidateParamTool.validateCustId(message.getCustid()))//客户自定义id验证
			{
				return StaticValue.ERROR_300009;
			}
			if (!ValidateParamTool.validateSvrType(message.getSvrtype()))//业务类型验证
			{
				return StaticValue.ERROR_300011;
			}
			if (!ValidateParamTool.validateExData(message.getExdata()))//扩展字段
			{
				return StaticValue.ERROR_300012;
			}

			String response = null;
			StringBuffer messageBuffer = new StringBuffer("");
			SmsSendBiz smsSendBiz = new SmsSendBiz();

			if (isKeepAlive)
			{
				// Request kind 2 marks a same-content batch.
				sendSuccess = smsSendBiz.sendSmsByKeepAlive(2, message, messageBuffer, connMap);

			}
			else
			{
				sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(2, message, messageBuffer,availIpMap);
			}
			if (sendSuccess != 0)
			{
				return sendSuccess;
			}
			else
			{
				response = messageBuffer.toString();
				Long rMsgid = null;
				String rCustid = "";
				if (response != null&&!"".equals(response.trim()))
				{
					JSONObject parseObject = (JSONObject) JSONValue.parse(response);
					returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));
					if (returnInt == 0)
					{
						rMsgid = (Long) parseObject.get("msgid");
						rCustid = (String) parseObject.get("custid");
						// Only the first number of the list is reported, e.g. mobiles "A,B,C" give
						// "A,custid,msgid".
						returnValue.append(message.getMobile().split(",")[0] + "," + rCustid + "," + rMsgid);
					}
				}
				else
				{
					returnInt = 0;
				}
			}
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "相同内容群发接口失败！");
			// Same rule as in singleSend: after a successful send, a parse failure still returns
			// 0.
			if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310002)
			{
				returnInt = 0;
			}
		}
		return returnInt;
	}

	/**
	 * 个性化群发短信接口
	 * @param userid 用户名
	 * @param packid 包ID
	 * @param multiMtList 个性化短信集合
	 * @param returnValue 返回值，内容是第一个手机号码、客户自定义id、短信ID
	 * @return 错误码(0表示成功)
	 */
	public int multiSend(String userid, Long packid, List<MultiMt> multiMtList, StringBuffer returnValue)
	{
		int returnInt = StaticValue.ERROR_310003;//默认失败状态
		int sendSuccess = StaticValue.ERROR_310003;
		try
		{
		    // The whole body requires a non-null, empty returnValue; the final else branch logs
		    // and returns 300016.
		    if(returnValue!=null&&returnValue.length()<=0)
			{
		        Message message = new Message();
		        String timestamp = sdf.get().format(Calendar.getInstance().getTime());
		        message.setTimestamp(timestamp);
		        message.setUserid(userid);
		        message.setPackid(packid);
		        // Accepts 1 to 100 entries; a null list, an empty list or one with 101 or more
		        // entries goes to the 300014 branch.
		        if (null != multiMtList && multiMtList.size() > 0&&multiMtList.size()<101)
		        {
		            // Checks run entry by entry and return at the first failure. Entries before
		            // the failing one already have their content replaced by the GBK-encoded form
		            // in the caller's list.
		            for(int j=0;j<multiMtList.size();j++)
		            {
		                MultiMt multiMt=multiMtList.get(j);
		                if (!ValidateParamTool.validateMobile(multiMt.getMobile()))//手机号码合法性校验
		                {
		                    return StaticValue.ERROR_300006;
		                }
		                if (!ValidateParamTool.validateMessage(multiMt.getContent()))//内容合法性校验
		                {
		                    return StaticValue.ERROR_300007;
		                }
		                multiMt.setContent(URLEncoder.encode(multiMt.getContent().replaceAll("[　 ]+$", ""), "GBK"));
		                if (!ValidateParamTool.validateSvrType(multiMt.getSvrtype()))//业务类型验证
		                {
		                    return StaticValue.ERROR_300011;
		                }
		                if (!ValidateParamTool.validateSubPort(multiMt.getExno()))//短信子号码验证
		                {
		                    return StaticValue.ERROR_300008;
		                }
		                if (!ValidateParamTool.validateCustId(multiMt.getCustid()))//客户自定义id验证
		                {
		                    return StaticValue.ERROR_300009;
		                }
		                if (!ValidateParamTool.validateExData(multiMt.getExdata()))//扩展字段
		                {
		                    return StaticValue.ERROR_300012;
		                }
		            }
		            // The whole list, with encoded contents, is serialised by Gson into one JSON
		            // string carried on the Message.
		            String multimt=gson.toJson(multiMtList);
		            
		            message.setMultimt(multimt);
		            
		            String response = null;
		            StringBuffer messageBuffer = new StringBuffer("");
		            SmsSendBiz smsSendBiz = new SmsSendBiz();
		            if (isKeepAlive)
		            {
		                // Request kind 3 marks the personalised send.
		                sendSuccess = smsSendBiz.sendSmsByKeepAlive(3, message, messageBuffer, connMap);
		            }
		            else
		            {
		                sendSuccess = smsSendBiz.sendSmsByNotKeepAlive(3, message, messageBuffer,availIpMap);
		            }
		            if (sendSuccess != 0)
		            {
		                return sendSuccess;
		            }
		            else
		            {
		                response = messageBuffer.toString();
		                Long rMsgid = null;
		                String rCustid = "";
		                if (response != null&&!"".equals(response.trim()))
		                {
		                    JSONObject parseObject = (JSONObject) JSONValue.parse(response);
		                    returnInt = Integer.parseInt(String.valueOf(parseObject.get("result")));
		                    if (returnInt == 0)
		                    {
		                        rMsgid = (Long) parseObject.get("msgid");
		                        rCustid = (String) parseObject.get("custid");
		                        // The first entry's mobile is reported alongside the custid and
		                        // msgid from the reply.
		                        returnValue.append(multiMtList.get(0).getMobile() + "," + rCustid + "," + rMsgid);
		                    }
		                    
		                }
		                else
		                {
		                    returnInt = 0;
		                }
		            }
		            
		        }else{
		            String sizeStr="";
		            if(multiMtList==null){
		                sizeStr="multiMtList为空";
		            }
		            else{
		                sizeStr="multiMtList集合对象个数:"+multiMtList.size();
		            }
		            Logger.getSingleton().info("个性化群发手机号码个数不合法,错误码:"+(StaticValue.ERROR_300014)+","+sizeStr);
		            return StaticValue.ERROR_300014;
		        }
			}
		    else
		    {
		        String returnValueStr="";
		        if(returnValue==null)
		        {
		            returnValueStr="returnValue为空。";
		        }
		        else{
		            returnValueStr="returnValue:"+returnValue.toString();
		        }
		        Logger.getSingleton().info("returnValue参数不合法,错误码:"+(StaticValue.ERROR_300016)+","+returnValueStr);
		        return StaticValue.ERROR_300016;
		    }
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "个性化群发接口失败！");
			// Same rule as in singleSend: after a successful send, a parse failure still returns
			// 0.
			if (sendSuccess == 0 && returnInt == StaticValue.ERROR_310003)
			{
				returnInt = 0;
			}
		}
		return returnInt;
	}


	/**
	 * 查询余额接口
	 * @param userid 用户名
	 * @return 成功时为余额，否则为错误码
	 */
	public int getBalance(String userid)
	{

		// One int carries either the balance, on a result-0 reply, or an error code. An empty
		// reply after a successful call leaves 310006.
		int resultBalance=StaticValue.ERROR_310006;
		try
		{
			Message message = new Message();
			String timestamp = sdf.get().format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			if (!ValidateParamTool.validateUserId(userid))//验证用户名的合法性
			{
				return StaticValue.ERROR_300001;
			}
			// The user id is trimmed and upper-cased after validation, so " ab1 " is sent as
			// "AB1".
			userid = userid.trim().toUpperCase();
			message.setUserid(userid);
			String response = null;
			StringBuffer messageBuffer = new StringBuffer("");
			 
			int getSuccess = StaticValue.ERROR_310006;
			SmsSendBiz smsSendBiz = new SmsSendBiz();
			if (isKeepAlive)
			{
				// Request kind 6 is the fee query, also used by getRemains. It goes through the
				// MO, report and fee methods of SmsSendBiz, not the send methods.
				getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(6, message, messageBuffer, connMap);
			}
			else
			{
				getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(6, message, messageBuffer,availIpMap);
			}
			if (getSuccess != 0)
			{
				return getSuccess;
			}
			else
			{
				response = messageBuffer.toString();
				if (response != null&&!"".equals(response.trim()))
				{
					JSONObject parseObject = (JSONObject) JSONValue.parse(response);
					int result = Integer.parseInt(String.valueOf(parseObject.get("result")));
					// A non-zero result from the reply is returned as the value instead of a
					// balance.
					if (result == 0)
					{
						resultBalance = Integer.parseInt(String.valueOf(parseObject.get("balance")));
					}
					else
					{
						resultBalance = result;
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "查询余额接口失败！");
			// Any exception, including a missing or non-numeric balance field, gives 310006.
			resultBalance = StaticValue.ERROR_310006;
		}


		return resultBalance;
	}

	/**
	 * 获取上行
	 * @param userid 用户名
	 * @param retsize 返回条数
	 * @param mos  空集合对象
	 * @return 数字是错误码，0表示成功。
	 */
	public int getMo(String userid, int retsize, List<MO> mos)
	{
		try
		{
		    // mos is the output list and must be non-null and empty, otherwise 300019 is returned.
		    if(mos==null||mos.size()>0){
		        String mosStr="";
		        if(mos==null){
		            mosStr="mos参数为空";
		        }
		        else{
		            mosStr="mos参数大小为"+mos.size();
		        }
		        Logger.getSingleton().info("上行mos参数不合法,错误码:"+(StaticValue.ERROR_300019)+","+mosStr);
		        return StaticValue.ERROR_300019;
		    }
			if (!ValidateParamTool.validateUserId(userid))//验证用户名的合法性
			{
				return StaticValue.ERROR_300001;
			}
			Message message = new Message();
			String timestamp = sdf.get().format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			userid = userid.trim().toUpperCase();
			message.setUserid(userid);
			// retsize is put on the request as given.
			message.setRetsize(retsize);
			String response = null;
			StringBuffer messageBuffer = new StringBuffer("");
			int getSuccess = StaticValue.ERROR_310006;
			SmsSendBiz smsSendBiz = new SmsSendBiz();
			if (isKeepAlive)
			{
				// Request kind 4 fetches uplink messages.
				getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(4, message, messageBuffer, connMap);
			}
			else
			{
				getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(4, message, messageBuffer, availIpMap);
			}
			if (getSuccess != 0)
			{
				return getSuccess;
			}
			else
			{
				response = messageBuffer.toString();
				if (response != null&&!"".equals(response.trim()))
				{
					// Gson maps the reply onto NearMO. On result 0 its mos list is appended to the
					// caller's list; otherwise that result is returned.
					NearMO nearMO = gson.fromJson(response, NearMO.class);
					if (nearMO.getResult() == 0)
					{
						mos.addAll(nearMO.getMos());
						MO mo = null;
						// Each MO's content arrives URL-encoded and is decoded as UTF-8 in place.
						// Since mos was empty on entry, the loop covers exactly the new entries.
						for(int i=0;i<mos.size();i++)
						{
							mo = mos.get(i);
							mos.get(i).setContent(URLDecoder.decode(mo.getContent(), "UTF-8"));
						}
					}
					else
					{
						return nearMO.getResult();
					}

				}
				else
				{
					// Unlike the send methods, an empty reply here counts as failure (310004).
					return StaticValue.ERROR_310004;
				}
			}
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "获取上行接口失败！");
			return StaticValue.ERROR_310004;
		}

		// Reached only after a result-0 reply has been copied into mos.
		return 0;
	}

	/**
	 * 获取状态报告
	 * @param userid 用户名
	 * @param retsize 返回条数
	 * @param rpts  空集合对象
	 * @return 数字是错误码，0表示成功。
	 */
	public int getRpt(String userid, int retsize, List<RPT> rpts)
	{
		try
		{
		    if(rpts==null||rpts.size()>0){
		        String rptsStr="";
		        if(rpts==null){
		            rptsStr="rpts参数为空";
		        }
		        else{
		            rptsStr="rpts参数大小为"+rpts.size();
		        }
		        Logger.getSingleton().info("状态报告rpts参数不合法,错误码:"+(StaticValue.ERROR_300020)+","+rptsStr);
		        return StaticValue.ERROR_300020;
		    }
			if (!ValidateParamTool.validateUserId(userid))//验证用户名的合法性
			{
				return StaticValue.ERROR_300001;
			}
			Message message = new Message();
			String timestamp = sdf.get().format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			userid = userid.trim().toUpperCase();
			message.setUserid(userid);
			message.setRetsize(retsize);
			String response = null;
			StringBuffer messageBuffer = new StringBuffer("");
			int getSuccess = StaticValue.ERROR_310005;
			SmsSendBiz smsSendBiz = new SmsSendBiz();
			if (isKeepAlive)
			{
				// Request kind 5 fetches status reports.
				getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(5, message, messageBuffer, connMap);
			}
			else
			{
				getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(5, message, messageBuffer, availIpMap);
			}
			if (getSuccess != 0)
			{
				return getSuccess;
			}
			else
			{
				response = messageBuffer.toString();
				// This check does not trim, unlike the others. Reports are copied as parsed, with
				// no content decoding.
				if (response != null&&!"".equals(response))
				{

					NearRPT nearRPT = gson.fromJson(response, NearRPT.class);
					if (nearRPT.getResult() == 0)
					{
						rpts.addAll(nearRPT.getRpts());
					}
					else
					{
						return nearRPT.getResult();
					}

				}
				else
				{
					return StaticValue.ERROR_310005;
				}
			}
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "获取状态报告接口失败！");
			// Any exception, including a failed mapping, gives 310005 and may leave rpts partly
			// filled only if addAll itself failed.
			return StaticValue.ERROR_310005;
		}
		return 0;
	}

	/**
	 * 查询剩余金额或条数
	 * @param userid 用户名
	 * @return 对象
	 */
	public Remains getRemains(String userid)
	{
	    // Created up front so the catch block can still return it with result 310006; the other
	    // error paths return a new Remains built from the code.
	    Remains remains=new Remains();
		try
		{
			Message message = new Message();
			String timestamp = sdf.get().format(Calendar.getInstance().getTime());
			message.setTimestamp(timestamp);
			if (!ValidateParamTool.validateUserId(userid))//验证用户名的合法性
			{
			    return new Remains(StaticValue.ERROR_300001);
			}
			userid = userid.trim().toUpperCase();
			message.setUserid(userid);
			String response = null;
			StringBuffer messageBuffer = new StringBuffer("");
			 
			int getSuccess = StaticValue.ERROR_310006;
			SmsSendBiz smsSendBiz = new SmsSendBiz();
			if (isKeepAlive)
			{
				// Sends the same kind 6 request as getBalance, but reads more fields from the
				// reply.
				getSuccess = smsSendBiz.getMoRptFeeByKeepAlive(6, message, messageBuffer, connMap);
			}
			else
			{
				getSuccess = smsSendBiz.getMoRptFeeByNotKeepAlive(6, message, messageBuffer,availIpMap);
			}
			if (getSuccess != 0)
			{
				return new Remains(getSuccess);
			}
            else
            {
                response = messageBuffer.toString();
                // An empty reply after a successful call returns this Remains without any field
                // set here.
                if (response != null&&!"".equals(response.trim()))
                {
                    JSONObject parseObject = (JSONObject) JSONValue.parse(response);
                    //赋值result
                    int result = Integer.parseInt(String.valueOf(parseObject.get("result")));
                    remains.setResult(result);
                    // chargetype and balance must be numeric, or the parse throws and the result
                    // becomes 310006. money is kept as text through String.valueOf, so a missing
                    // money field becomes "null".
                    if (result == 0)
                    {
                        //赋值chargetype
                        int chargetype = Integer.parseInt(String.valueOf(parseObject.get("chargetype")));
                        remains.setChargetype(chargetype);
                        //赋值balance
                        int balance = Integer.parseInt(String.valueOf(parseObject.get("balance")));
                        remains.setBalance(balance);
                        //赋值money
                        String money = String.valueOf(parseObject.get("money"));
                        remains.setMoney(money);
                    }
                   
                }
            }
		}
		catch (Exception e)
		{
			Logger.getSingleton().error(e, "查询剩余金额或条数失败！");
			remains.setResult(StaticValue.ERROR_310006);
		}
		return remains;
	}



}
