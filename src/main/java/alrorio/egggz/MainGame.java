/*
 * Runs the game's top-level start-up and level flow by registering named levels with Hub.Levels
 * and deciding which one becomes active, using the shared state in Hub.Data (slot, game mode,
 * userExit flag, saved view). Normal start-up is split in two: startGame registers the levels and
 * shows "loading", then a delayed task calls realStart, which loads the saved profile and either
 * resumes its view through openGame or opens the menu. play, openGame and the *Passed methods move
 * between menu, map and the main level, and onAfterLevelInit saves the profile after those levels
 * start. doSleepFps is a frame limiter that is separate from the level flow.
 */
package alrorio.egggz;

public class MainGame
{

    public static final String MAINGAME_NAME = "cardinal";

    
    public static final int BIG_BANG_VAL = 3000;
    public static final int BIG_BANG_EXTRA_VAL = 6000;
    public static final int BIG_BANG_SUPER_VAL = 9000;

    private boolean mStarted = false;
    /**
     * Time in ms at the end of the previous doSleepFps call. Starting at 0 makes the first dTime
     * very large, so the first call never sleeps.
     */
    private long mFrameMsec = 0;


    private void initObjects()
    {
        String fn = Hub.Rs.getFontName("fonts/coopbla.ttf");
        Informer.obj.init(fn, fn);
    }



    /**
     * Pads each frame out to msec ms. For example, with msec 33 and 20 ms since the last call, it
     * sleeps 13 ms.
     */
    public void doSleepFps(int msec)
    {
        long curMsec = System.currentTimeMillis();
        long dTime = curMsec - mFrameMsec;
        mFrameMsec = curMsec;
        // No sleep when the clock went backwards or did not move (dTime <= 0), or when the frame
        // already took msec or longer.
        if(dTime > 0 && dTime < msec)
        {
            try {
                Thread.sleep(msec - dTime);
            }
            catch(InterruptedException e)
            {

            }
        }
        // The time is read again after sleeping, so the next dTime measures only the next frame's
        // work and not this sleep.
        mFrameMsec = System.currentTimeMillis();
    }

    public boolean isStarted()
    {
        return mStarted;
    }

    public void startGame()
    {
        delOldProfiles();

        
        initObjects();



        // Three start paths: two debug flags that jump straight into map or menu with preset
        // profile values, and the normal path through the loading screen.
        if(Hub.DebugCardinalGame)
        {
            mStarted = true;
            Hub.Data.getProfileData().total_score = 1000;
            Hub.Data.getProfileData().level = 39;
            Hub.Data.getMainData().gameMode = DataHolder.GAME_MODE_CAMPAIGN;
            Hub.Levels.link("cardinal", new CardinalGame());
            Hub.Levels.link("map", new MapLevel());
            startGameLevel("map");
        }
        else
        {

            mStarted = true;
            if(Hub.DebugGame)
            {
                Hub.Data.getProfileData().total_score = 10000;
                Hub.Levels.link("menu", new MenuLevel());
                startGameLevel("menu");
            }
            else
            {
                Hub.Levels.link("loading", new LoadingLevel());
                Hub.Levels.link("menu", new MenuLevel());
                Hub.Levels.link("cardinal", new CardinalGame());
                Hub.Levels.link("map", new MapLevel());
                // "loading" is forced active at once, and realStart runs 1.5 later through
                // CallManager, after all four levels are registered.
                Hub.Levels.setActiveForced("loading");
                Hub.CallManager.addInlineTask(this, new Runnable(){
                    @Override
                    public void run() {
                        realStart();
                    }
                }, 1.5f);
            }
        }
    }

    /**
     * Loads the profile in currentSlot when the slot is between 0 and 4. It then resumes the saved
     * view, or falls back to the menu when the user exited, the slot is invalid, or the saved view
     * is empty, "menu" or "loading".
     */
    public void realStart()
    {

        if(Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 5)
        {
            if(Hub.Data.getMainData().userExit)
            {

                // The second argument of loadProfile is true only when there was neither a user
                // exit nor an emergency start.
                Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);

            }
            else if(Hub.EmergencyStart)
            {
                // Setting userExit here also makes the check below choose the menu instead of
                // resuming the saved view.
                Hub.Data.getMainData().userExit = true;
                Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false);
            }
            else
            {
Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, true);
            }
        }

        if(!Hub.Data.getMainData().userExit && Hub.Data.getMainData().currentSlot >= 0 && Hub.Data.getMainData().currentSlot < 5 && Hub.Data.getProfileData().view.length() > 0 && !Hub.Data.getProfileData().view.equals("menu") && !Hub.Data.getProfileData().view.equals("loading"))
        {
            openGame(true);
        }
        else
        {
            // The flag is cleared so the next start can resume a saved view again. The menu is
            // loaded now and made active 2 later.
            Hub.Data.getMainData().userExit = false;
            ((MenuLevel)Hub.Levels.get("menu")).resetPageNo();
            Hub.Levels.load("menu");
            Hub.CallManager.addInlineTask(this, new Runnable(){
                @Override
                public void run() {
                    Hub.Levels.setActiveForced("menu");
                }
            }, 2f);
        }
    }




    /**
     * Chooses the saved view only when state_loaded is true and the view is set to something other
     * than "menu"; otherwise it chooses "map". Leaving "loading" uses setActiveForced, and any
     * other level uses setActive.
     */
    public void openGame(boolean state_loaded)
    {
        if(Hub.DebugGame)
        {
            Hub.Data.getProfileData().level = 2;
            Hub.Data.getProfileData().total_score = 6500;
            Hub.Data.getProfileData().total_goldeggs = 6500;
            Hub.Data.getMainData().currentSlot = 0;
            startGameLevel("map");
            return;
        }
        if(state_loaded && Hub.Data.getProfileData().view.length() > 0 && !Hub.Data.getProfileData().view.equals("menu"))
        {
            if(Hub.Levels.getActiveGameName().equals("loading"))
                Hub.Levels.setActiveForced(Hub.Data.getProfileData().view);
            else
                Hub.Levels.setActive(Hub.Data.getProfileData().view);
        }
        else
        {
            if(Hub.Levels.getActiveGameName().equals("loading"))
                Hub.Levels.setActiveForced("map");
            else
                Hub.Levels.setActive("map");
        }
    }

    public void proceedDBG()
    {
        startGameLevel("bonus2");
    }

    public void proceedDBG1()
    {
        Hub.Data.getProfileData().level = 0;
        Hub.Data.getProfileData().total_score = 1500;
        Hub.Data.getMainData().currentSlot = 0;
        startGameLevel("bonus2");
    }

    public boolean playProfile(int n)
    {
        return play(n, DataHolder.GAME_MODE_CAMPAIGN);
    }

    /**
     * Returns false when slot n has no profile, or when the campaign profile fails to load.
     */
    private boolean play(int n, int game_mode)
    {
        if(Hub.Data.isProfileExist(n))
        {
            // Survival mode keeps the current slot and does not load a profile; it goes straight
            // to the main level.
            if(game_mode == DataHolder.GAME_MODE_SURVIVAL)
            {
                Hub.Data.getMainData().gameMode = game_mode;
                startGameLevel(MAINGAME_NAME);
                return true;
            }
            else
            {
                // Campaign mode stores the slot and clears userExit, then saves the main data
                // before loading, so those values are stored first.
                Hub.Data.getMainData().currentSlot = n;
                Hub.Data.getMainData().gameMode = game_mode;
                Hub.Data.getMainData().userExit = false;
                Hub.Data.saveMain();
                if(Hub.Data.loadProfile(Hub.Data.getMainData().currentSlot, false))
                {
                    openGame(false);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean playCurProfile()
    {
        return play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_CAMPAIGN);
    }

    public boolean playSurvival()
    {
        return play(Hub.Data.getMainData().currentSlot, DataHolder.GAME_MODE_SURVIVAL);
    }

    public void mainGameLevelPassed()
    {
        Hub.Data.processOnlineRequest();
        Hub.Data.doInitialOnlineRequest();
    }

    public void survivalPassed()
    {
        Hub.Data.processOnlineRequest();
        Hub.Data.doInitialOnlineRequest();

        Hub.MenuMode = 1;
        startGameLevel("menu");
    }

    public void mapLevelPassed()
    {

        Hub.Data.processOnlineRequest();
        Hub.Data.doInitialOnlineRequest();
        startGameLevel(MAINGAME_NAME);
    }

    public void proceedWithMainGameLevel()
    {

        Hub.Data.doInitialOnlineRequest();
        startGameLevel("map");
    }
  public   void startGameLevel(String name)
    {
        Hub.Levels.setActive(name);
    }

    /**
     * A profile save runs after the main level, map or menu is initialised, each time for the
     * current slot.
     */
    public void onAfterLevelInit(String nm)
    {
       if(nm.equals(MAINGAME_NAME) || nm.equals("map") || nm.equals("menu"))
       {
           Hub.Data.saveProfile(Hub.Data.getMainData().currentSlot);
       }

    }

    private void delOldProfiles()
    {
    }


}
