package com.bramerel.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An album of pictures: its name, how many it holds (as text), the MediaStore id of its cover
 * picture and the pictures themselves.
 */
public class PhotoAibum implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String count;
	private int bitmap;
	private List<PhotoItem> bitList = new ArrayList<PhotoItem>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public int getBitmap() {
		return bitmap;
	}

	public void setBitmap(int bitmap) {
		this.bitmap = bitmap;
	}

	public List<PhotoItem> getBitList() {
		return bitList;
	}

	/** The file path of the cover picture, or of the first one when the cover is not in the album. */
	public String getCoverDir() {
		for (PhotoItem item : bitList) {
			if (item.getPhotoID() == bitmap) {
				return item.getDir();
			}
		}
		return bitList.isEmpty() ? null : bitList.get(0).getDir();
	}

	public void setAllSelected(boolean select) {
		for (PhotoItem item : bitList) {
			item.setSelect(select);
		}
	}
}
