/*
 * Fills the button's view fields from its inflated layout and clears them again. The constructor
 * looks up each child by id in source, with title and icon required and printbtn optional. Unbind
 * nulls all three fields and can succeed only once.
 */
package com.bravano.vvportal.viewer.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import cn.touchv.app.R;

import binding.ViewFinder;

public class GoodsResourceDetailButton_ViewBinding implements Unbinder {
  private GoodsResourceDetailButton target;

  public GoodsResourceDetailButton_ViewBinding(GoodsResourceDetailButton target, View source) {
    this.target = target;

    target.title = ViewFinder.findRequiredViewAsType(source, R.id.tv_goods_btn, "field 'title'", TextView.class);
    target.printbtn = ViewFinder.findOptionalViewAsType(source, R.id.iv_goods_print, "field 'printbtn'", TextView.class);
    target.icon = ViewFinder.findRequiredViewAsType(source, R.id.iv_goods_btn, "field 'icon'", ImageView.class);
  }

  @Override
  public void unbind() {
    GoodsResourceDetailButton target = this.target;
    // A second unbind call fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.printbtn = null;
    target.icon = null;
  }
}
