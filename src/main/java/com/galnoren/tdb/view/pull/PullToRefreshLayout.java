/*
 * Keeps two offsets, pullDownY (zero or above) and pullUpY (zero or below), and onLayout shifts
 * the header, list and footer by their sum. dispatchTouchEvent grows an offset while a finger
 * drags. updatePullState switches to RELEASE_TO_REFRESH or RELEASE_TO_LOAD once the header or
 * footer is fully out, and lifting the finger then moves to REFRESHING or LOADING and calls the
 * listener. The back runnable eases the offsets toward the header height, minus the footer height,
 * or zero. The caller ends each refresh or load with refreshFinish or loadmoreFinish, which leads
 * through DONE back to INIT.
 */
package com.galnoren.tdb.view.pull;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.view.LoadingScrollView;
import com.nortavo.tdb.app.R;

/**
 * Parent of one CustListView: dragging the list down past the header's height and letting go
 * calls onRefresh, dragging it up at its end (when the list allows) calls onLoadMore. The header
 * (public_pull_refresh_head) and footer (public_pull_load_more) are added here.
 */
public class PullToRefreshLayout extends FrameLayout {
	/**
	 * Values of state; DONE has no case in changeState, so during DONE the views keep what
	 * refreshFinish or loadmoreFinish showed.
	 */
	public static final int INIT = 0;
	public static final int RELEASE_TO_REFRESH = 1;
	public static final int REFRESHING = 2;
	public static final int RELEASE_TO_LOAD = 3;
	public static final int LOADING = 4;
	public static final int DONE = 5;
	/**
	 * Arguments to refreshFinish and loadmoreFinish; they reuse the numbers 0 and 1 but are not
	 * state values.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private int state = INIT;
	private OnRefreshListener listener;
	/**
	 * pullDownY stays within 0 and the layout height and pullUpY within minus the height and 0;
	 * lastY is the last touch y, used for move deltas.
	 */
	private float pullDownY, pullUpY, lastY;
	/**
	 * True from ACTION_DOWN until UP or CANCEL; while it is set, back does nothing, so the finger
	 * alone moves the content.
	 */
	private boolean touching;
	private String footerText = "上拉加载更多";
	/**
	 * Set by notifyLoadComplete and cleared by setFooterDymicText; INIT hides the pull-up arrow
	 * while it is set.
	 */
	private boolean loadComplete;

	private CustListView content;
	private View headView, pullView, refreshingView, footView, pullUpView, loadingView;
	private ImageView stateImageView, loadStateImageView;
	private TextView stateTextView, loadStateTextView;
	private LoadingScrollView refreshingAnim, loadingAnim;
	private Animation reverseDown, reverseUp;
	private final Handler handler = new Handler();

	/** Moves the content back to where the state wants it, a little every 10 ms. */
	private final Runnable back = new Runnable() {
		@Override
		public void run() {
			// Stops without reposting; lifting the finger posts back again.
			if (touching) {
				return;
			}
			// Only REFRESHING keeps the header fully shown and only LOADING the footer; in every
			// other state both offsets go to zero.
			float downTarget = state == REFRESHING ? headView.getMeasuredHeight() : 0;
			float upTarget = state == LOADING ? -footView.getMeasuredHeight() : 0;
			pullDownY = approach(pullDownY, downTarget);
			pullUpY = approach(pullUpY, upTarget);
			requestLayout();
			// Reposts until both offsets reach their targets; DONE returns to INIT only once both
			// are zero.
			if (pullDownY != downTarget || pullUpY != upTarget) {
				handler.postDelayed(this, 10);
			} else if (state == DONE && pullDownY == 0 && pullUpY == 0) {
				changeState(INIT);
			}
		}
	};

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout's first child must be a CustListView; header and footer are added after it,
		// so it stays child 0.
		content = (CustListView) getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		headView = inflater.inflate(R.layout.public_pull_refresh_head, this, false);
		footView = inflater.inflate(R.layout.public_pull_load_more, this, false);
		addView(headView);
		addView(footView);
		pullView = headView.findViewById(R.id.pull_icon);
		refreshingView = headView.findViewById(R.id.refreshing_icon);
		stateImageView = (ImageView) headView.findViewById(R.id.state_iv);
		stateTextView = (TextView) headView.findViewById(R.id.state_tv);
		pullUpView = footView.findViewById(R.id.pullup_icon);
		loadingView = footView.findViewById(R.id.loading_icon);
		loadStateImageView = (ImageView) footView.findViewById(R.id.loadstate_iv);
		loadStateTextView = (TextView) footView.findViewById(R.id.loadstate_tv);
		// The context must be a BaseActivity, otherwise this cast throws.
		BaseActivity activity = (BaseActivity) getContext();
		refreshingAnim = new LoadingScrollView(activity, refreshingView);
		loadingAnim = new LoadingScrollView(activity, loadingView);
		reverseDown = AnimationUtils.loadAnimation(activity, R.anim.pull_reverse_anim);
		reverseUp = AnimationUtils.loadAnimation(activity, R.anim.pull_reverse_anim);
		// Sets the starting texts, icons and arrow visibility for header and footer.
		changeState(INIT);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			refreshingAnim.hideAndStop();
			refreshingView.setVisibility(View.GONE);
			stateImageView.setVisibility(View.GONE);
			pullView.clearAnimation();
			pullView.setVisibility(View.VISIBLE);
			stateTextView.setText("下拉刷新");
			loadingAnim.hideAndStop();
			loadingView.setVisibility(View.GONE);
			loadStateImageView.setVisibility(View.GONE);
			pullUpView.clearAnimation();
			// After notifyLoadComplete, INIT leaves the pull-up arrow hidden.
			pullUpView.setVisibility(loadComplete ? View.GONE : View.VISIBLE);
			loadStateTextView.setText(footerText);
			break;
		case RELEASE_TO_REFRESH:
			stateTextView.setText("释放立即刷新");
			// Flips the arrow with pull_reverse_anim; going back to INIT clears the animation.
			pullView.startAnimation(reverseDown);
			break;
		case REFRESHING:
			pullView.clearAnimation();
			pullView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshingAnim.showAndStart();
			stateTextView.setText("正在刷新...");
			break;
		case RELEASE_TO_LOAD:
			loadStateTextView.setText("释放立即加载");
			pullUpView.startAnimation(reverseUp);
			break;
		case LOADING:
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadingAnim.showAndStart();
			loadStateTextView.setText("正在加载...");
			break;
		}
	}

	/** Shows the refresh result (SUCCEED or FAIL) for a second, then slides the header away. */
	public void refreshFinish(int refreshResult) {
		// Leaves state at REFRESHING, so the header stays out until settle moves on.
		refreshingAnim.hideAndStop();
		refreshingView.setVisibility(View.GONE);
		stateImageView.setVisibility(View.VISIBLE);
		stateImageView.setImageResource(refreshResult == SUCCEED ? R.drawable.pull_refresh_succeed : R.drawable.pull_refresh_failed);
		stateTextView.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
		settle();
	}

	/** Shows the load-more result (SUCCEED or FAIL) for a second, then slides the footer away. */
	public void loadmoreFinish(int loadResult) {
		loadingAnim.hideAndStop();
		loadingView.setVisibility(View.GONE);
		loadStateImageView.setVisibility(View.VISIBLE);
		loadStateImageView.setImageResource(loadResult == SUCCEED ? R.drawable.pull_load_succeed : R.drawable.pull_load_failed);
		loadStateTextView.setText(loadResult == SUCCEED ? "加载成功" : "加载失败");
		settle();
	}

	/** The text the footer shows while nothing is loading, e.g. how many rows are left. */
	public void setFooterDymicText(String text) {
		footerText = text;
		// New footer text brings the arrow back; outside INIT it shows later, when
		// changeState(INIT) reads footerText.
		loadComplete = false;
		if (state == INIT) {
			loadStateTextView.setText(text);
			pullUpView.setVisibility(View.VISIBLE);
		}
	}

	/** Everything is loaded: the footer keeps its text and drops the pull-up arrow. */
	public void notifyLoadComplete() {
		loadComplete = true;
		pullUpView.setVisibility(View.GONE);
	}

	private void settle() {
		// If the header or footer is still out, the result stays visible for 1000 ms, then DONE
		// and back slide it away; with nothing out, INIT is set at once.
		if (pullDownY > 0 || pullUpY < 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					changeState(DONE);
					handler.post(back);
				}
			}, 1000);
		} else {
			changeState(INIT);
		}
	}

	private static float approach(float value, float target) {
		// The step is a quarter of the gap but at least 4 px, e.g. from 100 to 0: 75, 56.25, and
		// so on, until a gap of 4 or less snaps to the target; with 10 ms reposts the slide starts
		// fast and slows down.
		float step = Math.max(4, Math.abs(value - target) / 4);
		return Math.abs(value - target) <= step ? target : value + Math.signum(target - value) * step;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			lastY = ev.getY();
			// Cancels a running slide so the finger takes the content where it is.
			handler.removeCallbacks(back);
			break;
		case MotionEvent.ACTION_MOVE:
			// half the finger's way: the content feels held back
			float dy = (ev.getY() - lastY) / 2;
			lastY = ev.getY();
			// Pulling down goes on while the header is out; a new pull down starts only with no
			// pull up in progress, a downward move, no LOADING and the list at its top. Pulling up
			// is the mirror case and is blocked by REFRESHING; any other move breaks out and
			// leaves the event to the list.
			if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && state != LOADING && content.canPullDown())) {
				// A fast move cannot push the content past zero or the full layout height.
				pullDownY = Math.max(0, Math.min(getHeight(), pullDownY + dy));
			} else if (pullUpY < 0 || (dy < 0 && state != REFRESHING && content.canPullUp())) {
				pullUpY = Math.min(0, Math.max(-getHeight(), pullUpY + dy));
			} else {
				break;
			}
			// updatePullState reads the new offsets, so it must run after them.
			updatePullState();
			requestLayout();
			// while pulled the list neither scrolls nor takes the touch as a click
			ev.setAction(MotionEvent.ACTION_CANCEL);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			// Work starts only when the finger lifts past the threshold; an earlier release just
			// slides back in INIT.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (listener != null) {
					listener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				if (listener != null) {
					listener.onLoadMore(this);
				}
			}
			// Posted in every case, so the content eases to the header height, the footer height
			// or zero.
			handler.post(back);
			break;
		}
		// The list still gets the event, as CANCEL during a pull; returning true keeps the rest of
		// the gesture coming here.
		super.dispatchTouchEvent(ev);
		return true;
	}

	private void updatePullState() {
		int head = headView.getMeasuredHeight();
		int foot = footView.getMeasuredHeight();
		// First drops back to INIT when a DONE slide is interrupted or the pull shrank below the
		// threshold, so the checks below can enter a release state in the same move.
		if (state == DONE || (state == RELEASE_TO_REFRESH && pullDownY < head) || (state == RELEASE_TO_LOAD && -pullUpY < foot)) {
			changeState(INIT);
		}
		// The head > 0 guard keeps an unmeasured header, with height 0, from counting as fully
		// pulled.
		if (state == INIT && head > 0 && pullDownY >= head) {
			changeState(RELEASE_TO_REFRESH);
		} else if (state == INIT && foot > 0 && -pullUpY >= foot) {
			changeState(RELEASE_TO_LOAD);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = content.getMeasuredHeight();
		// E.g. pullDownY 120 with a 120 px header puts the header at 0 to 120 and the list below
		// it; the footer always follows the list's measured bottom.
		int offset = Math.round(pullDownY + pullUpY);
		headView.layout(0, offset - headView.getMeasuredHeight(), width, offset);
		content.layout(0, offset, width, offset + height);
		footView.layout(0, offset + height, width, offset + height + footView.getMeasuredHeight());
	}
}
