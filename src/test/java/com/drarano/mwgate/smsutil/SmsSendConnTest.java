/*
 * Drives SmsSendConn end to end against GatewayStub servers on local ports that know accounts
 * J10001 and J10002. ConfigManager's maps are static, so tearDown stops every stub and clears all
 * three maps after each test. Tests that call tearDown partway through use it to start over. Each
 * send type and query is checked over keep-alive and short connections. The tests then cover
 * priority choice, failover to a backup, the monitor switching back, and errors that come back as
 * codes rather than exceptions.
 */
package com.drarano.mwgate.smsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarano.mwgate.common.Account;
import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.Remains;
import com.drarano.mwgate.common.StaticValue;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Each SmsSendConn job against the gateway stand-in, then failover, recovery and the error paths.
 */
public class SmsSendConnTest
{
	/**
	 * Records every stub started in a test, so that tearDown can stop them all.
	 */
	private final List<GatewayStub>	stubs	= new ArrayList<GatewayStub>();

	@After
	public void tearDown()
	{
		for (GatewayStub stub : stubs)
		{
			stub.stop();
		}
		stubs.clear();
		// The MasterIPMonitor thread keeps running across tests; after these clears it finds an
		// empty failure map.
		ConfigManager.accountMap.clear();
		ConfigManager.priorityAccountMap.clear();
		ConfigManager.exceptionAccountMap.clear();
	}

	private static int freePort() throws IOException
	{
		// Port 0 makes the OS pick a free port, which is released when the socket closes. A stub
		// can then bind it, or it can be left unused to stand for a dead master.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			return socket.getLocalPort();
		}
	}

	private GatewayStub startStub(int port) throws IOException
	{
		// Gives each account its password and a starting balance of 100, as the getBalance
		// assertions later show.
		GatewayStub stub = new GatewayStub(port, "J10001:111111:100", "J10002:222222:100");
		stub.start();
		stubs.add(stub);
		return stub;
	}

	/** A stub on a free port, with J10001 set up on it as the only account. */
	private GatewayStub stubWithAccount() throws IOException
	{
		int port = freePort();
		GatewayStub stub = startStub(port);
		// Registers the lower-case "j10001", which is stored as J10001, the form that later calls
		// use.
		assertEquals(0, ConfigManager.setAccountInfo("j10001", "111111", 1, "127.0.0.1:" + port));
		return stub;
	}

	private static Message message(String userid, String mobile, String content)
	{
		Message message = new Message();
		message.setUserid(userid);
		message.setMobile(mobile);
		message.setContent(content);
		message.setCustid("c-1");
		return message;
	}

	private static int singleSend(SmsSendConn conn, String userid, StringBuffer returnValue)
	{
		// The content mixes spaces, '&', '=' and a trailing space; the stub records it intact
		// apart from the trailing space.
		return conn.singleSend(message(userid, "13800138000", "您好 Hello，验证码：1234&5=6 "), returnValue);
	}

	private void assertSingleSend(boolean keepAlive) throws IOException
	{
		GatewayStub stub = stubWithAccount();
		StringBuffer returnValue = new StringBuffer();
		assertEquals(0, singleSend(new SmsSendConn(keepAlive), "J10001", returnValue));
		// returnValue holds mobile,custid,msgid for the message sent.
		assertTrue(returnValue.toString(), returnValue.toString().matches("13800138000,c-1,\\d+"));
		// stub.sent holds one "userid mobile content" line for each number delivered.
		assertEquals(Arrays.asList("J10001 13800138000 您好 Hello，验证码：1234&5=6"), stub.sent);
	}

	@Test
	public void singleSendOverKeepAlive() throws IOException
	{
		assertSingleSend(true);
	}

	@Test
	public void singleSendOverShortConnections() throws IOException
	{
		assertSingleSend(false);
	}

	@Test
	public void batchSendSendsToEveryNumber() throws IOException
	{
		GatewayStub stub = stubWithAccount();
		StringBuffer returnValue = new StringBuffer();
		assertEquals(0, new SmsSendConn(true).batchSend(message("J10001", "13800138000,13900139000", "会议通知"), returnValue));
		// For a batch, returnValue names only the first number.
		assertTrue(returnValue.toString().matches("13800138000,c-1,\\d+"));
		assertEquals(Arrays.asList("J10001 13800138000 会议通知", "J10001 13900139000 会议通知"), stub.sent);
	}

	@Test
	public void multiSendSendsEachItem() throws IOException
	{
		GatewayStub stub = stubWithAccount();
		List<MultiMt> multiMtList = new ArrayList<MultiMt>();
		for (String[] item : new String[][] { { "13800138000", "张先生：包裹已到" }, { "13900139000", "李女士：包裹已到" } })
		{
			MultiMt multiMt = new MultiMt();
			multiMt.setMobile(item[0]);
			multiMt.setContent(item[1]);
			multiMt.setCustid("m1");
			multiMtList.add(multiMt);
		}
		StringBuffer returnValue = new StringBuffer();
		assertEquals(0, new SmsSendConn(false).multiSend("J10001", 7L, multiMtList, returnValue));
		assertTrue(returnValue.toString().matches("13800138000,m1,\\d+"));
		assertEquals(Arrays.asList("J10001 13800138000 张先生：包裹已到", "J10001 13900139000 李女士：包裹已到"), stub.sent);
	}

	@Test
	public void getBalanceFallsByTheMessagesSent() throws IOException
	{
		stubWithAccount();
		SmsSendConn conn = new SmsSendConn(true);
		assertEquals(100, conn.getBalance("j10001"));
		assertEquals(0, conn.batchSend(message("J10001", "13800138000,13900139000,13700137000", "余额"), new StringBuffer()));
		// Three numbers in one batch cost 3, so the balance goes from 100 to 97.
		assertEquals(97, conn.getBalance("j10001"));
	}

	@Test
	public void getRemainsReadsEveryField() throws IOException
	{
		stubWithAccount();
		Remains remains = new SmsSendConn(false).getRemains("J10001");
		assertEquals(0, remains.getResult());
		assertEquals(0, remains.getChargetype());
		assertEquals(100, remains.getBalance());
		assertEquals("5.00", remains.getMoney());
	}

	@Test
	public void getRptReturnsTheReportsOfASend() throws IOException
	{
		stubWithAccount();
		SmsSendConn conn = new SmsSendConn(true);
		StringBuffer returnValue = new StringBuffer();
		assertEquals(0, conn.batchSend(message("J10001", "13800138000,13900139000", "报告"), returnValue));
		List<RPT> rpts = new ArrayList<RPT>();
		assertEquals(0, conn.getRpt("J10001", 0, rpts));
		assertEquals(2, rpts.size());
		for (RPT rpt : rpts)
		{
			// Both reports carry the single msgid returned for the batch, which is the third field
			// of returnValue.
			assertEquals(returnValue.toString().split(",")[2], String.valueOf(rpt.getMsgid()));
			assertEquals("DELIVRD", rpt.getErrcode());
		}
		// Reports come back in send order, so the second number appears second.
		assertEquals("13900139000", rpts.get(1).getMobile());
	}

	@Test
	public void getMoDecodesTheContent() throws IOException
	{
		GatewayStub stub = stubWithAccount();
		// Queues two inbound messages; the content with a space, '!' and '%' must come back
		// unaltered.
		stub.queueMo("J10001", "13800138000", "收到 谢谢！100%");
		stub.queueMo("J10001", "13900139000", "第二条");
		List<MO> mos = new ArrayList<MO>();
		SmsSendConn conn = new SmsSendConn(false);
		// A retsize of 1 returns one message, and the next call with 0 gets the one that remains.
		assertEquals(0, conn.getMo("J10001", 1, mos));
		assertEquals(1, mos.size());
		assertEquals("13800138000", mos.get(0).getMobile());
		assertEquals("收到 谢谢！100%", mos.get(0).getContent());
		mos.clear();
		assertEquals(0, conn.getMo("J10001", 0, mos));
		assertEquals("第二条", mos.get(0).getContent());
	}

	@Test
	public void aSendWithNoUseridUsesTheLowestPriorityNumber() throws IOException
	{
		int port = freePort();
		GatewayStub stub = startStub(port);
		// J10001 is at priority 3 and J10002 at 2, so a send with no userid must pick the lower
		// number, 2, on both connection kinds.
		assertEquals(0, ConfigManager.setAccountInfo("J10001", "111111", 3, "127.0.0.1:" + port));
		assertEquals(0, ConfigManager.setAccountInfo("J10002", "222222", 2, "127.0.0.1:" + port));
		for (boolean keepAlive : new boolean[] { true, false })
		{
			stub.sent.clear();
			assertEquals(0, singleSend(new SmsSendConn(keepAlive), null, new StringBuffer()));
			assertTrue(stub.sent.get(0), stub.sent.get(0).startsWith("J10002 "));
		}
	}

	/**
	 * The first send to a dead master fails with the send type's code and marks the master failed;
	 * the next one reaches the backup.
	 */
	private void assertFailover(boolean keepAlive, String masterHost) throws IOException
	{
		int backupPort = freePort();
		GatewayStub backup = startStub(backupPort);
		// Nothing listens on the master's free port, so connecting there fails; the backup stub
		// holds the other port.
		assertEquals(0, ConfigManager.setAccountInfo("J10001", "111111", 1, masterHost + ":" + freePort(), "127.0.0.1:" + backupPort));
		SmsSendConn conn = new SmsSendConn(keepAlive);
		// The first send is not retried on the backup: it fails with the batch code ERROR_310002
		// and marks the master as failed.
		assertEquals(StaticValue.ERROR_310002, conn.batchSend(message("J10001", "13800138000", "主"), new StringBuffer()));
		Account account = ConfigManager.accountMap.get("J10001");
		assertEquals(1, account.getMasterIPState());
		assertTrue(ConfigManager.exceptionAccountMap.containsKey("J10001"));
		assertEquals(0, singleSend(conn, "J10001", new StringBuffer()));
		assertEquals(1, backup.sent.size());
		// The balance is 99, that is 100 minus the one message delivered through the backup.
		assertEquals(99, conn.getBalance("J10001"));
	}

	@Test
	public void aFailedMasterSwitchesToTheBackup() throws IOException
	{
		// Runs over keep-alive, short connections and a host-name master, with tearDown between
		// runs to reset the static maps.
		assertFailover(true, "127.0.0.1");
		tearDown();
		assertFailover(false, "127.0.0.1");
		tearDown();
		assertFailover(true, "localhost");
		assertEquals("127.0.0.1", ConfigManager.accountMap.get("J10001").getIpAndPort().split(":")[0]);
	}

	@Test
	public void theMonitorSwitchesBackToARecoveredMaster() throws Exception
	{
		int masterPort = freePort();
		int backupPort = freePort();
		GatewayStub backup = startStub(backupPort);
		assertEquals(0, ConfigManager.setAccountInfo("J10001", "111111", 1, "127.0.0.1:" + masterPort, "127.0.0.1:" + backupPort));
		SmsSendConn conn = new SmsSendConn(true);
		// A single send to the dead master fails with ERROR_310001, and the next send reaches the
		// backup.
		assertEquals(StaticValue.ERROR_310001, singleSend(conn, "J10001", new StringBuffer()));
		assertEquals(0, singleSend(conn, "J10001", new StringBuffer()));
		assertEquals(1, backup.sent.size());

		// Starting a stub on the master's port makes the monitor's next probe succeed.
		GatewayStub master = startStub(masterPort);
		// Waits up to four check intervals, 12000 ms, polling every 100 ms for the account to
		// leave the failure map.
		long deadline = System.currentTimeMillis() + 4 * StaticValue.CHECK_MASTER_INTERVAL;
		while (ConfigManager.exceptionAccountMap.containsKey("J10001") && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(100);
		}
		assertEquals(0, ConfigManager.accountMap.get("J10001").getMasterIPState());
		assertEquals(0, singleSend(conn, "J10001", new StringBuffer()));
		// After recovery the send goes to the master, and the backup's count stays at 1.
		assertEquals(1, master.sent.size());
		assertEquals(1, backup.sent.size());
	}

	/**
	 * A gateway that answers 200 with an empty body: the keep-alive connection is released after each
	 * reply, so the next call on it still reaches the master and the master is not marked failed.
	 */
	@Test
	public void anEmptyReplyLeavesTheKeepAliveConnectionUsable() throws IOException
	{
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of -1 tells sendResponseHeaders that there is no response body.
		empty.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		empty.start();
		try
		{
			assertEquals(0, ConfigManager.setAccountInfo("J10001", "111111", 1, "127.0.0.1:" + empty.getAddress().getPort()));
			SmsSendConn conn = new SmsSendConn(true);
			// With an empty reply the send still returns 0, while each balance query returns
			// ERROR_310006. All of these reach the master, whose state stays 0.
			assertEquals(0, singleSend(conn, "J10001", new StringBuffer()));
			assertEquals(StaticValue.ERROR_310006, conn.getBalance("J10001"));
			assertEquals(StaticValue.ERROR_310006, conn.getBalance("J10001"));
			assertEquals(0, ConfigManager.accountMap.get("J10001").getMasterIPState());
		}
		finally
		{
			// stop(0) closes the server without waiting for open exchanges.
			empty.stop(0);
		}
	}

	@Test
	public void errorsComeBackAsCodes() throws IOException
	{
		SmsSendConn conn = new SmsSendConn(true);
		// With no accounts registered, both a null and an empty userid give ERROR_310009.
		assertEquals(StaticValue.ERROR_310009, singleSend(conn, null, new StringBuffer()));
		assertEquals(StaticValue.ERROR_310009, singleSend(new SmsSendConn(false), "", new StringBuffer()));

		int port = freePort();
		startStub(port);
		// Registration does not check the password with the gateway, so "wrong" is accepted here
		// and then rejected at send time with the stub's code.
		assertEquals(0, ConfigManager.setAccountInfo("J10001", "wrong", 1, "127.0.0.1:" + port));
		assertEquals(GatewayStub.WRONG_PASSWORD, singleSend(conn, "J10001", new StringBuffer()));
		assertEquals(GatewayStub.WRONG_PASSWORD, conn.getBalance("J10001"));
		// J10003 is not registered, which gives ERROR_310008.
		assertEquals(StaticValue.ERROR_310008, singleSend(conn, "J10003", new StringBuffer()));
		assertEquals(StaticValue.ERROR_310008, new SmsSendConn(false).getBalance("J10003"));
		// A returnValue buffer that is not empty is refused with ERROR_300016.
		assertEquals(StaticValue.ERROR_300016, singleSend(conn, "J10001", new StringBuffer("x")));
		assertEquals(StaticValue.ERROR_300006, conn.singleSend(message("J10001", "1380013800a", "内容"), new StringBuffer()));
		// The trailing comma fails the batch number pattern.
		assertEquals(StaticValue.ERROR_300006, conn.batchSend(message("J10001", "13800138000,", "内容"), new StringBuffer()));
		assertEquals(StaticValue.ERROR_300014, conn.multiSend("J10001", 1L, new ArrayList<MultiMt>(), new StringBuffer()));
		// "J10001X" has seven characters, one more than the six-character user id limit.
		assertEquals(StaticValue.ERROR_300001, conn.getBalance("J10001X"));
		// An address with no port fails resolve and returns ERROR_300021.
		assertEquals(StaticValue.ERROR_300021, ConfigManager.setAccountInfo("J10002", "222222", 1, "127.0.0.1"));
	}
}
