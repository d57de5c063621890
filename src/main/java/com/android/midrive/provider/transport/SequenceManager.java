/*
 * Assigns _order values for transfer rows, one counter per priority in PRIORITY_SET, each inside
 * its own band of a million values. Counters are loaded lazily on the first next() call from the
 * highest _order already stored for that priority through TransProvider, and then advanced only in
 * memory. getMin and getMax map any order value back to the bounds of the band that holds it.
 */
package com.android.midrive.provider.transport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.util.MoreCloseables;

import java.util.HashSet;
import java.util.Set;

public class SequenceManager implements ITransDef {
	/**
	 * 10^6 = 1,000,000; priority p owns the half-open band [p * 1,000,000, (p + 1) * 1,000,000).
	 */
	private static final int SEQ_INTERVAL = 10 * 10 * 10 * 10 * 10 * 10;
	private static final Set<Integer> PRIORITY_SET = new HashSet<Integer>();
	static {
		PRIORITY_SET.add(PRIORITY_HIGH);
		PRIORITY_SET.add(PRIORITY_NORMAL);
		PRIORITY_SET.add(PRIORITY_LOW);
	}
	private SparseIntArray mSequences;
	private ContentResolver mResolver;

	public SequenceManager(Context context) {
		mResolver = context.getContentResolver();
	}

	/**
	 * For a priority value of 1 with no stored rows the counter starts at 999,999, so the first
	 * call returns 1,000,000 and the next 1,000,001; PRIORITY_IMMEDIATELY bypasses the counters
	 * and always gets 0.
	 */
	public int next(int priority) {
		if (priority == PRIORITY_IMMEDIATELY) {
			return 0;
		}
		if (mSequences == null) {
			initSequence();
		}
		int max = mSequences.get(priority, -1);
		if (max == -1) {
			throw new IllegalArgumentException("unKnow priority:" + priority);
		}
		mSequences.put(priority, ++max);
		return max;
	}

	/**
	 * Returns the exclusive upper bound of val's band, e.g. 2,000,000 for 1,000,042 when 1 is a
	 * priority, or -1 when val lies in no band; getMin gives the lower bound the same way.
	 */
	public int getMax(int val) {
		for (int priority : PRIORITY_SET) {
			int min = priority * SEQ_INTERVAL;
			int max = (priority + 1) * SEQ_INTERVAL;
			if (val >= min && val < max) {
				return max;
			}
		}
		return -1;
	}

	public int getMin(int val) {
		for (int priority : PRIORITY_SET) {
			int min = priority * SEQ_INTERVAL;
			int max = (priority + 1) * SEQ_INTERVAL;
			if (val >= min && val < max) {
				return min;
			}
		}
		return -1;
	}

	private void initSequence() {
		if (mSequences == null) {
			mSequences = new SparseIntArray();
			for (int pri : PRIORITY_SET) {
				int max = queryMaxOrder(pri);
				if (max <= 0) {
					max = (pri * SEQ_INTERVAL) - 1;
				}
				mSequences.append(pri, max);
			}
		}
	}

	private int queryMaxOrder(int pri) {
		String selection = "priority=?";
		final String aliasName = "max_order";
		String[] columns = { "max(_order) as " + aliasName };
		String[] selectionArgs = { String.valueOf(pri) };
		Cursor cursor = null;
		try {
			cursor = mResolver.query(TransProvider.getContentUri(), columns,
					selection, selectionArgs, null);
			// The max() aggregate yields one row even when nothing matches; its NULL reads as 0
			// through getInt, which initSequence treats as an empty band.
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(aliasName);
				return cursor.getInt(index);
			}
			return -1;
		} finally {
			MoreCloseables.closeQuietly(null, cursor);
		}
	}
}
