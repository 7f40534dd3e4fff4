package de.priritor;

import java.util.Base64;

public class MyBase64 {

	/** decode standard Base64; bad input throws IllegalArgumentException */
	public static byte[] base64ToByteArray(String s) {
		return Base64.getDecoder().decode(s);
	}
}
