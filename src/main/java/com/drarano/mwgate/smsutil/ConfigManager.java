/*
 * Keeps the process-wide account registry in three static concurrent maps: accounts by upper-cased
 * userid, userids grouped by priority string, and accounts whose master has failed. setAccountInfo
 * validates the credentials and resolves the master and each backup host:port to ip:port. It then
 * replaces any earlier entry under the same userid. A daemon thread started on class load wakes
 * every CHECK_MASTER_INTERVAL milliseconds and probes each failed account's master. When a probe
 * succeeds, it restores the address, resets masterIPState to 0 and drops the account from the
 * failure map.
 */
package com.drarano.mwgate.smsutil;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.Logger;
import com.drarano.mwgate.common.StaticValue;
import com.drarano.mwgate.common.ValidateParamTool;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 账号配置管理：保存账号、账号优先级和主IP异常的账号，并在后台检测异常的主IP，恢复后切换回主IP。
 */
public class ConfigManager
{
	/**
	 * 请求路径前缀，后接接口名（如single_send）
	 */
	public static final String				REQUEST_PATH		= "/sms/";
	/**
	 * 账号（大写） -> 账号信息
	 */
	public static Map<String, Account>		accountMap			= new ConcurrentHashMap<String, Account>();
	/**
	 * 优先级（"1"到"9"，数字小的先用） -> 账号列表
	 */
	public static Map<String, List<String>>	priorityAccountMap	= new ConcurrentHashMap<String, List<String>>();
	/**
	 * 主IP异常、待检测恢复的账号
	 */
	public static Map<String, Account>		exceptionAccountMap	= new ConcurrentHashMap<String, Account>();

	/**
	 * Runs once when the class loads, so the monitor starts on the first use of ConfigManager,
	 * such as the first setAccountInfo call.
	 */
	static
	{
		Thread monitor = new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(StaticValue.CHECK_MASTER_INTERVAL);
						checkMasterIP();
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the loop for good; any other exception is logged, and
						// the loop sleeps and tries again.
						return;
					}
					catch (Exception e)
					{
						Logger.getSingleton().error(e, "检测异常主IP失败！");
					}
				}
			}
		}, "MasterIPMonitor");
		// Marked as a daemon so that this endless loop does not keep the JVM alive after main
		// returns.
		monitor.setDaemon(true);
		monitor.start();
	}

	/**
	 * 设置账号信息，同一账号再次设置时替换原来的账号
	 * @param userid 用户名
	 * @param password 密码
	 * @param priority 优先级，1到9，不指定账号发送时数字小的账号先用
	 * @param masterAddress 主地址，形如 ip:port 或 域名:port
	 * @param bakAddresses 备地址，形如 ip:port 或 域名:port
	 * @return 错误码(0表示成功)
	 */
	public static int setAccountInfo(String userid, String password, int priority, String masterAddress, String... bakAddresses)
	{
		if (!ValidateParamTool.validateUserId(userid))
		{
			Logger.getSingleton().info("设置账号失败,用户名不合法,错误码:" + StaticValue.ERROR_300001 + ",账号:" + userid);
			return StaticValue.ERROR_300001;
		}
		if (!ValidateParamTool.validatePwd(password))
		{
			Logger.getSingleton().info("设置账号失败,密码不合法,错误码:" + StaticValue.ERROR_300002 + ",账号:" + userid);
			return StaticValue.ERROR_300002;
		}
		Account account = new Account();
		// Normalises the key, so " j1000a " is stored as "J1000A"; lookups must use the trimmed
		// upper-case form.
		account.setUserid(userid.trim().toUpperCase());
		account.setPassword(password);
		// A bad address is logged inside resolve, which is why nothing is logged on the return
		// below.
		account.setIpAndPort(resolve(masterAddress));
		if (account.getIpAndPort() == null)
		{
			return StaticValue.ERROR_300021;
		}
		if (!account.getIpAndPort().equals(masterAddress))
		{
			account.setMasterDomainAndPort(masterAddress);
		}
		// One unresolvable backup aborts the call before any map is touched, so a previously
		// registered account with this userid stays in force.
		for (String bakAddress : bakAddresses)
		{
			String ipAndPort = resolve(bakAddress);
			if (ipAndPort == null)
			{
				return StaticValue.ERROR_300021;
			}
			account.getIpAndPortBak().add(ipAndPort);
			if (!ipAndPort.equals(bakAddress))
			{
				account.getIpAndDomainBakMap().put(ipAndPort, bakAddress);
			}
		}
		// Removes the userid from every priority list first, so registering again at another
		// priority moves the account instead of listing it twice.
		for (List<String> accountList : priorityAccountMap.values())
		{
			accountList.remove(account.getUserid());
		}
		// The new Account starts at masterIPState 0, so any failure record held for the old object
		// is dropped.
		exceptionAccountMap.remove(account.getUserid());
		accountMap.put(account.getUserid(), account);
		// Priority keys are strings, so priority 3 is stored as "3". computeIfAbsent creates the
		// list atomically, and the copy-on-write list lets readers iterate while it changes.
		priorityAccountMap.computeIfAbsent(String.valueOf(priority), key -> new CopyOnWriteArrayList<String>()).add(account.getUserid());
		Logger.getSingleton().info("设置账号[" + account.getUserid() + "]成功,优先级:" + priority + ",主IP:" + account.getIpAndPort()
				+ ",备IP:" + account.getIpAndPortBak());
		return 0;
	}

	/**
	 * 把 host:port 解析为 ip:port，不是 host:port 形式或解析失败时返回null
	 */
	private static String resolve(String address)
	{
		String ip = null;
		if (address != null && address.matches("[^:\\s]+:[0-9]{1,5}"))
		{
			// A new ConnManager is made for each lookup; a null result is treated as a failed
			// resolution.
			ip = new ConnManager().getIpByDomain(address.split(":")[0]);
		}
		if (ip == null)
		{
			Logger.getSingleton().info("地址不合法或解析失败,错误码:" + StaticValue.ERROR_300021 + ",地址:" + address);
			return null;
		}
		return ip + ":" + address.split(":")[1];
	}

	/**
	 * 检测主IP异常的账号，主IP（设置时给的是域名则重新解析）恢复后切换回主IP
	 */
	private static void checkMasterIP()
	{
		// Iteration over a ConcurrentHashMap is weakly consistent, so accounts added or removed by
		// other threads during the pass do not cause an exception.
		for (Account account : exceptionAccountMap.values())
		{
			String address = account.getIpAndPort();
			if (account.getMasterDomainAndPort() != null)
			{
				String ipAndPort = resolve(account.getMasterDomainAndPort());
				// If the stored name no longer resolves, the last known ip:port is probed instead.
				address = ipAndPort == null ? address : ipAndPort;
			}
			// Probes with the account's own credentials. Only a result of 0 counts as recovered;
			// anything else leaves the account for the next pass.
			if (new CheckAccount().checkAddressAvailable(account.getUserid(), account.getPassword(), address) == 0)
			{
				account.setIpAndPort(address);
				account.setMasterIPState(0);
				// The two-argument remove deletes the entry only if it still maps to this object,
				// so a newer Account stored under the same key is left in place.
				exceptionAccountMap.remove(account.getUserid(), account);
				Logger.getSingleton().info("账号[" + account.getUserid() + "]的主IP[" + address + "]恢复正常,切换回主IP。");
			}
		}
	}
}
