package alrorio.tools;

/**
 * Answers of LicenseManager.checkAccess, on the UI thread: onFailure when licensed, onSuccess when
 * not licensed, onError with the server's error code, onTimeout when no answer came.
 */
public interface LicenseCallback
{
	void onFailure(int reason);

	void onSuccess(int state);

	void onError(int errorCode);

	void onTimeout(int reason);
}
