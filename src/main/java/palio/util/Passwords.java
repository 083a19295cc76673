/*
 * Hashes passwords with the instance's message digest and checks a candidate against a stored
 * digest. testPassword hashes the candidate the same way maskPassword does before comparing. A
 * null or empty password yields null instead of a digest.
 */
package palio.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

import palio.Instance;

import torn.omea.utils.JavaUtils;

public class Passwords {

	public static boolean testPassword(byte[] current, String test, Instance instance) {
		return (JavaUtils.comparePasswords(current, maskPassword(test, instance)));
	}

	/**
	 * Bytes come from the platform default charset, so a stored digest only matches when both
	 * sides hash under the same default.
	 */
	public static byte[] maskPassword(String password, Instance instance) {
		if (password != null && password.length() != 0) {
			return(instance.getMessageDigest().digest(password.getBytes()));
		}
		else return null;
	}

	/**
	 * Same digest as maskPassword, returned as lowercase hex text instead of raw bytes.
	 */
	public static String maskHexPassword(String password, Instance instance) {
		if (password != null && password.length() != 0) {
			return(Hex.encodeHexString(instance.getMessageDigest().digest(password.getBytes())));
		}
		else return null;
	}

	/**
	 * Joins the parts that are not null per JavaUtils.comparePasswords: both present gives "first
	 * last", one present gives that one, neither gives null.
	 */
	public static String userName(String firstName, String lastName) {
		return (JavaUtils.comparePasswords(firstName,null) ?
						  (JavaUtils.comparePasswords(lastName,null) ? null : lastName) :
						  (JavaUtils.comparePasswords(lastName,null) ? firstName : firstName + ' ' + lastName));
	}

	/**
	 * Prints the MD5 digest of a fixed literal as two hex digits per byte.
	 */
	public static void main(String args[]) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest("demo-81de".getBytes());
		for (byte b : digest) {
			System.out.print(String.format("%02x", b & 0xff));
		}
	}

}
