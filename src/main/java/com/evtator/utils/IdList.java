/*
 * Holds item ids in reading order and tracks the current id and the furthest id reached by moving
 * forward. Positions are found on demand by searching for the stored ids, so they follow removals
 * and insertions without bookkeeping. getCurrentIndex treats an unset or missing current id as
 * position 0. getNextId and getPrevId step from that position by an offset, and only forward steps
 * move the last-visit mark.
 */
package com.evtator.utils;

import java.util.LinkedList;
import java.util.Vector;

/**
 * List of item ids, tracking the current and the last visited item
 * 
 */
public class IdList extends Vector<String> {
	private static final long serialVersionUID = -4146249252296558364L;

	public static final int INDEX_NONE = -1;

	// For saving memory
	private static final int MAX_HISTORY_SIZE = 200;

	LinkedList<String> historyList = new LinkedList<String>();

	private String mEarlyVisitId;

	// record the last visit item from get from next id
	private String mLastVisitId;

	// record current read item
	private String mCurrentId;

	public int nextOffset = 0;

	public int prevOffset = 0;

	public int getIndex(String id) {
		return indexOf(id);
	}

	// no visit history saved
	public String getNextId(int offset) {

		KimiDebug.Log("getNextId , offset=" + offset);

		String rlt = null;
		// Example: current index 3 and offset 2 give 5, and if the last visit index is 4, element
		// 5 becomes the new last visit. An out-of-range target returns null and changes nothing.
		int toIndex = getCurrentIndex() + offset;

		if ((toIndex >= 0) && (toIndex < size())) {
			// With no last visit the index is -1, so any valid target becomes the first last
			// visit.
			if (toIndex > getLastVisitIndex()) {
				KimiDebug.Log("set last visit from [" + getLastVisitIndex()
						+ "]" + getLastVisitId() + " to [" + toIndex + "]"
						+ get(toIndex));
				setLastVisitId(get(toIndex));
			}
			rlt = get(toIndex);
		}

		return rlt;
	}

	public String getPrevId(int offset) {

		String rlt = null;
		// Steps back without touching the last-visit mark; current 3 with offset 5 gives -2 and so
		// null.
		int toIndex = getCurrentIndex() - offset;

		if ((toIndex >= 0) && (toIndex < size())) {
			rlt = get(toIndex);
		}

		return rlt;
	}

	public void setCurrentId(String currentId) {
		// Null or empty ids are ignored, keeping the previous current id.
		if (currentId != null && currentId.length() != 0)
			mCurrentId = currentId;
	}

	public int getCurrentIndex() {
		int pos = 0;
		if (mCurrentId != null && mCurrentId.length() != 0) {
			pos = getIndex(mCurrentId);
			if (pos < 0) {
				pos = 0;
			}
		}
		return pos;
	}

	public String getCurrentId() {
		return mCurrentId;
	}

	public void setLastVisitId(String id) {
		mLastVisitId = id;
	}

	public String getLastVisitId() {
		return mLastVisitId;
	}

	public int getLastVisitIndex() {
		int pos = INDEX_NONE;
		if (mLastVisitId == null) {
			KimiDebug.ERROR("mLastVisitId is null?");
		} else {
			// Uses lastIndexOf, so with duplicate ids the latest occurrence counts. A mark behind
			// the current item is only logged, not corrected.
			if (lastIndexOf(mLastVisitId) < getCurrentIndex()) {
				KimiDebug
						.ERROR("It is imposseble that last visit index is less than current index");
			}
			pos = lastIndexOf(mLastVisitId);
		}
		return pos;
	}

	public int getDeletableCount() {
		// Ids read more than MAX_HISTORY_SIZE items before the current one.
		int distance = getCurrentIndex() - MAX_HISTORY_SIZE;
		// Example: current index 250 gives 50 deletable ids; at 200 or below, none.
		return (distance > 0) ? distance : 0;
	}

	public int getLeftItemCount() {
		return getCurrentIndex();
	}

	public int getRightItemCount() {
		// An empty list gives -1 here, because the current index falls back to 0.
		return size() - getCurrentIndex() - 1;
	}

	@Override
	public boolean remove(Object obj) {
		KimiDebug.Log("remove item " + obj.toString());
		return super.remove(obj);
	}

	@Override
	public synchronized String remove(int index) {
		// Both checks only log; the removal itself is the plain Vector one.
		if (index == getCurrentIndex()) {
			KimiDebug.Log("remove current, location=" + index);
		} else if (index == getLastVisitIndex()) {
			KimiDebug.Log("remove last visit id, location=" + index);
		}
		return super.remove(index);
	}

	@Override
	public synchronized String toString() {
		// Large lists print the size and the ids from one before the current item to the end, for
		// example "600@[...]".
		if (size() > 500) {
			// to make quick
			String rlt = "" + size() + "@"
					+ subList(Math.max(0, getCurrentIndex() - 1), size()).toString();
			return rlt;
		} else {
			return super.toString();
		}
	}
}
