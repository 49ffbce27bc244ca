/*
 * Lets the user pick photos from one album passed in the launching intent, shown newest first in a
 * grid. Each tap flips the select flag on the album's own PhotoItem objects and keeps selecteds
 * and chooseNum in step, so the adapter, built on the same album, repaints the marks after
 * notifyDataSetChanged. select then broadcasts the chosen paths and IDs and closes the screen.
 */
package com.bramerel;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.bramerel.adapter.PhotoAdappter;
import com.bramerel.entities.PhotoAibum;
import com.bramerel.entities.PhotoItem;
import com.nortavo.tdb.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoActivity extends BaseActivity {

	private GridView gv;
	private PhotoAibum aibum;
	private PhotoAdappter adapter;
	private Button btnOk;
	/**
	 * Photos picked on this screen; together with alreadyCount, the photos picked before, they
	 * count against selectedCount.
	 */
	private int chooseNum = 0;
	private int[] selected = null;
	/**
	 * Pick limit; a value of 1 switches taps to single-choice mode, where a new pick replaces the
	 * old one.
	 */
	int selectedCount = 1;
	int alreadyCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_photo_gridview);
		selected = getIntent().getIntArrayExtra("selected");
		selectedCount = getIntent().getIntExtra("selectedCount", 1);
		btnOk = (Button) this.findViewById(R.id.btnOk);
		alreadyCount=this.getIntent().getIntExtra("alreadyCount", 0);
		aibum = (PhotoAibum) (this.getIntent().getExtras().get("aibum"));
		TextView title = (TextView) this.findViewById(R.id.photo_title);
		title.setText("从   " + aibum.getName() + "   中选择");
		// 按添加时间倒序排列
		Collections.sort(aibum.getBitList(), new Comparator<PhotoItem>() {
			@Override
			public int compare(PhotoItem o1, PhotoItem o2) {
				// The arguments are swapped so the larger addTime comes first: times 200 and 100
				// sort as 200, 100.
				return Long.compare(o2.getAddTime(), o1.getAddTime());
			}
		});
		gv = (GridView) findViewById(R.id.photo_gridview);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Built after the sort, so a grid position p indexes the same sorted bitList that the
		// click handler reads.
		adapter = new PhotoAdappter(this, aibum);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);
		btnOk.setText(chooseNum > 0 ? "确定(" + chooseNum + ")" : "确定");
	}

	/**
	 * Picks in tap order; this order carries into the broadcast arrays.
	 */
	List<PhotoItem> selecteds = new ArrayList<PhotoItem>();

	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int p, long arg3) {
			if (selectedCount == 1) {
				if (aibum.getBitList().get(p).isSelect()) {// 已经被选择
					aibum.getBitList().get(p).setSelect(false);
					selecteds.remove(aibum.getBitList().get(p));
					chooseNum--;
				} else {// 未被选择
					// Clears every flag and the list, so at most one photo stays picked.
					aibum.setAllSelected(false);
					selecteds.clear();
					chooseNum = 0;
					aibum.getBitList().get(p).setSelect(true);
					selecteds.add(aibum.getBitList().get(p));
					chooseNum++;
				}
			} else {
				if (aibum.getBitList().get(p).isSelect()) {// 已经被选择
					aibum.getBitList().get(p).setSelect(false);
					selecteds.remove(aibum.getBitList().get(p));
					chooseNum--;
				} else {// 未被选择

					// Refuses a new pick at the limit: with selectedCount 3, alreadyCount 1 and
					// chooseNum 2, 2 + 1 >= 3 shows the tip and returns before the label or grid
					// is refreshed.
					if (chooseNum + alreadyCount >= selectedCount) {
						showTip("最多只能选择" + selectedCount + "张图片");
						return;
					}
					aibum.getBitList().get(p).setSelect(true);
					selecteds.add(aibum.getBitList().get(p));
					chooseNum++;
				}
			}
			btnOk.setText(chooseNum > 0 ? "确定(" + chooseNum + ")" : "确定");
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Copies each pick's path and photo ID into two arrays of equal length in the same index
	 * order, sends them under action image.selected, and finishes; with no picks both arrays are
	 * empty.
	 */
	public void select(View v) {
		String dirs[] = new String[selecteds.size()];
		int[] bits = new int[selecteds.size()];
		for (int i = 0; i < selecteds.size(); i++) {
			dirs[i] = selecteds.get(i).getDir();
			bits[i] = selecteds.get(i).getPhotoID();
		}
		Intent data = new Intent();
		data.setAction("image.selected");
		data.putExtra("images", dirs);
		data.putExtra("bitmaps", bits);
		sendBroadcast(data);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
