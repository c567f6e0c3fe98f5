/*
 * Command-line walk-through of the client. It registers one account from the arguments, then makes
 * a single send, a same-content batch to two numbers and a personalised send of two items. It then
 * runs both balance queries and the report and inbound fetches, printing each call's code. Each
 * send gets a fresh StringBuffer for returnValue, because the test shows that a non-empty buffer
 * is refused with ERROR_300016.
 */
package com.drarano.mwgate.example;

import com.drarano.mwgate.common.MO;
import com.drarano.mwgate.common.Message;
import com.drarano.mwgate.common.MultiMt;
import com.drarano.mwgate.common.RPT;
import com.drarano.mwgate.common.Remains;
import com.drarano.mwgate.smsutil.ConfigManager;
import com.drarano.mwgate.smsutil.SmsSendConn;

import java.util.ArrayList;
import java.util.List;

/**
 * 示例：依次调用SmsSendConn的每个接口并打印结果。
 * 参数：ADDRESS USERID PASSWORD MOBILE [KEEPALIVE]，KEEPALIVE为true（默认）或false
 */
public class SmsExample
{
	/**
	 * 运行示例
	 * @param args ADDRESS USERID PASSWORD MOBILE [KEEPALIVE]
	 */
	public static void main(String[] args)
	{
		// Argument positions are 0 address, 1 userid, 2 password, 3 mobile and 4 an optional
		// keep-alive flag. Fewer than four arguments throw ArrayIndexOutOfBoundsException here or
		// on the next lines.
		String userid = args[1];
		String mobile = args[3];
		// Registers the account at priority 1 with no backup. The printed code is 0, or a negative
		// error such as ERROR_300021 for an address that is not host:port.
		System.out.println("setAccountInfo: " + ConfigManager.setAccountInfo(userid, args[2], 1, args[0]));
		// Keep-alive is on when only four arguments are given, because args.length < 5
		// short-circuits. Otherwise Boolean.parseBoolean yields true only for "true", ignoring
		// case.
		SmsSendConn smsSendConn = new SmsSendConn(args.length < 5 || Boolean.parseBoolean(args[4]));

		Message message = new Message();
		message.setUserid(userid);
		message.setMobile(mobile);
		message.setContent("验证码123456，五分钟内有效。");
		message.setCustid("single1");
		StringBuffer returnValue = new StringBuffer();
		System.out.println("singleSend: " + smsSendConn.singleSend(message, returnValue) + " " + returnValue);

		message = new Message();
		message.setUserid(userid);
		// Appends a second fixed number, so the batch has two comma-separated recipients.
		message.setMobile(mobile + ",13900139000");
		message.setContent("您好，明天上午十点开会。");
		returnValue = new StringBuffer();
		System.out.println("batchSend: " + smsSendConn.batchSend(message, returnValue) + " " + returnValue);

		List<MultiMt> multiMtList = new ArrayList<MultiMt>();
		for (String[] item : new String[][] { { mobile, "张先生，您的包裹已到。" }, { "13900139000", "李女士，您的包裹已到。" } })
		{
			MultiMt multiMt = new MultiMt();
			multiMt.setMobile(item[0]);
			multiMt.setContent(item[1]);
			multiMtList.add(multiMt);
		}
		returnValue = new StringBuffer();
		// Passes packid 1 with the two items; the test shows that returnValue then describes the
		// first item.
		System.out.println("multiSend: " + smsSendConn.multiSend(userid, 1L, multiMtList, returnValue) + " " + returnValue);

		System.out.println("getBalance: " + smsSendConn.getBalance(userid));
		Remains remains = smsSendConn.getRemains(userid);
		System.out.println("getRemains: " + remains.getResult() + " chargetype=" + remains.getChargetype() + " balance="
				+ remains.getBalance() + " money=" + remains.getMoney());

		List<RPT> rpts = new ArrayList<RPT>();
		// The list is filled in place, so the code is printed first and the items after it.
		System.out.println("getRpt: " + smsSendConn.getRpt(userid, 0, rpts));
		for (RPT rpt : rpts)
		{
			System.out.println("  rpt msgid=" + rpt.getMsgid() + " custid=" + rpt.getCustid() + " mobile=" + rpt.getMobile() + " status="
					+ rpt.getStatus() + " errcode=" + rpt.getErrcode() + " rtime=" + rpt.getRtime());
		}
		List<MO> mos = new ArrayList<MO>();
		// Passes retsize 0; in the test, 0 returned all remaining queued messages while 1 returned
		// just one.
		System.out.println("getMo: " + smsSendConn.getMo(userid, 0, mos));
		for (MO mo : mos)
		{
			System.out.println("  mo msgid=" + mo.getMsgid() + " mobile=" + mo.getMobile() + " rtime=" + mo.getRtime() + " content="
					+ mo.getContent());
		}
	}
}
