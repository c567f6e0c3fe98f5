/*
 * Stand-in for the HTTP SMS gateway that the library talks to; the real gateway can't be had here.
 * JDK only, so that `java stubs/gateway/GatewayStub.java PORT USERID:PASSWORD:BALANCE ...` starts it
 * with no build. It answers single_send, batch_send, multi_send, get_balance, get_mo and get_rpt under
 * any path prefix, keeps each account's balance, delivery reports and inbound messages (MO) in memory,
 * and queues an MO for each line "USERID MOBILE CONTENT" read on standard input.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信网关替身
 */
public class GatewayStub
{
	/** 账号不存在 */
	public static final int				UNKNOWN_ACCOUNT	= -1001;
	/** 密码错误 */
	public static final int				WRONG_PASSWORD	= -1002;
	/** 余额不足 */
	public static final int				NO_BALANCE		= -1003;
	/** 请求不合法 */
	public static final int				BAD_REQUEST		= -1004;

	private final HttpServer			server;
	private final Map<String, String>	passwords		= new HashMap<String, String>();
	private final Map<String, Integer>	balances		= new HashMap<String, Integer>();
	private final Map<String, Deque<String>>	mos		= new HashMap<String, Deque<String>>();
	private final Map<String, Deque<String>>	rpts	= new HashMap<String, Deque<String>>();
	private long						lastMsgid		= 0;
	/** 每条已发短信打印的行："USERID MOBILE CONTENT" */
	public final List<String>			sent			= new CopyOnWriteArrayList<String>();

	/**
	 * 创建网关替身
	 * @param port 在127.0.0.1上监听的端口
	 * @param accounts 账号，形如 USERID:PASSWORD:BALANCE
	 */
	public GatewayStub(int port, String... accounts) throws IOException
	{
		for (String account : accounts)
		{
			String[] fields = account.split(":");
			passwords.put(fields[0].toUpperCase(), fields[1]);
			balances.put(fields[0].toUpperCase(), Integer.parseInt(fields[2]));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** 开始监听 */
	public void start()
	{
		server.start();
	}

	/** 停止监听 */
	public void stop()
	{
		server.stop(0);
	}

	/**
	 * 为账号排入一条上行短信（手机用户的回复）
	 */
	public synchronized void queueMo(String userid, String mobile, String content) throws IOException
	{
		queue(mos, userid).add("{\"msgid\":" + (++lastMsgid) + ",\"mobile\":" + quote(mobile) + ",\"exno\":\"\",\"rtime\":\"" + now()
				+ "\",\"content\":\"" + URLEncoder.encode(content, "UTF-8") + "\"}");
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String method = path.substring(path.lastIndexOf('/') + 1);
		String answer;
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			for (String pair : read(exchange.getRequestBody()).split("&"))
			{
				int equals = pair.indexOf('=');
				String value = pair.substring(equals + 1);
				// 发送接口的参数没有URL编码（content除外，由answer按GBK解码），查询接口的是UTF-8表单编码
				params.put(pair.substring(0, equals), method.endsWith("_send") ? value : URLDecoder.decode(value, "UTF-8"));
			}
			String userid = params.get("userid");
			String password = passwords.get(userid.toUpperCase());
			if (password == null)
			{
				answer = result(UNKNOWN_ACCOUNT);
			}
			else if (!md5(userid + password + params.get("timestamp")).equals(params.get("pwd")))
			{
				answer = result(WRONG_PASSWORD);
			}
			else
			{
				answer = answer(method, userid.toUpperCase(), params);
			}
		}
		catch (Exception e)
		{
			answer = result(BAD_REQUEST);
		}
		System.out.println(method + " -> " + answer);
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String answer(String method, String userid, Map<String, String> params) throws Exception
	{
		if ("get_balance".equals(method))
		{
			int balance = balances.get(userid);
			return "{\"result\":0,\"chargetype\":0,\"balance\":" + balance + ",\"money\":\""
					+ String.format(Locale.ROOT, "%.2f", balance * 0.05) + "\"}";
		}
		if ("get_mo".equals(method) || "get_rpt".equals(method))
		{
			String key = method.substring(4) + "s";
			Deque<String> queue = queue("get_mo".equals(method) ? mos : rpts, userid);
			int retsize = params.get("retsize") == null ? 0 : Integer.parseInt(params.get("retsize"));
			List<String> taken = new ArrayList<String>();
			while (!queue.isEmpty() && (retsize <= 0 || taken.size() < retsize))
			{
				taken.add(queue.poll());
			}
			return "{\"result\":0,\"" + key + "\":[" + String.join(",", taken) + "]}";
		}
		// 每个号码一条短信：{手机号码, 内容, 客户自定义id}
		List<String[]> messages = new ArrayList<String[]>();
		if ("multi_send".equals(method))
		{
			Matcher item = Pattern.compile("\\{([^}]*)\\}").matcher(params.get("multimt"));
			while (item.find())
			{
				Map<String, String> fields = new HashMap<String, String>();
				Matcher field = Pattern.compile("\"(\\w+)\":\"([^\"]*)\"").matcher(item.group(1));
				while (field.find())
				{
					fields.put(field.group(1), field.group(2));
				}
				messages.add(new String[] { fields.get("mobile"), fields.get("content"), fields.get("custid") });
			}
		}
		else if ("single_send".equals(method) || "batch_send".equals(method))
		{
			for (String mobile : params.get("mobile").split(","))
			{
				messages.add(new String[] { mobile, params.get("content"), params.get("custid") });
			}
		}
		if (messages.isEmpty())
		{
			return result(BAD_REQUEST);
		}
		if (balances.get(userid) < messages.size())
		{
			return result(NO_BALANCE);
		}
		balances.put(userid, balances.get(userid) - messages.size());
		long msgid = ++lastMsgid;
		for (String[] message : messages)
		{
			message[2] = message[2] == null ? "" : message[2];
			queue(rpts, userid).add("{\"msgid\":" + msgid + ",\"custid\":" + quote(message[2]) + ",\"mobile\":" + quote(message[0])
					+ ",\"status\":0,\"errcode\":\"DELIVRD\",\"rtime\":\"" + now() + "\"}");
			String line = userid + " " + message[0] + " " + URLDecoder.decode(message[1], "GBK");
			System.out.println(line);
			sent.add(line);
		}
		return "{\"result\":0,\"msgid\":" + msgid + ",\"custid\":" + quote(messages.get(0)[2]) + "}";
	}

	private Deque<String> queue(Map<String, Deque<String>> queues, String userid)
	{
		String key = userid.toUpperCase();
		if (!queues.containsKey(key))
		{
			queues.put(key, new ArrayDeque<String>());
		}
		return queues.get(key);
	}

	private static String result(int code)
	{
		return "{\"result\":" + code + "}";
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	private static String md5(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
		{
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * 启动：PORT USERID:PASSWORD:BALANCE [USERID:PASSWORD:BALANCE ...]
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.out.println("用法: java stubs/gateway/GatewayStub.java PORT USERID:PASSWORD:BALANCE [USERID:PASSWORD:BALANCE ...]");
			System.exit(2);
		}
		GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		stub.start();
		System.out.println("短信网关替身已在127.0.0.1:" + args[0] + "启动。输入一行 USERID MOBILE CONTENT 即排入一条上行短信。");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			String[] fields = line.trim().split("\\s+", 3);
			if (fields.length == 3)
			{
				stub.queueMo(fields[0], fields[1], fields[2]);
				System.out.println("已排入上行: " + line.trim());
			}
		}
		Thread.currentThread().join();
	}
}
