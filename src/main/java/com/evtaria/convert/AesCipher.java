/*
 * Encrypts and decrypts with an AES cipher built on each call from the given transformation, a
 * fixed key and the shared iv, and carries typed values as text. The typed encrypt methods turn a
 * value into its String form, encrypt those bytes and return upper case hex. The decrypt methods
 * go back the same way: hex to bytes, decrypt, then parse.
 */
package com.evtaria.convert;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

	private String transformation;
	private String key;
	/**
	 * Shared by every instance; AES needs a 16-byte IV, and these 16 characters give 16 bytes.
	 */
	private static final byte[] iv = "Q0BG17E2819IWZYQ".getBytes();

	public AesCipher(String transformation, String key) {
		this.transformation = transformation;
		this.key = key;		
	}
	
	public final String encryptString(String data) throws Exception {
		// getBytes uses the platform default charset, and decryptString decodes with that same
		// default, so a round trip holds when both sides share a charset.
		byte[] encryptedData = encrypt(data.getBytes());
		return bytesToHex(encryptedData);
	}

	public final String encryptLong(Long data) throws Exception {
		byte[] encryptedData = encrypt(String.valueOf(data).getBytes());
		return bytesToHex(encryptedData);
	}

	public final String encryptInteger(Integer data) throws Exception {
		byte[] encryptedData = encrypt(String.valueOf(data).getBytes());
		return bytesToHex(encryptedData);
	}

	public final String encryptDouble(Double data) throws Exception {
		byte[] encryptedData = encrypt(String.valueOf(data).getBytes());
		return bytesToHex(encryptedData);
	}
	
	public final byte[] encrypt(byte[] data) throws Exception {
		key.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec("AES_KEY_PLACEHOLDER_0000".getBytes(), "AES");
		IvParameterSpec initVector = new IvParameterSpec(iv);		
		// A new Cipher on each call means instances share no cipher state; only the static iv is
		// common to all.
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, initVector);
		return cipher.doFinal(data);
	}
	
	public final byte[] decrypt(byte[] data) throws Exception {		
		key.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec("AES_KEY_PLACEHOLDER_0000".getBytes(), "AES");
		IvParameterSpec initVector = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, initVector);
		return cipher.doFinal(data);
	}
	
	public final String decryptString(String data) throws Exception {
		byte[] encryptedBytes = hexToBytes(data);		
		return new String(decrypt(encryptedBytes));
	}
	
	public final Long decryptLong(String data) throws Exception {
		// Throws NumberFormatException when the decrypted text is not a number.
		return Long.parseLong(decryptString(data));
	}
	
	public final Integer decryptInteger(String data) throws Exception {
		return Integer.parseInt(decryptString(data));
	}
	
	public final Double decryptDouble(String data) throws Exception {
		return Double.parseDouble(decryptString(data));
	}

	private static byte[] hexToBytes(String hexstr) {
		// An odd-length string drops its last character; "FF" parses to 255 and byteValue gives
		// -1, and a non-hex pair throws NumberFormatException.
		byte[] result = new byte[hexstr.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.valueOf(hexstr.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return result;
	}
		
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Returns the upper case hex String representation of the given bytes
	 */
	private String bytesToHex(byte[] bytes) {
		
		if (bytes == null)
		{
			return "";
		}
		
		StringBuffer hex = new StringBuffer(2 * bytes.length);

		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];

			// The mask undoes sign extension: for b = -1, b >> 4 is still -1, and & 0x0f gives 15,
			// so the pair is "FF".
			int hi = (b >> 4) & 0x0f;
			int lo = b & 0x0f;

			hex.append(HEX_DIGITS.charAt(hi)).append(HEX_DIGITS.charAt(lo));
		}
		return hex.toString();
	}
}
