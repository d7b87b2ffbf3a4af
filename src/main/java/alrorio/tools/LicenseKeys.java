/*
 * Derives one AES key from a salt, a package name and a device id, and uses it to encrypt and
 * decrypt byte arrays. Data encrypted under one set of those inputs reads back only under the same
 * three.
 */
package alrorio.tools;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the licence answer unreadable: AES under a key made from the salt, the package and the
 * device.
 */
public class LicenseKeys
{
	private final SecretKeySpec mKey;

	public LicenseKeys(byte[] salt, String packageName, String deviceId)
	{
		SecretKeySpec key = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(salt);
			md.update(packageName.getBytes("UTF-8"));
			md.update(deviceId.getBytes("UTF-8"));
			// The first 16 of the 32 SHA-256 bytes form an AES-128 key.
			key = new SecretKeySpec(md.digest(), 0, 16, "AES");
		}
		catch (Exception e)
		{
		}
		// If hashing throws, the key stays null and both cipher methods throw at init.
		mKey = key;
	}

	public byte[] obfuscate(byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.ENCRYPT_MODE, mKey);
		return c.doFinal(data);
	}

	public byte[] unobfuscate(byte[] data) throws Exception
	{
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.DECRYPT_MODE, mKey);
		return c.doFinal(data);
	}
}
