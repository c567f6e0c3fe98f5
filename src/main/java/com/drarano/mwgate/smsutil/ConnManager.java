/*
 * Picks an HTTP endpoint ("ip:port") for a sending account from ConfigManager's account and
 * priority maps, in one of two ways: as a cached long connection held in a caller-supplied
 * connMap, or as a bare address string marked in a caller-supplied availIpMap. A master-IP state
 * of 0 sends through the account's primary address; any other state searches its backup list, and
 * when nothing cached matches, CheckAccount.checkAddress probes for a usable address. For long
 * connections, createConn then builds a DefaultHttpClient-backed ConnObject and stores it under
 * its "ip:port" key. The failure handlers drop the bad entry and, for a primary address, set the
 * master state to 1 and file the account in ConfigManager.exceptionAccountMap. The chosen
 * account's userid and password are copied into the caller's returnAccount, which the caller reads
 * after the call.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.ConnObject;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 连接管理类
 */
public class ConnManager {


	/**
	 * 根据发送账号获取连接
	 * @param returnAccount
	 * @param userid
	 * @param connMap
	 * @return
	 */
	public ConnObject getConnByUserID(Account returnAccount,String userid,Map<String, ConnObject> connMap){
		// Declared before the try so the catch can return whatever was obtained before the
		// failure, otherwise null.
		ConnObject connObject = null;
    	Account account = null;
		try {
			account = ConfigManager.accountMap.get(userid);
			if (account == null) {
				return null;
			}
			// Credentials are copied before any connection is looked for, so returnAccount holds
			// this account's values even when null is returned.
			returnAccount.setUserid(account.getUserid());
			returnAccount.setPassword(account.getPassword());
			// 获取连接
			connObject = getConnByConnMap(account, connMap);
			if(connObject != null){
				return connObject;
			}
			// 建立连接
			
			long checkStartTime = Calendar.getInstance().getTimeInMillis();
			String availableAddress = new CheckAccount().checkAddress(account);
			long checkEndTime = Calendar.getInstance().getTimeInMillis();
			if (availableAddress != null) {
				Logger.getSingleton().info(
						"长连接,指定账号,检测到账号[" + account.getUserid() + "]"
								+ "可用的备IP信息为:" + availableAddress + "。"
								+ "检测耗时:"
								+ (checkEndTime - checkStartTime)
								+ "毫秒。");
				// checkAddress's result is split at ":" into host and port, e.g. "gw:8080" gives
				// createConn("gw", 8080); a result without a colon throws and the catch returns
				// null.
				connObject = createConn(
						availableAddress.split(":")[0],
						Integer.parseInt(availableAddress
								.split(":")[1]), connMap);
			}
			return connObject;
		} catch (Exception e) {
			Logger.getSingleton().error(e,"根据发送账号获取连接对象失败,发送账号:" + userid);
			return connObject;
		}
	}
	
	
	/**
	 * 根据优先级获取连接，不指定发送账号
	 * @param connMap
	 * @param returnAccount
	 * @return
	 */
	public ConnObject getConnByPriority(Map<String, ConnObject> connMap,Account returnAccount) {
		ConnObject connObject = null;
		Account account = null;
		try {
			if(ConfigManager.accountMap == null || ConfigManager.accountMap.size() == 0){
				return null;
			}
			// Copies the shared priority map so both passes below read the same snapshot.
			Map<String, List<String>> priorityAccountMap = new ConcurrentHashMap<String, List<String>>();
			priorityAccountMap.putAll(ConfigManager.priorityAccountMap);
			if(priorityAccountMap == null || priorityAccountMap.size() == 0){
				return null;
			}
			// Priority keys are read as the strings "1" to "9", lowest first, and list order
			// decides within a level; keys outside that range are never read.
			for (int i = 1; i < 10; i++) {
				List<String> accountList = priorityAccountMap.get(String
						.valueOf(i));
				if (accountList != null && accountList.size() > 0) {
					for (int j = 0; j < accountList.size(); j++) {
						account = ConfigManager.accountMap.get(accountList
								.get(j));
						// First pass, no probing: for a master-state-0 account getConnByConnMap
						// creates the connection itself, so the probing pass below runs only if
						// every account reached is in backup state without a cached backup
						// connection, or if creation failed.
						connObject = getConnByConnMap(
								account, connMap);
						if (connObject != null) {
							returnAccount.setUserid(account
											.getUserid());
							returnAccount.setPassword(account
											.getPassword());
							return connObject;
						}
					}
				}
			}
			// 建立连接
			CheckAccount checkAccount = new CheckAccount();
			// Taken once before the loop, so the logged elapsed time adds up every probe made so
			// far, not just the successful one.
			long checkStartTime = Calendar.getInstance().getTimeInMillis();
			for (int i = 1; i < 10; i++) {
				List<String> accountList = priorityAccountMap
						.get(String.valueOf(i));
				if (accountList != null && accountList.size() > 0) {
					for (int j = 0; j < accountList.size(); j++) {
						account = ConfigManager.accountMap
								.get(accountList.get(j));
						String availableAddress = checkAccount
								.checkAddress(account);
						long checkEndTime = Calendar.getInstance()
								.getTimeInMillis();
						if (availableAddress != null) {
							Logger.getSingleton().info(
									"长连接,不指定账号，检测到账号["
											+ account.getUserid() + "]"
											+ "可用的备IP信息为:"
											+ availableAddress + "。"
											+ "检测耗时:"
											+ (checkEndTime - checkStartTime)
											+ "毫秒。");
							// Here credentials are set only when a probe succeeds, so
							// returnAccount is left untouched if every probe fails.
							returnAccount.setUserid(account
											.getUserid());
							returnAccount.setPassword(account
											.getPassword());
							connObject = createConn(
									availableAddress.split(":")[0],
									Integer.parseInt(availableAddress
											.split(":")[1]), connMap);
							return connObject;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception in either pass yields null.
			connObject = null;
			Logger.getSingleton().error(e,"根据账号优先级获取连接对象失败！");
		}
		return connObject;
	}

	
	
	/**
	 * 根据发送账号获取该账号可用的IP地址信息
	 * @param returnAccount
	 * @param userid
	 * @param availIpMap
	 * @return
	 */
	public String getAddressByUserID(Account returnAccount, String userid,
			Map<String, String> availIpMap) {
		Account account = null;
		try {
			account = ConfigManager.accountMap.get(userid);
			if (account == null) {
				return null;
			}
			returnAccount.setUserid(account.getUserid());
			returnAccount.setPassword(account.getPassword());
			String ipAndPort = account.getIpAndPort();
			List<String> ipAndPortBak = account.getIpAndPortBak();
			// Master state 0 returns the primary address without probing; the marker put into
			// availIpMap makes the log fire only when the address is first used or has been
			// removed by handleShortConnFail.
			if (account.getMasterIPState() == 0) {// 单IP默认为使用主IP发包
				if (!availIpMap.containsKey(ipAndPort)) {
					Logger.getSingleton().info(
							"短连接,指定账号,使用账号["
									+account.getUserid()
									+ "]的主IP信息["
									+ account.getIpAndPort()
									+ "]第一次请求网关或者主IP恢复正常，使用主IP请求网关。");
					availIpMap.put(ipAndPort, "");

				}
				return ipAndPort;
			} else {
				// Backup state: the first backup already marked in availIpMap, in list order, is
				// returned without probing.
				if (ipAndPortBak != null && ipAndPortBak.size() > 0) {
					for (int i = 0; i < ipAndPortBak.size(); i++) {
						if (availIpMap.containsKey(ipAndPortBak.get(i))) {
							return ipAndPortBak.get(i);
						}
					}
				}
				long checkStartTime = Calendar.getInstance().getTimeInMillis();
				String availableAddress = new CheckAccount().checkAddress(account);
				long checkEndTime = Calendar.getInstance().getTimeInMillis();
				if (availableAddress == null) {
					return null;
				}
				Logger.getSingleton()
						.info(
								"短连接,指定账号,检测到账号["+ account.getUserid()
										+ "]可用的备IP信息为:"
										+ availableAddress + "。"
										+ "检测耗时:"
										+ (checkEndTime - checkStartTime)
										+ "毫秒。");
				// Marking the probed address lets the next call return it from the loop above
				// without probing, as long as it is one of the account's backups.
				availIpMap.put(availableAddress, "");
				return availableAddress;
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e,
					"根据发送账号获取该账号可用的地址信息失败,发送账号：" + userid);
			return null;
		}
	}
	
	
	/**
	 * 根据账号优先级获取该账号可用的地址信息
	 * @param returnAccount
	 * @param availIpMap
	 * @return
	 */
	public String getAccountByPriority(Account returnAccount,Map<String, String> availIpMap) {
		Account account = null;
		List<String> ipAndPortBak = new ArrayList<String>();
		try {
			if(ConfigManager.accountMap == null || ConfigManager.accountMap.size() == 0){
				return null;
			}
			Map<String, List<String>> priorityAccountMap = new ConcurrentHashMap<String, List<String>>();
			priorityAccountMap.putAll(ConfigManager.priorityAccountMap);
			if(priorityAccountMap == null || priorityAccountMap.size() == 0){
				return null;
			}
			for (int i = 1; i < 10; i++) {
				List<String> accountList = priorityAccountMap.get(String
						.valueOf(i));
				if (accountList != null && accountList.size() > 0) {
					for (int j = 0; j < accountList.size(); j++) {
						account = ConfigManager.accountMap.get(accountList
								.get(j));
						//判断发送账号取哪个IP
						if (account.getMasterIPState() == 0) {//单IP默认为使用主IP发包
							if (!availIpMap.containsKey(account.getIpAndPort())) {
								Logger.getSingleton()
										.info(
												"短连接,不指定账号,使用账号["
												+ account.getUserid()
												+ "]的主IP信息["
												+ account.getIpAndPort()
												+ "]第一次请求网关或者主IP恢复正常，使用主IP请求网关。");
								availIpMap.put(account.getIpAndPort(), "");
							}
							returnAccount.setUserid(account.getUserid());
							returnAccount.setPassword(account.getPassword());
							return account.getIpAndPort();
						} else {	
							ipAndPortBak = account.getIpAndPortBak();
							if (ipAndPortBak != null && ipAndPortBak.size() > 0) {
								for (int k = 0; k < ipAndPortBak.size(); k++) {
									// A backup-state account is taken in this pass only if one of
									// its backups is already marked in availIpMap.
									if (availIpMap.containsKey(ipAndPortBak.get(k))) {
										returnAccount.setUserid(account.getUserid());
										returnAccount.setPassword(account.getPassword());
										return ipAndPortBak.get(k);
									}
								}
							}
						}
					}
				}
			}
			// 检测IP
			CheckAccount checkAccount = new CheckAccount();
			// Measured once before the loop, so the logged time is cumulative over all probes up
			// to the successful one.
			long checkStartTime = Calendar.getInstance().getTimeInMillis();
			for (int i = 1; i < 10; i++) {
				List<String> accountList = priorityAccountMap
						.get(String.valueOf(i));
				if (accountList != null && accountList.size() > 0) {
					for (int j = 0; j < accountList.size(); j++) {
						account = ConfigManager.accountMap
								.get(accountList.get(j));
						String availableAddress = checkAccount
								.checkAddress(account);
						long checkEndTime = Calendar.getInstance()
								.getTimeInMillis();
						if (availableAddress != null) {
							Logger.getSingleton().info(
									"短连接,不指定账号，检测到账号["
											+ account.getUserid() + "]"
											+ "可用的备IP信息为:"
											+ availableAddress + "。"
											+ "检测耗时:"
											+ (checkEndTime - checkStartTime)
											+ "毫秒。");
							// Marked so that later calls can reuse it through the backup check
							// above without probing.
							availIpMap.put(availableAddress, "");
							returnAccount.setUserid(account.getUserid());
							returnAccount.setPassword(account.getPassword());
							return availableAddress;
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e,
					"按照账号优先级获取该账号可用的地址信息失败！");
		}
		return null;
	}

	
	/**
	 * 处理短连接失败的情况
	 * @param userId
	 * @param address
	 * @param availIpMap
	 */
	public void handleShortConnFail(String userId,String address,Map<String, String> availIpMap){
		try {
			// Removing the marker first means no later lookup returns this address without a new
			// probe or, for a primary address, a new first-use entry.
			availIpMap.remove(address);
			Account account = ConfigManager.accountMap.get(userId);
			// Only a match with the primary address changes state: master state 1 sends later
			// lookups to the backups, and exceptionAccountMap keeps the account for checking; a
			// failed backup is only logged.
			if(address.equals(account.getIpAndPort())){//主IP
				account.setMasterIPState(1);
				ConfigManager.exceptionAccountMap.put(userId, account);
				logMasterIPError("短连接", userId, address, account.getIpAndPortBak());
			}else{
				Logger.getSingleton().info("短连接,账号["+userId+ "]的备IP["+address.split(":")[0]+"],端口："+address.split(":")[1]+"异常。");				
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e,"处理短连接失败的情况失败,userId："+userId+",address:"+address);
		}
	}

	
	
	/**
	 * 处理长连接失败的情况
	 * @param connObject
	 * @param userId
	 * @param address
	 * @param connMap
	 */
	public void handleLongConnFail(ConnObject connObject,String userId,String address,Map<String, ConnObject> connMap){
		try {
			// The connection is removed using its own "ip:port" key and its sockets are closed,
			// while the master-or-backup decision below uses the address argument.
			connMap.remove(connObject.getIpAndPort());
			// Shutting the client down closes its pooled connections, so the removed ConnObject
			// cannot keep sending.
			connObject.getHttpClient().getConnectionManager().shutdown();
			Account account = ConfigManager.accountMap.get(userId);
			// Same master-or-backup rule as the short-connection handler.
			if(address.equals(account.getIpAndPort())){//主IP
				account.setMasterIPState(1);
				ConfigManager.exceptionAccountMap.put(userId, account);
				logMasterIPError("长连接", userId, address, account.getIpAndPortBak());
			}else{
				Logger.getSingleton().info("长连接,账号["+userId+ "]的备IP["+address.split(":")[0]+"],端口："+address.split(":")[1]+"异常。");				
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e,"处理长连接失败的情况失败,userId:"+userId+",address:"+connObject.getIpAndPort());
		}
	} 
	
	/**
	 * 记录主IP错误
	 * @param connTypeStr
	 * @param userid
	 * @param address
	 * @param ipAndPortBak
	 */
	private void logMasterIPError(String connTypeStr,String userid,String address,List<String> ipAndPortBak){
		try {
			String info = "";
			// Joins the backups with a trailing comma each, e.g. ["a:1","b:2"] gives "a:1,b:2,".
			if(ipAndPortBak != null && ipAndPortBak.size()>0){
				String ipAndPortBakStr = "";
				for (int i = 0; i < ipAndPortBak.size(); i++) {
					ipAndPortBakStr = ipAndPortBakStr + ipAndPortBak.get(i) +",";
				}
				info = "该账号有备IP,备IP信息为"+ipAndPortBakStr+"将切换到备IP。待主IP恢复正常后，再切换回主IP。";
			}else{
				info = "该账号没有备IP,主IP恢复可继续发送和获取。";
			}
			// Assumes an "ip:port" address; any exception is swallowed and the log line is
			// skipped.
			Logger.getSingleton()
			.info(
					connTypeStr +",账号[" + userid + "]的主IP["
					+ address.split(":")[0] + "],端口："
					+ address.split(":")[1]
					                     + "异常,将添加到异常主IP集合中检测。"
					                     + info);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 重新建立连接
	 * @param connObject
	 * @param connMap
	 */
	public ConnObject reconnection(ConnObject connObject,Map<String, ConnObject> connMap){
		ConnObject newConnObject = null;
		try {
			// The old client is shut down before the replacement is built; createConn puts the new
			// object under the same "ip:port" key, replacing the old entry, so no explicit remove
			// is needed.
			if (connObject.getHttpClient()!= null && connObject.getHttpClient().getConnectionManager() != null) {
				connObject.getHttpClient().getConnectionManager().closeExpiredConnections();
				connObject.getHttpClient().getConnectionManager().shutdown();
			}
			String[] ipAndPort = connObject.getIpAndPort().split(":");
			newConnObject = createConn(ipAndPort[0],Integer.parseInt(ipAndPort[1]), connMap);
		} catch (Exception e) {
			Logger.getSingleton().error(e,"提交失败后，长连接重新连接失败,address:"+connObject.getIpAndPort());
			newConnObject = null;
		}
		return  newConnObject;
	}
	
	/**
	 * 检查连接是否超时
	 * @param connObject
	 * @return
	 */
	private boolean isConnTimeOut(ConnObject connObject){
		try {
			long nowTime = Calendar.getInstance().getTimeInMillis();
			// A connection counts as timed out only when its idle time is strictly greater than
			// SPARE_TIMEOUT.
			if(nowTime - connObject.getLastSendTime() > StaticValue.SPARE_TIMEOUT){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e,"检查长连接是否超时失败,address:"+connObject.getIpAndPort());
			// An error is treated as a timeout, which makes the caller reconnect.
			return true;
		}
	}
	
	/**
	 * 根据账号从连接对象集合获取长连接
	 * @param account
	 * @param connMap
	 */
	private ConnObject getConnByConnMap(Account account,Map<String, ConnObject> connMap){
		ConnObject connObject = null;
		try {
			if(account.getMasterIPState() == 0){// 单IP默认为使用主IP发包
				connObject = connMap.get(account.getIpAndPort());
				if(connObject != null){
					if(isConnTimeOut(connObject)){
						// reconnection can return null, in which case null is returned and
						// getConnByUserID goes on to probe.
						connObject = reconnection(connObject, connMap);
					}
					return connObject;
				}else{
					Logger.getSingleton()
					.info(
							"长连接,使用账号["
							+ account.getUserid()
							+ "]的主IP信息["
							+ account.getIpAndPort()
							+ "]第一次请求网关或者主IP恢复正常，使用主IP请求网关。");
					// No cached primary connection: one is created straight away, without probing.
					String[] ipAndPort = account.getIpAndPort().split(":");
					connObject = createConn(ipAndPort[0],Integer.parseInt(ipAndPort[1]), connMap);
					return connObject;
				}
			}else{
				List<String> ipAndPortBakList = account.getIpAndPortBak();
				connObject = null;
				// Backups are scanned in list order; a null list throws here and the catch returns
				// null.
				for (int i = 0; i < ipAndPortBakList.size(); i++) {
					connObject = connMap.get(ipAndPortBakList.get(i));
					if(connObject != null){
						if(isConnTimeOut(connObject)){
							connObject = reconnection(connObject, connMap);
						}
						// The first cached backup wins and later ones are not examined.
						break;
					}
				}
				return connObject;
			}
		} catch (Exception e) {
			Logger.getSingleton().error(e,"根据账号从连接对象集合获取连接失败,发送账号:"+account.getUserid());
			return connObject;
		}
	}

	/**
	 * 创建长连接
	 * @param ip
	 * @param port
	 * @param connMap
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private ConnObject createConn(String ip,int port,Map<String, ConnObject> connMap){
		ConnObject connObject = null;
		try {
			connObject = new ConnObject();
			// Each ConnObject gets its own client, with connect and socket timeouts taken from
			// StaticValue.
			HttpClient httpClient = new DefaultHttpClient();
			HttpHost httpHost = new HttpHost(ip, port);
			httpClient.getParams().setParameter("http.connection.timeout",StaticValue.HTTP_REQUEST_TIMEOUT);
			httpClient.getParams().setParameter("http.socket.timeout",StaticValue.HTTP_RESPONSE_TIMEOUT);
			connObject.setHttpClient(httpClient);
			connObject.setHttpHost(httpHost);
			connObject.setIpAndPort(ip +":"+port);
			// The idle clock starts at creation, so a new connection is not judged timed out
			// straight away.
			connObject.setLastSendTime(Calendar.getInstance().getTimeInMillis());
			// put replaces any existing entry under the same key without shutting down that
			// entry's client.
			connMap.put(ip +":"+port, connObject);
		} catch (Exception e) {
			connObject = null;
			Logger.getSingleton().error(e,"创建长连接失败,IP:"+ip+",端口:"+port);
		}
		return connObject;
	}
	
	/**
	 * Resolves the name through InetAddress.getByName and returns its textual address; any
	 * failure, such as an unknown host, gives null.
	 */
	public String getIpByDomain(String domain){
   	 	String ip = null;
   	 	try {
   	 		InetAddress inetAddress = InetAddress.getByName(domain);  
   	 		ip = inetAddress.getHostAddress();
		} catch (Exception e) {
			ip = null;
		}
   	 	return ip;
    }
	
	/**
	 * 提交失败后，关闭失败的长连接，用新的IP，绑定连接
	 * @param connObject
	 * @param connMap
	 * @param newIpAndPort
	 */
	public ConnObject newconnection(ConnObject connObject, Map<String, ConnObject> connMap, String newIpAndPort){
		ConnObject newConnObject = null;
		try {
			if (connObject.getHttpClient()!= null && connObject.getHttpClient().getConnectionManager() != null) {
				connObject.getHttpClient().getConnectionManager().closeExpiredConnections();
				connObject.getHttpClient().getConnectionManager().shutdown();
			}
			// The old key must be removed explicitly because the new connection is stored under
			// newIpAndPort; if the two are equal, createConn simply adds the entry back.
			connMap.remove(connObject.getIpAndPort());
			String[] ipAndPort = newIpAndPort.split(":");
			// e.g. newIpAndPort "h:80" gives createConn("h", 80), stored under "h:80"; a value
			// without a colon throws and null is returned.
			newConnObject = createConn(ipAndPort[0],Integer.parseInt(ipAndPort[1]), connMap);
		} catch (Exception e) {
			Logger.getSingleton().error(e,"提交失败后，关闭失败的长连接，用新的IP，创建新的连接失败,老的地址信息:"+connObject.getIpAndPort()+",新地址信息:"+newIpAndPort);
			newConnObject = null;
		}
		return  newConnObject;
	}
	
	
}
