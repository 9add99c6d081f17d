package za.co.lannelor.encryption.util;

import android.util.Base64;

import za.co.lannelor.domain.LicenceKey;

/**
 * Turns a licence key into the AES key that decrypts a book's encrypted files.
 */
public class EncryptionUtils {

	public static byte[] getEpubLicenceKey(LicenceKey licenceKey) {
		return Base64.decode(licenceKey.getKey(), Base64.DEFAULT);
	}
}
