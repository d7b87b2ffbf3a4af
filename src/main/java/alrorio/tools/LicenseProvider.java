package alrorio.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import android.content.Context;

/**
 * Keeps the licence server's last answer, unreadable with the keys, in the app's private "-.-"
 * directory.
 */
public class LicenseProvider
{
	public static final int NONE = -1;
	public static final int LICENSED = 0;
	public static final int NOT_LICENSED = 1;

	private static LicenseProvider sLast = null;

	private final File mFile;
	private final LicenseKeys mKeys;

	public LicenseProvider(Context context, LicenseKeys keys)
	{
		mFile = new File(context.getDir("-.-", Context.MODE_PRIVATE), "state");
		mKeys = keys;
		sLast = this;
	}

	/** The provider that the running licence check uses, or null before it is made. */
	public static LicenseProvider getLast()
	{
		return sLast;
	}

	public void store(int answer)
	{
		try
		{
			FileOutputStream os = new FileOutputStream(mFile);
			os.write(mKeys.obfuscate(new byte[] { (byte) answer }));
			os.close();
		}
		catch (Exception e)
		{
		}
	}

	public int last()
	{
		try
		{
			byte[] b = new byte[(int) mFile.length()];
			FileInputStream is = new FileInputStream(mFile);
			int n = is.read(b);
			is.close();
			byte[] v = mKeys.unobfuscate(java.util.Arrays.copyOf(b, n));
			return v.length == 1 ? v[0] : NONE;
		}
		catch (Exception e)
		{
			return NONE;
		}
	}

	public boolean isLicensed()
	{
		return last() == LICENSED;
	}
}
