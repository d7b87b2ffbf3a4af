/*
 * Hosts the game thread as a GL surface view, passes key and touch input to it, and shows every
 * game dialog on the handler's thread. The constructor builds the GameThread with mAllow false;
 * go() sets it true, and startupRenderThread() attaches a GlRenderer and passes the thread to the
 * GL view. Window focus and surface callbacks only toggle the thread's mVisible flag.
 * DlgMsgHandler reads Message.arg1 to pick an action, and for dialogs a DialogMsgStruct in obj
 * picks the dialog type; buttons report back through doQueryVal or Hub calls. Hub.DialogShown is
 * true while a dialog is open, and it blocks touch input and steers Back handling.
 */
package alrorio.engine;

import java.lang.reflect.Field;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import alrorio.egggz.Hub;
import alrorio.egggz.MenuLevel;
import alrorio.egggz.R;
import alrorio.egggz.StringHolder;

/**
 * Surface view that hosts the game thread and shows the game's dialogs.
 */
public class GameProcessor extends GLSurfaceView implements SurfaceHolder.Callback
{
	//--------------------------------------------
	public static class DialogMsgStruct
	{
		/**
		 * str1 is the dialog message, or the label above the edit box in the two text-entry types;
		 * str2 pre-fills that edit box.
		 */
		public String str1 = "";
		public String str2 = "";
		/**
		 * val1 and val2 are the codes that doQueryVal gets from the first and second button
		 * (YES/NO, OK/CANCEL); TERMINATE_BOX and A_BOX read val1 as a variant selector instead.
		 */
		public int val1 = 0;
		public int val2 = 0;
		/**
		 * Only QUERY_TEXT_BOX reads this: a value above 1 adds a CANCEL button, while 0 or 1
		 * leaves OK alone.
		 */
		public int but_num = 0;
		/**
		 * Holds one of the *_BOX constants below; any other value reaches no switch case, so no
		 * dialog is built.
		 */
		public int dialog_type = 0;
	};
	
	/**
	 * dialog_type values that DlgMsgHandler's switch matches on.
	 */
	public static final int  MESSAGE_BOX = 1;
	public static final int  QUERY_BOX = 0;
	public static final int  QUERY_TEXT_BOX = 2;	
	public static final int  QUERY_SYS_BOX = 3;
	public static final int  TERMINATE_BOX = 4;
	public static final int  INIT_PROBLEM_BOX = 5;
	public static final int  A_BOX = 6;
		
	/**
	 * Message.arg1 values that DlgMsgHandler tests; each test is a separate if, but arg1 holds one
	 * value, so at most one action runs per message.
	 */
	public static final int  EXIT_GAME_FROM_DRAW_THREAD = 2000;
	public static final int  LAUNCH_DIALOG_FROM_DRAW_THREAD = 1000;
	public static final int  DISMISS_PROGRESS_BOX = 3000;
	public static final int  LAUNCH_PROGRESS_BOX = 4000;
	public static final int  A_STATUS = 5000;
	
	/**
	 * One-byte startup states stored with reportWriteValue and read back with reportReadValue;
	 * only REPVAL_SAFEMODE_CHOOSEN is written in this class, from the Safe Mode button.
	 */
	public static final byte REPVAL_EMPTY = 0;
	public static final byte REPVAL_STARTED = 1;
	public static final byte REPVAL_SUCCESS = 2;
	public static final byte REPVAL_SAFEMODE_CHOOSEN = 3;
	/**
	 * The software version code is appended to this name, so each version keeps its own record;
	 * version 12 reads and writes "_startrep12".
	 */
	public static final String REPVAL_FILENAME = "_startrep";
	
	//--------------------------------------------
	public GameProcessor (Context context) 
	{
		// Focusable in touch mode so the view still gets onKeyDown/onKeyUp after the user has
		// touched the screen.
		super (context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		mHolder = getHolder();
		
		// The thread gets Hub.MainContext, not the context parameter; mAllow stays false until
		// go() sets it.
		mThread = new GameThread(mHolder, Hub.MainContext);	
		mThread.mAllow = false;
		GmMath.initSincos();		
	}
	//--------------------------------------------
	public void startupRenderThread()
	{
		// The renderer is stored in Gm.renderer as well as attached here; setEvent passes mThread
		// to the GL view, so the constructor must already have run.
		Gm.renderer = new GlRenderer();
		this.setRenderer(Gm.renderer);
		this.setEvent(mThread);
	}
	//--------------------------------------------
	public void go()
	{
		// The null check keeps go() harmless if no thread exists.
		if (mThread != null)
			mThread.mAllow = true;		
	}
	//--------------------------------------------	
	public GameThread getThread() { return mThread; }
	//--------------------------------------------
	@Override 
	public void onWindowFocusChanged(boolean hasWindowFocus) 
	{
		// The thread's mVisible flag follows window focus: it is cleared when focus is lost and
		// set when focus returns.
		super.onWindowFocusChanged(hasWindowFocus);
        if (mThread != null) 
        {
            if (!hasWindowFocus) 
            {
            	mThread.mVisible = false;
            }
            else 
            {
            	mThread.mVisible = true;
            }
        }

	}
	//--------------------------------------------	
	public void startThread()
	{
		// Does not start a Java thread; it only marks the existing game thread visible.
		if (mThread != null)
			mThread.mVisible = true;
	}
	//--------------------------------------------
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Only the visibility flag changes here.
		if (mThread != null) 
        {
            mThread.mVisible = false;
        }
	}
	//-------------------------------------------
	public void killThread()
	{
		// Blocks the caller until the GL thread's requestExitAndWait returns; it does nothing if
		// no GL thread exists.
		if (getGlThread() != null)
			getGlThread().requestExitAndWait();
	}
	//--------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) 
    {    
		try
		{
			// Each key event sleeps 50 ms on the calling thread to throttle input; an interruption
			// is only logged.
			Thread.sleep(50);	
		}
		catch (InterruptedException e)
		{				
			e.printStackTrace();
		}
    	
		// Only the very first key press is checked: if it is DPAD_CENTER, Hub.EmergencyStart is
		// set, and onKeyUp clears it on release.
		if (firstPress)
		{
			firstPress = false;
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				Hub.EmergencyStart = true;
		}
		// Records that Back went down, so onKeyUp reacts only to a Back release whose press this
		// view saw. MENU and BACK are consumed here and acted on at key up; CALL returns false so
		// the system handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			mKeyBackPressed = true;
		
    	//+++KEY MENU++++++++++++++++++++++++++++++++
		if (keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		//+++KEY BACK+++++++++++++++++++++++++++++++
		else if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		//+++KEY CALL+++++++++++++++++++++++++++++++
		else if (keyCode == KeyEvent.KEYCODE_CALL)
			return false;
		//+++VOLUME UP/DOWN+++++++++++++++++++++++++ 
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
			keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// Volume keys reach the thread only when it is not paused, but they are always
			// consumed, so they never fall through to default handling.
			if (mThread != null && !mThread.isPaused())
				mThread.doKeyDown(keyCode, msg);
			
			return true;
		}
		
		// Other keys go to the thread only when it is running; while paused, false is returned and
		// the event is left unhandled.
		if (mThread == null) return false;
		
		if (mThread != null && mThread.isPaused()) return false;
		
		return mThread.doKeyDown(keyCode, msg);
    }
	//--------------------------------------------
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent msg) 
    {
		try
		{
			// Same 50 ms throttle as onKeyDown.
			Thread.sleep(50);	
		}
		catch (InterruptedException e)
		{				
			e.printStackTrace();
		}
		
		// Any DPAD_CENTER release clears the emergency-start flag that the first key press may
		// have set.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			Hub.EmergencyStart = false;
		
    	if (keyCode == KeyEvent.KEYCODE_MENU)
    	{
    		// The options menu opens on release, which is why MENU is only consumed on key down.
    		Hub.MainContext.openOptionsMenu();
    		return true;
    	}
		//+++KEY CALL+++++++++++++++++++++++++++++++
		else if (keyCode == KeyEvent.KEYCODE_CALL)
			return false;
		//+++VOLUME UP/DOWN+++++++++++++++++++++++++
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || 
			keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			// Mirrors onKeyDown: volume releases are forwarded only while running, and always
			// consumed.
			if (mThread != null && !mThread.isPaused())
				mThread.doKeyUp(keyCode, msg);
			
			return true;
		}
				
		if (mThread == null) return false;
		
		// Back release has three outcomes: resume a paused game, open an exit dialog while
		// running, or, with a dialog or fade showing, just clear DialogShown.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
	        // Resuming also restarts the looping sound when a sound object exists.
	        if (!Hub.DialogShown && !Hub.FadeShown && 
	        		mThread != null && (mThread.isPaused()))
	        {
        		Hub.ResumeGame();
        		if (Hub.Sound != null) Hub.Sound.resumeLoopSound();
	            return true;
	        }
	        else if (!Hub.DialogShown && !Hub.FadeShown && 
	        		mThread != null && !mThread.isPaused())
	        {
	        	// Needs a matching Back press and a live activity; the flag is reset, so another
	        	// dialog needs a fresh press.
	        	if (Hub.MainContext != null && !Hub.MainContext.isFinishing() && 
	        			mKeyBackPressed == true)
	        	{
	        		mKeyBackPressed = false;
	        		// On the menu level the dialog only asks to quit the application.
	        		if (Hub.Levels.getActiveGameName().equals("menu"))
					{
						AlertDialog.Builder dlgbldr = new AlertDialog.Builder(Hub.MainContext);
						dlgbldr.setIcon(R.drawable.icon_small);
						dlgbldr.setCancelable(false);
						dlgbldr.setTitle("EGGGZ");
						dlgbldr.setMessage("Quit application?");			
						
						dlgbldr.setPositiveButton("YES", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// userExit is set before saveAll, so the saved data holds it; then
								// the game pauses, saves and exits.
								Hub.Data.getMainData().userExit = true;
								Hub.PauseGame();
								Hub.Data.saveAll();
								Hub.DialogShown = false;							
								Hub.ExitGame();
							}
						});
						
						dlgbldr.setNegativeButton("NO", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								Hub.DialogShown = false;
							}
						});
						
						// DialogShown is set before show(), so touch input and further Back
						// releases are gated right away.
						Hub.DialogShown = true;
						dlgbldr.show();
					}
					// inside a game level: offer to return to the menu or save and exit
					else if( Hub.Levels.get( "menu" ) != null && 
							!Hub.Levels.getActiveGameName().equals("loading") &&
							Hub.Levels.getActiveGameName().length() != 0)
					{
						// This dialog appears only if a "menu" level exists and the active level
						// is neither "loading" nor empty; otherwise the Back release is still
						// consumed without effect.
						AlertDialog.Builder dlgbldr = new AlertDialog.Builder(Hub.MainContext);					
						dlgbldr.setIcon(R.drawable.saveandexit);
						dlgbldr.setTitle("EGGGZ");
						
						dlgbldr.setPositiveButton("RETURN TO MENU", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{							    
								// Saves with userExit true, stops the loop sound, resets the menu
								// page and starts the menu level; the cast assumes the "menu"
								// entry is a MenuLevel.
								Hub.DialogShown = false;
								Hub.Data.getMainData().userExit = true;
								Hub.Data.saveAll();
								Hub.Sound.stopLoopSound();
								
								if (Hub.Levels != null)
								{
									MenuLevel ml = ((MenuLevel)Hub.Levels.get("menu"));
									
									if (ml != null)
									{
										ml.resetPageNo();
										Hub.Game.startGameLevel("menu");
									}
								}		
							}
						});		
						
						dlgbldr.setNeutralButton("SAVE AND EXIT", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{												
								// Unlike the quit paths, this saves with userExit false before
								// pausing and exiting.
								Hub.DialogShown = false;
								if (Hub.Data != null)
								{
									Hub.Data.getMainData().userExit = false;
									Hub.PauseGame();
									Hub.Data.saveAll();					
									Hub.ExitGame();	
								}
							}
						});		
						
						dlgbldr.setNegativeButton("CANCEL", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								Hub.DialogShown = false;
							}
						});				
						
						Hub.DialogShown = true;
						dlgbldr.show();
					}
	        	}
	        	return true;
	        }
	        else
	        {
	        	// Reached when a dialog or fade is showing; clearing DialogShown here does not
	        	// close any open dialog.
	        	Hub.DialogShown = false;
	        	return true;
	        }
		}
		
		// Keys not handled above go to the thread even while paused, unlike onKeyDown.
		return mThread.doKeyUp(keyCode, msg);
    }
    //--------------------------------------------
    @Override 
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Touches reach the thread only with no fade, no dialog and the thread not paused;
    	// otherwise false is returned.
    	boolean handled = false;
    	
        if (mThread != null && !Hub.FadeShown && 
        		!Hub.DialogShown && (mThread == null || !mThread.isPaused()))
        {
        	handled = mThread.doTouchEvent(event);
    		// The sleep of Hub.TouchSleepInterval ms runs only after a forwarded event, which
    		// slows the rate of touch events.
    		try
    		{
    			// consume events with a sleep
    			Thread.sleep(Hub.TouchSleepInterval);
    		}
    		catch (InterruptedException e)
    		{
    			e.printStackTrace();
    		}
        }
        
    	return handled;
    }
    //--------------------------------------------
	public static int reportReadValue()
	{
		// Reads one byte from the per-version file: result code 0 returns the stored byte, and
		// every other code gives 0, equal to REPVAL_EMPTY.
		int version = Utils.getSoftwareVersionCode();
		byte[] arr = new byte[1];
		int   rv;
		
		rv = Utils.readDataInPlace(REPVAL_FILENAME + version, arr);
		
		switch (rv)
		{
			case 0:
				return arr[0];
			
			case 2:
			case 3:
				return 0;
		}
		
		return 0;
	}
    //--------------------------------------------
	public static void reportWriteValue(byte val)
	{
		// Writes a one-element array holding val to the per-version file read by reportReadValue.
		int version = Utils.getSoftwareVersionCode();
		byte[] arr = new byte[1];
		
		arr[0] = val;
		Utils.writeData(REPVAL_FILENAME + version, arr, 1);
	}
    //--------------------------------------------
	public static void filterSettingsByModel()
	{		
		// Keeps "none" if the reflective MODEL read fails, and "none" matches no model test below.
		String phoneModel = "none";
		Class<Build> buildClass = Build.class;
		Build b = new Build();
		String firmware = Utils.getFirmwareInfoString();
		
		try 
		{
			Field field = buildClass.getField("MODEL");
			phoneModel = (String)field.get(b);
		}
		catch (Exception e) {}
		
		// For the listed model, a firmware string containing either marker turns off the static
		// GmBufferHolder.USE_VBO flag; other devices keep its current value.
		if (phoneModel.equals("MB200"))
		{
			if (firmware.lastIndexOf("091111") != -1 || 
					firmware.lastIndexOf("1.3.18") != -1)
			{
				GmBufferHolder.USE_VBO = false;
			}
		}
	}
	//--------------------------------------------	
	
	public Handler DlgMsgHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{ 
			// Same shutdown order as the menu quit dialog: mark userExit, pause, save, clear
			// DialogShown, exit.
			if (msg.arg1 == EXIT_GAME_FROM_DRAW_THREAD)
			{				
				Hub.Data.getMainData().userExit = true;
				Hub.PauseGame();
				Hub.Data.saveAll();					
				Hub.DialogShown = false;							
				Hub.ExitGame();
			}
			
			if (msg.arg1 == A_STATUS)
			{				
				// Only delegates to Hub.checkLicense.
				Hub.checkLicense();
			}
			
			if (msg.arg1 == DISMISS_PROGRESS_BOX)
			{
				// Hub.Progress is nulled after dismiss so a later LAUNCH_PROGRESS_BOX can show a
				// new box.
				if (Hub.Progress != null)
				{
					Hub.Progress.dismiss();
					Hub.Progress = null;
				}
			}
			
			if (msg.arg1 == LAUNCH_PROGRESS_BOX)
			{						
				// Shows at most one progress box at a time; it has an empty title, message string
				// 184, is not indeterminate and cannot be cancelled.
				if (Hub.Progress == null && Hub.MainContext != null) 
					Hub.Progress = ProgressDialog.show(Hub.MainContext, "", 
						Hub.Rs.getString(184), false, false);
			}
			
			// A dialog request without a DialogMsgStruct in obj is ignored.
			if (msg.arg1 == LAUNCH_DIALOG_FROM_DRAW_THREAD && 
					msg.obj != null && (msg.obj instanceof DialogMsgStruct))
			{
				// Held in a final local so the button listeners below can read its values.
				final DialogMsgStruct dlg_msg = ((DialogMsgStruct)msg.obj);
				android.app.AlertDialog.Builder dlgbldr = null;
				
				switch (dlg_msg.dialog_type)
				{
					// TERMINATE_BOX with val1 0 saves and stops the GL and network threads at
					// once, leaving one Ok button that finishes the activity; with any other val1,
					// shutdown waits for Exit.
					case TERMINATE_BOX:
						dlgbldr = new AlertDialog.Builder (Hub.MainContext);					
						dlgbldr.setIcon(R.drawable.alert_dialog_icon);
						dlgbldr.setTitle("EGGGZ");
						dlgbldr.setMessage(dlg_msg.str1);
						dlgbldr.setCancelable(false);
						
						if (dlg_msg.val1 == 0)
						{
							// userExit is set only when Hub.Game exists, but saveAll runs either
							// way.
							if (Hub.Game != null)
								Hub.Data.getMainData().userExit = true;
							
							Hub.Data.saveAll();			
							
							if (Hub.Processor != null) 
								Hub.Processor.killThread();
							
							Hub.killNetThread();
	
							dlgbldr.setNeutralButton("Ok", 
									new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{														
									if (Hub.MainContext != null)
										Hub.MainContext.finish();
									Hub.DialogShown = false;
								}
							});	
							
						}
						else
						{
							dlgbldr.setPositiveButton("Exit", 
									new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									if (Hub.Game != null)
										Hub.Data.getMainData().userExit = true;
									
									Hub.Data.saveAll();			
									
									if (Hub.Processor != null) 
										Hub.Processor.killThread();
									
									Hub.killNetThread();
									
									if (Hub.MainContext != null)
										Hub.MainContext.finish();
									Hub.DialogShown = false;
								}
							});	
							
							dlgbldr.setNegativeButton("Retry", 
									new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{														
									// Retry leaves the game running, sets Hub.Net.Period to 31 and
									// raises SendRequest.
									Hub.Net.Period = 31;
									Hub.Net.SendRequest = true;
									Hub.DialogShown = false;
								}
							});							
						}
						
						break;
					
					case MESSAGE_BOX:
						dlgbldr = new AlertDialog.Builder (Hub.MainContext);					
						dlgbldr.setIcon(R.drawable.icon_small);
						dlgbldr.setTitle("EGGGZ");
						dlgbldr.setMessage(dlg_msg.str1);
						dlgbldr.setCancelable(false);
						// The OK code is copied to a final so the listener can send it with null
						// text.
						final int ok_code = dlg_msg.val1; 
						
						dlgbldr.setPositiveButton("OK", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{														
								if (Hub.Processor.getThread() != null)
									Hub.Processor.getThread().doQueryVal(ok_code, null); 
								Hub.DialogShown = false;
							}
						});	
						
						break;
					
					case QUERY_BOX:
						dlgbldr = new AlertDialog.Builder (Hub.MainContext);					
						dlgbldr.setIcon(R.drawable.icon_small);
						dlgbldr.setTitle("EGGGZ");
						dlgbldr.setMessage(dlg_msg.str1);
						
						// YES sends val1 and NO sends val2, both with null text.
						final int yes_code = dlg_msg.val1; 
						final int no_code = dlg_msg.val2; 
						
						dlgbldr.setCancelable(false);
						dlgbldr.setPositiveButton("YES", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{														
								if (Hub.Processor.getThread() != null)
									Hub.Processor.getThread().doQueryVal(yes_code, null); 
								
								Hub.DialogShown = false;
							}
						});	
						
						dlgbldr.setNegativeButton("NO", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								if (Hub.Processor.getThread() != null)
									Hub.Processor.getThread().doQueryVal(no_code, null); 
								Hub.DialogShown = false;
							}
						});						
						
						break;
					
					case QUERY_TEXT_BOX:
						dlgbldr = new AlertDialog.Builder (Hub.MainContext);					
						// QUERY_TEXT_BOX inflates the text-entry layout and filters what the user
						// types.
						LayoutInflater factory = LayoutInflater.from(Hub.MainContext);
						View textEntryView = null;
						
						try		{ textEntryView = factory.inflate( R.layout.alert_dialog_text_entry, null); }
						catch (Exception e) { e.printStackTrace(); }
						
						TextView labelView = ((TextView)textEntryView.findViewById(R.id.profilename_view));
						final EditText nameEdit = ((EditText)textEntryView.findViewById(R.id.profilename_edit));
						
						InputFilter[] alpha_numeric = new InputFilter[1];
						
						alpha_numeric[0] = new InputFilter() 
						{
						    public CharSequence filter(CharSequence source, int start, int end, 
						    		Spanned dest, int dstart, int dend) 
						    {    
						    	// Blocks all input once the current text reaches 10 characters,
						    	// even when it would replace a selection; otherwise it keeps only
						    	// ASCII letters, digits and underscore. Typing "x-1" into "player"
						    	// inserts "x1".
						    	if (dest.toString().length() >= 10) return "";
						    	
						    	String ret = "";
						       
						    	for (int n = 0; n < source.length(); ++n)
						    	{
						    		char ch = source.charAt(n);
						    		if ((ch >= 'A' && ch <= 'Z') || (ch == '_') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) 
						    			ret += ch;						    			
						    	}
						    	
						    	return ret;	
						    }
						};
						
						nameEdit.setFilters(alpha_numeric);  

						// str1 becomes the label and str2 the starting text of the edit box.
						labelView.setText(dlg_msg.str1);
						nameEdit.setText(dlg_msg.str2);
						
						dlgbldr.setView(textEntryView);
						dlgbldr.setIcon(R.drawable.icon_small);
						dlgbldr.setTitle("EGGGZ");		
						dlgbldr.setCancelable(false);
						final int text_ok_code = dlg_msg.val1; 
						final int text_cancel_code = dlg_msg.val2; 
						
						dlgbldr.setPositiveButton("OK", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{									
								// OK returns val1 together with the edited text.
								if (Hub.Processor.getThread() != null)
									Hub.Processor.getThread().doQueryVal(text_ok_code, 
											nameEdit.getText().toString()); 
								Hub.DialogShown = false;
							}
						});	
						
						// CANCEL, which sends val2 with null text, is added only when but_num
						// exceeds 1.
						if (dlg_msg.but_num > 1)
							dlgbldr.setNegativeButton("CANCEL", 
								new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{									
									if (Hub.Processor.getThread() != null)
										Hub.Processor.getThread().doQueryVal(text_cancel_code, null); 
									Hub.DialogShown = false;
								}
							});						
						
						break;
					
					case QUERY_SYS_BOX:
						dlgbldr = new AlertDialog.Builder (Hub.MainContext);					
						// Same layout as QUERY_TEXT_BOX, but with a 16-character limit and
						// uppercase-only text.
						LayoutInflater factory1 = LayoutInflater.from(Hub.MainContext);
						View textEntryView1 = null;
						
						try		
						{
							textEntryView1 = factory1.inflate( 
								R.layout.alert_dialog_text_entry, null);
						}
						catch (Exception e) { e.printStackTrace(); }
						
						TextView v11 = ((TextView)textEntryView1.findViewById(R.id.profilename_view));
						final EditText e11 = ((EditText)textEntryView1.findViewById(R.id.profilename_edit));						
						InputFilter[] alpha_numeric1 = new InputFilter[1];
						alpha_numeric1[0] = new InputFilter() 
						{
							public CharSequence filter(CharSequence source, int start, int end, 
									Spanned dest, int dstart, int dend) 
							{     
								// A change that replaces exactly positions 0 to 16 skips the
								// length check; any other change is blocked once the text is 16
								// long.
								if (dstart == 0 && dend == 16);
								else 
								{
									if (dest.toString().length() >= 16) 
										return "";
								}
								
								String ret = "";
								
								for (int n = 0; n < source.length(); ++n)
								{
									// Lowercase letters are uppercased, uppercase letters and
									// digits are kept, and everything else is dropped, so "ab-3"
									// becomes "AB3".
									char ch = source.charAt(n);
									
									if ((ch >= 'a' && ch <= 'z'))
									{
										ret += Character.toUpperCase(ch);
									}
									else 
									{
										if ((ch >= 'A' && ch <= 'Z') || 
												(ch >= '0' && ch <= '9'))
											ret += ch;						    			
									}
								}
								
								return ret;	
							}
						};
						
						e11.setFilters(alpha_numeric1);
						
						v11.setText(dlg_msg.str1);
						e11.setText(dlg_msg.str2);						
						dlgbldr.setView(textEntryView1);
						dlgbldr.setIcon(R.drawable.alert_dialog_icon);
						dlgbldr.setTitle("EGGGZ");
						dlgbldr.setCancelable(false);
						
						dlgbldr.setPositiveButton("OK", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{									
								// The dialog cannot be cancelled and has only OK, so the text is
								// always sent to Hub.Net.sysRequest.
								Hub.DialogShown = false;
								Hub.Net.sysRequest(e11.getText().toString()); 
							}
						});	
						
						break;
						
					case INIT_PROBLEM_BOX:
						dlgbldr = new AlertDialog.Builder (Hub.MainContext);					
						dlgbldr.setIcon(R.drawable.alert_dialog_icon);
						dlgbldr.setTitle("EGGGZ");
						dlgbldr.setCancelable(false);
						dlgbldr.setMessage("It seems the game doesn't drawing properly?\n"+
								"Choose Safe Mode to switch to alternative method, or Normal to try again.\n"+
								"Then RESTART the game.");
						
						dlgbldr.setPositiveButton("Normal Mode", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{									
								// Normal Mode calls Hub.DeInit without changing the startup
								// record.
								Hub.DeInit();
							}
						});	
						
						dlgbldr.setNeutralButton("Safe Mode", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								// Safe Mode stores REPVAL_SAFEMODE_CHOOSEN in the per-version file
								// and waits 200 ms before calling Hub.DeInit.
								GameProcessor.reportWriteValue(REPVAL_SAFEMODE_CHOOSEN);
								Utils.sleep(200);
								Hub.DeInit();
							}
						});	
						
						dlgbldr.setNegativeButton("Cancel", 
								new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int whichButton) 
							{			
								// Cancel only clears DialogShown and leaves the game running.
								Hub.DialogShown = false;
							}
						});		
						
						break;
						
					case A_BOX:
						{
							// val1 10 shows nothing: the thread is unpaused, DialogShown cleared
							// and obj dropped, and the early return skips the show() step at the
							// end.
							if (dlg_msg.val1 == 10)
							{
								if (Hub.Processor != null && Hub.Processor.getThread() != null)
									Hub.Processor.getThread().unpause();
								Hub.DialogShown = false;
								msg.obj = null;
								
								return;
							}						
						}
						
						dlgbldr = new AlertDialog.Builder (Hub.MainContext);					
						dlgbldr.setIcon(R.drawable.alert_dialog_icon);
						dlgbldr.setTitle("Egggz");
						dlgbldr.setCancelable(false);
						
						final String p = dlg_msg.str1;
						
						// val1 0 or 2 shuts down straight away, saving and stopping the GL and
						// network threads, and leaves one button.
						if (dlg_msg.val1 == 0 || dlg_msg.val1 == 2)
						{
							if (dlg_msg.val1 == 0)
								dlgbldr.setMessage(StringHolder.getString(9));
							else
								dlgbldr.setMessage(StringHolder.getString(15));
							
							if (Hub.Game != null)
								Hub.Data.getMainData().userExit = true;
							
							Hub.Data.saveAll();			
							
							if (Hub.Processor != null) 
								Hub.Processor.killThread();
							
							Hub.killNetThread();
	
							dlgbldr.setNeutralButton(StringHolder.getString(10), 
									new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{														
									Hub.DialogShown = false;
									
									// The view intent's URI is string 11 followed by str1; a
									// failed launch is silently ignored, and the activity finishes
									// either way.
									try
									{
										String val = StringHolder.getString(11) + p;										 
									    Intent i = new Intent(Intent.ACTION_VIEW);
									    Uri u = Uri.parse(val);
									    i.setData(u);
									    Hub.MainContext.startActivity(i);
										
									}
									catch (Exception e)
									{
									}
									
									if (Hub.MainContext != null)
										Hub.MainContext.finish();
								}
							});	
							
						}
						
						// val1 1 or 3 offers a choice: the positive button runs the full shutdown,
						// and the negative one lets play continue.
						if (dlg_msg.val1 == 1 || dlg_msg.val1 == 3)
						{
							if (dlg_msg.val1 == 1)
								dlgbldr.setMessage(StringHolder.getString(12));
							else
								dlgbldr.setMessage(StringHolder.getString(16));

							dlgbldr.setPositiveButton(StringHolder.getString(13), 
									new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{
									if (Hub.Game != null)
										Hub.Data.getMainData().userExit = true;
									
									Hub.Data.saveAll();			
									
									if (Hub.Processor != null) 
										Hub.Processor.killThread();
									
									Hub.killNetThread();
									
									if (Hub.MainContext != null)
										Hub.MainContext.finish();
									Hub.DialogShown = false;
								}
							});	
							
							dlgbldr.setNegativeButton(StringHolder.getString(14), 
									new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton) 
								{														
									// The negative button unpauses the thread, resets Hub.Acount
									// to 0 and calls Hub.Levels.turn(-4.5f).
									if (Hub.Processor != null && Hub.Processor.getThread() != null)
										Hub.Processor.getThread().unpause();																		
									
									Hub.Acount = 0;
									
									if (Hub.Levels != null)
										Hub.Levels.turn(-4.5f);
									
									Hub.DialogShown = false;
								}
							});							
						}
						
						break;
				}
					
				// Only a case that built a builder shows a dialog and sets DialogShown; an unknown
				// dialog_type shows nothing.
				if (dlgbldr != null)
				{
					Hub.DialogShown = true;
					dlgbldr.show();
				}
				
				// obj is cleared after handling, so the struct is not reachable through this
				// message.
				msg.obj = null;
			}
		}
	};
	//--------------------------------------------
    private SurfaceHolder    mHolder = null;
    /**
     * Set only in the constructor; the null checks elsewhere guard a thread that was never
     * created.
     */
    private GameThread       mThread = null;
    /**
     * True until the first key press, which onKeyDown checks for DPAD_CENTER.
     */
    private boolean          firstPress = true;
    /**
     * Set by a Back key down and cleared when onKeyUp opens an exit dialog.
     */
    private boolean          mKeyBackPressed = false;
}
