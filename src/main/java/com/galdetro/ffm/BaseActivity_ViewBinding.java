/*
 * Binds the optional pageProgress view found in the activity's window into the activity, and
 * unbind releases that reference.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

@SuppressWarnings("ConstantConditions")
public class BaseActivity_ViewBinding implements Unbinder
{
	private BaseActivity target;

	public BaseActivity_ViewBinding(BaseActivity target)
	{
		// Uses the decor view as the search root, so the whole window is searched.
		this(target, target.getWindow().getDecorView());
	}

	public BaseActivity_ViewBinding(BaseActivity target, View source)
	{
		this.target = target;

		// Optional lookup: a layout without this ID leaves the field null instead of throwing.
		target.pageProgress = Utils.findOptionalViewAsType(source, R.id.pageProgress, "field 'pageProgress'", ProgressBar.class);
	}

	@Override
	@CallSuper
	public void unbind()
	{
		BaseActivity target = this.target;
		if(target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.pageProgress = null;
	}
}
