/*
 * Loads thumbnails for a scrolling list of media items on a background thread, and keeps bitmaps
 * in memory only for a window around the visible rows. The scroll listener records the visible
 * range under mSyncScrollState and starts a low-priority NewLoader if none is running. The loader
 * takes a snapshot of that range, loads the visible items, then loads one screen of margin above
 * and below in an order set by scroll direction, and posts adapter refreshes through the handler.
 * Loaded bitmaps are written as JPEG files to the thumbnails folder; once cached on disk and
 * outside the window, they are dropped from memory. init must run before scrolling starts, because
 * the loader uses the adapter, list and handler it stores.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import renvaren.android.viewer.ViewerMainActivity.GalleryFragment.MediaItem;
import renvaren.android.viewer.ViewerMainActivity.GalleryFragment.VideoArrayAdapter;

public class ThumbnailManager {

	/**
	 * Shared instance. getInstance creates it lazily; release closes it and clears it, so the next
	 * getInstance builds a fresh one.
	 */
	private static ThumbnailManager mVideoThumbnailManager;

	/**
	 * Guards mNewLoader, so that starting a loader and an idle loader clearing itself cannot
	 * interleave.
	 */
	private Object mSyncNewLoader = new Object();
	private NewLoader mNewLoader;
	/**
	 * Guards the scroll snapshot fields, which onScroll writes on the UI thread and the loader
	 * reads.
	 */
	Object mSyncScrollState = new Object();
	

	VideoArrayAdapter mAdapter;
	private List<MediaItem> mWorkingItemList;
	/**
	 * Indexes into mWorkingItemList whose thumbnail is held in memory. An index is added on each
	 * successful retrieve and removed when saveAndCleanThumbnail drops that bitmap.
	 */
	private List<Integer> mLoadedList = new ArrayList<Integer>();
	private Activity mActivity;
	private Handler mHandler;
	private int mMediaType;
	private boolean mUseCache;

	// scroll 관련 변수.
	int mScrollState;
	int mFirstVisible;
	int mVisibleItem;
	int mTotalItem;
	boolean mIsDownScroll;
	/**
	 * Set by onScroll and cleared when the loader takes its snapshot. The load loops check it and
	 * throw to abort the pass, so a new scroll position takes over from the old one.
	 */
	boolean mIsScrollUpdate;

	/**
	 * Last range seen by onScroll, used to skip repeated callbacks and to work out direction.
	 * These are reset to -1 when the loader ends, so the next onScroll always counts as a change.
	 */
	int mBeforeFirst;
	int mBeforeVisible;
	/**
	 * Bounds of the index window the loader keeps in memory, recomputed on each pass.
	 */
	private int mPrevFirst;
	private int mPrevLast;
	boolean mBeforeIsDownScroll;

	/**
	 * Margin on each side of the visible rows, measured in screens.
	 */
	private static int PRE_LOAD_SIZE = 1;


	public static ThumbnailManager getInstance() {
		if (mVideoThumbnailManager == null) {
			mVideoThumbnailManager = new ThumbnailManager();
		}
		return mVideoThumbnailManager;
	}

	public static void release() {
		if (mVideoThumbnailManager != null) {
			mVideoThumbnailManager.close();
			mVideoThumbnailManager = null;
		}
		System.gc();
	}

	/**
	 * Stores the collaborators and creates the thumbnail folder if it is missing, since
	 * savePublicMediaThumbnail writes there without checking.
	 */
	public void init(
			Activity activity,
			Handler handler,
			VideoArrayAdapter adapter,
			List<MediaItem> filteredMediaItemList,
			boolean useCache) {
		mActivity = activity;
		mHandler = handler;
		mAdapter = adapter;
		mWorkingItemList = filteredMediaItemList;
		mUseCache = useCache;
		mVisibleItem = 0;
		mFirstVisible = 0;
		
		File willBeFolder = new File(ViewerScreen.getThumbnailsFolderPath(activity));
		if(!willBeFolder.isDirectory())willBeFolder.mkdirs();
	}

	/**
	 * Signals the loader to stop, drops every loaded bitmap reference, then nulls both lists. Any
	 * exception during the walk ends it silently.
	 */
	private void close() { 
		synchronized (mSyncNewLoader) {
			if (mNewLoader != null) {
				mNewLoader.stopLoad();
				mNewLoader = null;
			}
		}
		try {
			for (int i = 0; i < mLoadedList.size(); i++) {
				Thread.yield();
				int index = mLoadedList.get(i);
				MediaItem item = mWorkingItemList.get(index);
				if (item.thumbnail != null) {
					@SuppressWarnings("unused")
					WeakReference<Bitmap> ref = new WeakReference<Bitmap>(item.thumbnail);
					item.thumbnail = null;
				}
			}
			mLoadedList.clear();
		} catch (Exception e) {

		}
		
		mLoadedList = null;
		mWorkingItemList = null;

	}

	public OnScrollListener getOnScrollListener() {
		OnScrollListener onScrollListener = new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;

				// 현재 화면이 멈춰 있으면 view 갱신..
				if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE)
					mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				boolean isDownScroll;

				// A change in the first row sets the direction. If only the visible count changes,
				// the previous direction is kept; for example, first going from 10 to 14 is down,
				// and first staying at 14 while the count goes from 6 to 7 stays down.
				if (mBeforeFirst != firstVisibleItem
						|| mBeforeVisible != visibleItemCount) {
					if (mBeforeFirst == firstVisibleItem)
						isDownScroll = mBeforeIsDownScroll;
					else
						isDownScroll = mBeforeFirst < firstVisibleItem;

					synchronized (mSyncScrollState) {
						mBeforeFirst = mFirstVisible = firstVisibleItem;
						mBeforeVisible = mVisibleItem = visibleItemCount;
						mTotalItem = totalItemCount;
						mBeforeIsDownScroll = mIsDownScroll = isDownScroll;

						mIsScrollUpdate = true;

					}

					requestLoad();
				}
			}
		};

		return onScrollListener;
	}

	/**
	 * Starts a loader only when none exists. A running loader picks up the new range from the
	 * shared fields on its next pass.
	 */
	final void requestLoad() {
		synchronized (mSyncNewLoader) {
			if (mNewLoader == null) {
				mNewLoader = new NewLoader();
				mNewLoader.setPriority(Thread.MIN_PRIORITY);
				mNewLoader.start();
			}
		}
	}

	/**
	 * With a loader already running, clears its remembered range and idle clock, so the next pass
	 * reloads the current window even if the range is unchanged.
	 */
	public void refresh(){

		synchronized (mSyncNewLoader) {
			if (mNewLoader == null) {
				mNewLoader = new NewLoader();
				mNewLoader.setPriority(Thread.MIN_PRIORITY);
				mNewLoader.start();

			}else{
				mNewLoader.refresh();
			}
		}
	}
	
	class ScrollInfo {

		public int firstVisible;
		public int visibleItem;
		public int totalItem;
		public boolean isDownScroll;

	}

	class NewLoader extends Thread {

		private boolean mStop;
		private long mWorkEndTime;
		/**
		 * Range of the last pass that finished without being aborted. It is set only after all
		 * loads complete, so an aborted pass is retried.
		 */
		private int mBeforeVisibleInLoader;
		private int mBeforeFirstInLoader;

		/**
		 * True when a retrieve in the current pass returned a bitmap; it drives the idle clock
		 * below.
		 */
		private boolean mIsWork;
		
		public void refresh(){
			mBeforeVisibleInLoader = 0;
			mBeforeFirstInLoader = 0;
			mWorkEndTime = 0;
		}
		

		public void run() {
			Thread.yield();

			while (!mStop) {
				Thread.yield();
				mIsWork = false;
				int localFirstVisible;
				int localVisibleItem;
				int localTotalItem;

				synchronized (mSyncScrollState) {
					localFirstVisible = mFirstVisible;
					localVisibleItem = mVisibleItem;
					localTotalItem = mTotalItem;
					mIsScrollUpdate = false;
				}

				if (mBeforeFirstInLoader != localFirstVisible
						|| mBeforeVisibleInLoader != localVisibleItem) {

					// Example with first=20, visible=8, total=100: mPrevFirst = max(20-8, 0) = 12,
					// and mPrevLast = min(27+8, 100) = 35. mPrevLast can equal total, so the down
					// loop also bounds itself by totalItem.
					mPrevFirst = 
							localFirstVisible <= 0 ? 0 : Math.max(localFirstVisible - (localVisibleItem * PRE_LOAD_SIZE), 0);
					mPrevLast = 
							localFirstVisible + localVisibleItem - 1 >= localTotalItem ? localTotalItem : Math.min(localFirstVisible + localVisibleItem - 1 + (localVisibleItem * PRE_LOAD_SIZE), localTotalItem);
					
		

					// loading action.
					try{
						// Visible rows load first. The side the list is moving toward loads next.
						loadVisibleItem(localFirstVisible, localVisibleItem);

						if (mIsDownScroll) {
							loadInvisibleItemDown(localFirstVisible, localVisibleItem, localTotalItem, mPrevLast);
							loadInvisibleItemUp(localFirstVisible, localVisibleItem, localTotalItem, mPrevFirst);
						} else {
							loadInvisibleItemUp(localFirstVisible, localVisibleItem, localTotalItem, mPrevFirst);
							loadInvisibleItemDown(localFirstVisible, localVisibleItem, localTotalItem, mPrevLast);
						}
						
						mBeforeFirstInLoader = localFirstVisible;
						mBeforeVisibleInLoader = localVisibleItem;
					}catch(Exception e){
						
					}
					// Runs even after an aborted pass, so bitmaps outside the new window are still
					// saved or dropped.
					saveAndCleanThumbnail(mPrevFirst, mPrevLast, false); // 공간을 넉넉히 확보하기 위해 읽혀진것들에 대해 지우는 부분
				}

				// Any successful retrieve resets the idle clock. After 3000 ms with no work the
				// thread stops itself and clears mNewLoader, so the next requestLoad starts a
				// fresh loader. A scroll since this pass's snapshot saw this loader still set,
				// so the loader goes on to load it instead of stopping.
				if (mIsWork) {
					mWorkEndTime = 0;
				} else {
					if (mWorkEndTime == 0)
						mWorkEndTime = System.currentTimeMillis();
					else {
						long delay = System.currentTimeMillis() - mWorkEndTime;
						if (delay > 3000) { // 일정시간동안 아무 작업이
							// 없다면 스스로 종료한다.
							synchronized (mSyncNewLoader) {
								synchronized (mSyncScrollState) {
									if (mIsScrollUpdate) continue;
									mBeforeFirst = mFirstVisible = mVisibleItem = mBeforeVisible = -1;
								}
								stopLoad();
								mNewLoader = null;
							}
							return;
						}
					}
				}
			}
			// Reached after stopLoad from outside, such as close; the reset lets the next onScroll
			// register a change.
			mBeforeFirst = mFirstVisible = mVisibleItem = mBeforeVisible = -1;
		}

		/**
		 * Index is recorded only when a bitmap came back, so a failed retrieve is tried again on a
		 * later pass.
		 */
		private void retrieveThumbnail(MediaItem media, int index) {
			media.thumbnail = getPublicMediaThumbnail(mActivity, mMediaType, media,  mUseCache, true);
			if (media.thumbnail != null) {
				mLoadedList.add(index);
				mIsWork = true;
			}
		}


		/**
		 * On a downward scroll, rows load bottom-up so rows entering at the bottom appear first.
		 * One refresh is posted if any load was not already covered by load's own refresh.
		 */
		private void loadVisibleItem(final int firstVisible, final int visibleItem) throws Exception {
			boolean isUpdate = false;
			if (mIsDownScroll) {
				for (int i = firstVisible + visibleItem - 1; i >= firstVisible; i--) {
					if(mIsScrollUpdate)
						throw new Exception();
					isUpdate |= load(i);
				}
			} else {
				for (int i = firstVisible; i < firstVisible + visibleItem; i++) {
					if(mIsScrollUpdate)
						throw new Exception();
					isUpdate |= load(i);
				}
			}

			if (isUpdate) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		/**
		 * Returns true whenever a retrieve was attempted, even if it gave null. When the index is
		 * a nonzero multiple of 7, it posts its own refresh and returns false; for example, index
		 * 14 refreshes at once and index 15 returns true.
		 */
		private boolean load(int index){

			MediaItem item = mWorkingItemList.get(index);
			boolean isUpdate = false;
			if (item.thumbnail == null) {
				retrieveThumbnail(item, index);
				isUpdate = true;
				// refresh the list every 7 loaded items
				if (index % 7 == 0) {
					if (index != 0) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
						isUpdate = false;
					}
				}
			}
			Thread.yield();
			return isUpdate;
		}



		/**
		 * Loads from the row after the screen through lastItem, stopping before totalItem. No
		 * refresh is posted here; these rows show on the next adapter refresh.
		 */
		private void loadInvisibleItemDown(final int firstVisible, final int visibleItem, final int totalItem, int lastItem) throws Exception {
			int loadIndex = firstVisible + visibleItem;

			if (loadIndex < totalItem) {
				for (int i = loadIndex; i <= lastItem && i < totalItem; i++) {
					if(mIsScrollUpdate)
						throw new Exception();

					MediaItem item = mWorkingItemList.get(i);
					if (item.thumbnail == null)
						retrieveThumbnail(item, i);

					Thread.yield();
				}
			}
		}

		/**
		 * Walks upward from the row just above the screen down to firstIndex, and only when that
		 * row's index is above 0.
		 */
		private void loadInvisibleItemUp(final int firstVisible, final int visibleItem, final int totalItem, int firstIndex) throws Exception {
			int loadIndex = firstVisible - 1;

			if (loadIndex > 0) {
				for (int i = loadIndex; i >=firstIndex ; i--) {
					if(mIsScrollUpdate)
						throw new Exception();
					
					MediaItem item = mWorkingItemList.get(i);
					if (item.thumbnail == null)
						retrieveThumbnail(item, i);

					Thread.yield();
				}
			}
		}

		/**
		 * Only sets a flag. run checks it at the top of its loop, so the current pass finishes
		 * first.
		 */
		public void stopLoad() {
			mStop = true;
		}
	}

	/**
	 * Writes every loaded bitmap not yet on disk. Then, for cached bitmaps whose index lies
	 * outside [first, last], it releases the bitmap (recycling it if release is set) and removes
	 * the index; i-- keeps the walk aligned after a removal. For example, with window 12..35, a
	 * cached index 40 is dropped and index 20 is kept. A bitmap whose save failed stays in memory.
	 * Any exception ends the walk silently.
	 */
	public void saveAndCleanThumbnail(int first, int last,boolean release) {
		try{
			for (int i = 0; i < mLoadedList.size(); i++) {
				Thread.yield();
				int index = mLoadedList.get(i);
				MediaItem item = mWorkingItemList.get(index);

				if (item.thumbnail != null && !item.thumbnailCache) {
					savePublicMediaThumbnail(item);
				}

				if (item.thumbnailCache && (index < first || index > last) && item.thumbnail != null){
					if(release)
						item.thumbnail.recycle();
					@SuppressWarnings("unused")
					WeakReference<Bitmap> ref = new WeakReference<Bitmap>(item.thumbnail);
					item.thumbnail = null;
					mLoadedList.remove(i--);
				}
			}
		}catch(Exception e)
		{
			
		}
		
	}




	/**
	 * The file name is built the same way as in getPublicThumbnailPath, so a later cached lookup
	 * finds it. thumbnailCache is set only after a complete write; I/O failures leave it false, so
	 * the save is retried on the next clean.
	 */
	private void savePublicMediaThumbnail(MediaItem item) {
		try {
			File thumbnailFile = new File(ViewerScreen.getThumbnailsFolderPath(mActivity), String.valueOf(item.path.hashCode()) + item.id);
			FileOutputStream outStr = new FileOutputStream(thumbnailFile.getPath());
			try {
				item.thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, outStr);
				outStr.flush();
			} finally {
				outStr.close();
			}
			item.thumbnailCache = true;
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
		}
	}

	
	/**
	 * Concatenates the path's hash and the id as decimal text; for example, hash -123 and id 45
	 * give "-12345".
	 */
	public String getPublicThumbnailPath(String path, long id)
	{
		return ViewerScreen.getThumbnailsFolderPath(mActivity)+"/"+ path.hashCode() + id ;
	}
	
	public String getPublicThumbnailPath(MediaItem item)
	{
		return getPublicThumbnailPath(item.path, item.id);	
	}

	/**
	 * With cache on, an existing file is decoded and marked cached; otherwise the system thumbnail
	 * is used and marked uncached so it gets saved later. With cache off, thumbnailCache is left
	 * untouched. Any Throwable, including OutOfMemoryError, gives null.
	 */
	public Bitmap getPublicMediaThumbnail(Activity activity, int mediaType, MediaItem item, boolean cache, boolean minThumbnailSize) {
		Bitmap bitmap = null;
		try {
			if (cache) {
				File file = new File(getPublicThumbnailPath(item));
				if (file.exists()) {
					item.thumbnailCache = true;
					bitmap =  BitmapFactory.decodeFile(file.getAbsolutePath());
				}else{
					item.thumbnailCache = false;
					bitmap =  getPublicMediaThumbnailUsingSystem(activity, mediaType, item.id, item.path, minThumbnailSize);

				}
			} else {
				bitmap =  getPublicMediaThumbnailUsingSystem(activity, mediaType, item.id, item.path, minThumbnailSize);
			}
		} catch (Throwable e) {
			return null;
		}

		return bitmap;
	}

	/**
	 * When minThumbnailSize is true, MediaStore is asked for MINI_KIND at inSampleSize 2, half of
	 * each side. Otherwise it is asked for MICRO_KIND with no options. If MediaStore has none, a
	 * frame is decoded from the file path at MINI_KIND.
	 */
	public static Bitmap getPublicMediaThumbnailUsingSystem(Activity activity, int mediaType, long dataLocation, String path, boolean minThumbnailSize) {
		
		BitmapFactory.Options opts = null;
		int minSize = MediaStore.Video.Thumbnails.MICRO_KIND;
		
		if (minThumbnailSize) {
			opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			minSize = MediaStore.Video.Thumbnails.MINI_KIND;
		}
		Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), dataLocation, minSize, opts);
		
		if (bitmap == null)
			bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
		return bitmap;
	}
}
