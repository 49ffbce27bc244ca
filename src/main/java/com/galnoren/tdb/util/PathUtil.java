/*
 * Builds directory paths under external storage and creates each directory the first time it is
 * asked for. getUserHeadPath goes through getRootPath, so the root exists before mkdir makes the
 * single "userhead" level under it.
 */
package com.galnoren.tdb.util;

import android.os.Environment;

import java.io.File;

public class PathUtil {

	/* 根目录 */
	public static String ROOT_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + SysConstant.DIR_ROOT + File.separator;

	/**
	 * 获取根目录
	 * 
	 * @return
	 */
	public static String getRootPath() {
		File rootPath = new File(ROOT_DIR);
		if (!rootPath.exists()) {
			rootPath.mkdir();
		}
		return ROOT_DIR;
	}
	
	public static String getUserHeadPath() {
		String userPhotoPath = getRootPath() + "userhead" + File.separator;
		File userHeadDir = new File(userPhotoPath);
		if (!userHeadDir.exists()) {
			userHeadDir.mkdir();
		}
		return userPhotoPath;
	}
	
}
