/*
 * Binds one album's pictures into grid cells. Each cell loads its picture's file through an
 * AsyncLoader, and a picked picture gets its overlay and tick shown. The count and the items are
 * read from the album's own list, so changed picks show on the next redraw.
 */
package com.bramerel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bramerel.entities.PhotoAibum;
import com.bramerel.entities.PhotoItem;
import com.galnoren.tdb.util.AsyncLoader;
import com.nortavo.tdb.app.R;

/**
 * Grid cells of one album's pictures; a picked picture is dimmed and ticked.
 */
public class PhotoAdappter extends BaseAdapter {
	private Context context;
	private PhotoAibum aibum;
	private AsyncLoader loader;

	public PhotoAdappter(Context context, PhotoAibum aibum) {
		this.context = context;
		this.aibum = aibum;
		this.loader = new AsyncLoader(context, R.drawable.default_image);
	}

	@Override
	public int getCount() {
		return aibum.getBitList().size();
	}

	@Override
	public Object getItem(int position) {
		return aibum.getBitList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.public_photo_gridview_item, parent, false);
		}
		PhotoItem item = aibum.getBitList().get(position);
		loader.displayImage("file://" + item.getDir(), (ImageView) convertView.findViewById(R.id.photo_img_view));
		// Both states are set every time because a recycled convertView keeps the overlay and tick
		// of the cell it last showed.
		int picked = item.isSelect() ? View.VISIBLE : View.GONE;
		convertView.findViewById(R.id.photo_touming_layout).setVisibility(picked);
		convertView.findViewById(R.id.photo_select).setVisibility(picked);
		return convertView;
	}
}
