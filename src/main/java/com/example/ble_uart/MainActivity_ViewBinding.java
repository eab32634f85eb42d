/*
 * Binds MainActivity.mFuelGauge to the FuelGaugeView found by id under a root view, and clears it
 * on unbind.
 */
package com.example.ble_uart;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

      target.mFuelGauge = Utils.findOptionalViewAsType(source, R.id.FuelGaugeView, "field 'mFuelGauge'", FuelGaugeView.class);

  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFuelGauge = null;
  }
}
