/*
 * Adds a set of selected ids on top of FilterableAdapter. Selection is keyed by whatever long
 * values callers pass; this class does not check them against list positions. setSelection and
 * clearSelection redraw the whole list, while toggleSelection leaves refreshing to the caller.
 */
package com.galdetro.ffm.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Map;

import org.mozilla.javascript.NativeArray;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder, E extends Map>
    extends FilterableAdapter<VH, E> {

  private HashSet<Long> selectedItems = new HashSet<>();

  public SelectableAdapter(NativeArray mDataset) {
    super(mDataset);
  }

  public boolean isSelected(long position) {
    return selectedItems.contains(position);
  }

  /**
   * Returns the new state, true when the id was just added; toggling 5 twice returns true, then
   * false, and leaves it unselected.
   */
  public boolean toggleSelection(long position) {
    if (isSelected(position)) {
      selectedItems.remove(position);
      return false;
    } else {
      selectedItems.add(position);
      return true;
    }
  }

  /**
   * Duplicate ids collapse in the set, so getSelectedItemCount can be smaller than ids.length.
   */
  public void setSelection(long[] ids) {
    selectedItems.clear();
    for (long id : ids) selectedItems.add(id);
    notifyDataSetChanged();
  }

  public void clearSelection() {
    selectedItems.clear();
    notifyDataSetChanged();
  }

  public int getSelectedItemCount() {
    return selectedItems.size();
  }
}
