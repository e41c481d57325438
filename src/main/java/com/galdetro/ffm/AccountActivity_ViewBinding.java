/*
 * Injects AccountActivity's views. The constructors let the base binding bind its own views first,
 * then look up each required view by id in the given root, or in the window's decor view, and
 * assign it to the activity's field. unbind clears these fields and then delegates to the base.
 */
package com.galdetro.ffm;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import butterknife.internal.Utils;

import in.aabhasjindal.otptextview.OtpTextView;

public class AccountActivity_ViewBinding extends BaseActivity_ViewBinding {
	private AccountActivity target;

	public AccountActivity_ViewBinding(AccountActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	public AccountActivity_ViewBinding(AccountActivity target, View source) {
		super(target, source);
		this.target = target;

		target.code = Utils.findRequiredViewAsType(source, R.id.otp_view, "field 'code'", OtpTextView.class);
		target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
		target.error = Utils.findRequiredViewAsType(source, R.id.error, "field 'error'", TextView.class);
		target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
		target.locale = Utils.findRequiredViewAsType(source, R.id.locale, "field 'locale'", AppCompatSpinner.class);
	}

	@Override
	public void unbind() {
		AccountActivity target = this.target;
		// A second unbind throws instead of clearing the fields again.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.code = null;
		target.toolbar = null;
		target.error = null;
		target.message = null;
		target.locale = null;

		super.unbind();
	}
}
