package alrorio.engine;

import java.util.ArrayList;

/**
 * Runs tasks after a delay in game seconds. Tasks may add and kill tasks while they run, and may be
 * added from the UI thread.
 */
public class DelayedCaller
{
	private static class Task
	{
		Object owner;
		Runnable runnable;
		float delay;
	}

	private final ArrayList<Task> mTasks = new ArrayList<Task>();

	public synchronized void addInlineTask(Object owner, Runnable runnable, float delaySeconds)
	{
		Task t = new Task();
		t.owner = owner;
		t.runnable = runnable;
		t.delay = delaySeconds;
		mTasks.add(t);
	}

	public synchronized void killAll()
	{
		mTasks.clear();
	}

	public synchronized void killAllObjectTasks(Object owner)
	{
		for (int n = mTasks.size() - 1; n >= 0; n--)
			if (mTasks.get(n).owner == owner)
				mTasks.remove(n);
	}

	/**
	 * Runs the tasks that are due after this step, in the order they were added. A task killed by
	 * an earlier one in the same step does not run; tasks added during the step wait for the next.
	 */
	public void process(float dt)
	{
		ArrayList<Task> due = new ArrayList<Task>();
		synchronized (this)
		{
			for (Task t : mTasks)
			{
				t.delay -= dt;
				if (t.delay <= 0)
					due.add(t);
			}
		}
		for (Task t : due)
		{
			synchronized (this)
			{
				if (!mTasks.remove(t))
					continue;
			}
			t.runnable.run();
		}
	}
}
