// Stand-in for the social service's SDK (OpenFeint), which can't be had here.
// Only what the project's code calls; state is kept in static fields a test can read.

package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Score {

	/** Every submitted score, in order; each has its leaderboard set. */
	public static final List<Score> submitted = new ArrayList<Score>();
	/** Best score kept per leaderboard id. */
	public static final Map<String, Long> bestScores = new HashMap<String, Long>();

	public final long score;
	public final String displayText;
	public Leaderboard leaderboard = null;

	public static abstract class SubmitToCB {
		public abstract void onSuccess(boolean newHighScore);

		public abstract void onFailure(String exceptionMessage);
	}

	public Score(long score, String displayText) {
		this.score = score;
		this.displayText = displayText;
	}

	public void submitTo(Leaderboard board, SubmitToCB cb) {
		leaderboard = board;
		submitted.add(this);
		Long best = bestScores.get(board.id);
		boolean newHighScore = best == null || score > best.longValue();
		if (newHighScore)
			bestScores.put(board.id, Long.valueOf(score));
		if (cb != null)
			cb.onSuccess(newHighScore);
	}
}
