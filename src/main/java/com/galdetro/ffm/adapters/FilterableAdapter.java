/*
 * Base for RecyclerView adapters over map rows, holding a full list and a visible list that share
 * the same row objects. Subclasses rebuild the visible list from the full list in filter. Sorting
 * reorders the visible list by one field and direction. setDiff swaps in a new visible list and
 * reports only the changed positions through DiffUtil, which needs a subclass getItemId.
 */
package com.galdetro.ffm.adapters;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.val;

import org.apache.commons.lang3.NotImplementedException;
import org.mozilla.javascript.NativeObject;

public abstract class FilterableAdapter<T extends RecyclerView.ViewHolder, E extends Map> extends RecyclerView.Adapter<T> {
	/**
	 * Only the visible list changes when filtering; the full list stays as built by the
	 * constructor.
	 */
	protected final List<E> mDataset = new ArrayList<>();
	protected final List<E> mOriginalDataset = new ArrayList<>();

	protected String sortDataIndex;
	/**
	 * 1 means ascending, any other non-zero value descending, and 0 turns sorting off.
	 */
	protected int sortDirection;

	public List<E> getData() {
		return this.mDataset;
	}

	public List<E> getOriginalData() {
		return this.mOriginalDataset;
	}

	public FilterableAdapter() {
	}

	public FilterableAdapter(List<E> dataset) {
		this();
		for (E datum : dataset) {
			mDataset.add(datum);
			mOriginalDataset.add(datum);
		}
	}

	public abstract void filter(Map<String, Object> filters);

	/**
	 * The default throws, so setDiff works only in subclasses that override this.
	 */
	public long getItemId(List<E> dataset, int position) {
		throw new NotImplementedException();
	}

	/**
	 * A dotted index "a.b" reads b from the NativeObject stored under a, one level deep, so
	 * "Address.City" needs Address to hold a NativeObject; an index without a dot reads the row
	 * directly.
	 */
	public <T> T getValue(E item, String dataIndex) {
		Object res;
		int i = dataIndex.indexOf(".");
		if (i != -1) {
			val obj = (NativeObject)item.get(dataIndex.substring(0, i));
			res = obj.get(dataIndex.substring(i + 1));
		} else {
			res = item.get(dataIndex);
		}
		return res == null ? null : (T)res;
	}

	/**
	 * Reorders mDataset in place. Nulls go first when ascending and last when descending: values
	 * 3, null, 1 become null, 1, 3 ascending and 3, 1, null descending.
	 */
	public void sort(List<E> dataset) {
		if (this.sortDataIndex != null && this.sortDirection != 0) {
			Collections.sort(mDataset, (o1, o2) -> {
				val s1 = (Comparable<Object>) getValue(o1, this.sortDataIndex);
				val s2 = (Comparable<Object>) getValue(o2, this.sortDataIndex);
				if (s1 == null && s2 == null) {
					return 0;
				} else if (this.sortDirection == 1) {
					if (s1 == null) {
						return -1;
					}
					if (s2 == null) {
						return 1;
					}
					return s1.compareTo(s2);
				} else {
					if (s1 == null) {
						return 1;
					}
					if (s2 == null) {
						return -1;
					}
					return s2.compareTo(s1);
				}
			});
		}
	}

	public E getItem(int position) {
		return mDataset.get(position);
	}

	/**
	 * The diff runs before mDataset is replaced because the callback reads the old list from
	 * mDataset.
	 */
	public void setDiff(List<E> list) {
		val diffResult = DiffUtil.calculateDiff(new DiffUtilCallback(list));
		mDataset.clear();
		mDataset.addAll(list);
		diffResult.dispatchUpdatesTo(this);
	}


	/**
	 * Stores the field and direction so later filter calls keep this order.
	 */
	public void sort(String dataIndex, int direction) {
		this.sortDataIndex = dataIndex;
		this.sortDirection = direction;
		this.sort(mDataset);
		this.notifyDataSetChanged();
	}

	/**
	 * Compares the current visible list, as the old list, with the list passed in.
	 */
	public class DiffUtilCallback extends DiffUtil.Callback {
		private final List<E> newList;

		public DiffUtilCallback(List<E> newList) {
			this.newList = newList;
		}

		@Override
		public int getOldListSize() {
			return mDataset.size();
		}

		@Override
		public int getNewListSize() {
			return newList.size();
		}

		@Override
		public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
			return getItemId(mDataset, oldItemPosition) == getItemId(newList, newItemPosition);
		}

		@Override
		public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
			return Objects.equals(mDataset.get(oldItemPosition), newList.get(newItemPosition));
		}
	}
}
