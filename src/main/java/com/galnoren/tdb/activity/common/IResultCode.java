package com.galnoren.tdb.activity.common;

/**
 * Result codes shared by the screens.
 */
public interface IResultCode {
}
