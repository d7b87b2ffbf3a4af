package alrorio.egggz;

import java.io.FileOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapShotsTest extends MapTest
{
	static void shot(String name) throws Exception
	{
		Bitmap b = Host.screen();
		try (FileOutputStream o = new FileOutputStream("/tmp/h11-" + name + ".png"))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void shots() throws Exception
	{
		openMap(p -> { p.missions = 0x1F; p.gold_eggs = 120; p.farm_progress = 1 | 2 | 8 | 32; p.missionsSpecial = 101; });
		Host.run(1f);
		shot("map");
		tapMission(5);
		Host.run(0.5f);
		shot("mission");
		Host.tap(334, 302);
		Host.run(0.5f);
		shot("shop");
		Host.tap(340, 150);
		Host.run(0.5f);
		shot("shopitem");
	}
}
