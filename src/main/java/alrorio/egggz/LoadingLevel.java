/*
 * Loading screen that shows a fading logo for two seconds and then a background with one randomly
 * chosen hint string. It dismisses the platform progress box once a frame has been drawn. On init
 * it checks a flag file tied to the software version and may show a message. On done it reports
 * success to GameProcessor under the GL engine and releases the text canvas.
 */
package alrorio.egggz;

import android.graphics.Paint;

import alrorio.engine.BaseGameLevel;
import alrorio.engine.GameProcessor;
import alrorio.engine.GameThread;
import alrorio.engine.Gm;
import alrorio.engine.GmAgConnector;
import alrorio.engine.TextAg;
import alrorio.engine.Utils;

/**
 * Class for loading game data and resources. Shows logo and "loading process"
 * thing for a while.
 * 
 */
public class LoadingLevel extends BaseGameLevel {
	private static final int SP_BG_MAIN = 0; // background
	private static final int SP_LOGO = 1; // logo
	private static final float LOGOSHOW_TIME = 2.0f; // time of logo show
	private GmAgConnector mAgc = new GmAgConnector();
	private TextAg mTxtDesc = null;

	/**
	 * Counts down in process. The logo is drawn while it is above zero, and the background with
	 * the hint afterwards.
	 */
	private float logoTimer = LOGOSHOW_TIME; // time until the end of logo
												// showing
	private boolean draw_success = false; // set once a frame has been drawn
	private boolean dialog_closed = false; // flag whether the dialog is closed
											// or not


	@Override
	public void afterContLoad() {
		// initialize hint text
		mAgc.init(256, 64, true);
		Gm.sprite.posX[mAgc.getSprite()] = 142;
		Gm.sprite.posY[mAgc.getSprite()] = 242;
		Gm.sprite.recalcMatrix(mAgc.getSprite());

		String descFont = Hub.Rs.getFontName("fonts/coopbla.ttf");

		mTxtDesc = new TextAg();
		mTxtDesc.setFontFromAsset(descFont, Hub.MainContext.getAssets());
		mTxtDesc.setEffects(0x60000000, 5, 1.0f);
		mTxtDesc.setFontColor(0xffffffff);
		mTxtDesc.setFontSize(15);
		mTxtDesc.getPaint().setTextAlign(Paint.Align.CENTER);
		mTxtDesc.bindAgConnector(mAgc);
		mTxtDesc.posX = 128;
		mTxtDesc.posY = 23;

		// generate text
		mTxtDesc.setText(Hub.Rs.getString(Utils.getRandomInt(12) + 166));
		mTxtDesc.bindAgConnector(mAgc);
		mTxtDesc.draw();
		mAgc.updateTexture();
	}

	@Override
	public void draw() {
		// draw_success is set only at the end of draw, so the box is dismissed on the second draw
		// call, after a frame has already been rendered.
		if (draw_success && !dialog_closed) {
			Utils.dismissProgressBox();
			dialog_closed = true;
		}

		if (logoTimer > 0) {
			Gm.renderer.clearScreen(0);
			Gm.sprite.draw(Sprites[SP_LOGO]);
		} else {
			Gm.sprite.draw(Sprites[SP_BG_MAIN]);
			Gm.sprite.draw(mAgc.getSprite());
		}

		Hub.Game.doSleepFps(34);

		draw_success = true;
	}

	@Override
	public boolean handle(GameThread.ControlMessage msg) {
		return false;
	}

	@Override
	public void process(float timeQuant) {
		logoTimer -= timeQuant;
		// Curtains are enabled once the logo time has run out.
		Gm.SHOW_CURTAINS = (logoTimer) <= 0;
		if (logoTimer >= 0) {
			float t = logoTimer / LOGOSHOW_TIME;
			// Alpha stays at 1 for most of the logo time and fades over its last quarter. For
			// example, 0.25 s left gives t = 0.125 and alpha 0.5.
			Gm.sprite.colorA[Sprites[SP_LOGO]] = Math.min(1, t * 4.0f);
		}
		processSprites(timeQuant);
	}

	@Override
	public void init() {
		draw_success = false;
		dialog_closed = false;

		boolean first_time = true;
		final String HINT_TODAY = "_cfg3";
		byte[] b = { 0 };
		String fileName = HINT_TODAY + Utils.getSoftwareVersion();
		int res = Utils.readDataInPlace(fileName, b);
		// A failed read or a non-zero byte counts as a first run. Writing a single zero byte below
		// makes later runs of the same version read it as already seen.
		if (res != 0 || b[0] != 0) {
			first_time = true;
		} else {
			first_time = false;
		}
		if (first_time && (Gm.DRAW_ENGINE == Gm.DRAWENGINE_AG)) {
			Utils.writeData(fileName, new byte[1], 1);
			// show dialog about first run
			Utils.launchMessageBox(Hub.Rs.getString(ResStrings.S_GL_UNAVAILABLE), 0);
		}
	}

	@Override
	public void done() {
		Gm.SHOW_CURTAINS = true;
		// Success is reported only for the GL draw engine. The curtains are always re-enabled.
		if (Gm.DRAW_ENGINE == Gm.DRAWENGINE_GL) {
			// report back to the game processor
			GameProcessor.reportWriteValue(GameProcessor.REPVAL_SUCCESS);
		}
		mAgc.deinit();
		super.done();
	}
}
