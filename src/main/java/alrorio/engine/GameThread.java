/*
 * Steps the game and carries UI-thread input to that step. Key, touch and dialog events become
 * ControlMessage records queued under a lock on mQueue. run() takes a snapshot of that queue,
 * hands each message to Hub.Levels, then advances Hub.CallManager and the levels by a smoothed
 * time step. Drawing goes through doDraw, whose mInFrame flag tells doDrawLoading whether to draw
 * into the current frame or present one of its own. Nothing runs until mAllow is set, and the game
 * starts on the first allowed pass.
 */
package alrorio.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import alrorio.egggz.Hub;

/**
 * One step of the game, run by GLThread once per pass: queued input to the levels, then the
 * delayed calls and the levels' processing. The renderer calls doDraw once per frame.
 */
public class GameThread implements Runnable
{
	/**
	 * post never sets val0; val1 and val2 carry a key code, a touch point or a dialog code.
	 */
	public static class ControlMessage
	{
		public int message, val0, val1, val2;
	}

	/**
	 * Until something sets this, each pass returns before even updating the timer.
	 */
	public boolean mAllow = false;
	public boolean mVisible = false;

	private final SurfaceHolder mHolder;
	private final ArrayList<ControlMessage> mQueue = new ArrayList<ControlMessage>();
	private volatile boolean mPaused = false;
	private boolean mStarted = false;
	/**
	 * True only while Hub.Levels.draw() runs, so loading draws made from inside it join that
	 * frame.
	 */
	private boolean mInFrame = false;
	private String mLastQueryValue = "";
	/**
	 * Built on first GL use and then reused: a quad spanning -2000 to 4000 on both axes, far wider
	 * than the game space.
	 */
	private FloatBuffer mVeil = null;

	public GameThread(SurfaceHolder holder, Context context)
	{
		mHolder = holder;
	}

	public void run()
	{
		if (!mAllow)
			return;
		if (!mStarted)
		{
			mStarted = true;
			Hub.ResetTimer();
			Hub.Game.startGame();
		}
		Hub.CurTime = System.currentTimeMillis();
		// Clamped at zero, so a clock set backwards never gives a negative step.
		float dt = Math.max(0, (Hub.CurTime - Hub.LastTime) / 1000.0f);
		Hub.LastTime = Hub.CurTime;
		// Exponential smoothing: with inertness 0.9, a quantum of 0.016 and a 0.1 s hitch, the new
		// quantum is 0.016*0.9 + 0.1*0.1 = 0.0244.
		Hub.TimeQuantum = Hub.TimeQuantum * Hub.TimerInertness + dt * (1 - Hub.TimerInertness);
		// Timing is updated before this check, so it keeps tracking while paused; queued messages
		// wait for unpause.
		if (mPaused)
			return;
		ControlMessage[] msgs;
		// Copies and clears under the lock, then handles the messages outside it, so UI-thread
		// posts are never blocked by level code and messages posted meanwhile wait for the next
		// pass.
		synchronized (mQueue)
		{
			msgs = mQueue.toArray(new ControlMessage[mQueue.size()]);
			mQueue.clear();
		}
		for (ControlMessage m : msgs)
			Hub.Levels.handle(m);
		Hub.CallManager.process(Hub.TimeQuantum);
		Hub.Levels.process(Hub.TimeQuantum);
	}

	private void post(int message, int val1, int val2)
	{
		ControlMessage m = new ControlMessage();
		m.message = message;
		m.val1 = val1;
		m.val2 = val2;
		synchronized (mQueue)
		{
			mQueue.add(m);
		}
	}

	public void pause()
	{
		mPaused = true;
		if (Hub.Levels != null)
			Hub.Levels.onPause(true);
	}

	public void unpause()
	{
		// The levels are told only on a real pause-to-run change.
		if (mPaused && Hub.Levels != null)
			Hub.Levels.onPause(false);
		mPaused = false;
		Hub.ResetTimer();
	}

	public boolean isPaused()
	{
		return mPaused;
	}

	/** Volume keys change the game's own volume, kept in 0.05..1 as main.dat keeps it. */
	public boolean doKeyDown(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if (Hub.Sound != null)
			{
				// Steps of 0.1: from 0.05 an up press gives 0.15; from 0.1 a down press gives 0,
				// which is clamped back to 0.05.
				float v = Hub.Sound.getVolume() + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 0.1f : -0.1f);
				Hub.Sound.setVolume(Math.max(0.05f, Math.min(1.0f, v)));
			}
			return true;
		}
		post(Vals.KEY_DOWN, keyCode, 0);
		return true;
	}

	public boolean doKeyUp(int keyCode, KeyEvent msg)
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			return true;
		post(Vals.KEY_UP, keyCode, 0);
		return true;
	}

	/** The point goes to the levels in the 480x320 game space. */
	public boolean doTouchEvent(MotionEvent event)
	{
		// Screen pixels are divided by the renderer's scale and shifted by the board offset, so
		// with scale 2 and GB_X 0, x = 300 becomes 150.
		int x = (int) (event.getX() / Gm.renderer.gtScaleX) - Gm.GB_X;
		int y = (int) (event.getY() / Gm.renderer.gtScaleY) - Gm.GB_Y;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				post(Vals.TOUCH_DOWN, x, y);
				return true;
			case MotionEvent.ACTION_UP:
				post(Vals.TOUCH_UP, x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				post(Vals.TOUCH_MOVE, x, y);
				return true;
		}
		return false;
	}

	/** A dialog's answer: message 7 with the code the dialog was given; the text is kept. */
	public void doQueryVal(int code, String text)
	{
		// A second answer arriving before the first is handled overwrites this text.
		mLastQueryValue = (text == null) ? "" : text;
		post(Vals.QUERY_RESULT, code, 0);
	}

	public String getLastQueryValue()
	{
		return mLastQueryValue;
	}

	/** Drops queued input but keeps dialog results. */
	public void clearNonDlgMessagesSafe()
	{
		synchronized (mQueue)
		{
			// Walks backwards so each removal leaves the unvisited entries in place.
			for (int n = mQueue.size() - 1; n >= 0; n--)
				if (mQueue.get(n).message != Vals.QUERY_RESULT)
					mQueue.remove(n);
		}
	}

	public void doDraw()
	{
		mInFrame = true;
		Hub.Levels.draw();
		mInFrame = false;
	}

	/** Outside a frame the veil is drawn and shown as a frame of its own. */
	public void doDrawLoading(float alpha)
	{
		if (mInFrame)
		{
			drawVeil(alpha);
			return;
		}
		if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_AG)
		{
			// A null canvas means the surface is not ready, and nothing is drawn.
			Canvas c = mHolder.lockCanvas();
			if (c == null)
				return;
			Gm.canvas = c;
			drawVeil(alpha);
			mHolder.unlockCanvasAndPost(c);
		}
		else if (Gm.gl != null)
		{
			drawVeil(alpha);
			// No frame is in progress here, so the veil is presented by swapping buffers directly.
			Hub.Processor.getGlThread().swapBuffers();
		}
	}

	public void doDrawPaused()
	{
		drawVeil(0.5f);
	}

	/** A frame without textures, drawn while they are restored. */
	public void doDrawOnRestoring()
	{
		if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_GL && Gm.gl != null)
			Gm.renderer.clearScreen(0);
	}

	public void onScreenChanged()
	{
		Hub.ResetTimer();
	}

	private void drawVeil(float alpha)
	{
		if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_AG)
		{
			if (Gm.canvas != null)
				Gm.canvas.drawColor(Color.argb((int) (alpha * 255), 0, 0, 0));
			return;
		}
		GL10 gl = Gm.gl;
		if (gl == null)
			return;
		if (mVeil == null)
		{
			mVeil = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			mVeil.put(new float[] { -2000, -2000, 4000, -2000, -2000, 4000, 4000, 4000 }).position(0);
		}
		// Unbinds any VBO so that glVertexPointer reads mVeil from client memory.
		if (gl instanceof GL11)
			((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(0, 0, 0, alpha);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVeil);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		// Restores the white colour and the texturing that later textured draws rely on; blending
		// is left enabled.
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
}
