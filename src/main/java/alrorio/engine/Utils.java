package alrorio.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Random;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import alrorio.egggz.Hub;
import alrorio.egggz.OnlineRequester;
import alrorio.tools.LicenseProvider;

/**
 * Static helpers of the engine: byte packing, storage, XML, device facts, dialogs and exits.
 */
public class Utils
{
	private static final Random sRandom = new Random();

	//--------------------------------------------
	// Byte packing, big-endian; the Into methods return the bytes written.
	public static int intIntoByteArr(int v, byte[] arr, int off)
	{
		arr[off] = (byte) (v >> 24);
		arr[off + 1] = (byte) (v >> 16);
		arr[off + 2] = (byte) (v >> 8);
		arr[off + 3] = (byte) v;
		return 4;
	}

	public static int intFromByteArr(byte[] arr, int off)
	{
		return ((arr[off] & 0xFF) << 24) | ((arr[off + 1] & 0xFF) << 16) | ((arr[off + 2] & 0xFF) << 8) | (arr[off + 3] & 0xFF);
	}

	public static int int16IntoByteArr(int v, byte[] arr, int off)
	{
		arr[off] = (byte) (v >> 8);
		arr[off + 1] = (byte) v;
		return 2;
	}

	public static int int16FromByteArr(byte[] arr, int off)
	{
		return ((arr[off] & 0xFF) << 8) | (arr[off + 1] & 0xFF);
	}

	public static int charIntoByteArr(char c, byte[] arr, int off)
	{
		return int16IntoByteArr(c, arr, off);
	}

	public static char charFromByteArr(byte[] arr, int off)
	{
		return (char) int16FromByteArr(arr, off);
	}

	/** An IMEI digit as its value, which fits in four bits. */
	public static byte charToFourBites(char c)
	{
		return (byte) ((c - '0') & 0x0F);
	}

	/** A serial character as its byte. */
	public static byte convCharToByte(char c)
	{
		return (byte) c;
	}

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** Two hex characters a byte. */
	public static void bytesToChars(byte[] src, char[] dst, int n)
	{
		for (int i = 0; i < n; i++)
		{
			dst[i * 2] = HEX[(src[i] >> 4) & 0x0F];
			dst[i * 2 + 1] = HEX[src[i] & 0x0F];
		}
	}

	public static void charsToBytes(char[] src, byte[] dst, int n)
	{
		charsToBytes(src, 0, dst, n);
	}

	public static void charsToBytes(char[] src, int charOff, byte[] dst, int n)
	{
		for (int i = 0; i < n; i++)
			dst[i] = (byte) ((Character.digit(src[charOff + i * 2], 16) << 4) | Character.digit(src[charOff + i * 2 + 1], 16));
	}

	public static void genNewKey(byte[] key)
	{
		for (int i = 0; i < 4; i++)
			key[i] = (byte) sRandom.nextInt(256);
	}

	/** The data protocol's encoding: each byte XOR the key's byte i % 4. */
	public static void encodeByteArray(byte[] arr, byte[] key, int len)
	{
		for (int i = 0; i < len; i++)
			arr[i] ^= key[i % 4];
	}

	public static void encodeByteArray(byte[] arr, byte[] key)
	{
		encodeByteArray(arr, key, arr.length);
	}

	public static void decodeByteArray(byte[] arr, byte[] key, int len)
	{
		encodeByteArray(arr, key, len);
	}

	/** CRC-16/CCITT: poly 0x1021, start 0xFFFF. */
	public static int crc16(byte[] arr, int len)
	{
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++)
		{
			crc ^= (arr[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
		}
		return crc & 0xFFFF;
	}

	public static int crc32(byte[] arr, int off, int len)
	{
		CRC32 c = new CRC32();
		c.update(arr, off, len);
		return (int) c.getValue();
	}

	//--------------------------------------------
	// Storage in the app's private files
	public static void writeData(String name, byte[] data, int len)
	{
		try
		{
			FileOutputStream fs = Hub.MainContext.openFileOutput(name, Context.MODE_PRIVATE);
			fs.write(data, 0, len);
			fs.close();
		}
		catch (Exception e)
		{
			Hub.Log(e);
		}
	}

	/** Null when the file is missing or unreadable. */
	public static byte[] readData(String name)
	{
		try
		{
			return readAll(Hub.MainContext.openFileInput(name));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** 0 when read; 2 when the file doesn't exist; 3 when it can't be read. */
	public static int readDataInPlace(String name, byte[] buf)
	{
		if (!new File(Hub.MainContext.getFilesDir(), name).exists())
			return 2;
		byte[] data = readData(name);
		if (data == null)
			return 3;
		System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
		return 0;
	}

	public static int getNewsCode(String file)
	{
		byte[] b = new byte[4];
		return (readDataInPlace(file, b) == 0) ? intFromByteArr(b, 0) : 0;
	}

	public static void saveNewsCode(int code, String file)
	{
		byte[] b = new byte[4];
		writeData(file, b, intIntoByteArr(code, b, 0));
	}

	/** The SD card's copy of an asset, or null. */
	public static InputStream getExternalFileInputStream(String path)
	{
		try
		{
			return new FileInputStream(new File(Environment.getExternalStorageDirectory(), path));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void addSDLog(String text)
	{
		try
		{
			Hub.Log(text);
		}
		catch (Throwable e)
		{
		}
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = is.read(b)) > 0)
			os.write(b, 0, n);
		is.close();
		return os.toByteArray();
	}

	//--------------------------------------------
	/** Parses an asset, keeping whitespace nodes. Null when it can't be read. */
	public static Document getXml(String assetPath)
	{
		try
		{
			InputStream is = Hub.MainContext.getAssets().open(assetPath);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			is.close();
			return doc;
		}
		catch (Exception e)
		{
			Hub.Log(e);
			return null;
		}
	}

	public static int[] stringToIntArray(String s)
	{
		if (s == null || s.trim().length() == 0)
			return new int[0];
		String[] parts = s.split(",");
		int[] res = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			res[i] = Integer.parseInt(parts[i].trim());
		return res;
	}

	/** Writes the decimal digits of value into buf and returns how many. */
	public static int IntConv(int value, char[] buf)
	{
		String s = Integer.toString(value);
		s.getChars(0, s.length(), buf, 0);
		return s.length();
	}

	public static boolean pointIsInRect(float px, float py, float x, float y, float w, float h)
	{
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** 0..n-1 */
	public static int getRandomInt(int n)
	{
		return sRandom.nextInt(n);
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static String getFullStackTraceString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	//--------------------------------------------
	// Device
	/** The IMEI, or eighteen zeros when the device gives none. */
	public static String getDeviceID(Context context)
	{
		String id = null;
		try
		{
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		catch (Exception e)
		{
		}
		return (id == null || id.length() == 0) ? "000000000000000000" : id;
	}

	public static String getSoftwareVersion()
	{
		try
		{
			return Hub.MainContext.getPackageManager().getPackageInfo(Hub.MainContext.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			return "0";
		}
	}

	public static int getSoftwareVersionCode()
	{
		try
		{
			return Hub.MainContext.getPackageManager().getPackageInfo(Hub.MainContext.getPackageName(), 0).versionCode;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static String getPhoneInfoString()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getFirmwareInfoString()
	{
		return Build.VERSION.RELEASE + " " + Build.DISPLAY;
	}

	/** The drawing settings: the engine in the low bits, then VBO and draw-texture support. */
	public static int getFlags()
	{
		return Gm.DRAW_ENGINE | (GmBufferHolder.USE_VBO ? 4 : 0) | (Gm.DRAWTEX_SUPPORT ? 8 : 0);
	}

	//--------------------------------------------
	// Dialogs and exits: posted to GameProcessor.DlgMsgHandler, which builds them on the UI thread.
	private static void postToProcessor(int arg1, Object obj)
	{
		if (Hub.Processor == null)
			return;
		Message msg = Hub.Processor.DlgMsgHandler.obtainMessage();
		msg.arg1 = arg1;
		msg.obj = obj;
		Hub.Processor.DlgMsgHandler.sendMessage(msg);
	}

	private static GameProcessor.DialogMsgStruct dialog(int type, String str1, String str2, int val1, int val2, int but_num)
	{
		GameProcessor.DialogMsgStruct d = new GameProcessor.DialogMsgStruct();
		d.dialog_type = type;
		d.str1 = str1;
		d.str2 = str2;
		d.val1 = val1;
		d.val2 = val2;
		d.but_num = but_num;
		return d;
	}

	private static void launchDialog(GameProcessor.DialogMsgStruct d)
	{
		postToProcessor(GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD, d);
	}

	public static void launchQueryBox(String text, int yesCode, int noCode)
	{
		launchDialog(dialog(GameProcessor.QUERY_BOX, text, "", yesCode, noCode, 2));
	}

	public static void launchQueryTextBox(String label, String initial, int okCode)
	{
		launchDialog(dialog(GameProcessor.QUERY_TEXT_BOX, label, initial, okCode, 0, 1));
	}

	public static void launchQueryTextBox(String label, String initial, int okCode, int cancelCode)
	{
		launchDialog(dialog(GameProcessor.QUERY_TEXT_BOX, label, initial, okCode, cancelCode, 2));
	}

	public static void launchMessageBox(String text, int okCode)
	{
		launchDialog(dialog(GameProcessor.MESSAGE_BOX, text, "", okCode, 0, 1));
	}

	public static void launchTerminateBox(String text)
	{
		launchTerminateBox(text, false);
	}

	/** With no Processor yet the box is shown at once: Exit only finishes the activity. */
	public static void launchTerminateBox(String text, boolean withRetry)
	{
		if (Hub.Processor == null)
			showTerminateNow(text);
		else
			launchDialog(dialog(GameProcessor.TERMINATE_BOX, text, "", withRetry ? 1 : 0, 0, withRetry ? 2 : 1));
	}

	public static void launchQuerySysBox(String label, String initial)
	{
		launchDialog(dialog(GameProcessor.QUERY_SYS_BOX, label, initial, 0, 0, 1));
	}

	public static void launchABox(String id, int variant)
	{
		launchABox(id, variant, 0);
	}

	/** Pauses the game first; the box's variants unpause it. */
	public static void launchABox(String id, int variant, int errorCode)
	{
		Hub.PauseGame();
		launchDialog(dialog(GameProcessor.A_BOX, id, "", variant, errorCode, 1));
	}

	/**
	 * Called on the UI thread while the serial is checked: the box is shown at once, and its Exit
	 * only finishes the activity.
	 */
	public static void launchTerminateBoxSync(String text)
	{
		showTerminateNow(text);
	}

	public static void launchTerminateBoxSync(String text, boolean withRetry)
	{
		showTerminateNow(text);
	}

	public static void launchQuerySysBoxSync(String label, String initial)
	{
		showNow(dialog(GameProcessor.QUERY_SYS_BOX, label, initial, 0, 0, 1));
	}

	private static void showNow(GameProcessor.DialogMsgStruct d)
	{
		Message msg = Message.obtain();
		msg.arg1 = GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD;
		msg.obj = d;
		Hub.Processor.DlgMsgHandler.handleMessage(msg);
	}

	private static void showTerminateNow(final String text)
	{
		if (Hub.MainContext == null)
			return;
		Hub.MainContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder dlgbldr = new AlertDialog.Builder(Hub.MainContext);
				dlgbldr.setTitle("EGGGZ");
				dlgbldr.setMessage(text);
				dlgbldr.setCancelable(false);
				dlgbldr.setNeutralButton("Exit", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						closeApplication();
					}
				});
				dlgbldr.show();
			}
		});
	}

	public static void dismissProgressBox()
	{
		postToProcessor(GameProcessor.DISMISS_PROGRESS_BOX, null);
	}

	public static void asyncExitGame()
	{
		postToProcessor(GameProcessor.EXIT_GAME_FROM_DRAW_THREAD, null);
	}

	public static void asyncA()
	{
		postToProcessor(GameProcessor.A_STATUS, null);
	}

	public static void closeApplication()
	{
		if (Hub.MainContext != null)
			Hub.MainContext.finish();
	}

	//--------------------------------------------
	// Licence
	/** The licence provider holds a licensed answer. */
	public static boolean hasLicense()
	{
		return LicenseProvider.getLast() != null && LicenseProvider.getLast().isLicensed();
	}

	public static boolean checkContext(Context context)
	{
		return isNetworkAvailable(context);
	}

	public static boolean checkState()
	{
		return isServerReachable();
	}

	/** The bytes are hidden text: only their arrival is logged. */
	public static void showCodedMessage(byte[] bytes)
	{
		Hub.ALog('w', Hub.LOGTAG, "coded message of " + bytes.length + " bytes");
	}

	public static void postCodedMessage(byte[] bytes)
	{
		Hub.ALog('w', Hub.LOGTAG, "coded message of " + bytes.length + " bytes posted");
	}

	/** Keeps the accepted serial activation in file "--". */
	public static void saveSys()
	{
		byte[] b = new byte[546];
		writeData("--", b, Hub.Net.getSysCodeAndHash(b));
	}

	public static boolean checkSys()
	{
		byte[] b = readData("--");
		return b != null && b.length > 0;
	}

	/** With a kept activation the game is started. */
	public static boolean runSys()
	{
		if (!checkSys())
			return false;
		Hub.MainContext.startGame();
		return true;
	}

	//--------------------------------------------
	// Game server: each request is a connection to the address in assets/server.properties. It
	// carries a channel byte, the frame's length and the frame; the reply is a length and its bytes.
	private static final byte CHANNEL_DATA = 'D', CHANNEL_EXCEPTION = 'E', CHANNEL_NEWS = 'N';

	private static InetSocketAddress serverAddress() throws java.io.IOException
	{
		Properties p = new Properties();
		InputStream is = Hub.MainContext.getAssets().open("server.properties");
		p.load(is);
		is.close();
		return new InetSocketAddress(p.getProperty("host"), Integer.parseInt(p.getProperty("port").trim()));
	}

	/** Null when the server can't be reached. */
	private static byte[] exchange(byte channel, byte[] frame, int off, int len, boolean withReply)
	{
		Socket s = new Socket();
		try
		{
			s.connect(serverAddress(), 3000);
			s.setSoTimeout(10000);
			DataOutputStream os = new DataOutputStream(s.getOutputStream());
			os.writeByte(channel);
			os.writeInt(len);
			os.write(frame, off, len);
			os.flush();
			if (!withReply)
				return new byte[0];
			DataInputStream is = new DataInputStream(s.getInputStream());
			byte[] reply = new byte[is.readInt()];
			is.readFully(reply);
			return reply;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				s.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static byte[] charsToAscii(char[] chars, int len)
	{
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte) chars[i];
		return b;
	}

	/** Sends a text frame; the reply text is written back into chars. 0 on failure. */
	public static int SendDataTo(char[] chars, int len)
	{
		byte[] reply = exchange(CHANNEL_DATA, charsToAscii(chars, len), 0, len, true);
		if (reply == null || reply.length > chars.length)
			return 0;
		for (int i = 0; i < reply.length; i++)
			chars[i] = (char) reply[i];
		return reply.length;
	}

	/** The reply bytes: empty when there is no news, null on failure. */
	public static byte[] SendByteDataToNews(byte[] bytes, int off, int len)
	{
		return exchange(CHANNEL_NEWS, bytes, off, len, true);
	}

	public static void SendExceptionData(char[] chars, int len)
	{
		exchange(CHANNEL_EXCEPTION, charsToAscii(chars, len), 0, len, false);
	}

	public static void sendExceptionMessageSync(String text)
	{
		sendPhoneMessageSync(2000, text);
	}

	public static void sendConfigMessageSync(String text)
	{
		sendPhoneMessageSync(1000, text);
	}

	/** Runs on a thread of its own, so it is safe on the UI thread; it never throws. */
	private static void sendPhoneMessageSync(final int kind, final String text)
	{
		try
		{
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						OnlineRequester.processPhoneMessage(kind, getPhoneInfoString(), getFirmwareInfoString(), getFlags(), text);
					}
					catch (Throwable e)
					{
					}
				}
			});
			t.start();
			t.join(5000);
		}
		catch (Throwable e)
		{
		}
	}

	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public static boolean isServerReachable()
	{
		Socket s = new Socket();
		try
		{
			s.connect(serverAddress(), 3000);
			s.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
