/*
 * Stand-in for the game's server, which can't be had here. It speaks the game's transport (one TCP
 * connection a request: channel byte 'D', 'E' or 'N', 4-byte length, frame; reply: 4-byte length,
 * bytes; 'E' gets none) and answers every request plainly:
 * - 2 profile upload: kept by IMEI and name, reply 2; a name another IMEI sent first: reply 5 with
 *   a free name made from it.
 * - 3 restore: the profiles kept for that IMEI.
 * - 90 serial: always refused (91 with 1 "enter a serial" for a blank serial, else 2 "not valid").
 * - 80 report: appended to the report log.
 * - 24 news: the one item of news.properties, or an empty reply when the client has its code.
 * Frames: payload XOR key byte i%4 | key | CRC-16/CCITT of both as a 4-byte int, big-endian; the
 * 'D' and 'E' channels carry them as hex text.
 * Run: java -cp target/classes gameserver.GameServer [port [news.properties [report log]]]
 */
package gameserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class GameServer
{
	public static final String SETTING = "src/main/assets/server.properties";
	public static final String NEWS = "stubs/gameserver/news.properties";

	private final ServerSocket mSocket;
	private final Thread mThread = new Thread(this::accept, "GameServer");
	private final File mNews;
	private final File mLog;
	private final Random mRandom = new Random();
	/** IMEI (hex digits) -> name -> the profile as uploaded. */
	private final Map<String, Map<String, byte[]>> mProfiles = new LinkedHashMap<>();
	private final Map<String, String> mOwners = new LinkedHashMap<>();

	public GameServer(int port, File news, File reportLog) throws IOException
	{
		mNews = news;
		mLog = reportLog;
		mSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		mThread.setDaemon(true);
		mThread.start();
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : settingPort();
		File news = new File(args.length > 1 ? args[1] : NEWS);
		File log = new File(args.length > 2 ? args[2] : new File(System.getProperty("java.io.tmpdir"), "egggz-reports.log").getPath());
		GameServer server = new GameServer(port, news, log);
		System.out.println("Game server stand-in on 127.0.0.1:" + port + ", news from " + news.getAbsolutePath()
				+ ", reports to " + log.getAbsolutePath());
		server.mThread.join();
	}

	/** The port of the game's setting, read from the working directory (the project's root). */
	public static int settingPort() throws IOException
	{
		Properties p = new Properties();
		try (InputStream is = new FileInputStream(SETTING))
		{
			p.load(is);
		}
		return Integer.parseInt(p.getProperty("port").trim());
	}

	/** The IMEI (a hex digit a byte, 18 of them) that holds the name, or null. */
	public synchronized String ownerOf(String name)
	{
		return mOwners.get(name);
	}

	public void stop()
	{
		try
		{
			mSocket.close();
		}
		catch (IOException e)
		{
		}
	}

	private void accept()
	{
		while (!mSocket.isClosed())
		{
			try
			{
				final Socket s = mSocket.accept();
				new Thread(() -> serve(s), "GameServer-request").start();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void serve(Socket s)
	{
		try (Socket c = s)
		{
			c.setSoTimeout(10000);
			DataInputStream is = new DataInputStream(c.getInputStream());
			int channel = is.read();
			if (channel < 0)
				return; // a reachability check
			byte[] frame = new byte[is.readInt()];
			is.readFully(frame);
			byte[] reply;
			if (channel == 'N')
				reply = news(open(frame));
			else
			{
				byte[] r = answer(open(fromHex(frame)));
				reply = r == null ? new byte[0] : toHex(r);
				if (channel == 'E')
					return;
			}
			DataOutputStream os = new DataOutputStream(c.getOutputStream());
			os.writeInt(reply.length);
			os.write(reply);
			os.flush();
		}
		catch (Exception e)
		{
			System.err.println("GameServer: " + e);
		}
	}

	/** A text request's sealed reply, or null (bad frame, or no reply). */
	private byte[] answer(byte[] p) throws IOException
	{
		if (p == null || p.length < 4)
			return null;
		Reader r = new Reader(p);
		switch (r.int32())
		{
		case 2:
			return seal(upload(r));
		case 3:
			return seal(restore(imei(r.bytes(18))));
		case 90:
			r.bytes(18);
			boolean blank = new String(r.bytes(16), "ISO-8859-1").trim().isEmpty();
			return seal(new Packer().u8(91).int32(blank ? 1 : 2).bytes());
		case 80:
			report(r);
			return null;
		}
		return null;
	}

	private synchronized byte[] upload(Reader r)
	{
		int start = r.pos;
		r.bytes(r.u8() * 2);
		String name = r.chars(r.u8());
		r.bytes(15 * 4);
		byte[] imeiBytes = r.bytes(18);
		String imei = imei(imeiBytes);
		byte[] profile = Arrays.copyOfRange(r.p, start, r.pos);
		String owner = mOwners.get(name);
		if (owner != null && !owner.equals(imei))
		{
			String free = freeName(name);
			return new Packer().u8(5).u8(free.length()).chars(free).bytes();
		}
		mOwners.put(name, imei);
		mProfiles.computeIfAbsent(imei, k -> new LinkedHashMap<>()).put(name, profile);
		return new Packer().u8(2).raw(Arrays.copyOf(imeiBytes, 16)).int32((int) (System.currentTimeMillis() / 1000L)).bytes();
	}

	/** The name with the lowest number after it that nobody holds, in the game's 10 characters. */
	private String freeName(String name)
	{
		for (int n = 1;; n++)
		{
			String digits = Integer.toString(n);
			String s = name.substring(0, Math.min(name.length(), 10 - digits.length())) + digits;
			if (!mOwners.containsKey(s))
				return s;
		}
	}

	private synchronized byte[] restore(String imei)
	{
		List<byte[]> kept = new ArrayList<>(mProfiles.getOrDefault(imei, new LinkedHashMap<>()).values());
		Packer w = new Packer().u8(3).int32(Math.min(kept.size(), 7));
		for (int i = 0; i < kept.size() && i < 7; i++)
			w.raw(kept.get(i));
		return w.bytes();
	}

	private void report(Reader r) throws IOException
	{
		String imei = imei(r.bytes(18));
		String model = r.text(r.u8());
		String firmware = r.text(r.u8());
		int flags = r.int32();
		String log = r.text(r.int16());
		int kind = r.int32();
		int uptime = r.int32();
		String version = r.text(r.u8());
		synchronized (this)
		{
			try (Writer w = new FileWriter(mLog, true))
			{
				w.write("--- " + new Date() + " " + (kind == 2000 ? "exception" : kind == 1000 ? "config" : "kind " + kind)
						+ " imei=" + imei + " model=" + model + " firmware=" + firmware + " flags=" + flags
						+ " version=" + version + " uptime=" + uptime + "s\n" + log + "\n");
			}
		}
	}

	/** The news reply: empty when the client has the item's code. */
	private byte[] news(byte[] p) throws IOException
	{
		if (p == null || p.length < 10)
			return new byte[0];
		Reader r = new Reader(p);
		r.int32();
		int clientCode = r.int32();
		Properties n = new Properties();
		try (InputStream is = new FileInputStream(mNews))
		{
			n.load(new java.io.InputStreamReader(is, "UTF-8"));
		}
		int code = Integer.parseInt(n.getProperty("code").trim());
		if (code == clientCode)
			return new byte[0];
		String link = n.getProperty("link", "");
		String pic = n.getProperty("picture", "");
		byte[] picture = pic.isEmpty() ? new byte[0] : Files.readAllBytes(new File(mNews.getAbsoluteFile().getParentFile(), pic).toPath());
		String text = n.getProperty("text", "");
		return seal(new Packer().u8(24).int32(code).u8(link.isEmpty() ? 1 : 0).int16(text.length()).chars(text)
				.int16(link.length()).chars(link).int16(0).int32(picture.length).raw(picture).bytes());
	}

	// ---- frames
	/** The payload of a frame, or null when its CRC is wrong. */
	static byte[] open(byte[] f)
	{
		int n = f.length;
		if (n < 8 || crc16(f, n - 4) != new Reader(f).at(n - 4).int32())
			return null;
		byte[] p = Arrays.copyOf(f, n - 8);
		for (int i = 0; i < p.length; i++)
			p[i] ^= f[n - 8 + i % 4];
		return p;
	}

	private byte[] seal(byte[] payload)
	{
		byte[] key = new byte[4];
		mRandom.nextBytes(key);
		byte[] f = Arrays.copyOf(payload, payload.length + 8);
		for (int i = 0; i < payload.length; i++)
			f[i] ^= key[i % 4];
		System.arraycopy(key, 0, f, payload.length, 4);
		int crc = crc16(f, payload.length + 4);
		for (int i = 0; i < 4; i++)
			f[payload.length + 4 + i] = (byte) (crc >> (24 - 8 * i));
		return f;
	}

	static int crc16(byte[] b, int len)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= (b[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}

	private static byte[] fromHex(byte[] text)
	{
		byte[] b = new byte[text.length / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(new String(text, i * 2, 2, java.nio.charset.StandardCharsets.US_ASCII), 16);
		return b;
	}

	private static byte[] toHex(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}

	/** The game's 18 IMEI bytes (a digit each) as text. */
	private static String imei(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(Character.forDigit(x & 0x0F, 16));
		return s.toString();
	}

	private static class Reader
	{
		final byte[] p;
		int pos = 0;

		Reader(byte[] p)
		{
			this.p = p;
		}

		Reader at(int pos)
		{
			this.pos = pos;
			return this;
		}

		byte[] bytes(int n)
		{
			pos += n;
			return Arrays.copyOfRange(p, pos - n, pos);
		}

		int u8()
		{
			return p[pos++] & 0xFF;
		}

		int int16()
		{
			return (u8() << 8) | u8();
		}

		int int32()
		{
			return (int16() << 16) | int16();
		}

		String chars(int n)
		{
			char[] c = new char[n];
			for (int i = 0; i < n; i++)
				c[i] = (char) int16();
			return new String(c);
		}

		String text(int n)
		{
			return new String(bytes(n));
		}
	}

	private static class Packer
	{
		final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Packer u8(int v)
		{
			b.write(v);
			return this;
		}

		Packer int16(int v)
		{
			return u8(v >> 8).u8(v);
		}

		Packer int32(int v)
		{
			return int16(v >> 16).int16(v);
		}

		Packer chars(String s)
		{
			for (char c : s.toCharArray())
				int16(c);
			return this;
		}

		Packer raw(byte[] r)
		{
			b.write(r, 0, r.length);
			return this;
		}

		byte[] bytes()
		{
			return b.toByteArray();
		}
	}
}
