package com.galdetro.ffm;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

public class GoalActivity_ViewBinding extends BaseActivity_ViewBinding {
  private GoalActivity target;

  public GoalActivity_ViewBinding(GoalActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public GoalActivity_ViewBinding(GoalActivity target, View source) {
    super(target, source);

    this.target = target;

    target.goals = Utils.findRequiredViewAsType(source, R.id.goals, "field 'goals'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    GoalActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.goals = null;

    super.unbind();
  }
}
