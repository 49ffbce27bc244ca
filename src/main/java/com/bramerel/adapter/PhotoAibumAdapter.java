/*
 * Lists albums as rows showing a cover picture, the album name and its picture count in brackets.
 * The cover comes from PhotoAibum.getCoverDir, which prefers the picture whose id matches the
 * album's cover id and falls back to the first picture.
 */
package com.bramerel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramerel.entities.PhotoAibum;
import com.galnoren.tdb.util.AsyncLoader;
import com.nortavo.tdb.app.R;

import java.util.List;

/**
 * Rows of albums: cover picture, name and number of pictures.
 */
public class PhotoAibumAdapter extends BaseAdapter {
	private List<PhotoAibum> aibumList;
	private Context context;
	private AsyncLoader loader;

	public PhotoAibumAdapter(List<PhotoAibum> list, Context context) {
		this.aibumList = list;
		this.context = context;
		this.loader = new AsyncLoader(context, R.drawable.default_image);
	}

	@Override
	public int getCount() {
		return aibumList.size();
	}

	@Override
	public Object getItem(int position) {
		return aibumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.public_photo_item, parent, false);
		}
		PhotoAibum aibum = aibumList.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.photoalbum_item_image);
		String cover = aibum.getCoverDir();
		// getCoverDir gives null for an album with no pictures. The default image is then set
		// directly, so a recycled row does not keep another album's cover.
		if (cover == null) {
			image.setImageResource(R.drawable.default_image);
		} else {
			loader.displayImage("file://" + cover, image);
		}
		((TextView) convertView.findViewById(R.id.photoalbum_item_name)).setText(aibum.getName());
		((TextView) convertView.findViewById(R.id.photoalbum_item_count)).setText("(" + aibum.getCount() + ")");
		return convertView;
	}
}
