// Stand-in for the Umeng social SDK (com.umeng.socialize): not the real SDK, only the members this app calls.
package com.umeng.socialize.exception;

/** Failure of a social platform call. */
public class SocializeException extends RuntimeException {
	public SocializeException(String message) {
		super(message);
	}
}
