/*
 * An ImageView that sizes itself from its drawable's own proportions, taking width, height or both
 * as the basis chosen by a styled attribute. The constructor reads the basis bits, an optional
 * ancestor id and two ratios once, into final fields. onMeasure removes padding from the incoming
 * sizes and may cap that space by a fraction of the named ancestor's size. It then derives the
 * other dimension from the drawable's intrinsic size and passes the computed specs to ImageView.
 * With no drawable, a basis of 0, or an unusable intrinsic size, it measures as a plain ImageView.
 */
package com.TaldaBex.songs.masaoud;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean useWidth;
  private final boolean useHeight;
  private final int ratioViewId;
  /**
   * Each ratio is a fraction of the ancestor's width or height and defaults to 1.0. The ancestor
   * cap is applied only when an id is set and at least one ratio differs from 1.0.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = 
      context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // Which dimensions the size is based on (bit 1 = width, bit 2 = height)
    int basis = 
      typedArray.getInt(R.styleable.AspectRatioImageView_basis, 0);

    // The basis is a bit set: 1 means width, 2 means height and 3 means both. The default 0
    // leaves measuring to ImageView.
    useWidth  = (basis & 1) == 1;
    useHeight = (basis & 2) == 2;

    // NO_ID means no ancestor cap.
    ratioViewId = 
      typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);

    widthRatio  = 
      typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);

    heightRatio = 
      typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // All needed values are already copied into the final fields, so the TypedArray can be
    // returned here.
    typedArray.recycle();
  }

  @Override 
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int widthMode   = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode  = MeasureSpec.getMode(heightMeasureSpec);

    int widthSize   = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize  = MeasureSpec.getSize(heightMeasureSpec);

    // These can go negative when padding is larger than the spec size.
    double availableWidth   = widthSize  - (getPaddingLeft() + getPaddingRight());
    double availableHeight  = heightSize - (getPaddingTop()  + getPaddingBottom());

    // The walk stops at the nearest ancestor whose id matches, and only that ancestor's size is
    // used.
    if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent parent = getParent();

      // The window's root parent is no View, and ends the walk like the top of a detached tree.
      while (parent instanceof View) {
        View basisView = (View) parent;

        if (basisView.getId() == ratioViewId) {

          double maxWidth   = 0;
          double maxHeight  = 0;

          ViewGroup.LayoutParams params = basisView.getLayoutParams();

          if (params != null) {
            // A fixed positive layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
            // the ancestor's last measured size is used instead, which is 0 before its first
            // measure. Example: a 1000-wide ancestor with widthRatio 0.5 and 20 px of horizontal
            // padding gives maxWidth 480.
            maxWidth  = 
              ((params.width > 0) ? params.width : basisView.getMeasuredWidth()) * widthRatio;

            maxWidth -= (getPaddingLeft() + getPaddingRight());

            maxHeight = 
              ((params.height > 0) ? params.height : basisView.getMeasuredHeight()) * heightRatio;

            maxHeight -= (getPaddingTop() + getPaddingBottom());
          }

          // The cap only shrinks the space. A max of 0 or less, from missing layout params or a
          // zero measured size, leaves the space unchanged.
          if (maxWidth > 0 && availableWidth > maxWidth) {
            availableWidth = maxWidth;
          }

          if (maxHeight > 0 && availableHeight > maxHeight) {
            availableHeight = maxHeight;
          }

          break;

        } else {
          parent = basisView.getParent();
        }
      }
    }

    Drawable d = getDrawable();
    
    if (d != null) {
      
      if (useWidth && useHeight) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();

        if (w > 0 && h > 0) {
          // The smaller scale fits the drawable inside both bounds. Example: 300x300 available and
          // a 200x100 drawable give min(1.5, 3) = 1.5, so 300x150 plus padding. Adding 0.5 before
          // the int cast rounds positive sizes to the nearest pixel.
          double scale  = Math.min(Math.abs(availableWidth / w), 
                                   Math.abs(availableHeight / h));

          int width     = (int) ((w * scale) + 0.5) + (getPaddingLeft() + getPaddingRight());
          int height    = (int) ((h * scale) + 0.5) + (getPaddingTop() + getPaddingBottom());

          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (useWidth) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();

        if (w > 0) {

          // Height follows width, and the width spec passes through with the ancestor cap. 400
          // wide with a 200x100 drawable gives height 200 plus padding.
          int    height = (int) ((availableWidth * h / w) + 0.5) + (getPaddingTop() + getPaddingBottom());
          int    width  = (int) Math.round(availableWidth) + (getPaddingLeft() + getPaddingRight());

          super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

      } else if (useHeight) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();

        if (h > 0) {

          // Mirror of the width case: width follows height, and the height spec keeps its mode.
          // 200 high with a 200x100 drawable gives width 400 plus padding.
          int    width = (int) ((availableHeight * w / h) + 0.5) + (getPaddingLeft() + getPaddingRight());
          int    height = (int) Math.round(availableHeight) + (getPaddingTop() + getPaddingBottom());

          super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, heightMode));

        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
