/*
 * Butter Knife view binding for RecognitionViewHolder. The constructor looks up each required view
 * in source, assigns it to the holder's field and attaches a debouncing click listener, and unbind
 * reverses all of this. status_layout, make_photo and edit_photo route to makePhoto, make_report
 * and build_report route to makeReport, and action_delete routes to actionDelete. The base binding
 * is set up first and cleared last, and the stored view references exist so unbind can detach the
 * listeners.
 */
package com.galdetro.ffm.cards;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdetro.ffm.R;
import com.galdetro.ffm.widget.StatusIndicator;

public class RecognitionViewHolder_ViewBinding extends CardViewHolder_ViewBinding {
    /**
     * Set to null by unbind, so a second unbind throws IllegalStateException.
     */
    private RecognitionViewHolder target;

    /**
     * Clickable views kept only so unbind can remove their listeners.
     */
    private View statusLayoutView;
    private View makePhotoView;
    private View makeReportView;
    private View editPhotoView;
    private View buildReportView;
    private View actionDeleteView;

    public RecognitionViewHolder_ViewBinding(RecognitionViewHolder target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredViewAsType throws if the view is missing or of another type. The description
        // string names the field in that error.
        target.status = Utils.findRequiredViewAsType(source, R.id.status, "field 'status'", StatusIndicator.class);
        target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);

        // A single local is reused for each view that needs both a field and a click listener.
        View view;
        view = Utils.findRequiredView(source, R.id.status_layout, "field 'status_layout' and method 'makePhoto'");
        target.status_layout = Utils.castView(view, R.id.status_layout, "field 'status_layout'", LinearLayout.class);
        statusLayoutView = view;
        // Butter Knife's debouncing listener drops rapid repeat clicks. The holder methods also
        // apply their own preventDoubleClick check.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.makePhoto();
            }
        });

        // Second of three views that start makePhoto.
        view = Utils.findRequiredView(source, R.id.make_photo, "field 'make_photo' and method 'makePhoto'");
        target.make_photo = Utils.castView(view, R.id.make_photo, "field 'make_photo'", AppCompatButton.class);
        makePhotoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.makePhoto();
            }
        });

        // make_report and build_report both lead to makeReport.
        view = Utils.findRequiredView(source, R.id.make_report, "field 'make_report' and method 'makeReport'");
        target.make_report = Utils.castView(view, R.id.make_report, "field 'make_report'", AppCompatButton.class);
        makeReportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.makeReport();
            }
        });

        view = Utils.findRequiredView(source, R.id.edit_photo, "field 'edit_photo' and method 'makePhoto'");
        target.edit_photo = Utils.castView(view, R.id.edit_photo, "field 'edit_photo'", AppCompatButton.class);
        editPhotoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.makePhoto();
            }
        });

        view = Utils.findRequiredView(source, R.id.build_report, "field 'build_report' and method 'makeReport'");
        target.build_report = Utils.castView(view, R.id.build_report, "field 'build_report'", AppCompatButton.class);
        buildReportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.makeReport();
            }
        });

        // The delete button opens the confirmation dialog in actionDelete.
        view = Utils.findRequiredView(source, R.id.action_delete, "field 'action_delete' and method 'actionDelete'");
        target.action_delete = Utils.castView(view, R.id.action_delete, "field 'action_delete'", ImageButton.class);
        actionDeleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.actionDelete();
            }
        });

        // ProgressBar is bound last and gets no click listener.
        target.progress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progress'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        RecognitionViewHolder target = this.target;
        // Guards against a double unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Cleared before the fields, so the guard trips even if a later step fails.
        this.target = null;

        // Every bound field is nulled, so the holder no longer references its views.
        target.status = null;
        target.content = null;
        target.status_layout = null;
        target.make_photo = null;
        target.make_report = null;
        target.edit_photo = null;
        target.build_report = null;
        target.action_delete = null;
        target.progress = null;

        // Each listener is detached before its view reference is dropped.
        statusLayoutView.setOnClickListener(null);

        statusLayoutView = null;
        makePhotoView.setOnClickListener(null);

        makePhotoView = null;
        makeReportView.setOnClickListener(null);

        makeReportView = null;
        editPhotoView.setOnClickListener(null);

        editPhotoView = null;
        buildReportView.setOnClickListener(null);

        buildReportView = null;
        actionDeleteView.setOnClickListener(null);

        actionDeleteView = null;

        // Base bindings are released last, the reverse of the constructor order.
        super.unbind();
    }
}
