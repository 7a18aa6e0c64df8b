/*
 * Connects HomePageFragment to its layout: the constructor finds each required view by id in
 * source, casts it into the matching field of target, and gives huankuan, approve_ok, me_woyjk and
 * renzhen a debouncing listener that forwards to onViewClicked. Those four views are also kept
 * here so that unbind can remove their listeners; unbind then nulls every field and can run only
 * once.
 */
package com.eltevan.haitao.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.eltevan.haitao.R;

public class HomePageFragment_ViewBinding<T extends HomePageFragment> implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as already released.
   */
  protected T target;

  private View huankuanView;

  private View approveOkView;

  private View meWoyjkView;

  private View renzhenView;

  @UiThread
  public HomePageFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.huankuan, "field 'huankuan' and method 'onViewClicked'");
    target.huankuan = Utils.castView(view, R.id.huankuan, "field 'huankuan'", LinearLayout.class);
    huankuanView = view;
    // DebouncingOnClickListener drops a repeat click that arrives before the previous one has been
    // reset, so a double tap does not open two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.approve_ok, "field 'approveOk' and method 'onViewClicked'");
    target.approveOk = Utils.castView(view, R.id.approve_ok, "field 'approveOk'", Button.class);
    approveOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // These views have no click handler, so only the field is set.
    target.undrawn = Utils.findRequiredViewAsType(source, R.id.undrawn, "field 'undrawn'", TextView.class);
    target.remainingUndrawn = Utils.findRequiredViewAsType(source, R.id.remaining_undrawn, "field 'remainingUndrawn'", TextView.class);
    view = Utils.findRequiredView(source, R.id.me_woyjk, "field 'meWoyjk' and method 'onViewClicked'");
    target.meWoyjk = Utils.castView(view, R.id.me_woyjk, "field 'meWoyjk'", Button.class);
    meWoyjkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.renzhen, "field 'renzhen' and method 'onViewClicked'");
    target.renzhen = Utils.castView(view, R.id.renzhen, "field 'renzhen'", LinearLayout.class);
    renzhenView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.approveRenz = Utils.findRequiredViewAsType(source, R.id.approve_renz, "field 'approveRenz'", TextView.class);
    target.approveLin = Utils.findRequiredViewAsType(source, R.id.approve_lin, "field 'approveLin'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call throws instead of touching views that are already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.huankuan = null;
    target.approveOk = null;
    target.undrawn = null;
    target.remainingUndrawn = null;
    target.meWoyjk = null;
    target.renzhen = null;
    target.approveRenz = null;
    target.approveLin = null;

    // Listeners are removed as well, so the views no longer hold a reference to the fragment.
    huankuanView.setOnClickListener(null);
    huankuanView = null;
    approveOkView.setOnClickListener(null);
    approveOkView = null;
    meWoyjkView.setOnClickListener(null);
    meWoyjkView = null;
    renzhenView.setOnClickListener(null);
    renzhenView = null;

    this.target = null;
  }
}
