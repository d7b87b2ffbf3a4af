package alrorio.egggz;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import alrorio.engine.GameProcessor;
import alrorio.engine.Gm;
import alrorio.engine.GuiElement;
import alrorio.engine.LevelManager;
import alrorio.engine.Utils;

/**
 * Plays the host's part under Robolectric: gives the game's view a surface and a canvas over a
 * bitmap, runs the main looper while the game's own threads run, and passes taps.
 */
public class Host
{
	/** Gives every SurfaceView a holder whose canvas draws into a bitmap. */
	@Implements(SurfaceView.class)
	public static class CanvasSurfaceView extends ShadowSurfaceView
	{
		final CanvasHolder holder = new CanvasHolder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder()
		{
			return holder;
		}
	}

	public static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		public Bitmap bitmap;
		public volatile int frames = 0;

		@Override
		public Canvas lockCanvas()
		{
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			return bitmap == null ? null : new Canvas(bitmap);
		}

		private long mLastPost = 0;

		/** Posts at the display's rate (60 Hz), as a device's surface does. */
		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			frames++;
			long wait = mLastPost + 16 - System.currentTimeMillis();
			if (wait > 0)
				Utils.sleep(wait);
			mLastPost = System.currentTimeMillis();
		}
	}

	public static ActivityController<main> controller;

	/** Starts the activity as a device would: onCreate, onStart, onResume, the licence check too. */
	public static main startAsUser()
	{
		resetStatics();
		controller = Robolectric.buildActivity(main.class);
		safeMode(controller.get());
		controller.setup();
		giveSurface();
		return controller.get();
	}

	/** Starts the game behind the licence check: what onCreate does, then the start method. */
	public static main startBehindLicence()
	{
		resetStatics();
		controller = Robolectric.buildActivity(main.class);
		main a = controller.get();
		Hub.Init(a);
		safeMode(a);
		Hub.ForcedAgEngine = true;
		Hub.Imei = Utils.getDeviceID(a);
		Hub.initLicense();
		Gm.Init();
		Hub.setNetwork(new OnlineRequester());
		Hub.setLevMan(LevelManager.Init());
		a.startGame();
		giveSurface();
		return a;
	}

	/**
	 * The host has no EGL: the user's choice of Safe Mode, kept in the start report, makes the game
	 * draw on a canvas.
	 */
	private static void safeMode(main a)
	{
		Hub.MainContext = a;
		GameProcessor.reportWriteValue(GameProcessor.REPVAL_SAFEMODE_CHOOSEN);
	}

	/** The process of a device starts with fresh statics; LevelManager keeps one instance. */
	static void resetStatics()
	{
		try
		{
			java.lang.reflect.Field f = LevelManager.class.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static CanvasHolder holder()
	{
		return ((CanvasSurfaceView) Shadow.extract(Hub.Processor)).holder;
	}

	private static void giveSurface()
	{
		if (Hub.Processor == null)
			return;
		CanvasHolder h = holder();
		h.bitmap = Bitmap.createBitmap(Gm.RES_X, Gm.RES_Y, Bitmap.Config.ARGB_8888);
		h.bitmap.eraseColor(android.graphics.Color.BLACK);
		for (SurfaceHolder.Callback cb : h.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
		{
			cb.surfaceCreated(h);
			cb.surfaceChanged(h, PixelFormat.RGBA_8888, Gm.RES_X, Gm.RES_Y);
		}
		Hub.Processor.onWindowFocusChanged(true);
	}

	/** Lets the game run for a while, with the main looper's messages handled. */
	public static void run(float seconds)
	{
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end)
			idle();
	}

	/** Runs until the condition holds; false when it didn't within the time. */
	public static boolean runUntil(BooleanSupplier condition, float seconds)
	{
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end)
		{
			if (condition.getAsBoolean())
				return true;
			idle();
		}
		return condition.getAsBoolean();
	}

	private static void idle()
	{
		Utils.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String level()
	{
		return Hub.Levels == null ? "" : Hub.Levels.getActiveGameName();
	}

	/** A tap at a point of the 480x320 game space, given to the view as the screen gives it. */
	public static void tap(float x, float y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		run(0.15f);
		touch(MotionEvent.ACTION_UP, x, y);
		run(0.15f);
	}

	public static void touch(int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, (x + Gm.GB_X) * Gm.renderer.gtScaleX,
				(y + Gm.GB_Y) * Gm.renderer.gtScaleY, 0);
		Hub.Processor.onTouchEvent(e);
		e.recycle();
	}

	/** A private field of the object or of a class it extends. */
	private static java.lang.reflect.Field find(Object o, String name)
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (java.lang.reflect.Field f : c.getDeclaredFields())
				if (f.getName().equals(name))
				{
					f.setAccessible(true);
					return f;
				}
		throw new IllegalArgumentException(name);
	}

	public static Object field(Object o, String name)
	{
		try
		{
			return find(o, name).get(o);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void set(Object o, String name, Object v)
	{
		try
		{
			find(o, name).set(o, v);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static GuiElement gui(String level, int n)
	{
		return ((GuiElement[]) field(Hub.Levels.get(level), "Gui"))[n];
	}

	/** A tap on the middle of a level's button. */
	public static void tapButton(String level, int n)
	{
		GuiElement g = gui(level, n);
		tap(g.getX() - g.getPivotX() + g.getWidth() / 2, g.getY() - g.getPivotY() + g.getHeight() / 2);
	}

	/** Runs to the menu and reads the first run's notice of the canvas engine, as a user would. */
	public static void toMenu()
	{
		if (!runUntil(() -> level().equals("menu"), 30))
			throw new AssertionError("no menu");
		AlertDialog notice = dialogWith(Hub.Rs.getString(180), 10);
		if (notice != null)
			notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		if (!runUntil(() -> !Hub.DialogShown && ready("menu", 4), 20))
			throw new AssertionError("menu not ready");
	}

	/** The button shows and takes taps. */
	public static boolean ready(String level, int n)
	{
		GuiElement g = gui(level, n);
		return g.Visible && g.isEnabled();
	}

	/** Runs until the latest dialog shows this message; that dialog, or null. */
	public static AlertDialog dialogWith(String message, float seconds)
	{
		runUntil(() -> message.equals(messageOf(ShadowAlertDialog.getLatestAlertDialog())), seconds);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return message.equals(messageOf(d)) ? d : null;
	}

	public static String messageOf(AlertDialog d)
	{
		return (d == null || shadowOf(d).getMessage() == null) ? null : shadowOf(d).getMessage().toString();
	}

	/** A copy of the last frame drawn. */
	public static Bitmap screen()
	{
		CanvasHolder h = holder();
		synchronized (h)
		{
			return h.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * Ends the game's threads, as the end of the process would: the licence server's pending
	 * answer too, and the crash handler that main installed goes.
	 */
	public static void stop()
	{
		if (Hub.Processor != null)
			Hub.Processor.killThread();
		Hub.killNetThread();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("LicenseServer"))
				try
				{
					t.join();
				}
				catch (InterruptedException e)
				{
				}
		shadowOf(Looper.getMainLooper()).idle();
		Thread.setDefaultUncaughtExceptionHandler(DEFAULT_HANDLER);
	}
}
