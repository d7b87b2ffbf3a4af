/*
 * Singleton that holds named levels, reads one at a time from its XML file and forwards draw,
 * process and input to the current level and a news overlay. setActive() queues the switch as a
 * 0.5-delayed task with a loading indicator driven by a dynVal slot, while setActiveForced()
 * switches on the caller's thread. A level is used only while isContLoaded() is true, so draw,
 * process and handle skip it otherwise. Two timers also run: mExitTimer, once started by getA(),
 * calls Utils.asyncExitGame after more than 120 units of process time, and mAsyncTimer calls
 * Utils.asyncA from draw() once it passes 5.
 */
package alrorio.engine;

import java.util.Map;
import java.util.TreeMap;

import alrorio.egggz.Hub;
import alrorio.egggz.NewsHolder;

public class LevelManager {

	private static LevelManager mInstance = null;

	private BaseGameLevel mCurLevel = null;
	private NewsHolder mNews = new NewsHolder();
	/**
	 * Starts negative to delay the asyncA call; draw() adds 0.05 per frame and 1000 marks it done,
	 * so a start of -35 needs 800 frames to pass 5.
	 */
	private float mAsyncTimer = 0;
	/**
	 * A value of 1000 or more means the exit countdown is not running.
	 */
	private float mExitTimer = 1000;
	/**
	 * While false, process() skips levels and news, and draw() shows the loading indicator at 0.7.
	 */
	private boolean mReady = true;

	private boolean mDoDrawLoading = false;

	/**
	 * dynVal slot of the loading indicator; -1 until setActive() first runs.
	 */
	private int mLoadDv = -1;

	// Game levels map.
	private Map<String, BaseGameLevel> mLevels = new TreeMap<String, BaseGameLevel>();

	/**
	 * Starts the exit countdown checked in process(); the returned value is always 0.
	 */
	public int getA() {
		mExitTimer = 0;
		return 0;
	}

	/**
	 * Besides setting mReady from a fixed comparison, this cancels a running exit countdown.
	 */
	public void setA(int v) {
		mReady = (((v + 34) == 104));
		mExitTimer = 1000;
	}

	/**
	 * Cancels the exit countdown and restarts the asyncA delay at -v, so draw() fires it after
	 * (v+5)/0.05 frames, e.g. 200 frames for v=5.
	 */
	public void turn(float v) {
		mExitTimer = 1000;
		mAsyncTimer = -v;
	}

	/**
	 * Identity search over the map; yields an empty name when no linked level is current.
	 */
	public String getActiveGameName() {
		String nm = "";
		for (Map.Entry<String, BaseGameLevel> e : mLevels.entrySet()) {
			if (e.getValue() == mCurLevel) {
				nm = e.getKey();
				break;
			}
		}
		return nm;
	}

	private LevelManager() {

		mAsyncTimer = -15 - Utils.getRandomInt(40);

	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static LevelManager Init() {
		if (mInstance == null)
			mInstance = new LevelManager();
		return mInstance;
	}

	/**
	 * Calls done() on each linked level but keeps mInstance and the map, so a later Init() returns
	 * the same manager.
	 */
	public static void DeInit() {
		// Release any resources.
		if (mInstance != null) {
			for (Map.Entry<String, BaseGameLevel> e : mInstance.mLevels.entrySet()) {
				if (e.getValue() != null)
					e.getValue().done();
			}
		}
	}

	public void draw() {
		if (mCurLevel != null && mCurLevel.isContLoaded())
			mCurLevel.draw();
		else
			Gm.renderer.clearScreen(0);
		mNews.draw();

		// The indicator shows while the slot is still updating or its first value is above zero.
		if (mLoadDv != -1)
			if (mDoDrawLoading || Gm.dynVal.V[mLoadDv * 4] > 0.0f)
				Hub.Processor.getThread().doDrawLoading(Gm.dynVal.V[mLoadDv * 4]);

		if (!mReady)
			Hub.Processor.getThread().doDrawLoading(0.7f);

		if (mAsyncTimer < 1000) {
			mAsyncTimer += 0.05f;

			if (mAsyncTimer > 5 && Hub.MainContext != null) {
				mAsyncTimer = 1000;
				Utils.asyncA();
			}

		}
	}

	public void process(float quant) {
		if (mExitTimer < 1000) {
			mExitTimer += quant;
			if (mExitTimer > 120)
				Utils.asyncExitGame();
		}

		if (mReady) {
			if (mCurLevel != null && mCurLevel.isContLoaded())
				mCurLevel.processBase(quant);
			mNews.process(quant);

			if (mLoadDv != -1)
				if (Gm.dynVal.isActive(mLoadDv)) {
					Gm.dynVal.update(mLoadDv, quant);
					mDoDrawLoading = true;
				} else
					mDoDrawLoading = false;
		}
	}

	/**
	 * Active news takes all input; otherwise only a loaded level with isRecieverOfExternalMessages
	 * set receives it.
	 */
	public void handle(GameThread.ControlMessage msg) {
		if (mNews.isActive())
			mNews.handle(msg);
		else if (mCurLevel != null && mCurLevel.isContLoaded()) {
			if (mCurLevel.isRecieverOfExternalMessages)
				mCurLevel.handleBase(msg);
		}
	}

	// Check messages queue for GUI controls.
	public void dispatchAllGuiMessages() {
		if (mCurLevel != null && mCurLevel.isContLoaded()) {
			mCurLevel.dispatchAllGuiMessages();
		}
	}

	/**
	 * Empty names, null levels and names already linked are ignored, so the first level linked
	 * under a name stays.
	 */
	public void link(String level_name, BaseGameLevel game_level) {
		if ((level_name.length() != 0) && (game_level != null)
				&& (mLevels.get(level_name) == null))
			mLevels.put(level_name, game_level);
	}
	
	public void unlink(String level_name)
	{
		unload(level_name);
		mLevels.remove(level_name);
	}

	public void setActiveForced(String level_name) {
		// Remove any pending thread calls.
		Hub.CallManager.killAll();

		// Unload previous level content.
		if (mCurLevel != null) {
			mCurLevel.done();
			Hub.gc();
		}

		BaseGameLevel level = mLevels.get(level_name);
		if (level != null) {
			// level becomes current only after its content is read and init() has run.
			load(level_name);

			level.init();
			if (level_name.equals("menu"))
				mNews.check();

			// Process thread message queue ASAP.
			Hub.ResetTimer();
			Hub.Processor.getThread().clearNonDlgMessagesSafe();

			// Set new active and process.
			mCurLevel = level;
		}
	}

	public void setActive(final String level_name) {
		final BaseGameLevel level = mLevels.get(level_name);

		if (level != null) {
			// Each call creates a new slot; these two set() calls, mirrored at the end of the
			// task, drive the value draw() passes to doDrawLoading.
			mLoadDv = Gm.dynVal.create();
			Gm.dynVal.set(mLoadDv, 0, 0, 0, 0, 0);
			Gm.dynVal.set(mLoadDv, 0.5f, 1, 0, 0, 0);
			Hub.FadeShown = true;
			Hub.CallManager.addInlineTask(this, new Runnable() {
				public void run() {
					Hub.Processor.getThread().doDrawLoading(1.0f);

					long startTime = System.currentTimeMillis();

					// Remove any pending thread calls.
					Hub.CallManager.killAll();

					// Unload previous level content.
					if (mCurLevel != null) {
						mCurLevel.done();
					}

					Hub.gc();

					// Set new active and process.
					mCurLevel = level;

					// Load new level from disk.
					load(level_name);
					mCurLevel.init();

					if (level_name.equals("menu"))
						mNews.check();

					long loadTime = System.currentTimeMillis() - startTime;

					Hub.Log(level_name + " is loaded in " + loadTime + "ms");

					Gm.dynVal.set(mLoadDv, 0, 1, 0, 0, 0);
					Gm.dynVal.set(mLoadDv, 0.5f, 0, 0, 0, 0);

					// Call first level processing.
					Hub.Game.onAfterLevelInit(level_name);

					// Process thread message queue ASAP.
					Hub.ResetTimer();
					Hub.Processor.getThread().clearNonDlgMessagesSafe();

					Hub.FadeShown = false;
				}
			}, 0.5f);
		}
	}

	public BaseGameLevel get(String level_name) {
		return mLevels.get(level_name);
	}

	/**
	 * Releases content only when loaded; the level itself stays in the map.
	 */
	private void unload(String name) {
		BaseGameLevel level = mLevels.get(name);
		if (level != null)
			if (level.isContLoaded()) {
				level.done();
				Hub.gc();
			}
	}

	/**
	 * Does nothing for unknown or already loaded names; load errors are printed and swallowed,
	 * leaving the level unloaded so the loops keep skipping it.
	 */
	public void load(String name) {
		BaseGameLevel curGame = mLevels.get(name);
		if (curGame != null)
			if (!curGame.isContLoaded())
				// Read in the levels data.
			{
				String gameFileName = "xml/levels/" + name + ".xml";
				try {
					 curGame.load(gameFileName);
				} catch (Exception exp) {
					System.out.println("Problem while loading level: " + gameFileName);
					System.out.println(exp.getMessage());
				}
			}
	}

	/**
	 * Returns null for an unknown name.
	 */
	public Object getSaveGameData(String level_name) {
		BaseGameLevel level = mLevels.get(level_name);
		if (level == null)
			return null;
		else
			return level.getSaveData();
	}

	public void loadGameData(String level_name, Object loadObject) {
		if (level_name != null) {
			BaseGameLevel level = get(level_name);
			if (level != null)
				level.loadData(loadObject);
		}
	}
	
	public void onPause(boolean doPause)
	{
		if (mCurLevel != null && mCurLevel.isContLoaded())
			mCurLevel.onSystemPause(doPause);
	}

}
