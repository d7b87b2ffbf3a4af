/*
 * Holds the game's display text as one static English string table and hands strings out by
 * numeric id. setLangIndex records a language index and picks the active table. getString maps an
 * id to a table entry, and getFontName maps a font name by the same recorded index. Ids are the
 * S_* constants at the bottom, and most come in title/description pairs where the description id
 * is the title id plus one. Both lookups read the state that setLangIndex writes, so a language
 * change takes effect on the next lookup.
 */
package alrorio.egggz;

/**
 * Each instance keeps its own language choice, while all instances share the static string tables.
 */
public class ResStrings {
	/**
	 * This is the only language index that has a table; setLangIndex and getFontName treat any
	 * other value as unrecognized.
	 */
	public static final int CFG_LANG_INDEX_ENGLISH = 0;
	
	private int mLangIdx = 0;
	/**
	 * mStrPtr can name mStrEng, which is declared below, because static fields are set when the
	 * class loads, before any instance initializer runs. A new instance therefore starts on
	 * English without calling setLangIndex.
	 */
	private String[] mStrPtr = mStrEng;
	
	/**
	 * Slot 0 holds the fallback text and slot n+1 holds string id n, so the 189 slots cover ids 0
	 * through 187. Inserting or removing an entry shifts every later id, and the S_* constants
	 * must then be moved to match.
	 */
	private static final String[] mStrEng = {
		"undefined string",
		"DOG",
		"Barks at the\nracoon\n^fffff040...while not\n^fffff040sleeping",
		"MEDIUM FARM",
		"",
		"BIG FARM",
		"",
		"HEDGE",
		"\nHampers\nthe racoon!",
		"STRONG HEDGE",
		"Almost\ninsuperable\nobstacle!",
		"FLOWERBED",
		"Chickens\nlove flowers!\nMore\ngolden eggs!",
		"FINE FLOWERBED",
		"Chickens\nare happy!\nStill more\ngolden eggs!",
		"ROOSTER",
		"",
		"Great Farmer",
		"Upgrade the farm completely\n(all improvements req)",
		"Mega Catcher",
		"Catch 30000 eggs\nin total (Current %d)",
		"Gold Lord",
		"Catch 10000 golden eggs\nin total (Current %d)",
		"Master of Agility",
		"Catch at least 777 eggs\nconsecutive (no broken eggs)",
		"Racoon Hunter",
		"Stop the racoon\n1000 times (Current %d)",
		"Love Singer",
		"Rooster must sing\n500 times (Current %d)",
		"^ff20ff10TOTAL SCORE",
		"\nTotal eggs x 1 = %d\n^ffff8020Golden Eggs x 5 = %d\n\n^ff80c0ffTOTAL: %d",
		"\n\n^ffffff00CONGRATULATIONS!\n^ffffff80It's your new record!",
		"^ffffff20THE FARM",
		"This is your farm.\nIt is small and it has \nbasic rates now.\nYou can upgrade the farm for\ngolden eggs earned\nin the missions.\nImprovements are important \nto achieve\nbetter results during\nthe Campaign and in the\nWorld Championship.",
		"^ffffd020GOLDEN EGG\n^ffff9020RATE",
		"\nProbability of golden \neggs appearance.\nE.g. 100% is normal and\n200% means twice amount\nof golden eggs\nfor the same game.",
		"^ffff40c0ANTIRACOON RATE",
		"Probability to stop the racoon\nwhen he is going to stole\na golden egg",
		"^ff60ff40SHOP",
		"Buy improvements for \nthe farm there.\nSelect an item\nto learn more about it.",
		"^ff60ff40MISSIONS MAP",
		"Pass missions of the Campaign\nto earn golden eggs.\nTap a mission,\nread the description and play!",
		"^ff20ff20WORLD\n^ff20ff20CHAMPIONSHIP",
		"\nBig Farm is required to\nenter the Championship.\nUpgrade your farm\nin the Campaign mode!",
		"^ff20ff20WORLD\n^ff20ff20CHAMPIONSHIP",
		"\nGet as much\nscore points as possible.\n1 egg = 1 point\n^ffffd000+5 points for golden egg\nYour result (max score)\nis reflected at the\n^ffd0ffd0Worldwide Leaderboard",
		"^ff20ff20WORLD\n^ff20ff20CHAMPIONSHIP",
		"\nGet as much\nscore points as possible.\n1 egg = 1 point\n^ffffd000+5 points for golden egg\nLimited to 500 eggs\nin the lite version.\n^ffff2040Unlimited in the\n^ffff2040FULL VERSION!",
		"^ffffff20RATES RISE",
		"Now you can upgrade the\n^ffff5000Anti-Racoon rate.\n\nTap the rate value\nto increase it.\n^ff20ff401 % = 50 golden eggs",
		"^ffffff20RATES RISE",
		"Now you can upgrade the\n^ffffff20Golden Eggs rate.\n\nTap the rate value\nto increase it.\n^ff20ff401 % = 50 golden eggs",
		"^ffffff20CHAMPIONSHIP",
		"As the Big Farm owner\nyou can participate\nin the\n^ff20ff20World Championship\nat any time!\n",
		"^ff80ff00MISSION\n^ff80ff00REQUIREMENTS",
		"\nYour farm must be upgraded\nto play the next mission!\nGo to the shop\nand buy the required item",
		"^ffffff20RULES",
		"Tap a chicken to turn\nthe catcher to its nest\n\n^ffff30801 broken egg takes 1 life",
		"^ffffff20PAUSE",
		"Tap the catcher\nto pause the game.\n\nTap anew to\nunpause",
		"First  Yield",
		"Welcome!\nLet\u2019s begin\nthe epic way!\nCatch 50 eggs",
		"Golden Eggs",
		"Gather golden eggs\nto buy\n^fffff040improvements\nat the shop!",
		"Wonderful things",
		"Sometimes\ngolden eggs bring\nbonuses!",
		"Racoon Coming",
		"Racoon stoles golden eggs.\nUpgrade the\n^fffc0040\"Anti-racoon\" rate\nto restrain him",
		"Roll Call",
		"Chickens lay eggs\nby turn\nin this mission",
		"Quick, Quick!",
		"Check your agility!\nFast and short\nmission",
		"Magnetism",
		"Estimate the power\nof magnet!\nAttract eggs!",
		"Usual work",
		"Get more golden\neggs and practice\nbefore the\nnext mission",
		"Good Job!",
		"Get ready to a\nserious work now!\nCatch 300 eggs!",
		"Jumping Eggs",
		"Only springs\nas bonuses.\n^fffff080Medium farm\n^fffff080required",
		"Gold Rush",
		"Fast and rich!\nGolden eggs only!\n^fffff080Medium farm\n^fffff080required",
		"Slowdown",
		"Hourglass\nslows down\ngame speed.\nRelax!",
		"Acceleration",
		"\nRapidly growing\ngame speed",
		"Heavy Crop",
		"The big income\nfrom the big farm!\n^fffff080Big farm required",
		"Anvil Torrent",
		"\nSo help you\nanvils!",
		"Yes, Sir!",
		"Chickens lay eggs\nby turn\nin this mission",
		"Crazy Chickens",
		"Chickens go\nSTUNNED\none by one!",
		"Usual Work-2",
		"Get more golden\neggs and practice\nbefore the\nnext mission",
		"Magic Magnets",
		"Only magnets\nagain!\nAttract eggs!",
		"Rich Day",
		"A good sunny day!\nMore golden eggs.\nPlayful racoon ;)\n",
		"Chicken Chain",
		"One by one,\nfaster,\u2026\nfaster!",
		"Gold Rush",
		"Golden eggs\nonly!\nVery fast game!",
		"Racoon Attack",
		"\nVery importunate\nracoon!",
		"Acceleration",
		"\nRapidly growing\ngame speed",
		"More Eggs!",
		"Chickens are\nready!\nChuck-chuck\u2026",
		"The Last Stand",
		"\nOne life,\none chance\u2026",
		"Jumping Eggs",
		"\nOnly springs\nas bonuses",
		"Stunned!",
		"Chickens go\nstunned\none by one!",
		"Anvil Torrent",
		"\nSo help you\nanvils!",
		"Yes, Sir!",
		"Chickens lay eggs\nby turn\nin this mission",
		"Racoon Attack",
		"\nVery importunate\nracoon!",
		"Acceleration",
		"\nRapidly growing\ngame speed",
		"Magnetism",
		"Estimate the power\nof magnet!\nAttract eggs!",
		"The Last Stand",
		"\nOne life,\none chance\u2026",
		"Gold Rush",
		"Golden eggs\nonly!\nVery fast game!",
		"Plenty",
		"Chickens are\nready!\nChuck-chuck\u2026",
		"Stunned!",
		"Chickens go\nstunned\none by one!",
		"Rapid Eggs",
		"\nCheck your agility!\nFast mission",
		"Racoon Attack",
		"\nVery importunate\nracoon!",
		"Anvil Torrent",
		"\nSo help you\nanvils!",
		"Jumping Eggs",
		"\nOnly springs\nas bonuses",
		"Acceleration",
		"\nRapidly growing\ngame speed",
		"Hedge Up",
		"Allows the\n^ffffff40Strong Hedge\nbuilding",
		"Flowers Up",
		"Allows the\n^ff40ff30Fine Flowerbed\nbuilding",
		"Ascent. Step 1",
		"100 eggs...\n1 life\u2026\nStart your\nascent!",
		"Ascent. Step 2",
		"200 eggs...\n2 lifes\u2026\nGo!",
		"Ascent. Step 3",
		"300 eggs...\n3 lifes\u2026\nContinue\nthe ascent!",
		"Ascent. Step 4",
		"400 eggs...\n4 lifes\u2026\nGo!",
		"Ascent. Step 5",
		"500 eggs...\n5 lifes\u2026\nFinish\nthe ascent!",
		"Eggs Tycoon",
		"The greatest\nmission\nof the\nCampaign!",
		"Golden Rates",
		"This mission allows\nyou to spend golden\neggs for farm rates!\n^ffffd040\"Great farmer\" req",
		"Racoon Rates",
		"This mission allows\nyou to spend golden\neggs for farm rates!\n^ffffd040\"Great farmer\" req",
		"^ff40ff00TROPHY RECIEVED",
		"TROPHY RECIEVED",
		"Tap a trophy\nto get info about it",
		"...see more our games: \n^ffffff20eggfarmstudio.example",
		"...more games for you: \n^fff020ffeggfarmstudio.example",
		"...tap chickens shortly, \ndon't hold your finger...",
		"...special missions can be\nreplayed...",
		"...tap the catcher to\npause the game...",
		"...to replay the campaign,\njust create a new profile...",
		"...any trophy raises some\nkind of farm rates...",
		"...upgrade the farm and play\nthe World Championship...",
		"...World Championship\nis unlimited game mode...",
		"...play the Championship\nto rank at the Leaderboard...",
		"...upgrade your farm to\nget more golden eggs...",
		"...upgrage the Anti-Racoon\nrate to stop the racoon...",
		"^ff40ff00LITE VERSION",
		"...tap to continue...",
		"The game uses alternative rendering mode now. Some effects are turned off.",
		"Choose NORMAL MODE to play.\nChoose Safe Mode if you got problems starting in Normal Mode.",
		"Normal Mode",
		"Safe Mode",
		"...LOADING...\nif doesn't start for 30 seconds,\nrestart and try SAFE MODE",
		"Exit game?",
		"^ffa0ff00Warning",
		"As the game balance is\nchanged in the new version,\nthe game data is reset.\nSome disbalance in old\nversions could cause unfairly\nhuge amount of\nChampionship points.\nNow it's fixed.\nSorry for the inconvenience,\nand enjoy the game!"
	};
	
	/**
	 * langIndex is stored whatever its value, but the table changes only for a recognized index.
	 * Any other value keeps the previous table, yet getFontName then starts returning the empty
	 * string.
	 */
	public void setLangIndex(int langIndex) {
		mLangIdx = langIndex;
		switch(mLangIdx) {
		case CFG_LANG_INDEX_ENGLISH:
			mStrPtr = mStrEng;
			break;
		default:
			break;
		}
	}
	
	/**
	 * For English the requested name comes back unchanged. For any other index recorded by
	 * setLangIndex the result is the empty string.
	 */
	public String getFontName(String name) {
		switch(mLangIdx) {
		case CFG_LANG_INDEX_ENGLISH:
			return name;
		default:
			break;
		}
		return "";
	}
	
	// entry 0 is the fallback, so string ids are shifted by one
	public String getString(int index) {
		// Example: getString(0) reads slot 1, "DOG", and getString(187) reads slot 188, the last
		// entry. getString(188) fails the test because 189 is not less than 189, so it returns the
		// fallback. Id -1 also lands on slot 0, but ids below -1 index below zero and throw
		// ArrayIndexOutOfBoundsException, so callers must stay at -1 or above.
		if(index+1<mStrPtr.length) {
			return mStrPtr[index+1];
		}
		return mStrPtr[0];
	}
	
	// strings
	public static final int S_MAP_FU1_DOG = 0;
	/**
	 * Shop items take two ids each, so the dog's description is id 1. Items with empty
	 * descriptions (ids 3, 5 and 15) return an empty string, not the fallback.
	 */
	public static final int S_MAP_FU2_MEDFARM = 2;
	public static final int S_MAP_FU3_BIGFARM = 4;
	public static final int S_MAP_FU41_HEDGE = 6;
	public static final int S_MAP_FU42_HEDGE = 8;
	public static final int S_MAP_FU51_FLOWER = 10;
	public static final int S_MAP_FU52_FLOWER = 12;
	public static final int S_MAP_FU6_ROOSTER = 14;
	
	/**
	 * Each trophy has a name followed by its requirement text. The Mega Catcher, Gold Lord, Racoon
	 * Hunter and Love Singer requirements each hold one %d for the current count.
	 */
	public static final int S_TROPHY_GREATFARMER = 16;
	public static final int S_TROPHY_MEGACATCHER = 18;
	public static final int S_TROPHY_GOLDLORD = 20;
	public static final int S_TROPHY_AGILITY = 22;
	public static final int S_TROPHY_ANTICOON = 24;
	public static final int S_TROPHY_LOVESINGER = 26;
	
	/**
	 * The score summary breaks the two-id pattern: a title, a body with three %d values in the
	 * order total eggs, golden eggs times five, and total, then a separate new-record line.
	 */
	public static final int S_CG_CHAMPFINAL_TITLE = 28;
	public static final int S_CG_CHAMPFINAL_DESC = 29;
	public static final int S_CG_CHAMPFINAL_CONGRAT = 30;
	
	/**
	 * The info screens continue in steps of two, each a colored title followed by its body text.
	 */
	public static final int S_INFO_WELCOME = 31;
	public static final int S_INFO_GOLDEN_EGG_RATE = 33;
	public static final int S_INFO_ANTI_COON_RATE = 35;
	public static final int S_INFO_SHOP = 37;
	public static final int S_INFO_MAP = 39;
	
	/**
	 * All three championship variants use the same title text but different bodies: locked,
	 * available, and the limited lite-version body.
	 */
	public static final int S_INFO_WORLD_CHAMPIONSHIP_LOCKED = 41;
	public static final int S_INFO_WORLD_CHAMPIONSHIP_AVAIL = 43;
	public static final int S_INFO_WORLD_CHAMPIONSHIP_AVAIL_DEMO = 45;
	
	public static final int S_INFO_RATES_RISE_COON = 47;
	public static final int S_INFO_RATES_RISE_GOLD = 49;
	
	public static final int S_INFO_WC_ENTER = 51;
	public static final int S_INFO_UPGRADE_NEEDED = 53;
	public static final int S_INFO_RULES = 55;
	public static final int S_INFO_PAUSE = 57;
	
	/**
	 * Mission n has its title at 59+2n and its description at 60+2n. For example, mission 2 is id
	 * 63, "Wonderful things", with its description at 64. The 52 mission pairs end at 161/162.
	 */
	public static final int S_MAP_MISTITLE_0 = 59;
	public static final int S_MAP_MISDESC_0 = 60;
	public static final int S_MAP_INFO_TROPHY = 163;
	/**
	 * This equals S_MAP_INFO_TROPHY, so it marks the id just past the final mission pair rather
	 * than a mission itself.
	 */
	public static final int S_MAP_MISTITLE_LAST = 163;
	
	public static final int S_MENU_TROPHIES_TIP = 165;
	/**
	 * Tips fill ids 166 through 177. A tip id is S_TIP_OF_THE_DAY plus an offset from 0 to
	 * S_TIPS_OF_THE_DAY_COUNT - 1.
	 */
	public static final int S_TIP_OF_THE_DAY = 166;
	public static final int S_TIPS_OF_THE_DAY_COUNT = 12;
	
	/**
	 * The title is at 178 and its tap-to-continue prompt is at 179.
	 */
	public static final int S_DEMO_MISSION_UNAVAILABLE = 178;
	
	public static final int S_GL_UNAVAILABLE = 180;
	/**
	 * The prompt at 181 is followed by the two mode button labels, Normal Mode at 182 and Safe
	 * Mode at 183.
	 */
	public static final int S_GE_CHOOSE_MODE = 181;
	public static final int S_GE_WARNING = 184;
	public static final int S_GE_EXITGAME = 185;
	/**
	 * The title is at 186 and the body at 187, the last id in the table.
	 */
	public static final int S_GE_NEWVERSION_WARNING = 186;
	
}
