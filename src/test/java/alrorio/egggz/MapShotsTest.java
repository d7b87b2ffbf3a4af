package alrorio.egggz;

import java.io.FileOutputStream;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapShotsTest
{
	static void shot(String name) throws Exception
	{
		Bitmap b = Host.screen();
		try (FileOutputStream o = new FileOutputStream("/tmp/h11-" + name + ".png"))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@org.junit.After
	public void tearDown()
	{
		Host.stop();
	}

	@Test
	public void shots() throws Exception
	{
		MapTest t = new MapTest();
		t.openMap(p -> { p.missions = 0x1F; p.gold_eggs = 500; p.farm_progress = 1 | 2 | 4 | 8 | 32; p.missionsSpecial = 101; });
		Host.run(1f);
		shot("map");
		t.tapMission(5);
		Host.run(0.5f);
		shot("mission");
		t.tapMission(7);
		Host.run(0.5f);
		shot("locked");
		MapTest.tap(MapTest.SHOP_TAB);
		Host.run(0.5f);
		shot("shop");
		Host.tap(340, 150);
		Host.run(0.5f);
		shot("shopitem");
		Host.tap(435, 240);
		Host.run(0.5f);
		shot("shopitem2");
		Host.tap(340, 60);
		Host.run(0.5f);
		shot("shopitem3");
		Host.tap(100, 100);
		Host.run(0.5f);
		shot("shoprates");
	}
}
