/*
 * Confirms a release by broadcasting "action_release_success" on create; toClick1 simply closes,
 * toClick2 opens MyMsgActivity and closes.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.nortavo.tdb.app.R;

public class MsgReleaseSuccessActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_release_success);
		
		Intent intent = new Intent("action_release_success");
		this.sendBroadcast(intent);
		
	}
	
	public void toClick1(View view){
		finish();
	}
	
	public void toClick2(View view){
		Intent intent = new Intent(this, MyMsgActivity.class);
		startActivity(intent);
		
		finish();
	}
	
}
