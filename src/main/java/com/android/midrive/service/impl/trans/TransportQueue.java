/*
 * Keeps an in-memory window of at most mMaxSize transfer rows, loaded through the listener's query
 * and handed out one at a time by peek. Refreshes run on the QueryHandler's looper. Requery
 * requests are throttled to one per second, while checkSize asks for an unthrottled refill once
 * the queue falls to half and more rows remain. After construction, mItems, mUsedItems and
 * mFilterRecorder change only while the mItems monitor is held.
 */
package com.android.midrive.service.impl.trans;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.util.MoreCloseables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 传输队列模型。
 */
public class TransportQueue implements ITranServDef, ITransDef {
	
	private static final int MSG_QUERY = 1000;
	/**
	 * Refill request raised by checkSize; unlike MSG_QUERY it skips the one-second throttle.
	 */
	private static final int MSG_INNER_REQUERY = 1001;
	
	/** 真实的任务队列 */
	private LinkedList<TransItem> mItems;
	/** 已使用的任务集 */
	private Map<Long, Integer> mUsedItems;
	
	/** 数量通知事件 */
	private final IQueueListener mListener;
	/** 最大容量 */
	private int mMaxSize;
	/** 查询标记 用于标识是否存在更多任务 */
	private boolean hasNextPage;
	/** 消息处理 */
	private Handler mHandler;
	
	/** 传输锁 */
	private ReentrantLock mLocker = new ReentrantLock();
	/** 同批过滤记录器 */
	private HashSet<Integer> mFilterRecorder = new HashSet<Integer>();
	
	/**
	 * 构造方法。
	 * 
	 * @param l     队列事件侦听器
	 * @param size  队列最大容量
	 */
	public TransportQueue(IQueueListener l, int size, Looper looper) {
		mListener = l;
		mMaxSize = size;
		mItems = new LinkedList<TransItem>();
		// Maps a thread id to the id of the item that thread last took with peek; rearrange skips
		// those ids.
		mUsedItems = new HashMap<Long, Integer>();
		mHandler = new QueryHandler(looper);
	}
	
	/**
	 * 数据请求。
	 */
	public void requery() {
		mHandler.sendEmptyMessage(MSG_QUERY);
	}
	
	/**
	 * 按顺序插入。
	 *
	 * @param item 传输记录
	 */
	public void addByOrder(TransItem item) {
		boolean result = false;
		synchronized (mItems) {
			int newOrder = item.getInt("_order");
			// Inserts before the first element whose _order is not smaller, so orders [1,3,5] with
			// a new 3 place it at index 1, ahead of the old 3.
			for (int i = 0; i < mItems.size(); i++) {
				TransItem elem = mItems.get(i);
				int order = elem.getInt("_order");
				if (newOrder <= order) {
					mItems.add(i, item);
					result = true;
					break;
				}
			}
			// With no slot found, the item is appended only when the whole table is loaded; with
			// more pages it belongs to rows not yet read, so it is left for a later query.
			if (!result && !hasNextPage) {
				mItems.add(item);
				result = true;
			}
		}
		if (result) {
			mListener.onSizeChanged(mItems.size());
		}
	}
	
	/**
	 * 移除已被使用的元素。
	 */
	public void removeUsed() {
		long threadId = Thread.currentThread().getId();
		synchronized (mItems) {
			// Called once the item from peek is done, so a later refresh may load that row again.
			mUsedItems.remove(threadId);
		}
	}
	
	/**
	 * 批量删除。
	 *
	 * @param ids 目标任务ID集合
	 */
	public void removeAll(Set<Integer> ids) {
		synchronized (mItems) {
			Iterator<TransItem> it = mItems.iterator();
			while (it.hasNext()) {
				TransItem item = it.next();
				if (ids.contains(item.getId())) {
					it.remove();
				}
			}
			checkSize();
			// Clears the records of the cancelled ids only; other threads' items stay in use.
			mUsedItems.values().removeAll(ids);
			mFilterRecorder.clear();
		}
	}
	
	/**
	 * 获取一个有效元素。<br/>
	 * 注意：该方法须在获取到锁后使用，元素处理完成后必须释放锁。
	 *
	 * @param state 将要设置的状态值
	 * @return 传输记录，可能为null
	 */
	public TransItem peek(int state) {
		TransItem item = null;
		try {
			// The lock is reentrant, so a caller already holding it from getLocker still holds it
			// after the finally below releases this inner hold.
			mLocker.lock();
			long threadId = Thread.currentThread().getId();
			
			synchronized (mItems) {
				item = mItems.poll();
				if (item != null) {
					if (!mFilterRecorder.contains(item.getId())) {
						mFilterRecorder.add(item.getId());
					} else {
						mFilterRecorder.clear();	// 同一任务再次取出时清空过滤记录
					}
					mUsedItems.put(threadId, item.getId());
				}
			}
			
			if (item != null) {
				checkSize();
			}
			
			// A state of -1 leaves the item's state untouched.
			if (item != null && state != -1) {
				item.setInt("state", state);
			}
		} finally {
			mLocker.unlock();
		}
		return item;
	}
	
	private class QueryHandler extends Handler {
		private static final long MIN_QUERY_DUR = 1000L;	// 最小查询间隔
		private long mLatestQuery = 0;	// 最近一次查询时间
		
		public QueryHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			long now = SystemClock.elapsedRealtime();
			switch (msg.what) {
			case MSG_QUERY:
				long dur = now - mLatestQuery;
				// Example: a last query at 10000 ms and now at 10400 give dur 400, so the request
				// is re-sent 600 ms later instead of running.
				if (dur > MIN_QUERY_DUR) {
					query(now);
				} else {
					sendEmptyMessageDelayed(MSG_QUERY, MIN_QUERY_DUR - dur);
				}
				break;
			case MSG_INNER_REQUERY:
				query(now);
				break;
			default:
				break;
			}
		}
		
		/**
		 * 加载查询。
		 *
		 * @param now 当前时间
		 */
		private void query(long now) {
			mLatestQuery = now;
			removeMessages(MSG_QUERY);
			doRequery();
			// Refill requests posted by peek or removeAll while the query ran are dropped, since
			// the queue was just reloaded; pending throttled ones were dropped above.
			removeMessages(MSG_INNER_REQUERY);
		}
		
	}
	
	/**
	 * 数据查询&整理。
	 */
	private void doRequery() {
		Cursor c = null;
		try {
			boolean dirty = false;
			synchronized (mItems) {
				// Queried under the items lock, so an item handed on while the query runs is not
				// dropped by the rearrange of rows read before it.
				c = mListener.query(mMaxSize);
				dirty = rearrange(c);
			}
			if (dirty) {
				mListener.onSizeChanged(mItems.size());
			}
		} catch (Exception e) {
			Log.e("TransportQueue", "Transport item query error.", e);
		} finally {
			MoreCloseables.closeQuietly(null, c);
		}
	}
	
	/**
	 * 整理任务队列。
	 *
	 * @param c 未整理的查询结果
	 * @return 是否有脏数据
	 */
	private boolean rearrange(Cursor c) {
		int size = mItems.size();
		// A null cursor empties the queue and marks no further pages.
		if (c == null) {
			hasNextPage = false;
			mItems.clear();
		} else {
			int count = c.getCount();
			// Exactly mMaxSize rows means more may exist beyond this page.
			if (count > mMaxSize) {
				throw new IllegalArgumentException("query result size beyond maxSize:" + mMaxSize);
			} else if (count == mMaxSize) {
				hasNextPage = true;
			} else {
				hasNextPage = false;
			}
			
			int index = 0;
			int idxId = c.getColumnIndex("_id");
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int rowId = c.getInt(idxId);
				// Rows some thread is still processing are skipped, so they are not handed out
				// twice.
				if (!mUsedItems.containsValue(rowId)) {
					if (index < mItems.size()) {
						TransItem item = mItems.get(index);
						int itemId = item.getId();
						// Example: queue [A,B,C] with rows [A,D] keeps A, replaces B with D at
						// index 1, and the loop below then removes C, so the size goes from 3 to
						// 2.
						if (itemId != rowId) {
							item = new TransItem(c); //TODO 有必要重建么？
							mItems.set(index, item);
						}
					} else {
						mItems.add(new TransItem(c)); //TODO 有必要重建么？
					}
					index++;
				}
				c.moveToNext();
			}
			
			while (index < mItems.size()) {
				mItems.remove(index);
			}
		}
		// True only when the count changed; a same-size swap of contents returns false.
		return mItems.size() != size;
	}
	
	/**
	 * 数量检查。
	 */
	private void checkSize() {
		// With mMaxSize 20 a refill is requested at 10 items or fewer; integer division makes a
		// mMaxSize of 5 give 2.
		if (hasNextPage && mItems.size() <= mMaxSize / 2) {
			mHandler.sendEmptyMessage(MSG_INNER_REQUERY);
		}
	}
	
	/**
	 * 获取传输锁。
	 *
	 * @return 锁
	 */
	public synchronized ReentrantLock getLocker() {
		return mLocker;
	}
	
	/**
	 * 队列事件侦听器。
	 */
	public interface IQueueListener {
		
		/**
		 * 查询。
		 *
		 * @param maxSize 最大查询数量
		 * @return 查询结果
		 */
		Cursor query(int maxSize);
		
		/**
		 * 队列容量变化事件。  
		 *
		 * @param size 当前队列记录数量
		 */
		void onSizeChanged(int size);
		
	}
	
}
