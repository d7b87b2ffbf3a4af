/*
 * Keeps the game's settings record (current slot, game mode, exit flag, audio) and one active
 * player profile, and stores them as main.dat, <slot>.dat and game.dat in app-private storage.
 * Each save also goes to a copy on external storage, and each internal save file has a single .bk0
 * backup. Profiles are written in a hand-built byte layout followed by a checksum keyed by the
 * profile timestamp, and a failed check resets their progress. Loading tries the internal file,
 * then the external one, then the backup, and copies a backup that loaded back over the main file.
 * A per-frame online flow sends the current profile through Hub.Net, asks for a new name on a
 * server-reported clash, and restores server profiles into free slots.
 */
package alrorio.egggz;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.Utils;

/**
 * Хранение главных настроек программы и данных профайлов игрока:
 * сохранение/загрузка во внутреннюю и внешнюю память с бэкапами,
 * а также онлайн-синхронизация профайлов.
 */
public class DataHolder {

	/**
	 * Values for SaveData.gameMode; the default gameMode of 0 equals GAME_MODE_CAMPAIGN.
	 */
	public static final int GAME_MODE_CAMPAIGN = 0;

	public boolean wasVersionErrorOnLoad = false;
	public final static int GAME_MODE_SURVIVAL = 1;
	
	/**
	 * Settings record written whole with Java serialization to main.dat. Its class name is one of
	 * those loadObjectSimply accepts, so renaming or moving the class stops existing files from
	 * loading.
	 */
	public static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int currentSlot = -1;									//текущий профайл, 0..6 или -1
		public int gameMode = 0;
		/**
		 * When false, saveProfile records the active level name in the profile and writes
		 * game.dat, and loading hands game.dat back to that level; when true the profile view is
		 * cleared.
		 */
		public boolean userExit = true;
		/**
		 * Clamped to 0.05..1.0 by loadMain before being passed to Hub.Sound.
		 */
		public float AudioVolume = 0.0f;
		public boolean AudioOn = true;
	}
	
	/**
	 * Player profile, normally written by serializeProfileInplace rather than Java serialization.
	 * Files holding it as a serialized object are still accepted by loadObjectSimply, so its class
	 * name and serialVersionUID must stay.
	 */
	public static class SaveDataProfile implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Name of the level active at save time, empty when the player had exited, or "menu" for a
		 * new profile. loadProfileInternal passes game.dat to this level unless it is empty or
		 * "menu".
		 */
		public String view = "";
		
		public String name = "";
		public int timestamp = 0;												//unix timestamp создания профайла
		/**
		 * On disk this carries 1000 added as a saved-profile marker, so 7 is stored as 1007.
		 * loadProfile and saveProfile strip it with % 1000, and restoreProfilesFromServer only
		 * takes server profiles whose level is 1000 or more.
		 */
		public int level = 0;
		
		public int total_score = 0;													//общий счет
		public int total_eggs = 0;													//всего яиц
		public int total_goldeggs = 0;
		public int total_coon = 0;													//всего уничтожено енотов
		public int total_rooster = 0;
		public int gold_eggs = 0;
		public int farm_progress = 0;
		public int missions = 0;
		public int missionsSpecial = 0;	
		public int extraRatesSpecial = 0;
		public int trophy = 0;
		public int agility_max = 0;
		public int reserved1 = 0;
		/**
		 * Fixed at 18 bytes; the binary layout and compareProfile assume this length, and
		 * createProfileFile fills it from Hub.Imei with one byte per character.
		 */
		public byte[] imei = new byte[18];							
	}
		
	private SaveData mMainData = new SaveData();						//основные данные игры
	/**
	 * Profile of the current slot; restoreProfilesFromServer replaces this reference with each
	 * profile it restores before saving it.
	 */
	public SaveDataProfile mProfileData = new SaveDataProfile();

	/**
	 * Range test used only for profiles read as serialized objects: true when total_score is
	 * within 0..250000 and gold_eggs within 0..200000, so a score of 250001 fails.
	 */
	public boolean isOk(SaveDataProfile sd) {
		boolean notvalid = false;
		if (	sd.total_score > 250000 || sd.total_score < 0 )
			notvalid = true;
		if ( sd.gold_eggs > 200000 || sd.gold_eggs < 0 )
			notvalid = true;		
		return !notvalid;
	}

	/**
	 * Gives the same result as getValue(serializeProfile(sd), sd.timestamp). loadObjectSimply
	 * recomputes it from the decoded profile and compares it with the stored value, so the check
	 * passes only if decoding and re-encoding reproduce the written bytes.
	 */
	public int getValue(SaveDataProfile sd) {
		byte[] bytes = serializeProfile(sd);
		byte[] tmp = new byte[4];
		byte[] key = new byte[4];
		Utils.intIntoByteArr(sd.timestamp, key, 0);
		int val = Utils.crc32(bytes, 0, bytes.length);
		Utils.intIntoByteArr(val, tmp, 0);
		// The first and last bytes of the checksum are swapped before Utils.encodeByteArray mixes
		// in the key; both getValue overloads must do the same steps in the same order.
		byte t = tmp[0];
		tmp[0] = tmp[3];
		tmp[3] = t;
		Utils.encodeByteArray(tmp, key);
		return Utils.intFromByteArr(tmp, 0);
	}
	
	/**
	 * Checksum that writeObjectSimply stores after a binary profile, keyed by the profile
	 * timestamp; keep it in step with getValue(SaveDataProfile).
	 */
	public int getValue(byte[] bytes, int key_val) {
		byte[] tmp = new byte[4];
		byte[] key = new byte[4];
		Utils.intIntoByteArr(key_val, key, 0);
		int val = Utils.crc32(bytes, 0, bytes.length);
		Utils.intIntoByteArr(val, tmp, 0);
		byte t = tmp[0];
		tmp[0] = tmp[3];
		tmp[3] = t;
		Utils.encodeByteArray(tmp, key);
		return Utils.intFromByteArr(tmp, 0);
	}

	/**
	 * Applied when a loaded profile fails its check. It zeroes view, level and every progress
	 * counter but keeps name, timestamp and imei, so the slot stays usable under the same name;
	 * level 0 also drops the saved-profile marker.
	 */
	public void fixProfile(SaveDataProfile dataProfile) {
		dataProfile.view = "";
		dataProfile.level = 0;
		dataProfile.total_score = 0;
		dataProfile.total_eggs = 0;
		dataProfile.total_goldeggs = 0;
		dataProfile.total_coon = 0;
		dataProfile.total_rooster = 0;
		dataProfile.gold_eggs = 0;
		dataProfile.farm_progress = 0;
		dataProfile.missions = 0;
		dataProfile.missionsSpecial = 0;	
		dataProfile.extraRatesSpecial = 0;
		dataProfile.trophy = 0;
		dataProfile.agility_max = 0;
		dataProfile.reserved1 = 0;
	}

	private boolean mRequestInProgress = false;	
	/**
	 * True while the rename dialog is open; it pauses processOnlineRequest and blocks
	 * doInitialOnlineRequest until processQueries accepts a name.
	 */
	private boolean mWaitingUserName = false;
	/**
	 * Slot that was current when the last initial request was sent; a name clash is acted on only
	 * if the player is still on that slot.
	 */
	private int mInitialReqSlotIndex = -1;
	/**
	 * Set when an initial request could not be sent or failed; processOnlineRequest resends it
	 * when unlocked and the timer has run out.
	 */
	private boolean mNeedNewInitReq = false;
	/**
	 * Marks the request now held by Hub.Net as the initial profile request, so
	 * processOnlineRequest handles its result.
	 */
	private boolean mRequestIsInitial = false;
	/**
	 * Name suggested by the server in the last clash, reused as the default text each time the
	 * dialog reopens.
	 */
	private String mPrevSentName = "";
	private boolean mInitReqLocked = false;
	/**
	 * Reduced by Hub.TimeQuantum on each processOnlineRequest call; set to 10.0 after a failure so
	 * a resend waits until it reaches 0.
	 */
	private float mRepeatReqTimer = 0.0f;
	
	/**
	 * Sends the current profile through Hub.Net, or only flags a resend if a request is still
	 * running. Nothing is sent while no slot is chosen (-1) or the rename dialog is open, but the
	 * repeat timer is still cleared.
	 */
	public void doInitialOnlineRequest() {
		if( Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY ) {
			mNeedNewInitReq = true;							// запрос еще выполняется, повторим позже
		} else {
			if( mMainData.currentSlot != -1 && !mWaitingUserName) {
				Hub.Net.sendRequestProfile( mProfileData );
				mInitialReqSlotIndex = mMainData.currentSlot;
				mRequestIsInitial = true;
				mWaitingUserName = false;
				mNeedNewInitReq = false;
			}
			mRepeatReqTimer = 0.0f;
		}
	}
	
	public boolean isDlgActive() {
		return mWaitingUserName;
	}
	
	public void setInitReqLocked( boolean locked ) {
		mInitReqLocked = locked;
	}
	
	// обработка онлайн запросов
	public void processOnlineRequest() {
		// Nothing is processed while the rename dialog is open, not even the network.
		if( !mWaitingUserName ) {
			mRepeatReqTimer -= Hub.TimeQuantum;
			Hub.Net.processRequest();
			mRequestInProgress = (Hub.Net.getStatus() == OnlineRequester.STATUS_BUSY);
			if( !mRequestInProgress ) {
				// Only answers to the initial request or to an emergency all-profiles request are
				// handled; other request types finish without action here.
				if( mRequestIsInitial || (Hub.Net.getReqType() == OnlineRequester.REQTYPE_EMERGENCY_ALL_PROFILES) ) {
					// у нас нет реквестов, и мы получили ответ от нужной нам очереди
					switch( Hub.Net.getStatus() ) {						
					   case OnlineRequester.STATUS_FAILED:
						   mNeedNewInitReq = true;
						   mRepeatReqTimer = 10.0f;
						   break;
					   case OnlineRequester.STATUS_SUCCESS_EMERGENCY:
						   restoreProfilesFromServer();
						   mRequestIsInitial = false;
						   break;
					   case OnlineRequester.STATUS_SUCCESS_NEWNAME:
						   // An answer for a slot the player has since left is dropped.
						   if( mMainData.currentSlot == mInitialReqSlotIndex ) {
							   String corrName = Hub.Net.getUniqName();
							   // запрос относился к текущему слоту: просим ввести другое имя
							   BaseGameLevel curGame = Hub.Levels.get(Hub.Levels.getActiveGameName());
							   // The active level's GUI is disabled so the dialog has sole input;
							   // processQueries enables it again once a valid name is given.
							   if( curGame != null ) {
								   curGame.setAllGuiEnabled(false);
							   }
							   mPrevSentName = corrName;
							   Utils.launchQueryTextBox(
									"Profile named "+ mProfileData.name + " is already exists in online profiles, please type different unique name.", 
									corrName, DLGNAME_YES);
							   mWaitingUserName = true;
							   mRequestIsInitial = false;
						   }
						   break;
					}
					// Resends after a failure or a deferred call, but only when unlocked and the
					// repeat timer has reached zero.
					if( mNeedNewInitReq && !mInitReqLocked && mRepeatReqTimer <= 0.0f ) {
						doInitialOnlineRequest();
					}
				}
			}
		}
	}
	
	/**
	 * Backups per save file; with 1 the names are X.dat and X.bk0. The name arrays below are sized
	 * BACKUPS_NUM+2, which leaves one empty entry after the last backup.
	 */
	private static final int BACKUPS_NUM = 1;
	
	/**
	 * Saves each server profile whose name no local slot holds and whose level carries the 1000
	 * marker into the lowest slot with no file. Local profiles are not overwritten. Each saved
	 * profile becomes mProfileData and the current slot, so the last one restored ends up current.
	 */
	private void restoreProfilesFromServer() {		
		// Seven entries to match slots 0..6; getProfiles fills them and returns how many are
		// valid.
		SaveDataProfile[] profiles = new SaveDataProfile[7];
		for( int i=0; i<profiles.length; i++ ) {
			profiles[i] = new SaveDataProfile();
		}
		int profCnt = Hub.Net.getProfiles(profiles);
		
		SaveDataProfile profile = new SaveDataProfile();
		
		String[] existing_names = new String[]{ "", "", "", "", "", "", "" };
		int n = 0;
		for( int i=1; i<=7; i++ ) {
			// Collects the names of local profiles that load with a nonempty name; n counts them.
			if( Hub.Data.isProfileExist(i-1) && Hub.Data.inspectProfileData(i-1, profile) && profile.name.length() > 0 ) {
				existing_names[n++] = profile.name;
			}
		}
		// теперь сравнение двух листов и добавление новых в слоты
		for( int i=0; i<profCnt; i++ ) {
			boolean existing = false;
			for( int j=0; j<n; j++ ) {
				if( existing_names[j].equals(profiles[i].name) ) {
					existing = true;
					break;
				}
			}
			if( !existing ) {
				// такого профайла локально нет
				existing = (profiles[i].level < 1000); // восстанавливаются только профайлы с меткой сохранения
				// And creating new one
				if( !existing ) {
					// нужно найти пустое окошко для сейва
					int freeSlot = -1;
					for( int k=0; k<profiles.length; k++ ) {
						if( !Hub.Data.isProfileExist(k) ) {
							freeSlot = k;
							break;
						}
					}
					// When all 7 slots are taken, the server profile is skipped.
					if( freeSlot != -1 ) {
						// пишем ему
						mProfileData = profiles[i];
						mMainData.currentSlot = freeSlot;
						// saveProfile re-applies the 1000 marker, sets view from the active level
						// or empty, and backs up any previous file first.
						saveProfile(freeSlot);
					}
				}
			}
		}
		// остается только показать профайлы в менюхе
		((MenuLevel)Hub.Levels.get("menu")).showProfilesPage();
	}
	
	// обработка ответа диалога ввода имени профайла
	public void processQueries( int qIndex ) {
		// Acts only on DLGNAME_YES while waiting for a name; any other index leaves the dialog
		// state unchanged.
		if( mWaitingUserName ) {
			if( qIndex == DLGNAME_YES ) {
				// получен ответ по новому имени.
				BaseGameLevel curGame = Hub.Levels.get(Hub.Levels.getActiveGameName());
				if( Hub.Processor.getThread().getLastQueryValue().length() != 0 ) {
					// ввели непустое имя, проверяем на совпадение с локальными профайлами
					SaveDataProfile oProfileData = new SaveDataProfile();
					boolean exist = false;
					// A name used by any of the 7 local slots is refused, and the dialog reopens
					// with the server's suggestion.
					for( int i=0; i<7; i++ ) {
						if( Hub.Data.inspectProfileData(i, oProfileData) ) {
							if( oProfileData.name.equals(Hub.Processor.getThread().getLastQueryValue()) ) {
								exist = true;
							}
						}
					}					
					if( exist ) {
						if( curGame != null ) {
							curGame.setAllGuiEnabled(false);
						}
						Utils.launchQueryTextBox("Profile named "+ Hub.Processor.getThread().getLastQueryValue() +" is already exists, please type different unique name.", mPrevSentName, DLGNAME_YES);
						return;
					}
					// For an accepted name, saveAll stores it, the dialog state is cleared, and
					// the profile is sent again under the new name.
					mProfileData.name = Hub.Processor.getThread().getLastQueryValue();
					Hub.Data.saveAll();
					mWaitingUserName = false;
					if( curGame != null ) {
						curGame.setAllGuiEnabled(true);
					}
					doInitialOnlineRequest();
					if( curGame == Hub.Levels.get("menu") ) {
						((MenuLevel)curGame).showProfilesPage();
					}
				} else {
					// Empty input reopens the dialog instead of clearing the name.
					if( curGame != null ) {
						curGame.setAllGuiEnabled(false);
					}
					Utils.launchQueryTextBox("Profile name cannot be empty, please type different unique name.", mPrevSentName, DLGNAME_YES);
				}				
			}
		}
	}
	
	/**
	 * Full reset used for new profiles; unlike fixProfile, it also clears name, timestamp and
	 * imei.
	 */
	public void clearProfile(SaveDataProfile dataProfile) {
		dataProfile.view = "";
		dataProfile.name = "";
		dataProfile.timestamp = 0;
		dataProfile.level = 0;
		dataProfile.total_score = 0;
		dataProfile.total_eggs = 0;
		dataProfile.total_goldeggs = 0;
		dataProfile.total_coon = 0;
		dataProfile.total_rooster = 0;
		dataProfile.gold_eggs = 0;
		dataProfile.farm_progress = 0;
		dataProfile.missions = 0;
		dataProfile.missionsSpecial = 0;
		dataProfile.extraRatesSpecial = 0;
		dataProfile.trophy = 0;
		dataProfile.agility_max = 0;
		dataProfile.reserved1 = 0;
		for( int i=0; i<dataProfile.imei.length; i++ )
			dataProfile.imei[i] = 0;
	}
	
	/**
	 * Field-by-field copy. The imei bytes go into dst's own array, so the profiles never share it,
	 * and a shorter or null src.imei leaves the remaining dst bytes as they were.
	 */
	public void copyProfile( SaveDataProfile dst, SaveDataProfile src ) {
		dst.view = src.view;
		dst.name = src.name;
		dst.timestamp = src.timestamp;
		dst.level = src.level;
		dst.total_score = src.total_score;
		dst.total_eggs = src.total_eggs;
		dst.total_goldeggs = src.total_goldeggs;
		dst.total_coon = src.total_coon;
		dst.total_rooster = src.total_rooster;
		dst.gold_eggs = src.gold_eggs;
		dst.farm_progress = src.farm_progress;
		dst.missions = src.missions;
		dst.missionsSpecial = src.missionsSpecial;
		dst.extraRatesSpecial = src.extraRatesSpecial;
		dst.trophy = src.trophy;
		dst.agility_max = src.agility_max;
		dst.reserved1 = src.reserved1;
		for( int i=0; i<dst.imei.length; i++ )
			if( src.imei != null && src.imei.length > i )
				dst.imei[i] = src.imei[i];
	}
	
	/**
	 * 
	 * Возвращает true, если профайлы совпадают.
	 * 
	 * @param sd1
	 * @param sd2
	 * @return
	 */
	public boolean compareProfile( SaveDataProfile sd1, SaveDataProfile sd2 ) {
		// Returns false at the first field that differs; imei must match over all of sd1's bytes.
		if( !sd1.view.equals(sd2.view) )
			return false;
		if( !sd1.name.equals(sd2.name) )
			return false;
		if( sd1.timestamp != sd2.timestamp )
			return false;
		if( sd1.level != sd2.level )
			return false;
		if( sd1.total_score != sd2.total_score )
			return false;
		if( sd1.total_eggs != sd2.total_eggs )
			return false;
		if( sd1.total_goldeggs != sd2.total_goldeggs )
			return false;
		if( sd1.total_coon != sd2.total_coon )
			return false;
		if( sd1.total_rooster != sd2.total_rooster )
			return false;
		if( sd1.gold_eggs != sd2.gold_eggs )
			return false;
		if( sd1.farm_progress != sd2.farm_progress )
			return false;
		if( sd1.missions != sd2.missions )
			return false;
		if( sd1.missionsSpecial != sd2.missionsSpecial )
			return false;
		if( sd1.extraRatesSpecial != sd2.extraRatesSpecial )
			return false;
		if( sd1.trophy != sd2.trophy )
			return false;
		if( sd1.agility_max != sd2.agility_max )
			return false;
		if( sd1.reserved1 != sd2.reserved1 )
			return false;
		for( int i=0; i<sd1.imei.length; i++ )
			if( sd2.imei == null || !(sd2.imei.length > i) || sd1.imei[i] != sd2.imei[i] )
				return false;		
		return true;
	}
	
	public void copyMainData( SaveData dst, SaveData src ) {
		dst.currentSlot = src.currentSlot;
		dst.gameMode = src.gameMode;
		dst.userExit = src.userExit;
		dst.AudioVolume = src.AudioVolume;
		dst.AudioOn = src.AudioOn;
	}
	
	public boolean compareMainData( SaveData sd1, SaveData sd2 ) {
		if( sd1.currentSlot != sd2.currentSlot )
			return false;
		if( sd1.gameMode != sd2.gameMode )
			return false;
		if( sd1.userExit != sd2.userExit )
			return false;
		// AudioVolume is compared as an exact float.
		if( sd1.AudioVolume != sd2.AudioVolume )
			return false;
		return sd1.AudioOn == sd2.AudioOn;
	}
	
	public byte[] serializeProfile(SaveDataProfile sd) {
		// Allocates exactly getProfileDataLen bytes, so serializeProfileInplace always has room.
		int arr_size = getProfileDataLen(sd);
		byte[] arr = new byte[arr_size];
		serializeProfileInplace(sd, arr, 0);
		return arr;
	}
	public int getProfileDataLen(SaveDataProfile sd) {
		// One length byte plus two bytes per character each for view and name, 15 four-byte ints
		// and 18 imei bytes. For view "menu" and name "Bob" this gives 1+8+1+6+60+18 = 94; a null
		// profile gives 0.
		return (sd == null) ? 0 : ( (Byte.SIZE >> 3) + 2*sd.view.length() + (Byte.SIZE >> 3) + 2*sd.name.length() + // view, name
							 15 * (Integer.SIZE >> 3) + // 15 целочисленных полей
							 18 * (Byte.SIZE >> 3) ); // imei длина
	}
	/**
	 * Writes the layout sized by getProfileDataLen, starting at from. Returns false without
	 * writing if arr is null or shorter than from plus that size.
	 */
	public boolean serializeProfileInplace(SaveDataProfile sd, byte[] arr, int from) {
		if( arr == null ) {
			return false;
		}
		int arr_size = getProfileDataLen(sd);
		if( arr.length >= arr_size + from ) {
			int marker = from; // entry in array
			// Each string length is kept in one signed byte, and the number of characters written
			// is that byte's value.
			int len = (byte)sd.view.length(); arr[marker] = (byte)len; marker++;
			for( int i=0; i<len; i++ ) marker += Utils.charIntoByteArr(sd.view.charAt(i), arr, marker);	
			len = (byte)sd.name.length(); arr[marker] = (byte)len; marker++;
			for( int i=0; i<len; i++ ) marker += Utils.charIntoByteArr(sd.name.charAt(i), arr, marker);
			marker += Utils.intIntoByteArr(sd.timestamp, arr, marker);
			marker += Utils.intIntoByteArr(sd.level, arr, marker);
			marker += Utils.intIntoByteArr(sd.total_score, arr, marker);
			marker += Utils.intIntoByteArr(sd.total_eggs, arr, marker);
			marker += Utils.intIntoByteArr(sd.total_goldeggs, arr, marker);
			marker += Utils.intIntoByteArr(sd.total_coon, arr, marker);
			marker += Utils.intIntoByteArr(sd.total_rooster, arr, marker);
			marker += Utils.intIntoByteArr(sd.gold_eggs, arr, marker);
			marker += Utils.intIntoByteArr(sd.farm_progress, arr, marker);
			marker += Utils.intIntoByteArr(sd.missions, arr, marker);
			marker += Utils.intIntoByteArr(sd.missionsSpecial, arr, marker);
			marker += Utils.intIntoByteArr(sd.extraRatesSpecial, arr, marker);
			marker += Utils.intIntoByteArr(sd.trophy, arr, marker);
			marker += Utils.intIntoByteArr(sd.agility_max, arr, marker);
			marker += Utils.intIntoByteArr(sd.reserved1, arr, marker);
			for( int i=0; i<18; i++) { len = (sd.imei[i]); marker++; arr[marker-1] = (byte)len; }
		} else 
			return false;
		return true;
	}
	
	/**
	 * Reverse of serializeProfileInplace, reading from offset from. The total size comes from the
	 * two stored length bytes before any field is read, and a short array returns false with sd
	 * untouched.
	 */
	public boolean deserializeProfile(SaveDataProfile sd, byte[] arr, int from) {
		if( arr == null || sd==null || arr.length == 0 ) {
			return false;
		}
		// The name length byte follows the view length byte and two bytes per view character,
		// hence from+1+arr[from]*2.
		int arr_size = (Byte.SIZE >> 3) + 2*arr[from] + (Byte.SIZE >> 3) + 2*arr[from+1+arr[from]*2] + // view, name
						 15 * (Integer.SIZE >> 3) + // 15 целочисленных полей
						 18 * (Byte.SIZE >> 3); // imei длина
		if( arr.length >= arr_size + from ) {
			int marker = from; // entry in array
			int len = arr[marker]; marker++;
			char[] nm = new char[len];
			// Each character takes two bytes, matching the two bytes per character counted in the
			// size.
			for( int i=0; i<len; i++ ) { nm[i] = Utils.charFromByteArr(arr, marker); marker+= (Character.SIZE >> 3); }
			sd.view = new String(nm);
			len = arr[marker]; marker++;
			nm = new char[len];
			for( int i=0; i<len; i++ ) { nm[i] = Utils.charFromByteArr(arr, marker); marker+= (Character.SIZE >> 3); }
			sd.name = new String(nm);
			sd.timestamp = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.level = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.total_score = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.total_eggs = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.total_goldeggs = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.total_coon = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.total_rooster = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.gold_eggs = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.farm_progress = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.missions = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.missionsSpecial = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.extraRatesSpecial = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.trophy = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.agility_max = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			sd.reserved1 = Utils.intFromByteArr(arr, marker); marker += (Integer.SIZE >> 3);
			for( int i=0; i<18; i++) { sd.imei[i] = arr[marker]; marker += (Byte.SIZE >> 3); }
		} else 
			return false;
		return true;
	}
	
	/**
	 * Writes the same content to the private file and to the external copy, and returns true if
	 * either write succeeded. A profile is written as an int length, its binary bytes and the
	 * getValue checksum keyed by its timestamp; any other object goes through writeObject.
	 */
	private boolean writeObjectSimply(String filename, Object data) {
		boolean result = false;
		FileOutputStream fs = null;
		try {
			fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE);
		} catch (Exception e) {}
		byte[] bytes = null;
		int key_val = 0;
		if( data instanceof SaveDataProfile ) {
			SaveDataProfile p = (SaveDataProfile)data;
			key_val = p.timestamp;
			bytes = serializeProfile(p);
		}
		if (fs != null)
		{
			ObjectOutputStream os = null;
			try
			{
				os = new ObjectOutputStream(fs);
			} catch (Exception e) {}
			if (os != null)
			{
				try
				{
					if( data instanceof SaveDataProfile ) {
						os.writeInt(bytes.length);
						os.write(bytes);						
						os.writeInt( getValue(bytes, key_val) );
					} else {
						os.writeObject(data);
					}
					result = true;
				} catch (Exception e) {}				
				try{
					os.flush();
					os.close();
				} catch (Exception e) {}
			}
			try{
				fs.flush();
				fs.close();
			}  catch (Exception e) {}
		}
		// getExternalFileOutputStream returns null when external storage is not mounted, which
		// skips this copy.
		fs = getExternalFileOutputStream("/SmartpixGames/saves/Egggz/"+filename);
		if (fs != null)
		{
			ObjectOutputStream os = null;
			try
			{
				os = new ObjectOutputStream(fs);
			} catch (Exception e) {}
			if (os != null)
			{
				try
				{
					if( data instanceof SaveDataProfile ) {
						os.writeInt(bytes.length);
						os.write(bytes);						
						os.writeInt( getValue(bytes, key_val) );
					} else {
						os.writeObject(data);
					}
					result = true;
				} catch (Exception e) {}				
				try{
					os.flush();
					os.close();
				} catch (Exception e) {}
			}
			try{
				fs.flush();
				fs.close();
			}  catch (Exception e) {}
		}
		return result;
	}

	/**
	 * Reads one save file from private storage, or from the external copy when external is true. A
	 * serialized object is read first; if none results, the file is treated as a binary profile.
	 * Profiles are then checked and may be reset by fixProfile, and any failure returns null.
	 */
	public Object loadObjectSimply(String filename, boolean external) {
		Object pd = null;
		FileInputStream fs;
		if(external)
			fs = getExternalFileInputStream("/SmartpixGames/saves/Egggz/"+filename);
		else {
			fs = null;
			try {
				fs = Hub.MainContext.openFileInput(filename);
			} catch (Exception e) {}
		}
		if (fs != null)
		{
			ObjectInputStream os = null;
			try
			{
				os = new ObjectInputStream(fs) {
					// читаются только типы сейвов игры: главные данные, профайл, данные миссии (game.dat)
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String n = desc.getName();
						// Only save record classes are accepted; "[B" is the JVM name of byte[],
						// which the imei array inside SaveDataProfile needs. Any other class
						// aborts readObject.
						if( !n.equals(SaveData.class.getName()) && !n.equals(SaveDataProfile.class.getName()) && !n.equals("[B") && !n.equals(CardinalGame.class.getName() + "$SaveData") )
							throw new InvalidClassException(n, "not a save type");
						return super.resolveClass(desc);
					}
				};
			} catch (Exception e) {}
			if (os != null)
			{
				try
				{
					// A binary profile starts with primitive data, so readObject fails here and pd
					// stays null.
					pd = os.readObject();
				} catch (Exception e) {}
				boolean ok_serialized = false;
				if( pd == null ) {
					int v = 0;
					try {
						v = os.readInt();
					} catch (Exception e) {}
					// The length prefix is accepted only from 1 to 999, so a 94-byte profile
					// passes while 0 skips decoding.
					if( v > 0 && v < 1000 ) {
						byte[] tmp = new byte[v];
						try {							
							os.read(tmp, 0, v);
						} catch (Exception e) { tmp = null; };
						if( tmp != null ) {
							// объект не прочитан - пробуем бинарный формат профайла
							SaveDataProfile pd1 = new SaveDataProfile();
							if( !deserializeProfile(pd1, tmp, 0) ) {
								pd = null;
							} else {
								ok_serialized = true;
								pd = pd1;
							}
						}
					}
				}
				if( pd instanceof SaveDataProfile ) {
					SaveDataProfile profile = (SaveDataProfile)pd;
					boolean was = false;
					int crc = 0;
					try {
						// Reads the trailing checksum int; if it is absent, was stays false.
						crc = os.readInt();
						was = true;
					} catch (Exception e) {	}
					if( ok_serialized && !was ) {
						// нет контрольной суммы
						fixProfile(profile);
					}
					if( was ) {
						// Recomputed from the decoded fields, keyed by the decoded timestamp, so a
						// change to any field or to the timestamp alters it.
						int v = getValue(profile);
						if( v != crc ) {
							fixProfile(profile);
						} 
					} 
					// Profiles read as serialized objects get the range test in isOk instead.
					if( !ok_serialized ) {
						// старый формат: проверяем значения на правдоподобность
						if( !isOk(profile) ) {
							fixProfile(profile);							
						}
					}
				}
				try
				{
					os.close();
				} catch (Exception e) {}
			}
			try
			{
				fs.close();
			} catch (Exception e) {}
		}
		return pd;
	}
	
	public boolean writeDataSimply(String filename, byte[] data) {
		return writeDataSimply(filename, data, -1);
	}
	/**
	 * Raw write that replaces a file in private storage only; size -1 writes the whole array.
	 * Returns true only if the write call did not throw.
	 */
	public boolean writeDataSimply(String filename, byte[] data, int size) {
		boolean written = false;
		int s=0;
		if( data!=null) {
			if( size == -1 )
				s = data.length;
			else
				s = size;
		}
		FileOutputStream fs = null;
		try {
			fs = Hub.MainContext.openFileOutput(filename, Context.MODE_PRIVATE);
		} catch (Exception e) { }
		if (fs != null)
		{
			try
			{				
				fs.write(data, 0, s);
				written = true;
			} catch (Exception e) {}
			try
			{
				fs.flush();
				fs.close();
			} catch (Exception e) {}
		}
		return written;
	}
		
	/**
	 * 
	 * Загрузка главных данных: основной файл (внутренняя, затем внешняя память), затем бэкапы.
	 * 
	 */
	public boolean loadMain() {
		// Tries internal main.dat, then external main.dat, then internal main.bk0, and stops at
		// the first that yields SaveData. external_ask makes the c = 0 pass run twice, once per
		// location, before c advances.
		String[] names_tmp = new String[BACKUPS_NUM+2]; for( int i=0; i<names_tmp.length; i++ ) names_tmp[i] = "";
		String name = "main";
		names_tmp[0] = name + ".dat";
		for( int i=1; i<=BACKUPS_NUM; i++ ) names_tmp[i] = name + ".bk" + (i-1);
		boolean res = false;
		boolean external_ask = false;
		int c = 0;
		do {
			if( c > 0 )
				Hub.Log("Trying to load "+ names_tmp[c] + " after read error");
			Object o;
			
			if(external_ask) {
				o = loadObjectSimply(names_tmp[c], true);
				external_ask = false;
			} else {
				o = loadObjectSimply(names_tmp[c], false);
				if( c == 0 ) external_ask = true;
			}
			if( o != null && o instanceof SaveData ) {
				// MAIN DATA
				SaveData md = (SaveData)o;
				res = true;
				// MAIN DATA COPY
				copyMainData( mMainData, md ); 
				// ограничиваем громкость
				if(mMainData.AudioVolume < 0.05f)
					mMainData.AudioVolume = 0.05f;
				if(mMainData.AudioVolume > 1.0f)
					mMainData.AudioVolume = 1.0f;
				Hub.Sound.setVolume(mMainData.AudioVolume);
				Hub.Sound.mute(!mMainData.AudioOn);
			}
			if(res && c > 0) {
				Hub.Log("Load from "+ names_tmp[c] + " succeed!");				
			}
			if( !res && !external_ask ) {
				c++; // далее ищем файл бэкапа
			}
		} while( !res && c <= BACKUPS_NUM+1);
		// перезапись основного файла данных из бэкапа
		if( c>0 && c<=BACKUPS_NUM ) {
			moveFileBackups(name, c-1);
		}
		Hub.ResetTimer();
		return res;
	}
	
	/**
	 * Loads a slot's profile into the given object without touching mProfileData or game data. The
	 * level keeps its 1000 marker here.
	 */
	public boolean inspectProfileData(int slot, SaveDataProfile oProfileData) {
		return loadProfileInternal(slot, false, oProfileData);
	}
	
	/**
	 * Uses the same search order and backup restore as loadMain, for slot files. A profile with an
	 * empty name counts as a failed read, so the search moves on to the next source.
	 */
	private boolean loadProfileInternal(int slot, boolean load_game, SaveDataProfile profile) {
		String[] names_tmp = new String[BACKUPS_NUM+2]; for( int i=0; i<names_tmp.length; i++ ) names_tmp[i] = "";
		names_tmp[0] = slot + ".dat";
		for( int i=1; i<=BACKUPS_NUM; i++ ) names_tmp[i] = slot + ".bk" + (i-1);
		boolean res = false;
		Object od;
		boolean external_ask = false;
		int c=0;
		do {
			if( c > 0 )
				Hub.Log("Trying to load "+names_tmp[c] + " after read error");
			// PROFILE DATA
			if(external_ask) {
				od = loadObjectSimply(names_tmp[c], true);
				external_ask = false;
			} else {
				od = loadObjectSimply(names_tmp[c], false);
				if( c == 0 ) external_ask = true;
			}
			if( od != null && od instanceof SaveDataProfile ) {
				SaveDataProfile pd = (SaveDataProfile)od;
				if( pd.name.length() > 0 ) { // если нет имени : то пустой, ошибочный сейв, не читать
					// PROFILE DATA COPY
					copyProfile(profile, pd);
					res = true;			// профайл загружен
					// game.dat is read from internal storage first, then external, and handed to
					// the level named in view. This reads mMainData.userExit, so loadMain must run
					// first; errors from the level are swallowed.
					if( load_game) {
						// LEVEL READ
						Object load_data = loadObjectSimply("game.dat", false); // сначала внутренняя память
						if( load_data == null )
							load_data = loadObjectSimply("game.dat", true); // затем внешняя
						try {
							if( load_data != null && !getMainData().userExit && profile.view.length() > 0 && !profile.view.equals("menu") )
							{
								Hub.Levels.loadGameData( profile.view, load_data );
							}
						} catch (Exception e) {			
						}					
					}
				} else {
					Hub.Log("ERROR load: Slot "+ slot + " has profile with empty name");
				}
			}
			if(res && c > 0) {
				Hub.Log("Load from "+names_tmp[c] + " succeed!");				
			}
			if( !res && !external_ask ) {
				c++; // далее ищем файл бэкапа
			}
		} while( !res && c <= BACKUPS_NUM+1 );
		// перезапись основного файла данных из бэкапа
		if( c>0 && c<=BACKUPS_NUM ) {
			moveFileBackups("" + slot, c-1);
		}
		return res;
	}
	
	/**
	 * 
	 * Загрузка данных слота (текущие данные игрока), при load_game - и данных игры.
	 * 
	 */
	public boolean loadProfile(int slot, boolean load_game) {
		
		// PROFILE LOAD
		boolean lr = loadProfileInternal(slot, load_game, mProfileData);
		// Strips the saved marker so game code sees the plain level.
		mProfileData.level = mProfileData.level % 1000;
		return lr;
	}
	
	/**
	 * Copies main.dat to main.bk0 first, then takes volume and mute state from Hub.Sound when it
	 * exists, and writes main.dat.
	 */
	public boolean saveMain() {
		prepareFileBackups("main");		
		// MAIN DATA SNAPSHOT
		if( Hub.Sound != null ) {
			mMainData.AudioVolume = Hub.Sound.getVolume();
			mMainData.AudioOn = !Hub.Sound.isMuted();
		}
		return writeObjectSimply("main.dat", mMainData);
	}
		
	/**
	 * Returns 1 for a slot outside 0..6 or an unnamed profile, 2 if no profile write succeeded,
	 * and 0 on success. The level marker is added only for the write, so mProfileData.level is
	 * unchanged afterwards.
	 */
	public int saveProfile(int slot) {
		if( slot < 0 || slot >=7 )
			return 1;
		if( mProfileData.name.length() == 0 )
			return 1; //не сейвятся профайлы без имени
		// VIEWS SAVING
		if( !mMainData.userExit ) {
			mProfileData.view = Hub.Levels.getActiveGameName();			
		} else
			mProfileData.view = "";
		
		// PROFILE SAVE
		prepareFileBackups("" + slot); // записываем текущий в бэкап
		mProfileData.level = (mProfileData.level % 1000) + 1000; // метка сохраненного профайла
		int ret = 2;
		if( writeObjectSimply(slot + ".dat", mProfileData) ) {
			// если не вышли из игры, то сохраняем данные игры
			if( !mMainData.userExit ) {
				// game.dat is shared by all slots and written only while the player is inside a
				// level; its result does not affect the return code.
				Object so = Hub.Levels.getSaveGameData( mProfileData.view );
				if( so != null )
					writeObjectSimply("game.dat", so);
			}
			ret = 0;
		}
		mProfileData.level = mProfileData.level % 1000;
		return ret;
	}
	
	/**
	 * Copies internal X.dat to X.bk0 before a save. With BACKUPS_NUM 1 the loop runs once (c = 0,
	 * then c-- ends it), and the result is true when that copy succeeded; external files get no
	 * backup.
	 */
	private boolean prepareFileBackups(String name) {
		int ret = 0;
		FileInputStream fs = null;
		String[] names_tmp = new String[BACKUPS_NUM+2]; for( int i=0; i<names_tmp.length; i++ ) names_tmp[i] = "";
		names_tmp[0] = name + ".dat";
		for( int i=1; i<=BACKUPS_NUM; i++ ) names_tmp[i] = name + ".bk" + (i-1);
		int c = 0;
		do {
			int size = 0;
			boolean ok = false, wok = false;
			try {
				fs = Hub.MainContext.openFileInput(names_tmp[c]);
				size = fs.available();
				ok = true;
			} catch (Exception e) {}				
			if( ok ) {
				byte[] data = new byte[size];
				boolean rok = false;
				try {
					fs.read(data);
					fs.close();
					rok = true;
				} catch (Exception e) { 
					rok = false;
				}
				if( rok )			
					wok = writeDataSimply(names_tmp[c+1], data);			
			}
			if( wok )
				ret++;
			c--;
		} while( c >= 0 );
		return ret == BACKUPS_NUM;
	}
	
	/**
	 * Copies X.bk{no} over X.dat, and any later backups one step down. With BACKUPS_NUM 1 and no =
	 * 0, it copies X.bk0 to X.dat once.
	 */
	private void moveFileBackups(String name, int no) {
		if( no == BACKUPS_NUM )
			return;
		int ret = 0;
		FileInputStream fs = null;
		String[] names_tmp = new String[BACKUPS_NUM+2]; for( int i=0; i<names_tmp.length; i++ ) names_tmp[i] = "";
		names_tmp[0] = name + ".dat";
		for( int i=1; i<=BACKUPS_NUM; i++ ) names_tmp[i] = name + ".bk" + (i-1);
		int c = no + 1;
		int c1 = 0;
		do {
			int size = 0;
			boolean ok = false, wok = false;
			try {
				fs = Hub.MainContext.openFileInput(names_tmp[c]);
				size = fs.available();
				ok = true;
			} catch (Exception e) {}				
			if( ok ) {
				byte[] data = new byte[size];
				boolean rok = false;
				try {
					fs.read(data);
					fs.close();
					rok = true;
				} catch (Exception e) { 
					rok = false;
				}
				if( rok )			
					wok = writeDataSimply(names_tmp[c1], data);			
			}
			if( wok )
				ret++;
			c++; c1++;
		} while( c <= BACKUPS_NUM );
	}
	
	/**
	 * Deletes the slot's internal .dat and backups and its external .dat. If it was the current
	 * slot, currentSlot becomes -1, and saveMain persists that.
	 */
	public void deleteProfile(int n) {
		if( getMainData().currentSlot == n )
			getMainData().currentSlot = -1;
		try {
			Hub.MainContext.deleteFile(n + ".dat");
		} catch (Exception e) {
		}
		for( int i=0; i<BACKUPS_NUM; i++ ) {
			try {
				Hub.MainContext.deleteFile(n + ".bk" + i);
			} catch (Exception e) {
			}		
		}
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			File path = Environment.getExternalStorageDirectory(); // get the path to sdcard
            String pname = path.getPath();
            File path1 = new File( pname +"/SmartpixGames/saves/Egggz");
            File file = new File( path1, n + ".dat");
            try {
				file.delete();
			} catch (Exception e) {
			}
		}
		saveMain(); // сохраняем изменения
	}
	
	/**
	 * Fills only an empty slot and only with a nonempty name. It returns true once
	 * createProfileFile has run, whatever code that returned.
	 */
	public boolean createProfile(int n, String name) {
		if( name.length() > 0 && !isProfileExist(n) ) {
			createProfileFile(n, name);
			saveMain();
			return true;
		}
		return false;
	}
	
	public static final int DLGNAME_NO = 102;
	public static final int DLGNAME_YES = 100;
	
	/**
	 * Writes a fresh profile straight to the slot file without touching mProfileData: view "menu",
	 * creation time in whole seconds since the epoch, imei from Hub.Imei. Returns 1 for a bad slot
	 * or empty name, 2 if writing failed, and 0 otherwise.
	 */
	public int createProfileFile( int slot, String name ) {
		if( slot < 0 || slot >=7 || name.length() == 0 )
			return 1; //не сейвятся профайлы без имени
		SaveDataProfile profileData = new SaveDataProfile();
		clearProfile(profileData);
		profileData.view = "menu";
		profileData.name = name;
		profileData.timestamp = (int) (System.currentTimeMillis() / 1000L);
		for( int j=0; j<Hub.Imei.length(); j++ )
			profileData.imei[j] = Utils.charToFourBites(Hub.Imei.charAt(j));
		if( writeObjectSimply(slot + ".dat", profileData) == false) {
			return 2;				
		}
		return 0;
	}
	
	public void saveAll() {
		// Skipped while Hub.Levels is null or the "loading" level is active; otherwise it writes
		// the settings and, for a current slot 0..6, the profile.
		if( Hub.Levels == null || Hub.Levels.getActiveGameName().equals("loading") )
			return;
		saveMain();
		if( getMainData().currentSlot >= 0 && getMainData().currentSlot < 7 ) {
			saveProfile(getMainData().currentSlot);
		}		
		Hub.ResetTimer();
	}

	public SaveData getMainData() {
		return mMainData;
	}
	
	public SaveDataProfile getProfileData() {
		return mProfileData;
	}
	
	/**
	 * A slot exists if its .dat is found internally or externally, or if only its internal .bk0
	 * remains; j < 2 covers names_tmp[0] and [1].
	 */
	public boolean isProfileExist(int slot) {
		if( isFileExistDual("/SmartpixGames/saves/Egggz/"+ slot + ".dat") )
			return true;
		String[] names_tmp = new String[BACKUPS_NUM+2]; for( int i=0; i<names_tmp.length; i++ ) names_tmp[i] = "";
		names_tmp[0] = slot + ".dat";
		for( int i=1; i<=BACKUPS_NUM; i++ ) names_tmp[i] = slot + ".bk" + (i-1);
		
		boolean res = false;
		String[] files;
		try {
			files = Hub.MainContext.fileList();
		} catch (Exception e) {
			return res;
		}
		for( int i=0; i<files.length; i++ ) {
			for( int j=0; j<2; j++ ) {
				if( files[i].equals(names_tmp[j]) ) {
					res = true;
					break;
				}
			}
			if( res )
				break;
		}
		return res;
	}
	
	/**
	 * Opens a path relative to the external storage root. Returns null when storage is not
	 * mounted, the name has no '/', or opening fails.
	 */
	public FileInputStream getExternalFileInputStream( String name )
	{
		FileInputStream fs = null;
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return fs;
		
		int ind = name.lastIndexOf('/');
		if( ind == -1 )
			return fs;
		String path_name = name.substring(0, ind);
		String file_name = name.substring(ind+1);
		
		File path = Environment.getExternalStorageDirectory(); // get the path to sdcard
        String root_name = path.getPath();
        File path1 = new File( root_name + path_name);
		File file = new File( path1, file_name);
		
		try {
			fs = new FileInputStream(file);
		} catch (Exception e) {		
		}
		
		return fs;
	}
	
	/**
	 * Works like getExternalFileInputStream, but creates the directories first and replaces the
	 * file.
	 */
	public FileOutputStream getExternalFileOutputStream( String name )
	{
		FileOutputStream fs = null;
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return fs;
		
		int ind = name.lastIndexOf('/');
		if( ind == -1 )
			return fs;
		String path_name = name.substring(0, ind);
		String file_name = name.substring(ind+1);
		
		File path = Environment.getExternalStorageDirectory(); // get the path to sdcard
        String root_name = path.getPath();
        File path1 = new File( root_name + path_name);
		File file = new File( path1, file_name);
		
		try {
			path1.mkdirs();
			fs = new FileOutputStream(file);
		} catch (Exception e) {		
		}
		
		return fs;
	}
	
	/**
	 * Checks the private file list for the bare name after the last '/', then the full path under
	 * the external root. A name without '/' returns false before either check.
	 */
	public boolean isFileExistDual(String name)
	{
		int ind = name.lastIndexOf('/');
		if( ind == -1 )
			return false;
		String path_name = name.substring(0, ind);
		String file_name = name.substring(ind+1);
		
		String[] fl = new String[0];
		try {
			fl = Hub.MainContext.fileList();
		} catch (Exception e) {}
		for(int i=0; i<fl.length; i++)
			if( fl[i].equals(file_name) )
				return true;
		
		if( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
			return false;
		
		File path = Environment.getExternalStorageDirectory(); // get the path to sdcard
        String pname = path.getPath();
        File path1 = new File( pname + path_name);
        File file = new File( path1, file_name);
        
        return file.exists();
	}
}
