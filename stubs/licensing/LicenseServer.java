/*
 * Stand-in for the licence server, which can't be had here. Like a remote service it answers from
 * its own thread, after a network round trip; it answers every check "not licensed".
 */
package licensing;

public class LicenseServer
{
	public static final int LICENSED = 0;
	public static final int NOT_LICENSED = 1;
	public static final long ROUND_TRIP_MS = 8000;

	public interface Listener
	{
		void verifyLicense(int responseCode, String signedData, String signature);
	}

	public static void checkLicense(final long nonce, final String packageName, final Listener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(ROUND_TRIP_MS);
				}
				catch (InterruptedException e)
				{
				}
				listener.verifyLicense(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + System.currentTimeMillis(), "");
			}
		}, "LicenseServer").start();
	}
}
