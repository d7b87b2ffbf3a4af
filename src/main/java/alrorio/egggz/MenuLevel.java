/*
 * Runs the game's front-end menu, which has a main page, a five-slot profile page, a credits page
 * and a trophy page. setPageNo records the current page in mData and shows only that page's
 * sprites and GUI buttons. Page changes are queued as delayed runnables on Hub.CallManager, so the
 * show and hide methods mostly schedule scale and colour animations and re-enable the GUI after
 * the last one fires. handle turns button presses into dialog boxes whose answers come back later
 * as QUERY_RESULT messages, and num_profile carries the chosen slot from the press to the answer.
 * process advances the sprites and the hold-to-restore timer, and socialSynchronize pushes trophy
 * bits and the score to the social service.
 */
package alrorio.egggz;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;

import com.openfeint.api.OpenFeint;

import java.io.Serializable;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.DynValFct;
import alrorio.engine.GameThread;
import alrorio.engine.Gm;
import alrorio.engine.GmAgConnector;
import alrorio.engine.SpgSocialWrapper;
import alrorio.engine.TextAg;
import alrorio.engine.Utils;
import alrorio.engine.Vals;

/**
 * Builds on BaseGameLevel and uses its Sprites, Gui and Texts arrays, indexed by the SP_, BUT_ and
 * TXT_ constants below.
 */
public class MenuLevel extends BaseGameLevel
{
	/**
	 * Holds only the current page code. openAfterResume applies it again when the level is
	 * entered.
	 */
	private SaveData mData = new SaveData();
	
	/**
	 * Page codes stored in mData.page. NONE is the starting value, and showMainPage treats it as
	 * the first entry, with no page to hide.
	 */
	private static final int NONE = 0;
	private static final int MAIN = 1;
	private static final int PROFILE = 2;
	private static final int CREDITS = 3;
	private static final int TROPHY = 4;  

	/**
	 * One bit per trophy in the profile's trophy field. Index i also selects SP_TROPHY_BG_1 + i,
	 * SP_TROPHY_GREATFARMER + i, SP_TRP_TXT_GREATFARMER + i and TROPHY_6_POS entries i, i + 6 and
	 * i + 12, so these runs must stay in the same order.
	 */
	public static final int[] TROPHY_FLAGS = {   1,2,4,8,16,32	};
	 
	/**
	 * The main-page label sprites, in the order they are animated. The show and hide loops stagger
	 * them 0.1 s apart, so the first label (credits) moves at 0.0 s and the fifth (exit) at 0.4 s.
	 */
	private static int[] LABELS_IDS = {MenuLevel.SP_CREDITS_LABEL,MenuLevel.SP_LEADERBOARD_LABEL,MenuLevel.SP_PLAY_LABEL,MenuLevel.SP_PROFILES_LABEL,MenuLevel.SP_EXIT_LABEL};
	
	
	/**
	 * GUI button ids. BUT_DEL1..BUT_DEL5 and BUT_PANEL1..BUT_PANEL5 must stay contiguous, because
	 * slot n is addressed as BUT_DEL1 + n and BUT_PANEL1 + n throughout the class.
	 */
	private static final int BUT_CREDITS = 0;
	private static final int BUT_LEADERBOARD = 1;
	private static final int BUT_PLAY = 2;
	private static final int BUT_PROFILES = 3;
	private static final int BUT_EXIT = 4;
	private static final int BUT_MAINMENU = 5;
	private static final int BUT_DEL1 = 6;
	private static final int BUT_DEL2 = 7;
	private static final int BUT_DEL3 = 8;
	private static final int BUT_DEL4 = 9;
	private static final int BUT_DEL5 = 10;
	private static final int BUT_PANEL1 = 11;
	private static final int BUT_PANEL2 = 12;
	private static final int BUT_PANEL3 = 13;
	private static final int BUT_PANEL4 = 14;
	private static final int BUT_PANEL5 = 15;
	private static final int BUT_RESTORE = 20;
	
	
	private static final int BUT_FULLVER = 19;
	
	
	private static int[] BUTTONS_IDS = {BUT_CREDITS,BUT_LEADERBOARD,BUT_PLAY,BUT_PROFILES,BUT_EXIT};
	
	
	
	/**
	 * Dialog answer codes. Each box is launched with its yes and no codes, and handle compares
	 * msg.val1 against all of them in one chain of ifs on QUERY_RESULT. Every value must therefore
	 * differ from every other answer code, or two branches would run for one answer.
	 */
	private static final int NEW_YES = 7;
	private static final int NEW_NO = 8;
	private static final int NEW_ALREADY_EXISTS_OK = 9;
	
	private static final int DELETE_YES = 3;
	private static final int DELETE_NO = 4;
	
	private static final int PLAY_YES = 5;
	private static final int PLAY_NO = 6;
	
	
	private static final int EXIT_YES = 1;
	private static final int EXIT_NO = 2;
	
	
	private static final int TRP_BTN_CAMPAIGN = 16;
	private static final int TRP_BTN_CHAMPIONSHIP = 17;
	private static final int TRP_BTN_MAINMENU = 18;
	
	private static final int RESTORE_YES = 13;
	private static final int RESTORE_NO = 14;
	
	/**
	 * Answer code that creates the profile in num_profile from the last typed text and, if that
	 * succeeds, starts it straight away.
	 */
	private static final int NEW_YES_PLAY = 12;
	
	
	
	/**
	 * Sprite indices into the base class Sprites array.
	 */
	private static final int SP_BG_ADDITIONAL = 0;
	
	
	private static final int SP_BG_MAIN = 1; private static final int SP_CREDITS_LABEL = 2; private static final int SP_CREDITS_TEXT = 3; private static final int SP_EXIT_LABEL = 4; 
	 
	private static final int SP_LABEL_CREDITS = 5; private static final int SP_LABEL_PROFILES = 6;
	
	

	private static final int SP_LEADERBOARD_LABEL = 7; private static final int SP_PLAY_LABEL = 8; private static final int SP_PROFILES_LABEL = 9; 
	
	private static final int SP_TRP_BG = 10; private static final int SP_TRP_LEFTPANEL = 11; private static final int SP_TRP_LEFTPANELBOTTOM = 12;
	
	/**
	 * Six consecutive trophy backgrounds in TROPHY_FLAGS bit order. showTrophyPage reaches them as
	 * SP_TROPHY_BG_1 + i.
	 */
	private static final int  SP_TROPHY_BG_1 = 13; private static final int SP_TROPHY_BG_2 = 14; private static final int SP_TROPHY_BG_3 = 15; private static final int SP_TROPHY_BG_4 = 16; private static final int SP_TROPHY_BG_5 = 17;private static final int SP_TROPHY_BG_6 = 18;
	
	/**
	 * Trophy icons in bit order. handle maps touches on them to title ids 16, 18, 20, 22, 24 and
	 * 26 for setTrophyDescription.
	 */
	private static final int SP_TROPHY_GREATFARMER = 19;private static final int SP_TROPHY_CATCHER = 20; private static final int SP_TROPHY_GOLDLORD = 21; private static final int SP_TROPHY_AGILITY = 22; private static final int SP_TROPHY_COON = 23; private static final int SP_TROPHY_LOVESINGER = 24;
	
	private static final int SP_TRP_TXT_GREATFARMER = 25;private static final int SP_TRP_TXT_MEGACATCHER = 26;private static final int SP_TRP_TXT_GOLDLORD = 27;private static final int SP_TRP_TXT_AGILITY = 28;private static final int SP_TRP_TXT_COON = 29;private static final int SP_TRP_TXT_LOVESINGER = 30;
	
	private static final int SP_TRP_DESC = 31;
	private static final int SP_TRP_DESC_COLLECTION = 32;
	
	private static final int SP_SKIL_COON = 33;
	private static final int SP_SKIL_GEG = 34;
	
	private static final int SP_FULLVER_LABEL =  35;
	
	private static final int SP_MENULITE = 36; 

	
	/**
	 * Indices into the base class Texts array, used for the trophy page counters and the skill
	 * bonus value.
	 */
	private static final int TXT_TOTAL_EGGS = 0;
	private static final int TXT_TOTAL_GEGGS = 1;
	private static final int TXT_MAX_SCORE = 2;
	private static final int TXT_TRP_VALUE = 3;
	
	/**
	 * Same 18-point layout as TROPHY_6_POS: six backgrounds, then six icons, then six captions.
	 */
	private static final Point[] TROPHY_5_POS = { new Point(310,140),new Point(265,14),new Point(355,14),new Point(390,130),new Point(230,130),new Point(66,18),
		new Point(311,142),new Point(270,15),new Point(358,21),new Point(397,135),new Point(233,135),new Point(70,24),
		new Point(304,234),new Point(259,108),new Point(359,108),new Point(393,224),new Point(219,224),new Point(70,5)};
	
	private static final Point[] TROPHY_4_POS = { new Point(310,135),new Point(226,72),new Point(394,72),new Point(310,10),new Point(99,30),new Point(40,31),
		new Point(311,137),new Point(231,73),new Point(397,79),new Point(317,15),new Point(102,35),new Point(44,37),
		new Point(304,229),new Point(220,166),new Point(398,166),new Point(313,104),new Point(37,24),new Point(44,11)};

	
	/**
	 * Read by showTrophyPage in three blocks of six: the background at i, the icon at i + 6 and
	 * the caption at i + 12. For example, trophy index 1 puts its background at (230,18), its icon
	 * at (235,19) and its caption at (223,112).
	 */
	private static final Point[] TROPHY_6_POS = { new Point(310,140),new Point(230,18),new Point(390,18),new Point(390,130),new Point(230,130),new Point(310,8),
		new Point(311,142),new Point(235,19),new Point(393,25),new Point(397,135),new Point(233,135),new Point(314,14),
		new Point(304,234),new Point(223,112),new Point(394,112),new Point(393,224),new Point(219,224),new Point(310,102)};

	
	/**
	 * Slot picked by the last delete or panel press. It is kept until the dialog answer arrives
	 * and is then read by the DELETE_YES, PLAY_YES, NEW_YES and NEW_YES_PLAY branches.
	 */
	private int num_profile = 0;

	private boolean openedOnce = false;
	
	/**
	 * Bitmap-backed sprite (256x64) that holds the trophy title and description text. The five
	 * mNameAgcs (256x32) each hold one profile slot name.
	 */
	private GmAgConnector mAgc = new GmAgConnector();
	private GmAgConnector[] mNameAgcs = {
		new GmAgConnector(),
		new GmAgConnector(),
		new GmAgConnector(),
		new GmAgConnector(),
		new GmAgConnector()
	};
	
	
	/**
	 * Text renderers. mTxtName is shared by all five slots: it is bound to one slot's surface,
	 * drawn, and then bound to the next.
	 */
	private TextAg  mTxtDesc = null;
	private TextAg  mTxtTitle = null;
	private TextAg  mTxtName = null;
	
	
	
	
    
    /**
     * Sets up the text surfaces once content has loaded. The description surface goes to
     * (220,254). The name surfaces sit at x 46, with y = 77 + 41 * n, giving 77, 118, 159, 200 and
     * 241 for slots 0 to 4. Each position change is followed by recalcMatrix on that sprite.
     */
    @Override public void afterContLoad()
    {
    	Gm.texManager.loadTexture("img/cardinal/anim2.png", false);
    	mAgc.init(256,64, true);
    	Gm.sprite.posX[mAgc.getSprite()] = 220;
    	Gm.sprite.posY[mAgc.getSprite()] = 254;
    	Gm.sprite.recalcMatrix(mAgc.getSprite());
    	
    	for(int n=0;n<5;n++)
    	{
    		mNameAgcs[n].init(256, 32, true);
    		Gm.sprite.posX[mNameAgcs[n].getSprite()] = 46;
    		Gm.sprite.posY[mNameAgcs[n].getSprite()] = 77 + 41 * n;
        	Gm.sprite.recalcMatrix(mNameAgcs[n].getSprite());
    	}
    	

		String fontName = Hub.Rs.getFontName("fonts/coopbla.ttf");

		mTxtDesc = new TextAg();
		mTxtDesc.setFontFromAsset(fontName,Hub.MainContext.getAssets());
		// The shadow colour is ARGB black at alpha 0xA0. All three renderers share the same font
		// and effects and differ only in colour, size and position.
		mTxtDesc.setEffects(0xA0000000, 2, 1.0f);
		mTxtDesc.setFontColor(0xffffffff);
		mTxtDesc.setFontSize(12);
		mTxtDesc.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtDesc.bindAgConnector(mAgc);
		mTxtDesc.posX = 155;
		mTxtDesc.posY = 38;
		
		
		mTxtTitle = new TextAg();
		mTxtTitle.setFontFromAsset(fontName,Hub.MainContext.getAssets());
		mTxtTitle.setEffects(0xA0000000, 2, 1.0f);
		mTxtTitle.setFontColor(0xfffffc00);
		mTxtTitle.setFontSize(15);
		mTxtTitle.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtTitle.bindAgConnector(mAgc);
		mTxtTitle.posX = 155;
		mTxtTitle.posY = 21;
		
		
		mTxtName = new TextAg();
		mTxtName.setFontFromAsset(fontName,Hub.MainContext.getAssets());
		mTxtName.setEffects(0xA0000000, 2, 1.0f);
		mTxtName.setFontColor(0xffffffff);
		mTxtName.setFontSize(15);
		mTxtName.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtName.bindAgConnector(mNameAgcs[0]);
		// With centre alignment, x 128 is half of the 256-wide name surface, so each name is
		// centred on its slot.
		mTxtName.posX = 128;
		mTxtName.posY = 23;
		
		
    	
    }
    
	/**
	 * Disables the GUI and starts the main-page hide animation. After 1.0 s it switches to CREDITS
	 * and runs initCreditsMenu. At 1.5 s it re-enables the GUI and brings the main-menu button
	 * back to full alpha from the zero alpha set here.
	 */
	public void showCreditsPage() 
	{
		
		setAllGuiEnabled(false);
		setButColor(BUT_MAINMENU, 1.0f, 1.0f, 1.0f, 0.0f);
		
		hideMainPage();
		
		changeToMode(CREDITS, new Runnable() 
		{
		
			@Override public void run() 
			{

				initCreditsMenu();
				
			}
		}, 1.0f);
		

		Hub.CallManager.addInlineTask(this, new Runnable() 
		{
			
			@Override public void run() 
			{
				setAllGuiEnabled(true);
				setButColor(BUT_MAINMENU, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
				
				
			}
		}, 1.5f );
		         
	}
	
	/**
	 * Collapses the credits text to zero scale and zero rotation and plays the credits sound.
	 * After 0.1 s the text grows back to full size while turning two full rotations (720 degrees)
	 * with easing.
	 */
	private void initCreditsMenu()
	{
		setSpriteScale(SP_CREDITS_TEXT, 0.0f, 0.0f);
		setSpriteRot  (SP_CREDITS_TEXT, 0.0f);
		Hub.Sound.playSound(R.raw.menu_credits);
		
		
		Hub.CallManager.addInlineTask(this, new Runnable() 
		{
		
			@Override public void run() 
			{

				setSpriteScale(SP_CREDITS_TEXT, 1.0f, 1.0f, 1.0f, DynValFct.RULE_EASE_OUT);
				setSpriteRot  (SP_CREDITS_TEXT, 720.0f, 1.0f, DynValFct.RULE_EASE_IN_OUT);
				
			}
		}, 0.1f);
		
	}

	
	public void hideCreditsPage() 
	{
	}
	
	
	

	/**
	 * Starts the hide animation of whichever page is open, MAIN or TROPHY. After 1.0 s it switches
	 * to PROFILE and runs initProfileMenu, which re-enables the GUI 1.3 s later.
	 */
	public void showProfilesPage() 
	{
		
		setAllGuiEnabled(false);
		
		if(mData.page == MAIN)
		{
		  hideMainPage();
		}
		if(mData.page == TROPHY)
		{
			hideTrophyPage();
		}
		
		changeToMode(PROFILE, new Runnable() 
		{
		
			@Override public void run() 
			{

				initProfileMenu();
				
			}
		}, 1.0f);
		

		
		
	         
	}
	
	/**
	 * Redraws each of the five slot name surfaces. A readable profile shows its name, in red for
	 * the current slot and white otherwise. A missing slot, or one that inspectProfileData cannot
	 * read, shows "...". Both buttons of every slot end at zero scale so initProfileMenu can pop
	 * them in.
	 */
	private void initProfileItems()
	{
		for(int n=0;n<5;n++)
		{
			// Hidden first, so that only readable profiles turn their delete button back on below.
			setGuiVisible( BUT_DEL1 + n, false);
			
			// Filled by inspectProfileData. A false return sends the slot down the "..." branch,
			// the same as an empty slot.
			DataHolder.SaveDataProfile pd = new DataHolder.SaveDataProfile();
			
			if(Hub.Data.isProfileExist(n))
			{
				if(Hub.Data.inspectProfileData(n,pd))
				{
				  String name = pd.name;
				  
				  if(n == Hub.Data.getMainData().currentSlot)
				  {
					  mTxtName.setFontColor(0xffff0000);
					  
				  }
				  else
				  {
					  mTxtName.setFontColor(0xffffffff);
				  }
				  
				  mTxtName.setText(name);
				  // Binds the shared renderer to this slot, clears the old bitmap so the previous
				  // name does not remain, draws, and uploads the result with updateTexture.
				  mTxtName.bindAgConnector(mNameAgcs[n]);
				  mNameAgcs[n].clearBitmap();
				  mTxtName.draw();
				  mNameAgcs[n].updateTexture();

				  setGuiVisible(BUT_DEL1 + n, true);

				  
				}
				else
				{
					mTxtName.setFontColor(0xffffffff);
					mTxtName.setText("...");
					mTxtName.bindAgConnector(mNameAgcs[n]);
					mNameAgcs[n].clearBitmap();
					mTxtName.draw();
					mNameAgcs[n].updateTexture();
				}
			}
			else
			{
				mTxtName.setFontColor(0xffffffff);
				mTxtName.setText("...");
				mTxtName.bindAgConnector(mNameAgcs[n]);
				mNameAgcs[n].clearBitmap();
				mTxtName.draw();
				mNameAgcs[n].updateTexture();
			}

			 
			
			 
			 
			setButScale(BUT_DEL1 + n, 0.0f, 0.0f);
			setButScale(BUT_PANEL1 + n, 0.0f, 0.0f);
		}
	}
	
	
	/**
	 * Hides the names, rebuilds the slot surfaces and fades the main-menu button in from zero
	 * alpha. Slot n pops its panel to 1.2 at 0.3 + 0.1n s, settles it to 1.0 at 0.6 + 0.1n s and
	 * shows its name at 0.9 + 0.1n s. For slot 4 these times are 0.7, 1.0 and 1.3 s, which is also
	 * when the GUI is re-enabled.
	 */
	private void initProfileMenu()
	{
		
		for(int n=0;n<5;n++)
		{
			Gm.sprite.visible[mNameAgcs[n].getSprite()] = false;
		}

		
		initProfileItems();
		
		
		setButColor(BUT_MAINMENU, 1.0f, 1.0f, 1.0f, 0.0f);
		setButColor(BUT_MAINMENU, 1.0f, 1.0f, 1.0f, 1.0f, 0.5f,DynValFct.RULE_EASE_OUT);
		
		for(int n=0;n<5;n++)
		{
			 // Copied into a final local so that each delayed runnable keeps its own slot number.
			 final int id=n;
			 
			 
			 // This depends on initProfileItems having just set delete-button visibility. Empty
			 // slots animate only their panel and play the button sound. Readable slots also scale
			 // their delete button.
			 if(!isGuiVisible(BUT_DEL1  + n))
			 {
			 
			   Hub.CallManager.addInlineTask(this, new Runnable() 
			   {
		
				@Override public void run() 
				{
					Hub.Sound.playSound(R.raw.menu_btn);
					setButScale(BUT_PANEL1  + id, 1.2f, 1.2f, 0.3f, DynValFct.RULE_EASE_OUT);
				}
			  }, 0.3f + 0.1f * n);

			   Hub.CallManager.addInlineTask(this, new Runnable() 
			   {
		
				@Override public void run() 
				{
					setButScale(BUT_PANEL1  + id, 1.0f, 1.0f, 0.3f, DynValFct.RULE_EASE_OUT);
					
				}
			  }, 0.6f + 0.1f * n);

			   
			 }
			 else
			 {
				 Hub.CallManager.addInlineTask(this, new Runnable() 
				 {
			
					@Override public void run() 
					{
						setButScale(BUT_PANEL1  + id, 1.2f, 1.2f, 0.3f, DynValFct.RULE_EASE_OUT);
						setButScale(BUT_DEL1  + id, 1.2f, 1.2f, 0.3f, DynValFct.RULE_EASE_OUT);
						
					}
				  }, 0.3f + 0.1f * n);

				   Hub.CallManager.addInlineTask(this, new Runnable() 
				   {
			
					@Override public void run() 
					{
						setButScale(BUT_PANEL1  + id, 1.0f, 1.0f, 0.3f, DynValFct.RULE_EASE_OUT);
						setButScale(BUT_DEL1  + id, 1.0f, 1.0f, 0.3f, DynValFct.RULE_EASE_OUT);
						
						
					}
				  }, 0.6f + 0.1f * n);
			 }
			 
			 Hub.CallManager.addInlineTask(this, new Runnable() 
			   {
		
				@Override public void run() 
				{

					Gm.sprite.visible[mNameAgcs[id].getSprite()] = true;
					
					
					
				}
			  }, 0.9f + 0.1f * n);

		}
		
		Hub.CallManager.addInlineTask(this, new Runnable() 
		{
			
			@Override public void run() 
			{
				setAllGuiEnabled(true);
				
				
				
			}
		
	}, 1.3f);
		
	}
	
	/**
	 * Deletes the slot's data and rebuilds the whole profile menu, so the slot shows "..." and
	 * loses its delete button.
	 */
	private void deleteProfile(int num)
	{
		Log.v("EGGGZ", "Profile " + num + " about to be deleted!");
		
		
		Hub.Data.deleteProfile(num);
		
		
		initProfileMenu();
		
	}
	
	private void playProfile(int num)
	{
		Log.v("EGGGZ", "Profile " + num + " about to be played!");
		Hub.Game.playProfile(num);
		
	}
	
	
	/**
	 * Returns true when createProfile accepts the name. Otherwise it disables the GUI and shows a
	 * message box whose OK comes back as NEW_ALREADY_EXISTS_OK, which re-enables the GUI.
	 */
	private boolean addProfile(int num,String name)
	{
		
		Log.v("EGGGZ", "Profile " + num + " about to be created!");
		
		if(Hub.Data.createProfile(num, name))
		{
		
		 return true;
		}
		else
		{
		 setAllGuiEnabled(false);
		 Utils.launchMessageBox("Profile with this name already exists!", NEW_ALREADY_EXISTS_OK);	
		}
		
		return false;
	}

	/**
	 * Hides the names, fades the main-menu button out and shrinks the slots in reverse order. Slot
	 * 0 starts at 0.7 s and slot 4 at 0.3 s, each taking 0.4 s, so the last shrink ends at 1.1 s.
	 * The delete-button test reads the sprite's visible flag directly.
	 */
	public void hideProfilePage() 
	{
	
		for(int n=0;n<5;n++)
		{
			Gm.sprite.visible[mNameAgcs[n].getSprite()] = false;
		}
		
		setButColor(BUT_MAINMENU, 1.0f, 1.0f, 1.0f, 0.0f,0.3f);
		for(int n=0;n<5;n++)
		{
			 final int id=n;
			 
			 
			 if(!Gm.sprite.visible[Gui[BUT_DEL1  + n].getSprite()])
			 {
				   Hub.CallManager.addInlineTask(this, new Runnable() 
				   {
			
					@Override public void run() 
					{
						
						setButScale(BUT_PANEL1  + id, 0.0f, 0.0f, 0.4f, DynValFct.RULE_EASE_OUT);
						
					}
				  }, 0.7f  - 0.1f *n);
				 
			 }
			 else
			 {
				   Hub.CallManager.addInlineTask(this, new Runnable() 
				   {
			
					@Override public void run() 
					{
						
						setButScale(BUT_PANEL1  + id, 0.0f, 0.0f, 0.4f, DynValFct.RULE_EASE_OUT);
						setButScale(BUT_DEL1  + id, 0.0f, 0.0f, 0.4f, DynValFct.RULE_EASE_OUT);
						
					}
				  }, 0.7f  - 0.1f *n);
			 }
			
		}
		
		
	}
	
	public void hideTrophyPage() 
	{
	}
	
	
	/**
	 * Switches to TROPHY at once, with no changeToMode delay, fills the score and egg counters
	 * from the current profile, and calls Ggen.gen.syncProfileCfg. setPageNo first shows every
	 * trophy, and the loop below then hides the background and icon of each trophy whose bit is
	 * clear in the profile. Each of the six flags lies inside 0x3f, so the mask tests pass for all
	 * of them and every caption stays visible.
	 */
	public void showTrophyPage()
	{
		setPageNo(TROPHY);
		Texts[ TXT_MAX_SCORE ].setPivot(0, 22);
		Texts[ TXT_MAX_SCORE ].setText(Hub.Data.getProfileData().total_score + "");
		
		Texts[ TXT_TOTAL_EGGS ].setPivot(0, 22);
		Texts[ TXT_TOTAL_EGGS ].setText(Hub.Data.getProfileData().total_eggs + "");
		Texts[ TXT_TOTAL_GEGGS ].setPivot(0, 22);
		Texts[ TXT_TOTAL_GEGGS ].setText(Hub.Data.getProfileData().total_goldeggs + "");
		
		Ggen.gen.syncProfileCfg();
		
		 
		for(int i=0; i< TROPHY_FLAGS.length;i++)
		{
			
			// Example: with trophy = 5 (bits 1 and 4), indices 0 and 2 (great farmer and gold
			// lord) show their background and icon. The other four show only their captions.
			if((TROPHY_FLAGS[i] & 0x3f) != 0 && (Hub.Data.getProfileData().trophy & TROPHY_FLAGS[i]) != 0)
			{
				setSpriteVisible(SP_TROPHY_BG_1 + i, true);
				setSpriteVisible(SP_TROPHY_GREATFARMER + i, true);
				setSpriteVisible(SP_TRP_TXT_GREATFARMER + i, true);
			}
			else
			{
				setSpriteVisible(SP_TROPHY_BG_1 + i, false);
				setSpriteVisible(SP_TROPHY_GREATFARMER + i, false);
				 
				if((TROPHY_FLAGS[i] & 0x3f) != 0)
				{
				  setSpriteVisible(SP_TRP_TXT_GREATFARMER + i, true);
				}
			}
		}
		
		// Places background, icon and caption from the three blocks of TROPHY_6_POS, with i, i + 6
		// and i + 12 as offsets.
		for(int i=0; i< TROPHY_FLAGS.length;i++)
		{
			
			if((TROPHY_FLAGS[i] & 0x3f) != 0)
			{
			  setSpritePos(SP_TROPHY_BG_1 + i, TROPHY_6_POS[i].x,  TROPHY_6_POS[i].y );
			  setSpritePos(SP_TROPHY_GREATFARMER + i, TROPHY_6_POS[i + TROPHY_FLAGS.length].x,  TROPHY_6_POS[i + TROPHY_FLAGS.length].y );
			  
			  if((TROPHY_FLAGS[i] & 0x3f) != 0)
			  {
			   setSpritePos(SP_TRP_TXT_GREATFARMER + i, TROPHY_6_POS[i + 2*TROPHY_FLAGS.length].x,  TROPHY_6_POS[i + 2*TROPHY_FLAGS.length].y);
			  }
			}
		}
		
		
	}
	
	
	/**
	 * Acts only while the main page is shown. It disables the GUI and shrinks and fades each label
	 * to zero over 0.3 s, 0.1 s apart, playing the appear sound for each one.
	 */
	public void hideMainPage() 
	{	
		
		if(mData.page == MAIN)
		{
		 setAllGuiEnabled(false);
		
		 for(int n=0; n< LABELS_IDS.length;n++)
		 {
            final int id_sp = LABELS_IDS[n];	
		
            Hub.CallManager.addInlineTask(this, new Runnable() 
  		    {
  			
  				@Override public void run() 
  				{
  					Hub.Sound.playSound(R.raw.menu_btn_appear);
  				  	setSpriteScale(id_sp, 0.0f, 0.0f, 0.3f, DynValFct.RULE_EASE_OUT);
  				  	setSpriteColor(id_sp, 1.0f, 1.0f, 1.0f, 0.0f, 0.3f, DynValFct.RULE_EASE_OUT);
  				}
  			}, 0.0f + n *0.1f);
		 }
		}

	    
		 
		
		
	}
	
	/**
	 * On first entry (NONE) it waits 1.0 s and builds the main page without changeToMode. From
	 * PROFILE it switches after 1.2 s, after the profile shrink ends at 1.1 s. From CREDITS or
	 * TROPHY it switches with no delay. If MAIN is already open, the page is rebuilt in place.
	 */
	public void showMainPage()
	{
			    
		setAllGuiEnabled(false);
		
		if(mData.page != NONE)
		{
		
		float time = 1.2f;

			
		if(mData.page == PROFILE)
		{
			hideProfilePage();
		}
		
		if(mData.page == CREDITS)
		{
			hideCreditsPage();
            time = 0;
		}
		if(mData.page == TROPHY)
		{
			hideTrophyPage();
            time = 0;
		}
        if(mData.page != MAIN)
        {
		 changeToMode(MAIN, new Runnable() 
		 {
			
			@Override public void run() 
			{
				showMainPageInternal();
			}
		 }, time);
        }
        else
        {
        	showMainPageInternal();
        }
		}
		else
		{
			Hub.CallManager.addInlineTask(this, new Runnable() 
	  		 {
				
					@Override public void run() 
					{
						showMainPageInternal();
					}
			}, 1.0f);
		}
	    
	    
	}
	
	/**
	 * Sets MAIN and collapses every label to zero scale and zero alpha. After 0.2 s it queues, for
	 * label n, a pop to 1.2 with fade-in at n * 0.1 s and a settle to 1.0 at 0.35 + n * 0.1 s. The
	 * GUI is re-enabled at 1.1 s.
	 */
	public void showMainPageInternal()
	{ 
		setPageNo(MAIN);
		
		for(int n=0; n< LABELS_IDS.length;n++)
		{
			
	       setSpriteScale(LABELS_IDS[n], 0.0f, 0.0f);
	      
	       setSpriteColor(LABELS_IDS[n], 1.0f, 1.0f, 1.0f, 0.0f);
		 }
		 
		
		 setAllGuiEnabled(false);
		
		 Hub.CallManager.addInlineTask(this, new Runnable() 
	  	 {
			
				@Override public void run() 
				{

		 
		 for(int n=0; n< LABELS_IDS.length;n++)
		 {
            final int id_sp = LABELS_IDS[n];	
		
            Hub.CallManager.addInlineTask(this, new Runnable() 
  		    {
  			
  				@Override public void run() 
  				{
  					
  					Hub.Sound.playSound(R.raw.menu_btn_appear);
  					
  				  	setSpriteScale(id_sp, 1.2f, 1.2f, 0.3f, DynValFct.RULE_EASE_OUT);
  				  	setSpriteColor(id_sp, 1.0f, 1.0f, 1.0f,1.0f, 0.3f, DynValFct.RULE_EASE_OUT);
  				}
  			}, 0.0f + n *0.1f);
            
            Hub.CallManager.addInlineTask(this, new Runnable() 
  		    {
  			
  				@Override public void run() 
  				{
  					
  				  	setSpriteScale(id_sp, 1.0f, 1.0f, 0.3f, DynValFct.RULE_EASE_OUT);
  			
  				}
  			}, 0.35f + n *0.1f);
		 }	 
				}
	  	 }, 0.2f);
		
		 Hub.CallManager.addInlineTask(this, new Runnable() 
	  	 {
			
				@Override public void run() 
				{

		         setAllGuiEnabled(true);
				}
	  	 }, 1.1f);
	}
	
	
	
	
	/**
	 * Draws the base level, then the slot name surfaces (only on the profile page), then the
	 * trophy text surface, and the Informer overlay last so it sits on top. The trophy surface is
	 * drawn on every page, and its visibility comes from setPageNo, which turns it on only for
	 * TROPHY.
	 */
	@Override public void draw()
	{
		super.draw();
		
		if(mData.page == PROFILE)
		{
		 for(int n=0;n<5;n++)
		 {
		   Gm.sprite.draw(mNameAgcs[n].getSprite());
		 }
		}
		
		Gm.sprite.draw(mAgc.getSprite());
		
		Informer.obj.draw();
	}

	
	/**
	 * Shows the trophy whose title string id is given; -1 returns to the collection view. Each
	 * case chooses the profile count passed to String.format, the skill icon and the bonus text.
	 * For example, 24 formats total_coon and shows the COON icon with "+10%", while 26 formats
	 * total_rooster and shows the GEG icon with "+5%". An unknown id leaves the icons and value
	 * hidden.
	 */
	private void setTrophyDescription(int Id)
	{
		setSpriteVisible(SP_SKIL_COON, false);
		setSpriteVisible(SP_SKIL_GEG, false);
		Texts[TXT_TRP_VALUE].isVisible = false;
		
		// No sound for -1, so the reset that runs on every trophy-page touch stays silent.
		if(Id != -1)
		Hub.Sound.playSound(R.raw.btn_press);
		
		
		// Id is the string resource of the trophy title, the description follows it
		switch(Id)
		{
		case 24:
		{
			setSpriteVisible(SP_TRP_DESC_COLLECTION, false);
			setSpriteVisible(SP_TRP_DESC, true);
			
			String desc = String.format(Hub.Rs.getString(Id + 1),Hub.Data.getProfileData().total_coon);
			
			mTxtTitle.setText(Hub.Rs.getString(Id));
			mTxtDesc.setText(desc);
			
			
			setSpriteVisible(SP_SKIL_COON, true);
			Texts[TXT_TRP_VALUE].isVisible = true;
			Texts[TXT_TRP_VALUE].setText("+10%");
		}
		break;
		case 20:
		{
			setSpriteVisible(SP_TRP_DESC_COLLECTION, false);
			setSpriteVisible(SP_TRP_DESC, true);
			
			String desc = String.format(Hub.Rs.getString(Id + 1),Hub.Data.getProfileData().total_goldeggs);
			
			mTxtTitle.setText(Hub.Rs.getString(Id));
			mTxtDesc.setText(desc);
			
			
			setSpriteVisible(SP_SKIL_GEG, true);
			Texts[TXT_TRP_VALUE].isVisible = true;
			Texts[TXT_TRP_VALUE].setText("+10%");
		}
		break;
		case 26:
		{
			setSpriteVisible(SP_TRP_DESC_COLLECTION, false);
			setSpriteVisible(SP_TRP_DESC, true);
			
			String desc = String.format(Hub.Rs.getString(Id + 1),Hub.Data.getProfileData().total_rooster);
			
			mTxtTitle.setText(Hub.Rs.getString(Id));
			mTxtDesc.setText(desc);
			
			setSpriteVisible(SP_SKIL_GEG, true);
			Texts[TXT_TRP_VALUE].isVisible = true;
			Texts[TXT_TRP_VALUE].setText("+5%");
		}
		break;
		case 18:
		{
			setSpriteVisible(SP_TRP_DESC_COLLECTION, false);
			setSpriteVisible(SP_TRP_DESC, true);
			
			String desc = String.format(Hub.Rs.getString(Id + 1),Hub.Data.getProfileData().total_eggs);
			
			mTxtTitle.setText(Hub.Rs.getString(Id));
			mTxtDesc.setText(desc);
			
			setSpriteVisible(SP_SKIL_COON, true);
			Texts[TXT_TRP_VALUE].isVisible = true;
			Texts[TXT_TRP_VALUE].setText("+5%");
		}
		break;
		case 22:
			setSpriteVisible(SP_TRP_DESC_COLLECTION, false);
			setSpriteVisible(SP_TRP_DESC, true);
			
			mTxtTitle.setText(Hub.Rs.getString(Id));
			mTxtDesc.setText(Hub.Rs.getString(Id + 1));
			
			setSpriteVisible(SP_SKIL_COON, true);
			Texts[TXT_TRP_VALUE].isVisible = true;
			Texts[TXT_TRP_VALUE].setText("+5%");
			break;
			
	    case 16:
			setSpriteVisible(SP_TRP_DESC_COLLECTION, false);
			setSpriteVisible(SP_TRP_DESC, true);
			
			mTxtTitle.setText(Hub.Rs.getString(Id));
			mTxtDesc.setText(Hub.Rs.getString(Id + 1));
			
			setSpriteVisible(SP_SKIL_GEG, true);
			Texts[TXT_TRP_VALUE].isVisible = true;
			Texts[TXT_TRP_VALUE].setText("+5%");
			break;
			
		case -1:
			setSpriteVisible(SP_TRP_DESC_COLLECTION, true);
			setSpriteVisible(SP_TRP_DESC, false);
			mTxtTitle.setText("");
			mTxtDesc.setText("");
			break;
			
		default:
			break;
		}
		
		// Runs for every id, so a -1 call leaves an empty surface, and a new description fully
		// replaces the previous one.
		mAgc.clearBitmap();
		mTxtTitle.draw();
        mTxtDesc.draw();
    	mAgc.updateTexture();
		
	}
	
	
	
	
	/**
	 * Handles one control message. Query results first go to Hub.Data.processQueries. While a data
	 * dialog is active, the message is consumed by returning true and nothing below runs. Every
	 * other path returns false, after the key handlers and handleTest have run.
	 */
	@Override public boolean handle(GameThread.ControlMessage msg)
	{
	  // dialog results and pending queries
	  if(msg.message == Vals.QUERY_RESULT) 
	  {
	      Hub.Data.processQueries(msg.val1);
	  }
	  
	  if(Hub.Data.isDlgActive()) { return true; }
	
	  // screen touch at val1/val2
	  if(msg.message == Vals.TOUCH_DOWN)
	  {
		 
		 if(Informer.obj.isActive())
		 {
		 
		   Informer.obj.hideInfoScreen(false);
		 }
		 // Each touch on the trophy page first resets to the collection view. It then checks all
		 // six icons in order, and any icon hit redraws its description, so with overlapping hits
		 // the last one checked wins.
		 if(mData.page == TROPHY)
		 {
		  setTrophyDescription(-1);	 
		
		  if(Gm.sprite.utIsInArea(Sprites[SP_TROPHY_GREATFARMER], msg.val1, msg.val2))
		  {
			 setTrophyDescription(16); 
		  }
		  if(Gm.sprite.utIsInArea(Sprites[SP_TROPHY_CATCHER], msg.val1, msg.val2))
		  {
			 setTrophyDescription(18); 
		  }
		  if(Gm.sprite.utIsInArea(Sprites[SP_TROPHY_GOLDLORD], msg.val1, msg.val2))
		  {
			 setTrophyDescription(20); 
		  }
		  if(Gm.sprite.utIsInArea(Sprites[SP_TROPHY_AGILITY], msg.val1, msg.val2))
		  {
			 setTrophyDescription(22); 
		  }
		  if(Gm.sprite.utIsInArea(Sprites[SP_TROPHY_COON], msg.val1, msg.val2))
		  {
			 setTrophyDescription(24); 
		  }
		  if(Gm.sprite.utIsInArea(Sprites[SP_TROPHY_LOVESINGER], msg.val1, msg.val2))
		  {
			 setTrophyDescription(26); 
		  }
		  }
	  }
	  
	    // GUI button activated, val0 is the button id
	    if(msg.message == Vals.BUTTON_UP)
        {
        	// Plays for every button release, before the button is identified.
        	Hub.Sound.playSound(R.raw.btn_press);
        	
            if(msg.val0 == BUT_EXIT)
            {
            	Utils.launchQueryBox(Hub.Rs.getString(ResStrings.S_GE_EXITGAME), EXIT_YES, EXIT_NO);
    			setAllGuiEnabled(false);

            }
            
            if(msg.val0 == BUT_PLAY)
            {
            	// The play button opens the trophy page, whose campaign and championship buttons
            	// start the game.
            	showTrophyPage();
            }

            if(msg.val0 == BUT_CREDITS )
            {
            	// Opens a fixed web address through the system ACTION_VIEW intent from the main
            	// context.
            	Intent intent = new Intent(Intent.ACTION_VIEW);
        		Uri uri = Uri.parse("http://games.example/index_ad.php");
        		intent.setData(uri);
        		Hub.MainContext.startActivity(intent);
            	
            }
            
            // The flag asks socialSynchronize, once logged in, to open the social root and
            // clear it; a press after a cancelled or failed login tries again.
            if(msg.val0 == BUT_LEADERBOARD)
            {
            	msSocialOpenAfterLogin = true;
            	
            	if(!SpgSocialWrapper.isUserLoggedIn())
            	{
            	 SpgSocialWrapper.login();
            	}
            	else
            	{
            		socialSynchronize();
            	}
            }
            
            if(msg.val0 == BUT_MAINMENU)
            {
            	showMainPage();
            }
            
            if(msg.val0 == TRP_BTN_MAINMENU)
            {
            	showMainPage();
            }
            
            if(msg.val0 == BUT_RESTORE)
            {
            	// A timer of 5.0 already exceeds the 3.0 s limit in process. On the next frame on
            	// the profile page, the restore prompt therefore opens at once, with no hold
            	// needed.
            	mTrballTimer = 5.0f;
            	mTrballPressed = true;
            }
            
            if(msg.val0 == TRP_BTN_CAMPAIGN)
            {
                	
            		boolean ok = false;
            		
                  // Accepts a current slot from 0 to 6; -1 means none. If the slot's data cannot
                  // be read, the slot is cleared to -1 and the player is sent to the profile page
                  // to pick one.
                  if(Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 7)
                  {
                 	 DataHolder.SaveDataProfile oProfileData = new DataHolder.SaveDataProfile();
                 	 
                 	 if(Hub.Data.inspectProfileData(Hub.Data.getMainData().currentSlot, oProfileData))
                 	 {
                 		ok = true;
                 		Hub.Game.playCurProfile();
                 		 
                 	 }
                 	 else
                 	 {
                 		Hub.Data.getMainData().currentSlot = -1;
                        	
                 	 }
                  }
                  
                  
                  if(ok == false)
                  {
                	 mProfilesEnteredSurv = false;
                  	 showProfilesPage();
                  }
            	
            }
            
            if(msg.val0 == TRP_BTN_CHAMPIONSHIP)
            {
            	
            	// Bit 4 of farm_progress must be set before survival can start. Without it, an
            	// info screen shows string resources 41 and 42.
            	if((Hub.Data.getProfileData().farm_progress & 4) == 0)
            	{
            		Informer.obj.updateInfo(Hub.Rs.getString(41), Hub.Rs.getString(42));
            		Informer.obj.showInfoScreen(117, 16, 247, 143);           		
            	}
            	else
            	{
                	boolean ok = false;
                	
                  if(Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 7)
                  {
                 	 DataHolder.SaveDataProfile oProfileData = new DataHolder.SaveDataProfile();
                 	 
                 	 if(Hub.Data.inspectProfileData(Hub.Data.getMainData().currentSlot, oProfileData))
                 	 {
                 		ok = true;
                 		Hub.Game.playSurvival();
                 		 
                 	 }
                 	 else
                 	 {
                 		Hub.Data.getMainData().currentSlot = -1;
                        	
                 	 }
                  }
                  
                  
                  if(ok == false)
                  {
                	 // Marks the profile page as opened for survival, so the PLAY_YES answer
                	 // starts survival rather than the campaign.
                	 mProfilesEnteredSurv = true;
                  	 showProfilesPage();
                  }
            	}
            }
            
            
            
            
            if(msg.val0 == BUT_PROFILES )
            {
            	mProfilesEnteredSurv = false;
            	showProfilesPage();
            }
            
            
            
            
            
            // Remembers the slot and asks for confirmation. The answer returns as DELETE_YES or
            // DELETE_NO.
            for(int i=0; i < 5;i++)
            {
            	if(msg.val0  == BUT_DEL1  + i)
            	{
            	   num_profile = i;
            	   setAllGuiEnabled(false);
            	   Utils.launchQueryBox("Delete profile?", DELETE_YES, DELETE_NO);
            	}
            }
            
            // An empty slot asks for a name (answered as NEW_YES or NEW_NO). An existing slot asks
            // whether to play it (PLAY_YES or PLAY_NO).
            for(int i=0; i < 5;i++)
            {
            	if(msg.val0  == BUT_PANEL1  + i)
            	{
            		 num_profile = i;
            			 
            		 if(Hub.Data.isProfileExist(num_profile) == false)
            		 {
            			setAllGuiEnabled(false);
            		   Utils.launchQueryTextBox("Enter profile name", "", NEW_YES, NEW_NO);
            		}
            		 else
            		 {
            			setAllGuiEnabled(false);
            			 Utils.launchQueryBox("Play Campaign with this profile?", PLAY_YES, PLAY_NO);
            			 
            		 }
            	}
            }
            
        }
		
		if(msg.message == Vals.QUERY_RESULT)
		{
			
			Hub.ResetTimer();
			
			 if(msg.val1 == EXIT_YES)
	         {
		         Utils.asyncExitGame();
	         }
			 
			 if(msg.val1 == EXIT_NO)
	         {
				 setAllGuiEnabled(true);
	         }
			 
			 if(msg.val1 == DELETE_YES)
	         {
				 setAllGuiEnabled(true);
		         deleteProfile(num_profile);
	         }
			 
			 if(msg.val1 == DELETE_NO)
	         {
				 setAllGuiEnabled(true);
	         }
			 
			 if(msg.val1 == PLAY_YES)
	         {
				 setAllGuiEnabled(true);
				 
				 // Set when the profile page was opened from the championship button. PLAY_YES
				 // then loads the chosen slot and starts survival instead of the campaign.
				 if(mProfilesEnteredSurv)
				 {
					 mProfilesEnteredSurv = false;
					 // The slot becomes current only if loadProfile succeeds. If it fails, nothing
					 // changes and no game starts.
					 if(Hub.Data.loadProfile(num_profile, false))
					 {
						 Hub.Data.getMainData().currentSlot = num_profile;
						 Hub.Game.playSurvival();
					 }
				 }
				 else
				 {
		          playProfile(num_profile);
				 }
	         }
			 
			 if(msg.val1 == PLAY_NO)
	         {
				 setAllGuiEnabled(true);
	         }
			 
			 if(msg.val1 == NEW_ALREADY_EXISTS_OK)
	         {
							
				 setAllGuiEnabled(true);
		         
	         }
			 
			 if(msg.val1 == NEW_YES_PLAY)
	         {
							
				 setAllGuiEnabled(true);
				 // Passes the typed text straight to addProfile, with no empty check or name scan.
				 // A duplicate is caught only by createProfile returning false.
				 if(addProfile(num_profile, Hub.Processor.getThread().getLastQueryValue()))
		         {
		          playProfile(num_profile);
		         }
	         }
			 
			 if(msg.val1 == NEW_YES)
	         {
							
				 setAllGuiEnabled(true);
				 
		         // An empty name is rejected with a message whose OK comes back as NEW_NO, which
		         // re-enables the GUI.
		         if(Hub.Processor.getThread().getLastQueryValue().length() != 0)
		         {
		        	 
		        	 DataHolder.SaveDataProfile oProfileData = new DataHolder.SaveDataProfile();
		        	 
		        	 boolean exist = false;
		        	 
		        	 // Compares the typed name with each readable slot's name using exact,
		        	 // case-sensitive equals. One holder object is reused, and inspectProfileData
		        	 // refills it for each slot.
		        	 for(int n=0; n< 5; n++)
		        	 {
		        		if(Hub.Data.inspectProfileData(n, oProfileData))
		        		{
		        		  if(oProfileData.name.equals(Hub.Processor.getThread().getLastQueryValue()))
		        		  {
		        			  exist = true;
		        		  }
		        		}	 
		        	 }
		        	 
		        	 if(exist)
		        	 {
		        		 setAllGuiEnabled(false);
	            		 Utils.launchMessageBox("Profile with name " + Hub.Processor.getThread().getLastQueryValue() + " already exists!", NEW_NO);
		        	 }
		        	 else
		        	 {
		        		 // On success the new slot becomes current and is loaded. A successful
		        		 // load starts the initial online request. The menu is rebuilt either way,
		        		 // so the new name appears in red.
		        		 if(addProfile(num_profile, Hub.Processor.getThread().getLastQueryValue()))
		        		 {
		        			Hub.Data.getMainData().currentSlot = num_profile;
		        			
		        			if(Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false))
		        			{
		        			 Hub.Data.doInitialOnlineRequest();
		        			}
		        			initProfileMenu();
		        		 }
		        	 }
		        	 
		        	
		         }
		         else
		         {
		        	 setAllGuiEnabled(false);
		        	 Utils.launchMessageBox("You can't use profile with empty name!", NEW_NO);
		        	 
		         }
	         }
			 
			 if(msg.val1 == NEW_NO)
	         {
							
				 setAllGuiEnabled(true);
		         
	         }
			 
			 if(msg.val1 == RESTORE_YES)
	         {
				 setAllGuiEnabled(true);
		         
				 // Both answers clear the hold timer, so the prompt cannot reopen until a new hold
				 // starts.
				 Hub.Net.emergencyProfilesRequest();
				 resetEmergencyTimer();
	         }
			 
			 if(msg.val1 == RESTORE_NO)
	         {
				 setAllGuiEnabled(true);
				 resetEmergencyTimer();
	         }
			 
			 
		}
		
	  // key down: holding the centre key starts the restore countdown
	  if(msg.message == Vals.KEY_DOWN)
	  {
	    // Starts the hold at zero. While pressed is already set, repeated key-down events do not
	    // restart it. The matching key-up cancels it. Together with process, holding the key for
	    // more than 3 s on the profile page opens the restore prompt.
	    if(msg.val1 == KeyEvent.KEYCODE_DPAD_CENTER && !mTrballPressed)
	    {
	    
         mTrballPressed = true;
         mTrballTimer = 0.0f;
	    }
	  }

	  // key up
	  if(msg.message == Vals.KEY_UP)
	  {
	    if(msg.val1 == KeyEvent.KEYCODE_DPAD_CENTER)
	    {
         mTrballPressed = false;
         mTrballTimer = 0.0f;
	    }
	  }
	  
	  // Runs for every message that passes the dialog check, whether or not a branch above handled
	  // it.
	  handleTest(msg);
	  
		return false;
	}
	

    /**
     * Debug keys, active only when Hub.DebugKeysAvailable is set. A, S, D, F, G and H set trophy
     * bits 1, 2, 4, 8, 0x10 and 0x20. Q, W and E set total_score to 100, 500 and 1000. Any listed
     * key, X included (which shows the reset warning), saves the current slot. Other keys change
     * and save nothing.
     */
    private void handleTest(GameThread.ControlMessage msg)
    {
    	if(Hub.DebugKeysAvailable == true)
		{
		  if(msg.message == Vals.KEY_DOWN)
		  {
			boolean dataChanged = true;
			DataHolder.SaveDataProfile pd = Hub.Data.getProfileData();
			
			switch(msg.val1)
			{
				case KeyEvent.KEYCODE_A:
				{
					pd.trophy |= 1;    
				}
				break;
				case KeyEvent.KEYCODE_D:
				{
					pd.trophy |= 4;    
				}
				break;
				case KeyEvent.KEYCODE_E:
				{
					pd.total_score = 1000;
				}
				break;
				case KeyEvent.KEYCODE_F:
				{
					pd.trophy |= 8;    
				}
				break;
				case KeyEvent.KEYCODE_G:
				{
					pd.trophy |= 0x10;    
				}
				break;
				case KeyEvent.KEYCODE_H:
				{
					pd.trophy |= 0x20;    
				}
				break;
				case KeyEvent.KEYCODE_Q:  
				{
					pd.total_score = 100;
					
				}
				break;
				case KeyEvent.KEYCODE_S:
				{
					pd.trophy |= 2;    
				}
				break;
				case KeyEvent.KEYCODE_W:
				{
					pd.total_score = 500;
					
				}
				break;
				case KeyEvent.KEYCODE_X:
				{
					showResetWarning();    
				}
				break;
				
				default :
				{
				 dataChanged = false;
				}
			}
			
			if(dataChanged)
			{
			 Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
			}
		  }
		}
    }
	
	/**
	 * Seconds the restore key or button has been held, and whether a hold is in progress.
	 */
	private float mTrballTimer = 0.0f;
	private boolean mTrballPressed = false;
	
	/**
	 * Per frame it advances the sprites, the online request and the Informer, then calls
	 * doSleepFps. The hold timer counts only on the profile page. Once it passes 3.0 s it resets
	 * and asks whether to restore from the server. If Hub.Imei equals the fixed string compared
	 * here, a message box answered as RESTORE_NO is shown instead.
	 */
	@Override public void process(float timeQuant)
	{
		processSprites(timeQuant);
		
		Hub.Data.processOnlineRequest();
		
		Informer.obj.process(timeQuant);
		
		Hub.Game.doSleepFps(34);
		
		if(mTrballPressed == true && mData.page == PROFILE)
		{
		 mTrballTimer += timeQuant;
		 
		 if(mTrballTimer > 3.0f)
		 {
		 mTrballTimer = 0.0f;
		 mTrballPressed = false;
		 
		 if(Hub.Imei.equals("666666666666666"))
		 {
		  Utils.launchMessageBox("Unable to restore profiles. The device has returned empty IMEI. Try to restart your phone.", RESTORE_NO);
		 }
		 else
		 {
		 Utils.launchQueryBox("Do you want to restore profiles from server (press YES and wait 3-10 seconds)?", RESTORE_YES, RESTORE_NO);
		 }
		 resetEmergencyTimer();
		 setAllGuiEnabled(false);
		 }
		}
	}
	
	/**
	 * Clears the hold state. It is called when the prompt opens and after either answer.
	 */
	public void resetEmergencyTimer()
	{
		mTrballPressed = false;
		mTrballTimer = 0.0f;
	}

	/**
	 * Tears down the base level, hides the Informer, and releases the trophy surface and all five
	 * name surfaces. afterContLoad must run again before they can be drawn.
	 */
	@Override public void done()
	{
		super.done();
		
		Informer.obj.hideInfoScreen(true);
		
		mAgc.deinit();
		for(int n=0;n<5;n++)
		{
			mNameAgcs[n].deinit();
		}
	}

	/**
	 * Applies the saved page again, then lets Hub.MenuMode pick the destination: 1 opens the
	 * trophy page, 2 the profile page, and any other value the main page with the menu theme.
	 * MenuMode is reset to 0 afterwards, so the next entry goes to the main page unless it is set
	 * again.
	 */
	public void openAfterResume()
	{
	 setPageNo(mData.page);
	 
	 switch(Hub.MenuMode)
	 {
		 case 1:
		 {
			 showTrophyPage();
		 }
		 break;
		 
		 case 2:
		 {
			 showProfilesPage();
		 }
		 break;
		 
		 default:
		 {
			 showMainPage();
			 Hub.Sound.playSound(R.raw.menu_theme); 
		 }
		 break;
	 }
	 
	 Hub.MenuMode = 0;
	}
	
	/**
	 * Opens the page before starting the online request, resets gameMode to 0 and registers this
	 * level with SpgSocialWrapper as the login handler. A version error from loading shows the
	 * reset warning once, and the cleared flag is saved with saveAll.
	 */
	@Override public void init()
	{
	   openAfterResume();
	   Hub.Data.doInitialOnlineRequest();
	   
		Hub.Data.getMainData().gameMode = 0;
		SpgSocialWrapper.setOnLoginHandler(this);
		
		if(Hub.Data.wasVersionErrorOnLoad)
		{
			showResetWarning();
			Hub.Data.wasVersionErrorOnLoad = false;
			Hub.Data.saveAll();
		}
	}
	
    /**
     * Changes only the stored page code; nothing is shown or hidden.
     */
    public void resetPageNo() 
    {
    	mData.page= MAIN;
    }

    private boolean msSocialOpenAfterLogin =false;


	/**
	 * Does nothing unless OpenFeint reports a logged-in user. It syncs achievements and the score,
	 * opens the social root only if the leaderboard button asked for it, and clears that request
	 * after any logged-in sync.
	 */
	@Override public void socialSynchronize() 
	{
		if(OpenFeint.isUserLoggedIn())
		{
		    Log.i("EGGGZ", "Social: On User Login");
		    syncSocial();
			
				if(msSocialOpenAfterLogin)
				{
					SpgSocialWrapper.openRootActivity();
				}
		      
		      msSocialOpenAfterLogin = false;
		}
		
		
	}
	
	/**
	 * Unlocks one achievement for each of the six trophy bits that is set, in TROPHY_FLAGS order,
	 * and posts total_score only when it is not zero.
	 */
	public void syncSocial() 
	{
		
		DataHolder.SaveDataProfile pd = Hub.Data.getProfileData();
		
		if((pd.trophy & 1) != 0)
		{
			SpgSocialWrapper.unlockAchievement("656552");
		}
		
		if((pd.trophy & 2) != 0)
		{
			SpgSocialWrapper.unlockAchievement("656562");
		}
		
		if((pd.trophy & 4) != 0)
		{
			SpgSocialWrapper.unlockAchievement("656572");
		}
		
		if((pd.trophy & 8) != 0)
		{
			SpgSocialWrapper.unlockAchievement("656592");
		}
		
		if((pd.trophy & 0x10) != 0)
		{
			SpgSocialWrapper.unlockAchievement("656602");
		}
		
		if((pd.trophy & 0x20) != 0)
		{
			SpgSocialWrapper.unlockAchievement("656612");
		}
		
		if(pd.total_score != 0)
		{
			SpgSocialWrapper.postScore("528224", pd.total_score, "");
		}
	}

	
	
	/**
	 * Cleared by the profiles button and the campaign fallback, and set only by the championship
	 * fallback.
	 */
	private boolean mProfilesEnteredSurv = false;
	

	/**
	 * Fills the Informer with the new-version warning text and string resource 187, then shows it.
	 */
	public void showResetWarning() 
	{
		
		Informer.obj.updateInfo(Hub.Rs.getString(ResStrings.S_GE_NEWVERSION_WARNING), Hub.Rs.getString(187));
		Informer.obj.showInfoScreen(112, 40, 256, 240);
		
		
	}
	
	private void setPageNo(int val)
	{
		// Hides every element, sets all name surfaces visible and the trophy surface hidden, then
		// enables only the chosen page's elements. The name surfaces stay flagged visible on every
		// page, but draw() draws them only on the profile page. NONE, CREDITS and other codes turn
		// nothing on here.
		mData.page = val;
		setVisibleAllElements(false);
		
		for(int n=0;n<5;n++)
		{
			Gm.sprite.visible[mNameAgcs[n].getSprite()] = true;
		}
		Gm.sprite.visible[mAgc.getSprite()] = false;
		
		switch(mData.page)
		{
			case MAIN:
			{
				setSpriteVisible(SP_BG_MAIN, true);
				setGuiVisible(BUT_PLAY, true);
				setGuiVisible(BUT_EXIT, true);
				setGuiVisible(BUT_LEADERBOARD, true);
				setGuiVisible(BUT_CREDITS, true);
				setGuiVisible(BUT_PROFILES, true);
				setSpriteVisible(SP_PLAY_LABEL, true);
				setSpriteVisible(SP_LEADERBOARD_LABEL, true);
				setSpriteVisible(SP_EXIT_LABEL, true);
				setSpriteVisible(SP_CREDITS_LABEL, true);
				setSpriteVisible(SP_PROFILES_LABEL, true);
				setGuiVisible(BUT_FULLVER, false);
				setSpriteVisible(SP_FULLVER_LABEL, false);
				setSpriteVisible(SP_MENULITE, false);
			}
			break;
			
			case PROFILE:
			{
				setSpriteVisible(SP_BG_ADDITIONAL, true);
				for(int i=0;i<5;i++)
				{
					setGuiVisible(BUT_PANEL1 + i, true);
					setGuiVisible(BUT_DEL1 + i, true);
				}
				setGuiVisible(BUT_MAINMENU, true);
				setSpriteVisible(SP_LABEL_PROFILES, true);
				setGuiVisible(BUT_RESTORE, true);
			}
			break;
			
			case TROPHY:
			{
				setSpriteVisible(SP_TRP_BG, true);
				setSpriteVisible(SP_TRP_LEFTPANEL, true);
				setSpriteVisible(SP_TRP_LEFTPANELBOTTOM, true);
				setSpriteVisible(SP_TRP_DESC, true);
				setSpriteVisible(SP_TRP_DESC_COLLECTION, true);
				Gm.sprite.visible[mAgc.getSprite()] = true;
				
				for(int i=0; i< TROPHY_FLAGS.length;i++)
				{
					if((TROPHY_FLAGS[i] & 0x3f) != 0)
					{
						setSpriteVisible(SP_TROPHY_BG_1 + i, true);
						setSpriteVisible(SP_TROPHY_GREATFARMER + i, true);
						setSpriteVisible(SP_TRP_TXT_GREATFARMER + i, true);
					}
				}
				
				setGuiVisible(TRP_BTN_CAMPAIGN, true);
				setGuiVisible(TRP_BTN_CHAMPIONSHIP, true);
				setGuiVisible(TRP_BTN_MAINMENU, true);
				setSpriteVisible(SP_SKIL_COON, false);
				setSpriteVisible(SP_SKIL_GEG, false);
				Texts[TXT_TOTAL_EGGS].isVisible = true;
				Texts[TXT_TOTAL_GEGGS].isVisible = true;
				Texts[TXT_MAX_SCORE].isVisible = true;
				Texts[TXT_TRP_VALUE].isVisible = false;
			}
			break;
			
			default:
				break;
		}
	}
	
	/**
	 * Defers both the page switch and the optional init (pageInit may be null) to start_time. They
	 * run in the same task, so the init always sees the new page already set.
	 */
	public void changeToMode(final int new_page, final Runnable pageInit, float start_time)
	{
		Hub.CallManager.addInlineTask(this, new Runnable() 
		{
			
			@Override public void run() 
			{
				setPageNo(new_page);
				
				if(pageInit != null)
				{
					pageInit.run();
				}
			}
		}, start_time);
	}
	
	/**
	 * Serializable holder with a fixed serialVersionUID. Its page field starts at 0, which is
	 * NONE.
	 */
	private static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1L;

         
		public int page = 0;
	}
	
}
