package com.bramerel.entities;

import java.io.Serializable;

/**
 * One picture of the device: its MediaStore id, when it was taken, its file path and whether the
 * user has picked it.
 */
public class PhotoItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int photoID;
	private long addTime;
	private String dir;
	private boolean select;

	public PhotoItem(int photoID, long addTime, String dir) {
		this.photoID = photoID;
		this.addTime = addTime;
		this.dir = dir;
	}

	public int getPhotoID() {
		return photoID;
	}

	public long getAddTime() {
		return addTime;
	}

	public String getDir() {
		return dir;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
