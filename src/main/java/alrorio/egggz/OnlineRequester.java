/*
 * Runs client network exchanges on a background thread that polls shared status flags. A caller
 * queues a request by filling the shared MsgStruct under mMsgLock and setting mStatus to
 * STATUS_DATA_SET. run() picks the request up, builds an encoded packet, sends it through Utils,
 * and parses the reply into holder fields under mDataLock. It then publishes a result status,
 * which callers read through processRequest and the getters. A separate serial-check channel
 * follows the same cycle on mSysStatus, while a static path sends device reports and ignores any
 * reply. The news path posts a short packet and stores the verified reply to files.
 */
package alrorio.egggz;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import alrorio.engine.Utils;

public class OnlineRequester extends Thread
{
	/**
	 * Status codes are shared by both channels: a request moves READY to DATA_SET, run() moves it
	 * to BUSY, the handler sets a result code, and a reader resets it to READY.
	 */
	public static final int STATUS_READY = 0;
	public static final int STATUS_BUSY = 1;
	public static final int STATUS_FAILED = 2;
	private static final int STATUS_DATA_SET = 3;	
	public static final int STATUS_SUCCESS_USER_PROFILE = 10;
	public static final int STATUS_SUCCESS_NEWNAME = 13;
	public static final int STATUS_SUCCESS_NO_RECORD = 15;
	public static final int STATUS_SUCCESS_SYS = 90;
	public static final int STATUS_FAIL_SYS = 91;
	public static final float SYS_TIMEOUT = 30.0f;
	public static final int STATUS_SUCCESS_EMERGENCY = 12;
	/**
	 * Written by the caller thread and the run thread, so only atomic get/set is used; the payload
	 * itself is guarded by the locks.
	 */
	private AtomicInteger mStatus = new AtomicInteger(0); 
	/**
	 * Caches the last value from processRequest so getStatus can answer without touching mStatus.
	 */
	private int mGotStatus = 0;
	
	public static final int REQTYPE_NONE = 0,
							REQTYPE_USERPROFILE = 2,
							REQTYPE_EMERGENCY_ALL_PROFILES = 3,
							REQTYPE_NO_RECORD = 6,
							REQTYPE_USERPROFILE_NAME = 5,
							REQTYPE_PHONE = 80,
							REQTYPE_SYS = 90,
							REQTYPE_SYS_ERR = 91;
	
	public static final int REQTYPE_SUB_CONFIG = 1000,
							REQTYPE_SUB_EXCEPTION = 2000,
							REQTYPE_SUB_SUCCESS_STORY = 3000;
	
	/**
	 * Static buffers are used only by the static device-report path, under sMsgLock.
	 */
	private static byte[] s_byte_buf = new byte[2732];
	private static byte[] s_key_buf = new byte[4];
	/**
	 * Serves both the main and the serial channels: it holds the plain request, then the decoded
	 * reply.
	 */
	private byte[] byte_buf = new byte[2700];	
	private byte[] key_buf = new byte[4];
	private static char[] s_char_buf = new char[5364];
	/**
	 * Holds the encoded request, and the reply is read back from this same array after
	 * Utils.SendDataTo.
	 */
	private char[] char_buf = new char[5300];	
	private boolean mError = false;
	private Lock mMsgLock = new ReentrantLock();
	private Lock mDataLock = new ReentrantLock();
	//--- atomics
	private String mUniqNameAtomicHolder = "";
	private String[] mNamesAtomicHolder = new String[100];
	private DataHolder.SaveDataProfile[] mEmergencyProfilesAtomicHolder = null;
	/**
	 * Index 0 holds a count or an int from the reply, and indexes 1..100 hold the values, as
	 * getScores and processMessage use them.
	 */
	private int[] mIntArrayAtomicHolder = new int[100+1];
	private MsgStruct mMsg = new MsgStruct();
	/**
	 * Index 0 holds the serial error code, and indexes 1..546 hold the 546 data bytes of a
	 * successful reply.
	 */
	private byte[] mByteArrayAtomicHolderSys = new byte[547];
	private AtomicInteger mSysStatus = new AtomicInteger(0);
	public String mSysMsg = ""; public int mSysGame = 0;
	String nnn = "";
	/**
	 * Accumulates Hub.TimeQuantum while a retry is pending, and is compared with SYS_TIMEOUT.
	 */
	public float Period = 0.0f;
	private boolean sys_ok = false;
	public boolean SendRequest = false;
	private static Lock sMsgLock = new ReentrantLock();
	//--- news part
	private byte[] mNewsKey = new byte[4];
	private byte[] mNewsArr = new byte[18];	
	public static final int REQTYPE_NEWS = 24,
							STATUS_SUCCESS_HAVE_NEWS = 20,
							STATUS_SUCCESS_NO_NEWS = 21;
	
	/**
	 * Only queues when the channel is READY; otherwise the call is dropped silently. The flag is
	 * set after the lock is released so run() never sees DATA_SET before the message fields are
	 * written.
	 */
	public void sysRequest(String serial){
		if(mSysStatus.get() == STATUS_READY)
		{
			mMsgLock.lock();
			try
			{
				mSysMsg = serial;
				mSysGame = 5;
			}
			finally
			{
				mMsgLock.unlock();
			}
			mSysStatus.set(STATUS_DATA_SET);
		}
	}
	
	/**
	 * Packet layout is request type, 18 id bytes, 16 serial bytes, game id, then a fresh 4-byte
	 * key and a checksum. Each int takes four bytes, which gives 4+18+16+4+4+4 = 50 bytes. The
	 * method returns 100, twice the byte count, which is the length handed to Utils.SendDataTo.
	 */
	public int getSysRequestString(String sys, int game_id){
		int m = 0;
		m += Utils.intIntoByteArr(REQTYPE_SYS, byte_buf, 0);
		int i;
		// The 18-byte id field is zeroed first, so an id shorter than 18 chars is followed by
		// zeros.
		for(i = 0; i < 18; i++){
			byte_buf[m+i] = 0;
		}
		for(i = 0; i < Hub.Imei.length(); i++)
			byte_buf[m+i] = Utils.charToFourBites(Hub.Imei.charAt(i));
		m += 18;
		if((sys != null) && (!sys.equals(""))){
			for(i = 0; i < sys.length(); i++)
				byte_buf[m+i] = Utils.convCharToByte(sys.charAt(i));
		}else{
			// An empty or null serial is sent as 16 space bytes (value 32).
			for(i = 0; i < 16; i++)
				byte_buf[m+i] = (byte)32;
		}
		m += 16;
		m += Utils.intIntoByteArr(game_id, byte_buf, m);
		// Only the bytes before the key are encoded, and the key is then appended in the clear
		// after them.
		Utils.genNewKey(key_buf);
		Utils.encodeByteArray(byte_buf, key_buf, m);
		for(i = 0; i < 4; i++)
			byte_buf[m+i] = key_buf[i];
		m += 4;
		// The checksum covers the encoded body plus the key.
		int crc = Utils.crc16(byte_buf, m);
		m += Utils.intIntoByteArr(crc, byte_buf, m);	
		Utils.bytesToChars(byte_buf, char_buf, m);
		return m*2;
	}
	
	/**
	 * Leaves in-flight states alone, so a pending or running request is never cancelled by a
	 * reader.
	 */
	public void resetSysRespond(){
		int result = mSysStatus.get();
		if ((result != STATUS_BUSY) && (result != STATUS_DATA_SET))
			mSysStatus.set(STATUS_READY);
	}
	
	public int getSysRespond(){
		return mSysStatus.get();
	}
	
	/**
	 * Skips index 0, the error code, and copies at most 546 bytes.
	 */
	public int getSysCodeAndHash(byte[] bytes){
		int ln = 0;
		mDataLock.lock();
		try
		{
			ln = Math.min(546, bytes.length);
			for(int i = 0; i < ln; i++)
				bytes[i] = mByteArrayAtomicHolderSys[i+1];
		}
		finally
		{
			mDataLock.unlock();
		}
		return ln;
	}
	
	public int getSysErrCode(){
		int ln = 0;
		mDataLock.lock();
		try
		{
			ln = mByteArrayAtomicHolderSys[0];
		}
		finally
		{
			mDataLock.unlock();
		}
		return ln;
	}
	
	/**
	 * Builds the packet under mMsgLock so sysRequest cannot change mSysMsg midway. It sends the
	 * packet and then sets exactly one of STATUS_FAILED, STATUS_SUCCESS_SYS or STATUS_FAIL_SYS.
	 */
	public void processSysMessage(){
		boolean error = false;
		int i = 0;
		int req_len = 0;
		mMsgLock.lock();
		try
		{
			req_len = getSysRequestString(mSysMsg, mSysGame);
		}
		finally
		{
			mMsgLock.unlock();
		}
		if(req_len != 0)
		{
			int marker = 0;
			int resp_len = Utils.SendDataTo(char_buf, req_len);
			boolean all_ok = false;
			// Clears the holder before parsing, so an error code or data from an earlier reply
			// cannot survive a failed or different reply.
			for(i = 0; i < 547; i++)
				mByteArrayAtomicHolderSys[i] = 0;
			// Fewer than 16 chars cannot hold the 8-char key and the 8-char checksum that
			// translateRespond strips.
			if(resp_len < 16)
				error = true;
			else
				if(translateRespond(char_buf, resp_len, byte_buf, key_buf) == -1)
					error = true;
				else
				{
					marker = 0;
					// The reply type is a single byte, even though the request type was written as
					// a four-byte int.
					int type = byte_buf[marker++];
					if(type == REQTYPE_SYS || type == REQTYPE_SYS_ERR)
					{
						mDataLock.lock();
						try
						{
							if(type == REQTYPE_SYS)
							{
								marker = 1;
								for(i = 0; i < 546; i++)
									mByteArrayAtomicHolderSys[1+i] = byte_buf[marker++];
								Utils.saveSys();
								all_ok = true;
							}
							else
							{
								// A REQTYPE_SYS_ERR reply stores only its int code, truncated to a
								// byte. all_ok stays false, so the status becomes STATUS_FAIL_SYS.
								mByteArrayAtomicHolderSys[0] = (byte) Utils.intFromByteArr(byte_buf, marker);
								marker += 4;
							}
						}
						finally
						{
							mDataLock.unlock();
						}
					}
					else
					{
						error = true;
					}
				}
			if(error)
				mSysStatus.set(STATUS_FAILED);
			else
				if(all_ok)
					mSysStatus.set(STATUS_SUCCESS_SYS);
				else
					mSysStatus.set(STATUS_FAIL_SYS);
		}
	}
	
	/**
	 * Runs the exchange on the calling thread instead of waiting for run(). If the channel was not
	 * READY, sysRequest queued nothing and the old message is sent again.
	 */
	public void sysRequestSync(String serial)
	{
		sysRequest(serial);
		processSysMessage();
	}
	
	/**
	 * Polled once per tick until sys_ok is set, and skipped while a request is pending or in
	 * flight. On a network failure it schedules a retry when Utils.checkSys allows it. The retry
	 * fires once Period exceeds SYS_TIMEOUT: with a TimeQuantum of 0.5, that is on the 61st tick,
	 * because 60 ticks reach exactly 30 and the comparison is strict.
	 */
	public void processSysRequest(){
		if(!sys_ok){
			int sts = Hub.Net.getSysRespond();
			if ((sts != STATUS_BUSY) && (sts != STATUS_DATA_SET))
			{
			switch(sts){
			case STATUS_FAILED:
				if(Utils.checkSys()){
					SendRequest = true; Period = 0.0f;
				}
				else
					Utils.launchTerminateBox("Check your network settings! Connection required for initial authentication. Exit now?", true);
				break;
			case STATUS_SUCCESS_SYS:
				if(Hub.Net.getSysErrCode() == 0)
					sys_ok = true;
				else{
					try{Hub.MainContext.deleteFile("--");}catch(Exception e){}
					Utils.launchTerminateBox("Unknown error! Application will now exit.");
				}
				break;
			case STATUS_FAIL_SYS:
				try{Hub.MainContext.deleteFile("--");}catch(Exception e){}
				// Error codes 1 to 6 each map to one dialog. Code 1 asks the user for a serial,
				// and the others end the application.
				if(Hub.Net.getSysErrCode() == 1)
					Utils.launchQuerySysBox("Please enter your serial, without spaces", "AAAAAAAAAAAAAAAA");
				if(Hub.Net.getSysErrCode() == 2) 
					Utils.launchTerminateBox("Serial is not valid! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 3) 
					Utils.launchTerminateBox("Serial is already in use! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 4) 
					Utils.launchTerminateBox("Serial is intended for another app! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 5) 
					Utils.launchTerminateBox("Unknown serial! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 6) 
					Utils.launchTerminateBox("Serial is not valid anymore! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 0)
					Utils.launchTerminateBox("Unknown error! Application will now exit.");
				break;
			default:
				break;
			}
			// Returns a finished status to READY so the same result is not handled again on the
			// next tick.
			Hub.Net.resetSysRespond();
			if(SendRequest)
				Period += Hub.TimeQuantum;
			if(Period > SYS_TIMEOUT){
				if(SendRequest){
					Period = 0.0f; SendRequest = false;
					// An empty serial makes the packet carry 16 space bytes.
					Hub.Net.sysRequest("");
				}
			}
			}
		}
	}

	/**
	 * Synchronous counterpart used after sysRequestSync. It has no sys_ok or in-flight guard, and
	 * success also requires Utils.runSys to return true before Hub.MainContext.initEnd is called.
	 */
	public void processSysRequestSync(){
		{
			int sts = Hub.Net.getSysRespond();
			switch(sts){
			case STATUS_FAILED:
				if(Utils.runSys()){
					Hub.MainContext.initEnd();
					SendRequest = true; Period = 0.0f;
				}
				else
					Utils.launchTerminateBoxSync("Check your network settings! Connection required for initial authentication. Application will now exit.", true);
				break;
			case STATUS_SUCCESS_SYS:
				if(Hub.Net.getSysErrCode() == 0)
					if(Utils.runSys()){
						Hub.MainContext.initEnd();
						sys_ok = true;
					}
					else
						Utils.launchTerminateBoxSync("Wrong data error! Application will now exit.");
				else
					Utils.launchTerminateBoxSync("Unknown error! Application will now exit.");
				break;
			case STATUS_FAIL_SYS:
				if(Hub.Net.getSysErrCode() == 1)
					Utils.launchQuerySysBoxSync("Please enter your serial, without spaces", "AAAAAAAAAAAAAAAA");
				if(Hub.Net.getSysErrCode() == 2) 
					Utils.launchTerminateBoxSync("Serial is not valid! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 3) 
					Utils.launchTerminateBoxSync("Serial is already in use! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 4) 
					Utils.launchTerminateBoxSync("Serial is intended for another app! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 5) 
					Utils.launchTerminateBoxSync("Unknown serial! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 6) 
					Utils.launchTerminateBoxSync("Serial is not valid anymore! Application will now exit.");
				if(Hub.Net.getSysErrCode() == 0)
					Utils.launchTerminateBoxSync("Unknown error! Application will now exit.");
				break;
			default:
				break;
			}
			Hub.Net.resetSysRespond();
		}
	}
	
	/**
	 * Layout is type, 18 id bytes, model, firmware, flags, crash log, request type, uptime
	 * seconds, software version, a constant byte, the key and the checksum. The caps of 64, 255,
	 * 1500 and 31 bytes keep the packet near 1900 bytes at most, inside the 2732-byte static
	 * buffer. Callers must hold sMsgLock, because all buffers are static.
	 */
	public static int getPhoneRequestString(int request_type, String phone_model, String firmware_ver, int gl_flags, String crash_log){
		int m = 0;
		int i;
		int n;
		m += Utils.intIntoByteArr(REQTYPE_PHONE, s_byte_buf, 0);
		for(i = 0; i < 18; i++){
			s_byte_buf[m+i] = 0;
		}
		for(i = 0; i < Hub.Imei.length(); i++)
			s_byte_buf[m+i] = Utils.charToFourBites(Hub.Imei.charAt(i));
		m += 18;
		// getBytes uses the platform default charset, so the 64 cap counts bytes, not characters.
		byte[] str_arr = phone_model.getBytes();
		n = str_arr.length;
		if(n > 64) n = 64;
		s_byte_buf[m++] = (byte) n;
		for (i = 0; i < n; i++)
			s_byte_buf[m+i] = str_arr[i];
		m += n;
		str_arr = firmware_ver.getBytes();
		n = str_arr.length;
		if(n > 255) n = 255;
		// A 255-byte length is stored as the signed byte -1, which has the same bit pattern.
		s_byte_buf[m++] = (byte) n;
		for (i = 0; i < n; i++)
			s_byte_buf[m+i] = str_arr[i];
		m += n;
		m += Utils.intIntoByteArr(gl_flags, s_byte_buf, m);
		str_arr = crash_log.getBytes();
		n = str_arr.length;
		if(n > 1500) n = 1500;
		m += Utils.int16IntoByteArr(n, s_byte_buf, m);
		for(i = 0; i < n; i++)
			s_byte_buf[m+i] = str_arr[i];
		m += n;
		m += Utils.intIntoByteArr(request_type, s_byte_buf, m);
		// Seconds since boot, taken from SystemClock.elapsedRealtime.
		m += Utils.intIntoByteArr((int)(SystemClock.elapsedRealtime()/1000L), s_byte_buf, m);
		str_arr = Utils.getSoftwareVersion().getBytes();
		n = str_arr.length;
		if(n > 31) n = 31;
		s_byte_buf[m++] = (byte) n;
		for (i = 0; i < n; i++)
			s_byte_buf[m+i] = str_arr[i];
		m += n;
		// This is the same value 5 that sysRequest stores as mSysGame.
		s_byte_buf[m++] = (byte) 5;
		Utils.genNewKey(s_key_buf);
		Utils.encodeByteArray(s_byte_buf, s_key_buf, m);
		for(i = 0; i < 4; i++)
			s_byte_buf[m+i] = s_key_buf[i];
		m += 4;
		int crc = Utils.crc16(s_byte_buf, m);
		m += Utils.intIntoByteArr(crc, s_byte_buf, m);	
		Utils.bytesToChars(s_byte_buf, s_char_buf, m);
		return m*2;
	}
	
	/**
	 * Static and fire-and-forget: the packet is built under the class-wide lock and passed to
	 * Utils.SendExceptionData, and no reply is parsed.
	 */
	public static void processPhoneMessage(int request_type, String phone_model, String firmware_ver, int gl_flags, String crash_log){		
		int req_len = 0;
		sMsgLock.lock();
		try
		{
			req_len = getPhoneRequestString(request_type, phone_model, firmware_ver, gl_flags, crash_log);
		}
		finally
		{
			sMsgLock.unlock();
		}
		if(req_len != 0)
		{
			Utils.SendExceptionData(s_char_buf, req_len);
		}
	}
			
	/**
	 * Polls every 200 ms, so a queued request can wait up to that long. An interrupt ends the
	 * thread at once. Both channels are served one after the other within the same pass.
	 */
	@Override
	public void run() {
		while(Hub.NetThreadRun)
		{
			try
			{
			    Thread.sleep(200);
			}
			catch(InterruptedException e){
				return;
			}
			if(mStatus.get() == STATUS_DATA_SET)
			{
				// BUSY is set before processing, so the new request methods refuse work and
				// readers do not reset the status mid-exchange.
				mStatus.set(STATUS_BUSY);
				if(mMsg.type == REQTYPE_NEWS)
					processNewsMessage(mMsg);
				else
					processMessage(mMsg);
			}
			if(mSysStatus.get() == STATUS_DATA_SET)
			{
				mSysStatus.set(STATUS_BUSY);
				processSysMessage();				
			}
		}
	}
	
	/**
	 * A single reusable request record. Which fields matter depends on type: profile is read for
	 * user-profile requests, imei for the emergency request, and the news fields for news.
	 */
	public static class MsgStruct
	{
		public DataHolder.SaveDataProfile profile = null;
		public String imei = "";
		public int type = REQTYPE_USERPROFILE;
		public int last_news_code = 0;
		public byte lang = 0;
		public byte game_id = 0;
	}
	
	/**
	 * Refuses unless READY, so only one main-channel request exists at a time. getRequestString
	 * temporarily changes sd.level while serializing, so it works on sd, the fresh object filled
	 * by Hub.Data.copyProfile.
	 */
	public boolean sendRequestProfile(DataHolder.SaveDataProfile userProfile)
	{
		boolean result = false;
		if(mStatus.get() != STATUS_READY) return false;
		DataHolder.SaveDataProfile sd = new DataHolder.SaveDataProfile();
		Hub.Data.copyProfile(sd, userProfile);		
		mMsgLock.lock();
		try
		{
			mMsg.imei = "";
			mMsg.type = REQTYPE_USERPROFILE;
			mMsg.profile = sd;
		}
		finally
		{
			mMsgLock.unlock();
		}
		// mGotStatus is set to BUSY at once, so getStatus reports the pending request before the
		// next processRequest call.
		mStatus.set(STATUS_DATA_SET);
		mGotStatus = STATUS_BUSY;
		result = true;
		return result;
	}
	
	/**
	 * Same queueing pattern, but it sends the device id and no profile.
	 */
	public boolean emergencyProfilesRequest()
	{
		boolean result = false;
		if(mStatus.get() != STATUS_READY) return false;		
		mMsgLock.lock();
		try
		{
			mMsg.imei = Hub.Imei;
			mMsg.type = REQTYPE_EMERGENCY_ALL_PROFILES;
			mMsg.profile = null;
		}
		finally
		{
			mMsgLock.unlock();
		}
		mStatus.set(STATUS_DATA_SET);
		mGotStatus = STATUS_BUSY;
		result = true;
		return result;
	}

	/**
	 * Read-and-acknowledge step: DATA_SET reports BUSY, READY and BUSY pass through unchanged, and
	 * any final code is returned once and then reset to READY. For example, after a profile
	 * success the first call returns 10 and the next returns 0.
	 */
	public int processRequest()
	{
		if(mStatus.get() == STATUS_DATA_SET)
		{
			mGotStatus = STATUS_BUSY;
			return mGotStatus;
		}
		if(mStatus.get() == STATUS_READY)
		{
			mGotStatus = STATUS_READY;
			return mGotStatus;
		}
		int result = mStatus.get();
		if ((result != STATUS_BUSY) && (result != STATUS_DATA_SET))
			mStatus.set(STATUS_READY);
		mGotStatus = result;
		return mGotStatus;
	}
	
	public int getStatus(){
		return mGotStatus;
	}
	
	/**
	 * Reply layout in chars is body, then an 8-char key, then an 8-char checksum, with two chars
	 * per byte. For 100 chars, the checksum is read from char 92 and covers the first 46 bytes.
	 * The key is read from char 84, and 42 body bytes are decoded in place. The stored checksum is
	 * read into bt_buf first, before the second conversion overwrites bt_buf.
	 */
	private int translateRespond(char[] resp, int resp_len, byte[] bt_buf, byte[] k_buf){		
		Utils.charsToBytes(resp, resp_len-8, bt_buf, 4);
		int crc_stored = Utils.intFromByteArr(bt_buf, 0);
		Utils.charsToBytes(resp, bt_buf, (resp_len-8)/2);
		int crc_calc = Utils.crc16(bt_buf, (resp_len-8)/2);
		if(crc_stored != crc_calc)
			return -1;
		Utils.charsToBytes(resp, resp_len-16, k_buf, 4);
		Utils.decodeByteArray(bt_buf, k_buf, (resp_len-16)/2);
		// Returns the decoded body length, or -1 on a checksum mismatch.
		return (resp_len - 16) / 2;
	}
	
	/**
	 * Any type other than the two handled returns 0, and callers then skip sending. Both cases end
	 * with the same encode, key, checksum and char conversion steps as the serial packet.
	 */
	public int getRequestString(int type, DataHolder.SaveDataProfile sd, String imei){
		int i;
		int m = 0;
		switch (type){
			case REQTYPE_USERPROFILE:
				m += Utils.intIntoByteArr(type, byte_buf, 0);
				// level is sent with a +1000 offset, then restored
				sd.level = (sd.level % 1000) + 1000;
				Hub.Data.serializeProfileInplace(sd, byte_buf, m);
				sd.level = (sd.level % 1000);
				// The offset advances by the profile's serialized length.
				m += Hub.Data.getProfileDataLen(sd);				
				// Each length prefix is a single byte, so the phone info is capped at 64 bytes and
				// the firmware string at 255.
				byte[] str_arr = Utils.getPhoneInfoString().getBytes();
				int n = str_arr.length;
				if(n > 64) n = 64;
				byte_buf[m++] = (byte) n;
				for (i = 0; i < n; i++)
					byte_buf[m+i] = str_arr[i];
				m += n;
				str_arr = Utils.getFirmwareInfoString().getBytes();
				n = str_arr.length;
				if(n > 255) n = 255;
				byte_buf[m++] = (byte) n;
				for (i = 0; i < n; i++)
					byte_buf[m+i] = str_arr[i];
				m += n;
				int gl_flags = Utils.getFlags();
				m += Utils.intIntoByteArr(gl_flags, byte_buf, m);
				int sw_ver = Utils.getSoftwareVersionCode();
				m += Utils.intIntoByteArr(sw_ver, byte_buf, m);
				Utils.genNewKey(key_buf);
				Utils.encodeByteArray(byte_buf, key_buf, m);
				for(i = 0; i < 4; i++)
					byte_buf[m+i] = key_buf[i];
				m += 4;
				int crc = Utils.crc16(byte_buf, m);
				m += Utils.intIntoByteArr(crc, byte_buf, m);	
				Utils.bytesToChars(byte_buf, char_buf, m);
				return m*2;
			case REQTYPE_EMERGENCY_ALL_PROFILES:
				m += Utils.intIntoByteArr(type, byte_buf, 0);
				for(i = 0; i < 18; i++){
					byte_buf[m+i] = 0;
				}
				for(i = 0; i < imei.length(); i++)
					byte_buf[m+i] = Utils.charToFourBites(imei.charAt(i));
				m += 18;
				Utils.genNewKey(key_buf);
				Utils.encodeByteArray(byte_buf, key_buf, m);
				for(i = 0; i < 4; i++)
					byte_buf[m+i] = key_buf[i];
				m += 4;
				crc = Utils.crc16(byte_buf, m);
				m += Utils.intIntoByteArr(crc, byte_buf, m);	
				Utils.bytesToChars(byte_buf, char_buf, m);
				return m*2;
		}
		return 0;
	}
	
	public String getUniqName()
	{
		mDataLock.lock();
		try
		{
			return mUniqNameAtomicHolder;
		}
		finally
		{
			mDataLock.unlock();
		}
	}
	
	/**
	 * Zeroes every slot of scores, then copies up to the stored count. It returns the count copied
	 * into nms, so with a stored count of 5, ten score slots and three name slots, five scores are
	 * filled but 3 is returned.
	 */
	public int getScores(int[] scores, String[] nms)
	{
		int ln = 0;
		mDataLock.lock();
		try
		{
			for(int i = 0; i < scores.length; i++)
				scores[i] = 0;
			ln = Math.min(mIntArrayAtomicHolder[0], scores.length);
			for(int i = 0; i < ln; i++)
			{
				scores[i] = mIntArrayAtomicHolder[i+1];
			}
			ln = Math.min(mIntArrayAtomicHolder[0], nms.length);
			for(int i = 0; i < ln; i++)
			{
				nms[i] = mNamesAtomicHolder[i];
			}
		}
		finally
		{
			mDataLock.unlock();
		}
		return ln;
	}
		
	/**
	 * Copies at most 17 ints: index 0 holds the four-byte int from a profile reply, and 1..16 hold
	 * its 16 signed bytes.
	 */
	public int getImeiAndTimestamp(int[] imei_timestamp)
	{
		int ln = 0;
		mDataLock.lock();
		try
		{
			ln = Math.min(16+1, imei_timestamp.length);
			for(int i = 0; i < ln; i++)
				imei_timestamp[i] = mIntArrayAtomicHolder[i];
		}
		finally
		{
			mDataLock.unlock();
		}
		return ln;
	}
	
	/**
	 * Copies into the caller's existing objects and returns 0 when no emergency result is held.
	 */
	public int getProfiles(DataHolder.SaveDataProfile[] profiles)
	{
		int ln = 0;
		mDataLock.lock();
		try
		{
			if(mEmergencyProfilesAtomicHolder != null)
			{
				ln = Math.min(mEmergencyProfilesAtomicHolder.length, profiles.length);
				for(int i = 0; i < ln; i++)
				{
					Hub.Data.copyProfile(profiles[i], mEmergencyProfilesAtomicHolder[i]);
				}
			}
		}
		finally
		{
			mDataLock.unlock();
		}
		return ln;
	}
	
	/**
	 * Handles both main-channel request types. Each one sends the packet, checks and decodes the
	 * reply, fills the holders under mDataLock, and finishes with exactly one status.
	 */
	public void processMessage(MsgStruct msg_data)
	{
		int i = 0;
		int req_len = 0;
		mError = false;
		if(msg_data.type == REQTYPE_USERPROFILE)
		{
			mMsgLock.lock();
			try
			{
				req_len = getRequestString(REQTYPE_USERPROFILE, msg_data.profile, msg_data.imei);
			}
			finally
			{
				mMsgLock.unlock();
			}
			if(req_len != 0)
			{
				int marker = 0;
				int resp_len = Utils.SendDataTo(char_buf, req_len);
				boolean all_ok = false;
				if(resp_len < 16)
					mError = true;
				else
					if(translateRespond(char_buf, resp_len, byte_buf, key_buf) == -1)
						mError = true;
					else
					{						
						marker = 0;
						// A USERPROFILE reply yields STATUS_SUCCESS_USER_PROFILE, and a
						// USERPROFILE_NAME reply yields STATUS_SUCCESS_NEWNAME with a
						// server-supplied name.
						int type = byte_buf[marker++];
						if(type == REQTYPE_USERPROFILE || type == REQTYPE_USERPROFILE_NAME)
						{
							mDataLock.lock();
							try
							{
								if(type == REQTYPE_USERPROFILE)
								{
									all_ok = true;
									for(i = 0; i < 16; i++)
										mIntArrayAtomicHolder[1+i] = byte_buf[marker++];
									mIntArrayAtomicHolder[0] = Utils.intFromByteArr(byte_buf, marker); marker += 4;
								}
								else
								{
									all_ok = false;
									// The name reply has a one-byte length followed by that many
									// two-byte chars, decoded through char_buf.
									int l = byte_buf[marker++];
									for(i = 0; i < l; i++)
									{
										char_buf[i] = Utils.charFromByteArr(byte_buf, marker); marker += 2;
									}
									mUniqNameAtomicHolder = new String(char_buf, 0, l);
								}
							}
							finally
							{
								mDataLock.unlock();
							}
						}
						else
							mError = true;
					}
				if(mError)
				{
					// On failure only holder slots 0..2 and the name are cleared.
					for(i = 0; i < 3; i++)
						mIntArrayAtomicHolder[i] = 0;
					mUniqNameAtomicHolder = "";
					mStatus.set(STATUS_FAILED);
				}
				else
					if(all_ok)
						mStatus.set(STATUS_SUCCESS_USER_PROFILE);
					else
						mStatus.set(STATUS_SUCCESS_NEWNAME);
			}
		}
		if(msg_data.type == REQTYPE_EMERGENCY_ALL_PROFILES)
		{
			mMsgLock.lock();
			try
			{
				req_len = getRequestString(REQTYPE_EMERGENCY_ALL_PROFILES, null, msg_data.imei);
			}
			finally
			{
				mMsgLock.unlock();
			}
			if(req_len != 0)
			{
				int marker = 0;
				int resp_len = Utils.SendDataTo(char_buf, req_len);
				if(resp_len < 16)
					mError = true;
				else
				{
					// Drops any earlier result, so a failed exchange does not leave stale profiles
					// visible.
					mEmergencyProfilesAtomicHolder = null;
					mError = false;
					int data_len = translateRespond(char_buf, resp_len, byte_buf, key_buf);
					if(data_len == -1)
						mError = true;
					else
					{						
						marker = 0;
						int type = byte_buf[marker++];
						if(type == REQTYPE_EMERGENCY_ALL_PROFILES)
						{
							int num = Utils.intFromByteArr(byte_buf, marker); marker += 4;
							// Each profile needs at least one byte, so a count larger than the
							// remaining bytes is rejected. With 42 body bytes, the marker is at 5
							// after the type and count, so num may be at most 37.
							if(num < 0 || num > data_len - marker)
								mError = true;
							else
							{
								mDataLock.lock();
								try
								{
									mEmergencyProfilesAtomicHolder = new DataHolder.SaveDataProfile[num];
									DataHolder.SaveDataProfile sd_tmp = null;
									for (i = 0; i < num; i++){
										mEmergencyProfilesAtomicHolder[i] = null;
									}
									// Profiles are laid out back to back, and any deserialize
									// failure stops the loop. The error branch then discards the
									// whole array.
									for (i = 0; i < num; i++){
										sd_tmp = new DataHolder.SaveDataProfile();	
										if(Hub.Data.deserializeProfile(sd_tmp, byte_buf, marker) == false)
										{
											mError = true;
											break;
										}
										mEmergencyProfilesAtomicHolder[i] = sd_tmp;
										marker += Hub.Data.getProfileDataLen(sd_tmp);
									}
								}
								finally
								{
									mDataLock.unlock();
								}
							}
						}
						else
							mError = true;
					}
				}
				if(mError)
				{
					mEmergencyProfilesAtomicHolder = null;
					mStatus.set(STATUS_FAILED);
				}
				else
					mStatus.set(STATUS_SUCCESS_EMERGENCY);
			}
		}
	}
	
	public int getReqType(){
		return mMsg.type;
	}

//------------- news part	
	public boolean newsRequest(int last_code, byte language, byte game_id)
	{
		// Same single-request rule as the other main-channel methods. run() routes the request to
		// processNewsMessage by its type.
		boolean result = false;
		if(mStatus.get() != STATUS_READY) return false;
		mMsgLock.lock();
		try
		{
			mMsg.type = REQTYPE_NEWS;
			mMsg.last_news_code = last_code;
			mMsg.lang = language;
			mMsg.game_id = game_id;
		}
		finally
		{
			mMsgLock.unlock();
		}
		mStatus.set(STATUS_DATA_SET);
		mGotStatus = STATUS_BUSY;
		result = true;
		return result;
	}
	
	/**
	 * News replies are raw bytes laid out as body, a 4-byte key and a 4-byte checksum. The
	 * checksum covers everything before it, and the body is decoded in place.
	 */
	private int translateRespond(byte[] resp){
		int resp_len = resp.length;
		int crc_stored = Utils.intFromByteArr(resp, resp_len-4);
		int crc_calc = Utils.crc16(resp, resp_len-4);
		if(crc_stored != crc_calc)
			return -1;
		// if crc is fine - decode and rewrite to the same buf
		for (int i = 0; i < 4; i++){
			mNewsKey[i] = resp[resp_len-8+i];
		}
		Utils.decodeByteArray(resp, mNewsKey, resp_len-8);
		return resp_len - 8;
	}
	
	/**
	 * Builds an 18-byte packet: type (4 bytes), last code (4), game id (1), language (1), key (4)
	 * and checksum (4). A null reply means failure, and an empty reply means there are no news.
	 */
	private void processNewsMessage(MsgStruct msg_data){
		int i;
		int marker = 0;
		marker += Utils.intIntoByteArr(REQTYPE_NEWS, mNewsArr, marker);
		marker += Utils.intIntoByteArr(msg_data.last_news_code, mNewsArr, marker);
		mNewsArr[marker++] = msg_data.game_id;
		mNewsArr[marker++] = msg_data.lang;
		Utils.genNewKey(mNewsKey);
		Utils.encodeByteArray(mNewsArr, mNewsKey, marker);
		for (i = 0; i < 4; i++){
			mNewsArr[marker++] = mNewsKey[i];
		}
		int crc = Utils.crc16(mNewsArr, marker);
		marker += Utils.intIntoByteArr(crc, mNewsArr, marker);
		byte[] respond = Utils.SendByteDataToNews(mNewsArr, 0, marker);
		if(respond == null)
		{
			mStatus.set(STATUS_FAILED);
			Hub.Log("News system: some error");
		}
		else
			if(respond.length == 0)
			{
				mStatus.set(STATUS_SUCCESS_NO_NEWS);
				Hub.Log("News system: Nothing new");
			}
			else
			{
				int respond_len = translateRespond(respond);
				if(respond_len > -1)
				{
					// Replaces the key bytes with a crc32 of the decoded body. For a 100-byte
					// reply, the 92 body bytes are followed by this crc32, and the first 96 bytes
					// go to news.dat.
					int crc32 = Utils.crc32(respond, 0, respond.length-8);
					Utils.intIntoByteArr(crc32, respond, respond.length-8);
					Utils.writeData("news.dat", respond, respond.length-4);
					// The news code is the int stored just after the one-byte type at the start of
					// the decoded body.
					Utils.saveNewsCode(Utils.intFromByteArr(respond, 1), "news_code.dat");
					mStatus.set(STATUS_SUCCESS_HAVE_NEWS);
				}
				else
					mStatus.set(STATUS_FAILED);
			}
	}
}
