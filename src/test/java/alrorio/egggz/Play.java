package alrorio.egggz;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game as its host would and plays it for a while: not one of the tests (its name
 * matches no test pattern); run it with the README's command.
 * -Dplay.seconds=N: how long; -Dplay.taps="x,y@t;...": taps at game points at t seconds ("ok@t"
 * presses the open dialog's first button).
 * Screens go to target/play/screen-NN.png every second; opened dialogs go to the console.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play
{
	@Test
	public void play() throws Exception
	{
		float seconds = Float.parseFloat(System.getProperty("play.seconds", "10"));
		List<float[]> taps = new ArrayList<float[]>();
		for (String t : System.getProperty("play.taps", "").split(";"))
			if (t.contains("@"))
			{
				String[] xy = t.substring(0, t.indexOf('@')).split(",");
				float at = Float.parseFloat(t.substring(t.indexOf('@') + 1));
				taps.add(xy[0].equals("ok") ? new float[] { -1, -1, at } : new float[] { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), at });
			}
		File dir = new File(System.getProperty("play.dir", "target/play"));
		dir.mkdirs();
		Host.startAsUser();
		// The host is far slower than a device to draw its first frame: the UI thread's queue
		// waits for it, as the licence server's answer comes after the first frames on a device.
		for (int n = 0; n < 3000 && Host.holder().frames == 0; n++)
			Thread.sleep(20);
		if (Host.holder().frames > 0)
			save(Host.screen(), new File(dir, "screen-00.png"));
		List<Dialog> seen = new ArrayList<Dialog>();
		for (int s = 0; s * 0.5f < seconds; s++)
		{
			float now = s * 0.5f;
			for (float[] t : taps)
				if (t[2] >= now && t[2] < now + 0.5f)
				{
					System.out.println("[" + now + " s] tap " + (t[0] < 0 ? "OK" : t[0] + "," + t[1]));
					if (t[0] < 0)
						pressOk();
					else
						Host.tap(t[0], t[1]);
				}
			Host.run(0.5f);
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (!seen.contains(d))
				{
					seen.add(d);
					System.out.println("[" + (now + 0.5f) + " s] dialog: " + describe(d));
				}
			if (s % 2 == 1 && Host.holder().frames > 0)
				save(Host.screen(), new File(dir, String.format("screen-%02d.png", (s + 1) / 2)));
		}
		Host.stop();
	}

	/** The open dialog's first button: positive, else neutral. */
	private static void pressOk()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing())
			return;
		Button b = d.getButton(DialogInterface.BUTTON_POSITIVE);
		(b != null && b.getVisibility() == Button.VISIBLE ? b : d.getButton(DialogInterface.BUTTON_NEUTRAL)).performClick();
	}

	private static String describe(Dialog d)
	{
		if (d instanceof ProgressDialog)
			return "progress \"" + shadowOf((ProgressDialog) d).getMessage() + "\"";
		if (!(d instanceof AlertDialog))
			return d.toString();
		AlertDialog a = (AlertDialog) d;
		String s = "\"" + shadowOf(a).getTitle() + "\": \"" + Host.messageOf(a) + "\"";
		for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE })
		{
			Button button = a.getButton(b);
			if (button != null && button.getVisibility() == Button.VISIBLE)
				s += " [" + button.getText() + "]";
		}
		return s;
	}

	private static void save(Bitmap b, File f) throws Exception
	{
		FileOutputStream os = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("screen: " + f.getPath());
	}
}
