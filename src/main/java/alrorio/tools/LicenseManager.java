/*
 * Runs one licence check at a time. checkAccess numbers the check, starts a timeout on the main
 * looper and asks LicenseServer with a fresh nonce. Whichever arrives first, the answer or the
 * timeout, claims that number through finish() and reports on the UI thread. A verified licensed
 * answer is stored and reported through onFailure; any other licensed or not-licensed answer is
 * stored as not licensed and reported through onSuccess; every other code goes to onError.
 */
package alrorio.tools;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import licensing.LicenseServer;

/**
 * Asks the licence server off the UI thread and answers through the callback on the UI thread. Only
 * a licensed answer signed for the public key counts as licensed.
 */
public class LicenseManager
{
	private static final long TIMEOUT_MS = 10000;

	private final Context mContext;
	private final LicenseProvider mProvider;
	private final String mPublicKey;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Number of the only check still allowed to answer; raising it makes any older answer or
	 * timeout lose.
	 */
	private int mCheck = 0;

	public LicenseManager(Context context, LicenseProvider provider, String publicKey)
	{
		mContext = context;
		mProvider = provider;
		mPublicKey = publicKey;
	}

	public synchronized void checkAccess(final LicenseCallback callback)
	{
		// A new check supersedes an older one, whose late answer or timeout then fails finish().
		final int check = ++mCheck;
		final long nonce = new java.security.SecureRandom().nextLong();
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (finish(check))
					callback.onTimeout(0);
			}
		}, TIMEOUT_MS);
		LicenseServer.checkLicense(nonce, mContext.getPackageName(), new LicenseServer.Listener()
		{
			public void verifyLicense(final int responseCode, final String signedData, final String signature)
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						if (!finish(check))
							return;
						if (responseCode == LicenseServer.LICENSED && verified(signedData, signature, nonce))
						{
							mProvider.store(LicenseProvider.LICENSED);
							callback.onFailure(responseCode);
						}
						else if (responseCode == LicenseServer.LICENSED || responseCode == LicenseServer.NOT_LICENSED)
						{
							// Also reached by a LICENSED code whose signature or nonce fails
							// verification.
							mProvider.store(LicenseProvider.NOT_LICENSED);
							callback.onSuccess(responseCode);
						}
						else
							callback.onError(responseCode);
					}
				});
			}
		});
	}

	/** True once per check: the first of its answer and its timeout. */
	private synchronized boolean finish(int check)
	{
		if (check != mCheck)
			return false;
		mCheck++;
		return true;
	}

	private boolean verified(String signedData, String signature, long nonce)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT))
					&& signedData.contains("|" + nonce + "|" + mContext.getPackageName() + "|");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Late answers of a destroyed manager are dropped. */
	public synchronized void destroy()
	{
		mCheck++;
		// Drops pending timeouts and any answers already queued on this handler; answers that
		// arrive later fail finish().
		mHandler.removeCallbacksAndMessages(null);
	}
}
