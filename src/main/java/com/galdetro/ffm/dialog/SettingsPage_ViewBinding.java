/*
 * Binds the page's history list to the view with id historyList, throwing if it is missing; unbind
 * clears it and throws when called twice.
 */
package com.galdetro.ffm.dialog;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;

public class SettingsPage_ViewBinding implements Unbinder {
  private SettingsPage target;

  public SettingsPage_ViewBinding(SettingsPage target, View source) {
    this.target = target;

    target.historyList = Utils.findRequiredViewAsType(source, R.id.historyList, "field 'historyList'", ListView.class);
  }

  @Override
  public void unbind() {
    SettingsPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.historyList = null;
  }
}
