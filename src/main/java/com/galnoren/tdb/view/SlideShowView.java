/*
 * Auto-rotating image banner. The constructor configures the shared ImageLoader and starts
 * GetListTask, which probes up to five fixed image URLs off the main thread and keeps those that
 * open. onPostExecute then builds one ImageView and one dot per URL and connects the ViewPager. A
 * background play thread advances currentItem every 4 seconds and posts to handler, which moves
 * the pager on the main thread; swipes feed currentItem back through MyPageChangeListener. The
 * thread is started in the constructor, stopped on window detach and started again on attach.
 */
package com.galnoren.tdb.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.galnoren.tdb.util.SysConstant;
import com.nortavo.tdb.app.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class SlideShowView extends FrameLayout {

	// 填充ViewPager的页面列表
	private List<ImageView> imageViewsList;
	// 填充ViewPager的标签列表
	private List<View> dotViewsList;
	/**
	 * Set only in initUI. The play loop posts to handler only once imageViewsList is non-empty,
	 * which also happens only in initUI, so handler always finds this set.
	 */
	private ViewPager viewPager;

	// 存放图片的地址
	private String[] imageUrls;

	// 当前轮播页 (volatile: the play loop and the page listener both set it)
	private volatile int currentItem = 0;

	private Context context;
	SlideShowTask slideShowTask;

	// 循环逻辑参数
	private static final int IMAGE_COUNT = 5;
	private static final int TIME_INTERVAL = 5;
	private static final boolean isAutoPlay = true;

	// 异步加载图片
	private ImageLoader imageLoader = ImageLoader.getInstance();

	// 使用线程池处理轮播任务
	private ScheduledExecutorService scheduledExecutorService;
	// The running play loop; null while the view is out of its window.
	private Thread playThread;

	/**
	 * Bound to the thread that built the view, so a page change requested by the play thread runs
	 * on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			viewPager.setCurrentItem(currentItem);
		}
	};

	/**
	 * 开始轮播图切换
	 */
	private void startPlay() {
		// Loops until stopPlay interrupts it. With an empty list, % 0 throws
		// ArithmeticException, which is swallowed, so nothing moves until images load.
		playThread = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						// Sleeps before advancing, so the first switch comes 4 seconds after
						// start.
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						return;
					}

					try {
						// Wraps to the first page after the last: with 3 images, item 2 becomes (2
						// + 1) % 3 = 0.
						currentItem = (currentItem + 1) % imageViewsList.size();
						handler.obtainMessage().sendToTarget();
					} catch (Exception e) {

					}
				}
			}
		};
		playThread.start();
	}

	/**
	 * 停止轮播图切换
	 */
	private void stopPlay() {
		// After the thread is cleared, onAttachedToWindow can create a fresh thread, since a
		// finished Thread cannot be started again.
		playThread.interrupt();
		playThread = null;
	}

	/** Plays again when the view comes back into a window. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The constructor has already started a thread, so the first attach finds playThread set
		// and does not start a second one.
		if (playThread == null) {
			startPlay();
		}
	}

	/** Stops the play loop when the view leaves its window, so it keeps no closed screen alive. */
	@Override
	protected void onDetachedFromWindow() {
		stopPlay();
		super.onDetachedFromWindow();
	}

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		// initImageLoader runs before the adapter's first displayImage call, and initData
		// allocates the lists before the play thread reads their size.
		initImageLoader(context);
		initData();
		startPlay();
	}

	private void initData() {
		imageViewsList = new ArrayList<ImageView>();
		dotViewsList = new ArrayList<View>();
		// 异步任务获取图片
		new GetListTask().execute("");
	}

	/**
	 * 初始化Views等UI
	 */
	private void initUI(final Context context) {
		if (imageUrls == null || imageUrls.length == 0) {
			// When no URL responded, nothing is inflated and this view keeps no children.
			return;
		}
		// attachToRoot is true, so the layout becomes a child of this FrameLayout, and the
		// findViewById calls below find dotLayout and viewPager on this view.
		LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);
		LinearLayout dotLayout = (LinearLayout) findViewById(R.id.dotLayout);
		dotLayout.removeAllViews();

		// 热点个数与图片特殊相等
		for (int i = 0; i < imageUrls.length; i++) {
			ImageView view = new ImageView(context);
			// The URL is kept in the tag; instantiateItem reads it back and loads the image only
			// when the page is created.
			view.setTag(imageUrls[i]);
			view.setBackgroundResource(R.drawable.appmain_subject_1);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			imageViewsList.add(view);

			ImageView dotView = new ImageView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 4 on each side puts adjacent dots 8 px apart.
			params.leftMargin = 4;
			params.rightMargin = 4;
			// Only the first dot starts focused, matching currentItem 0; onPageSelected moves the
			// focus after that.
			dotView.setBackgroundResource(i == 0 ? R.drawable.dot_focus : R.drawable.dot_blur);
			dotLayout.addView(dotView, params);
			dotViewsList.add(dotView);
		}

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setFocusable(true);

		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	/**
	 * 销毁ImageView资源，回收内存
	 */
	private void destoryBitmaps() {

		for (int i = 0; i < IMAGE_COUNT; i++) {
			ImageView imageView = imageViewsList.get(i);
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				// 解除drawable对view的引用
				drawable.setCallback(null);
			}
		}
	}

	/**
	 * 填充ViewPager的页面适配器
	 * 
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageViewsList.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView imageView = imageViewsList.get(position);
			// Concatenation turns the Object tag back into the URL string; the loader fetches and
			// caches the image asynchronously.
			imageLoader.displayImage(imageView.getTag() + "", imageView);

			((ViewPager) container).addView(imageViewsList.get(position));
			return imageViewsList.get(position);
		}

		@Override
		public int getCount() {
			return imageViewsList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// its key.
			return view == object;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved; pages are rebuilt from imageViewsList.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
	}

	/**
	 * ViewPager的监听器
	 * 当ViewPager中页面的状态发生改变时调用
	 * 
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Shadows the outer constant. It is false after a drag and true once the pager settles.
		 */
		boolean isAutoPlay = false;

		@Override
		public void onPageScrollStateChanged(int arg0) {
			switch (arg0) {
			case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
				isAutoPlay = false;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
				isAutoPlay = true;
				break;
			case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕
				// 当前为最后一张，此时从右向左滑，则切换到第一张
				if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !isAutoPlay) {
					viewPager.setCurrentItem(0);
				}
				// 当前为第一张，此时从左向右滑，则切换到最后一张
				else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
				}
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			// The play loop resumes from the page the user chose: a swipe to page 2 makes the next
			// tick go to page 3.
			currentItem = pos;
			for (int i = 0; i < dotViewsList.size(); i++) {
				if (i == pos) {
					dotViewsList.get(pos).setBackgroundResource(R.drawable.dot_focus);
				} else {
					dotViewsList.get(i).setBackgroundResource(R.drawable.dot_blur);
				}
			}
		}
	}

	/**
	 * 执行轮播图切换任务
	 * 
	 */
	private class SlideShowTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				currentItem = (currentItem + 1) % imageViewsList.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	/**
	 * 获取图片列表
	 * 
	 */
	class GetListTask extends AsyncTask<String, Integer, Boolean> {

		// 可变长的输入参数，与AsyncTask.exucute()对应
		@Override
		protected Boolean doInBackground(String... params) {
			// Each of the five URLs is kept only if opening its stream succeeds, and a failure
			// just skips that image. If only images 2 and 4 answer, imageUrls becomes those two
			// URLs in that order.
			try {
				// 从服务器获取可访问的图片
				List<String> list = new ArrayList<String>();

				try {
					URL url = new URL(SysConstant.SERVER_URL + "fileupload/lunhuan_1.jpg");
					URLConnection uc = url.openConnection();
					InputStream in = uc.getInputStream();
					list.add(SysConstant.SERVER_URL + "fileupload/lunhuan_1.jpg");
					in.close();
				} catch (Exception e) {
				}
				try {
					URL url = new URL(SysConstant.SERVER_URL + "fileupload/lunhuan_2.jpg");
					URLConnection uc = url.openConnection();
					InputStream in = uc.getInputStream();
					list.add(SysConstant.SERVER_URL + "fileupload/lunhuan_2.jpg");
					in.close();
				} catch (Exception e) {
				}
				try {
					URL url = new URL(SysConstant.SERVER_URL + "fileupload/lunhuan_3.jpg");
					URLConnection uc = url.openConnection();
					InputStream in = uc.getInputStream();
					list.add(SysConstant.SERVER_URL + "fileupload/lunhuan_3.jpg");
					in.close();
				} catch (Exception e) {
				}
				try {
					URL url = new URL(SysConstant.SERVER_URL + "fileupload/lunhuan_4.jpg");
					URLConnection uc = url.openConnection();
					InputStream in = uc.getInputStream();
					list.add(SysConstant.SERVER_URL + "fileupload/lunhuan_4.jpg");
					in.close();
				} catch (Exception e) {
				}
				try {
					URL url = new URL(SysConstant.SERVER_URL + "fileupload/lunhuan_5.jpg");
					URLConnection uc = url.openConnection();
					InputStream in = uc.getInputStream();
					list.add(SysConstant.SERVER_URL + "fileupload/lunhuan_5.jpg");
					in.close();
				} catch (Exception e) {
				}
				// Written on the background thread; onPostExecute, which AsyncTask runs on the
				// main thread after this returns, reads it through initUI.
				imageUrls = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					imageUrls[i] = list.get(i);
				}
				// Returns true even when no URL answered; initUI then returns early on the empty
				// array.
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// False comes only from an exception outside the per-URL try blocks.
			if (result) {
				initUI(context);
			}
		}
	}

	public static void initImageLoader(Context context) {
		// Configures the process-wide ImageLoader singleton. LIFO order loads the most recently
		// requested image first, such as the page just swiped to. Disc cache files are named by
		// the MD5 of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		ImageLoader.getInstance().init(config);
	}
}
