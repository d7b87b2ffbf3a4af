package alrorio.engine;

/**
 * Tweened values, four floats per id in V. set() with a time moves from the current values to the
 * target over that time by the id's rule; with time 0 it jumps at once.
 */
public class DynValFct
{
	public static final int RULE_LINEAR = 0;
	public static final int RULE_EASE_IN = 1;
	public static final int RULE_EASE_OUT = 2;
	public static final int RULE_EASE_IN_OUT = 3;

	public float[] V = new float[0];
	private float[] mFrom = new float[0];
	private float[] mTo = new float[0];
	private float[] mTime = new float[0];
	private float[] mElapsed = new float[0];
	private int[] mRule = new int[0];
	private boolean[] mActive = new boolean[0];
	private boolean[] mUsed = new boolean[0];

	public synchronized int create()
	{
		int id = 0;
		while (id < mUsed.length && mUsed[id])
			id++;
		if (id == mUsed.length)
			grow(Math.max(64, mUsed.length * 2));
		mUsed[id] = true;
		mActive[id] = false;
		mRule[id] = RULE_LINEAR;
		for (int i = 0; i < 4; i++)
			V[id * 4 + i] = 0;
		return id;
	}

	private void grow(int n)
	{
		V = java.util.Arrays.copyOf(V, n * 4);
		mFrom = java.util.Arrays.copyOf(mFrom, n * 4);
		mTo = java.util.Arrays.copyOf(mTo, n * 4);
		mTime = java.util.Arrays.copyOf(mTime, n);
		mElapsed = java.util.Arrays.copyOf(mElapsed, n);
		mRule = java.util.Arrays.copyOf(mRule, n);
		mActive = java.util.Arrays.copyOf(mActive, n);
		mUsed = java.util.Arrays.copyOf(mUsed, n);
	}

	public synchronized void kill(int id)
	{
		mUsed[id] = false;
		mActive[id] = false;
	}

	public void setRule(int id, int rule)
	{
		mRule[id] = rule;
	}

	/**
	 * The id stays active until an update has applied the target, so a jump is also seen by the
	 * next update.
	 */
	public void set(int id, float time, float v1, float v2, float v3, float v4)
	{
		int b = id * 4;
		for (int i = 0; i < 4; i++)
			mFrom[b + i] = V[b + i];
		mTo[b] = v1;
		mTo[b + 1] = v2;
		mTo[b + 2] = v3;
		mTo[b + 3] = v4;
		mTime[id] = time;
		mElapsed[id] = 0;
		mActive[id] = true;
		if (time <= 0)
			for (int i = 0; i < 4; i++)
				V[b + i] = mTo[b + i];
	}

	public boolean isActive(int id)
	{
		return mActive[id];
	}

	public void update(int id, float dt)
	{
		if (!mActive[id])
			return;
		int b = id * 4;
		mElapsed[id] += dt;
		if (mElapsed[id] >= mTime[id])
		{
			for (int i = 0; i < 4; i++)
				V[b + i] = mTo[b + i];
			mActive[id] = false;
			return;
		}
		float k = ease(mRule[id], mElapsed[id] / mTime[id]);
		for (int i = 0; i < 4; i++)
			V[b + i] = mFrom[b + i] + (mTo[b + i] - mFrom[b + i]) * k;
	}

	private static float ease(int rule, float t)
	{
		switch (rule)
		{
			case RULE_EASE_IN:
				return t * t;
			case RULE_EASE_OUT:
				return 1 - (1 - t) * (1 - t);
			case RULE_EASE_IN_OUT:
				return t * t * (3 - 2 * t);
			default:
				return t;
		}
	}
}
