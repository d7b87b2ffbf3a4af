/*
 * Robolectric tests of the running game and of engine parts called directly. setUp starts the game
 * past the licence gate, waits for the menu and dismisses the first-run notice, and tearDown ends
 * every game thread, so each test starts from fresh statics. Tests that drive the live game use
 * taps, dialogs and delayed tasks and poll through Host. Tests that call the sprite factory,
 * renderer, buffer holder or particle system directly first kill the game thread, so no other
 * thread touches that shared state. Private arrays are read by reflection through Host.field.
 */
package alrorio.egggz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import javax.microedition.khronos.opengles.GL10;
import android.app.AlertDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import alrorio.engine.GameProcessor;
import alrorio.engine.Gm;
import alrorio.engine.GlRenderer;
import alrorio.engine.GmBufferHolder;
import alrorio.engine.GmPsys;
import java.util.Arrays;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import org.robolectric.annotation.GraphicsMode;
import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameThread;
import alrorio.engine.GmTexManager;
import alrorio.engine.SpriteFct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's step: input reaches the levels, delayed calls run on the game's time. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest
{
	@Before
	public void setUp()
	{
		Host.startBehindLicence();
		// Throws AssertionError unless the menu shows within 30 s and its button 4 becomes visible
		// and enabled with no dialog up.
		Host.toMenu();
	}

	@After
	public void tearDown()
	{
		// Kills the game and network threads, joins any LicenseServer thread and restores the
		// default crash handler, so no thread or handler carries into the next test.
		Host.stop();
	}

	@Test
	public void tapOnAButtonReachesTheLevel()
	{
		// tapButton taps the button's centre in game space, and Host.touch scales that point by
		// the renderer's scale before the view gets it.
		Host.tapButton("menu", 4); // EXIT
		// Polls for up to 5 s for the latest dialog to carry this message; null if it never does.
		assertNotNull(Host.dialogWith(Hub.Rs.getString(185), 5));
	}

	@Test
	public void delayedTaskRunsAfterItsDelayAndNotOnceItsOwnerIsKilled()
	{
		AtomicBoolean ran = new AtomicBoolean(), killed = new AtomicBoolean();
		Object owner = new Object();
		Hub.CallManager.addInlineTask(this, () -> ran.set(true), 3);
		// Same delay as the first task, so both would come due together if the kill had no effect.
		Hub.CallManager.addInlineTask(owner, () -> killed.set(true), 3);
		// Cancels the owner's task before any game time passes.
		Hub.CallManager.killAllObjectTasks(owner);
		Host.run(0.5f);
		assertFalse(ran.get());
		assertTrue(Host.runUntil(ran::get, 10));
		// Extra time after the first task has run, so the killed task would also have run by now
		// if it were still queued.
		Host.run(0.5f);
		assertFalse(killed.get());
	}

	@Test
	public void cancelOnTheDrawingProblemDialogLetsTapsThrough()
	{
		GameProcessor.DialogMsgStruct d = new GameProcessor.DialogMsgStruct();
		d.dialog_type = GameProcessor.INIT_PROBLEM_BOX;
		// The arguments are what, arg1, arg2 and obj: the dialog is launched as if the draw thread
		// had asked for it.
		Hub.Processor.DlgMsgHandler.obtainMessage(0, GameProcessor.LAUNCH_DIALOG_FROM_DRAW_THREAD, 0, d).sendToTarget();
		assertTrue(Host.runUntil(() -> Hub.DialogShown, 5));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.run(0.2f);
		// This tap still has to open the exit dialog, which shows that cancelling did not leave
		// taps blocked.
		Host.tapButton("menu", 4); // EXIT
		assertNotNull(Host.dialogWith(Hub.Rs.getString(185), 5));
	}

	@Test
	public void progressiveParticlesAreBornWithoutRepetition()
	{
		GmPsys ps = new GmPsys();
		ps.init(4);
		ps.cfgRepetitive = false;
		ps.cfgProgressive = true;
		ps.start();
		boolean lastShown = false;
		for (int n = 0; n < 30; n++) // 1.5 s; the last particle is due at 0.75 s
		{
			ps.process(0.05f, false);
			// Accumulated over every step, because particle 3 may already be hidden again by the
			// last step.
			lastShown |= ps.visible[3];
		}
		assertTrue(lastShown);
	}

	/**
	 * Every call does nothing and returns null; it only gives the projection code a GL10 to call.
	 */
	private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (p, m, a) -> null);

	@Test
	public void zoomKeepsTheFieldCentredOnBothAxes()
	{
		GlRenderer r = new GlRenderer();
		r.gtScaleX = r.gtScaleY = 2;
		r.createProjMatrixHVGA(NO_GL);
		float[] m = GlRenderer.projMat;
		// projMat is column-major: m[0] and m[12] are the x scale and offset, and m[5] and m[13]
		// the y ones. The field's centre must map to clip 0, so it stays centred at scale 2.
		assertEquals(0, m[0] * Gm.NATIVERES_X / 2 + m[12], 0.01f);
		assertEquals(0, m[5] * Gm.NATIVERES_Y / 2 + m[13], 0.01f);
	}

	@Test
	public void clientArraysStartAtTheAskedVertex()
	{
		int[] at = new int[1];
		Gm.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
			// The pointer is the fourth argument of glVertexPointer(size, type, stride, pointer);
			// its position marks the first vertex read.
			if (m.getName().equals("glVertexPointer"))
				at[0] = ((Buffer) a[3]).position();
			return null;
		});
		GmBufferHolder bh = new GmBufferHolder();
		bh.init(8, 8, 12, 0, true); // GL10 alone: no VBOs
		bh.draw(4, 0, 2);
		// Cleared before the assert, so a failure cannot leave the recording proxy in Gm.
		Gm.gl = null;
		assertEquals(8, at[0]); // vertex 4, two floats each
	}

	@Test
	public void aFullSpritePoolGivesMinusOne()
	{
		// Stops the game thread so only this thread creates or reads sprites.
		Hub.Processor.killThread();
		while (Gm.sprite.getSpritesNum() < SpriteFct.MAX_NUM)
			Gm.sprite.create();
		assertEquals(-1, Gm.sprite.create());
	}

	@Test
	public void aReusedSpriteSlotStartsItsFirstAnimation()
	{
		Hub.Processor.killThread();
		int s = Gm.sprite.createFromImgFile("img/cardinal/anim1.png", GmTexManager.STORAGE_GLTEXTURE, false, 1);
		Gm.sprite.fpPush(s, 1, 0, 12, 0, -1); // plays
		Gm.sprite.fpPush(s, 1, 1, 12, 0, -1); // waits in the queue
		// Killing the sprite frees its slot with one animation still waiting in the queue.
		Gm.sprite.kill(s);
		// The freed slot is reused, so the new sprite gets the same index.
		assertEquals(s, Gm.sprite.createFromImgFile("img/cardinal/anim1.png", GmTexManager.STORAGE_GLTEXTURE, false, 1));
		Gm.sprite.fpPush(s, 1, 0, 12, 0, -1);
		// The queue left by the killed sprite must not keep the new one stopped.
		assertFalse(Gm.sprite.fpIsStopped(s));
	}

	@Test
	public void resetTextureKeepsTheSpritesTexture()
	{
		Hub.Processor.killThread();
		int s = Gm.sprite.createFromImgFile("img/cardinal/ps_stars.png", GmTexManager.STORAGE_GLTEXTURE, false, 1);
		Gm.sprite.resetTexture(s, 0, 0, 8, 8);
		assertNotNull(Gm.texManager.getBitmap(Gm.sprite.getTexture(s)));
	}

	@Test
	public void tilesAreCroppedToTheirArea()
	{
		Hub.Processor.killThread();
		int tile = Gm.sprite.create();
		Gm.sprite.setTexture(tile, Gm.texManager.loadTexture("img/common/common.png", true), 0, 0, 32, 32, 1, 1);
		// Over 50x40 the tiles are 32 and 18 wide and 32 and 8 high. t holds four sprite indices
		// and mClipRect holds four ints per sprite.
		int[] t = Gm.sprite.utTileToRect(tile, 10, 20, 50, 40, true); // 2x2 tiles of 32 over 50x40
		int[] clip = (int[]) Host.field(Gm.sprite, "mClipRect");
		// A clip value of -1 marks the full first tile as unclipped.
		assertEquals(-1, clip[t[0] * 4]);
		int[][] want = { { 0, 0, 18, 32 }, { 0, 0, 32, 8 }, { 0, 0, 18, 8 } };
		for (int i = 1; i < 4; i++)
			assertArrayEquals(want[i - 1], Arrays.copyOfRange(clip, t[i] * 4, t[i] * 4 + 4));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTurnedSpriteIsDrawnWhereAnUnturnedOneIs()
	{
		Hub.Processor.killThread();
		int s = Gm.sprite.create();
		Gm.sprite.setTexture(s, Gm.texManager.loadTexture("img/menu/bg.png", false), 0, 0, 16, 16, 1, 1);
		Gm.sprite.posX[s] = Gm.sprite.posY[s] = 20;
		Gm.renderer.gtScaleX = Gm.renderer.gtScaleY = 2;
		Gm.renderer.gtPosX = Gm.renderer.gtPosY = 10;
		Bitmap plain = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		Bitmap turned = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		Gm.sprite.drawToCanvas(s, new Canvas(plain));
		// A full turn looks like no turn, so the two bitmaps must match pixel for pixel; native
		// graphics mode makes the canvas really draw.
		Gm.sprite.rotZ[s] = 360; // a full turn: drawn through the canvas matrix
		Gm.sprite.drawToCanvas(s, new Canvas(turned));
		assertTrue(plain.sameAs(turned));
	}

	@Test
	public void aPartlyLoadedLevelIsDoneWithoutTouchingOtherSprites() throws Exception
	{
		Hub.Processor.killThread();
		BaseGameLevel part = new BaseGameLevel()
		{
			public void afterContLoad() {}
			public boolean handle(GameThread.ControlMessage msg) { return false; }
			public void process(float timeQuant) {}
		};
		boolean[] alive = (boolean[]) Host.field(Gm.sprite, "mAlive");
		// Sprite 0 already belongs to the running game's levels.
		assertTrue(alive[0]);
		part.load("xml/levels/menu.xml", new int[] { 5 }); // the first sprite only
		part.done();
		// done on the partly loaded level must leave that sprite alive.
		assertTrue(alive[0]);
	}
}
