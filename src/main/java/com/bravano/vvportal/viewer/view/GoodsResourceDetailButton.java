package com.bravano.vvportal.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import widget.TextViewHelper;

import cn.touchv.app.R;

public class GoodsResourceDetailButton extends RelativeLayout {

  @BindView(R.id.tv_goods_btn)
  TextView title;
  @BindView(R.id.iv_goods_print)
  TextView printbtn;
  @BindView(R.id.iv_goods_btn)
  ImageView icon;

  public GoodsResourceDetailButton(Context context) {
    super(context);
    inflateLayout(context);
  }

  public GoodsResourceDetailButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout(context);
  }

  public GoodsResourceDetailButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflateLayout(context);
  }

  /**
   * Every constructor calls this, which attaches the layout's children directly under this view
   * and binds them, so a button made in code has its fields too.
   */
  protected void inflateLayout(Context context) {
    View.inflate(context, R.layout.layout_goods_recources, this);
    ButterKnife.bind(this);
  }

  /**
   * Uses icon, which is set once binding has run.
   */
  public void setIcon(int resId) {
    icon.setImageResource(resId);
  }

  public void setText(String txt){
    TextViewHelper.setText(title,txt);
  }
}
