/*
 * Shows a product in a bottom-sheet dialog with tabbed pages. The script proxy supplies the
 * product model through getProductModel and the list of page descriptors through getProductDialog.
 * ProductStateAdapter turns the descriptors into ViewPager2 pages, and TabLayoutMediator names the
 * tabs from each descriptor's title. Switching pages resizes the sheet, and update asks the
 * adapter to redraw the pages.
 */
package com.galdetro.ffm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.galdetro.ffm.BaseActivity;
import com.galdetro.ffm.R;
import com.galdetro.ffm.adapters.ProductStateAdapter;
import com.galdetro.ffm.common.Utils;
import com.galdetro.ffm.proxy.BaseScriptProxy;

import java.util.List;

import org.mozilla.javascript.NativeObject;

public class ProductDialog extends BaseDialog
{
	@BindView(R.id.title)
	TextView title;

	@BindView(R.id.tab_layout)
	TabLayout tabLayout;

	@BindView(R.id.view_pager)
	ViewPager2 viewPager;

	public ProductDialog(BaseScriptProxy<?> scriptProxy, String productId)
	{
		setModel((NativeObject) scriptProxy.callFunction("getProductModel", productId));
	}

	public ProductDialog(NativeObject document)
	{
		setModel(document);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		getModel();

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// On phones the window also hides the status bar; tablets keep it.
		if (!Utils.isTablet(requireActivity()))
		{
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.info_dialog, container);

		ButterKnife.bind(this, view);

		return view;
	}

	/**
	 * Screen height in pixels minus the action bar height, used as the sheet's full height.
	 */
	private int getWindowHeight()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return (int)(metrics.heightPixels - getContext().getResources().getDimension(R.dimen.actionBarSize));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		List<NativeObject> dialogs = (List<NativeObject>)((BaseActivity)getActivity()).getScriptProxy().callFunction("getProductDialog", getModel());
		// Without page descriptors the dialog stays empty, with no title and no tabs.
		if (dialogs == null)
		{
			return;
		}

		title.setText(model.get("ProductName", model).toString());

		ProductStateAdapter productStateAdapter = new ProductStateAdapter(dialogs, this);
		viewPager.setAdapter(productStateAdapter);

		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position)
			{
				NativeObject dialog = dialogs.get(position);

				int height = getWindowHeight();

				FrameLayout bottomSheet = (FrameLayout)getDialog().findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
				// The peek height is half the usable height on every page.
				bottomSheetBehavior.setPeekHeight(height / 2);

				ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();

				// Titles of built-in pages are string resource ids. The change-price and settings
				// pages wrap their content and start collapsed, and every other page takes the
				// full height and opens expanded.
				if (!dialog.get("title", dialog).equals(R.string.MTK_ChangePriceDialog_onCreateDialog_ChangePrice) && !dialog.get("title", dialog).equals(R.string.MTK_Action_Settings))
				{
					if (params != null)
					{
						params.height = height;
					}
					bottomSheet.setLayoutParams(params);
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
				else
				{
					if (params != null)
					{
						params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
					bottomSheet.setLayoutParams(params);
					bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}
			}
		});

		new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
			NativeObject dialog = dialogs.get(position);

			Object title = dialog.get("title", dialog);
			// A numeric title is used as a string resource id; anything else is shown as text.
			if (title instanceof Number)
			{
				tab.setText(((Number)title).intValue());
			}
			else
			{
				tab.setText(title.toString());
			}
		}).attach();
	}

	@Override
	public void show(BaseActivity activity)
	{
		show(activity.getSupportFragmentManager(), "product");
	}

	/**
	 * Redraws every page, for example after the model changes; it does nothing while no adapter is
	 * set.
	 */
	public void update()
	{
		if (viewPager.getAdapter() != null)
		{
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}
}
