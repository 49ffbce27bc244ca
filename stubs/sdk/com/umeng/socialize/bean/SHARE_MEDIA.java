// Stand-in for the Umeng social SDK (com.umeng.socialize): not the real SDK, only the members this app calls.
package com.umeng.socialize.bean;

/** Social platforms. */
public enum SHARE_MEDIA {
	QQ
}
