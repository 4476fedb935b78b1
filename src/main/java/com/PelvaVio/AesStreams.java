/*
 * Wraps an InputStream so that reading it yields AES/CBC/PKCS5Padding ciphertext or plaintext.
 * Both methods build the same 16-byte IV and the same 16-byte key, so a stream made by encrypt can
 * be read back through decrypt. Neither method reads any bytes itself: the transform happens as
 * the caller reads the returned CipherInputStream. If any setup step throws, the stack trace is
 * printed and null is returned, so callers must check the result before reading.
 */
package com.PelvaVio;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStreams {
	
	public static InputStream encrypt(InputStream inputstream) {
		// Stays null if cipher setup throws, and that null is what the caller receives.
		CipherInputStream cipherStream = null;

		// prepara vettori inizializzazione e keyspec
		byte[] AesIV = new byte [16];
		AesIV[0] = 0x00;
		AesIV[1] = 0x01;
		AesIV[2] = 0x02;
		AesIV[3] = 0x03;
		AesIV[4] = 0x04;
		AesIV[5] = 0x05;
		AesIV[6] = 0x06;
		AesIV[7] = 0x07;
		AesIV[8] = 0x08;
		AesIV[9] = 0x09;
		AesIV[10] = 0x0a;
		AesIV[11] = 0x0b;
		AesIV[12] = 0x0c;
		AesIV[13] = 0x0d;
		AesIV[14] = 0x0e;
		AesIV[15] = 0x0f;

		// chiave del progetto, la stessa in decrypt
		byte[] AesKey = {0x57, 0x21, 0x2C, 0x61, 0x23, 0x60, 0x61, 0x29, 0x10, 0x66, 0x45, 0x1C, 0x18, 0x48, 0x64, 0x3A};

		try {
			// A 16-byte key selects AES-128; the key bytes must be identical in decrypt or the
			// stream cannot be read back.
			SecretKeySpec keySpec = new SecretKeySpec(AesKey, "AES");
			IvParameterSpec ivParamSpec = new IvParameterSpec(AesIV);
			// The transformation string must match decrypt's exactly, or chaining and padding will
			// not line up.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// CBC needs the same IV on both sides; changing these bytes in only one method garbles
			// the first 16 bytes recovered by decrypt.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpec);

			// inizializza un'istanza cipher input stream
			cipherStream = new CipherInputStream(inputstream, cipher);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherStream;
	}

	public static InputStream decrypt(InputStream inputstream) {
		CipherInputStream cipherStream = null;
		// prepara vettori inizializzazione e keyspec
		byte[] AesIV = new byte [16];
		AesIV[0] = 0x00;
		AesIV[1] = 0x01;
		AesIV[2] = 0x02;
		AesIV[3] = 0x03;
		AesIV[4] = 0x04;
		AesIV[5] = 0x05;
		AesIV[6] = 0x06;
		AesIV[7] = 0x07;
		AesIV[8] = 0x08;
		AesIV[9] = 0x09;
		AesIV[10] = 0x0a;
		AesIV[11] = 0x0b;
		AesIV[12] = 0x0c;
		AesIV[13] = 0x0d;
		AesIV[14] = 0x0e;
		AesIV[15] = 0x0f;
		// chiave del progetto, la stessa in encrypt
		byte[] AesKey = {0x57, 0x21, 0x2C, 0x61, 0x23, 0x60, 0x61, 0x29, 0x10, 0x66, 0x45, 0x1C, 0x18, 0x48, 0x64, 0x3A};
		try {
			SecretKeySpec keySpec = new SecretKeySpec(AesKey, "AES");
			IvParameterSpec ivParamSpec = new IvParameterSpec(AesIV);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Mirror of encrypt: same key, IV and transformation, with only the mode differing;
			// PKCS5 padding is stripped when the wrapped stream ends.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamSpec);

			// inizializza un'istanza cipher input stream
			cipherStream = new CipherInputStream(inputstream, cipher);                        

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cipherStream;
	}
}
