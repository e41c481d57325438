/*
 * Shows a list of script-provided items as pages of a product dialog, choosing the page class from
 * each item's "title" value. getItemViewType turns the title into a view type, onCreateViewHolder
 * inflates the matching layout and page class, and onBindViewHolder passes the item to that page's
 * bind. Every page is built with the BaseDialog given to the constructor.
 */
package com.galdetro.ffm.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galdetro.ffm.R;
import com.galdetro.ffm.dialog.BaseDialog;
import com.galdetro.ffm.dialog.ChangePricePage;
import com.galdetro.ffm.dialog.DialogPage;
import com.galdetro.ffm.dialog.InfoPage;
import com.galdetro.ffm.dialog.SettingsPage;

import java.util.List;

import org.mozilla.javascript.NativeObject;

public class ProductStateAdapter extends RecyclerView.Adapter<DialogPage> {

  private List<NativeObject> dialogItems;
  private BaseDialog dialog;

  public ProductStateAdapter(List<NativeObject> dialogItems, BaseDialog dialog) {
    this.dialogItems = dialogItems;
    this.dialog = dialog;
  }

  @Override
  public DialogPage onCreateViewHolder(ViewGroup viewGroup, int type) {
    final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
    // Types 1 and 2 come from getItemViewType; any other value, including 0, falls through to the
    // info page.
    if (type == 1)
      return new ChangePricePage(dialog, inflater.inflate(R.layout.change_price, viewGroup, false));
    else if (type == 2)
      return new SettingsPage(dialog, inflater.inflate(R.layout.product_settings, viewGroup, false));
    return new InfoPage(dialog, inflater.inflate(R.layout.product_info, viewGroup, false));
  }

  @Override
  public int getItemViewType(int position) {
    NativeObject currObject = dialogItems.get(position);
    // The title is compared with the integer resource id itself, not with resolved text, so an
    // item selects a page only when its title holds that id; for example, an item whose title is
    // the settings string id gives type 2.
    if(currObject.get("title", currObject).equals(R.string.MTK_ChangePriceDialog_onCreateDialog_ChangePrice)){
      return 1;
    }else if(currObject.get("title", currObject).equals(R.string.MTK_Action_Settings)){
      return 2;
    }
    return 0;
  }

  @Override
  public void onBindViewHolder(DialogPage viewHolder, int i) {
    viewHolder.bind(dialogItems.get(i));
  }

  @Override
  public int getItemCount() {
    return dialogItems.size();
  }
}
