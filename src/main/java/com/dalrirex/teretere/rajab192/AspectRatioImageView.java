/*
 * Sizes an ImageView to its drawable's intrinsic proportions within the space it is offered. The
 * constructor copies the mode bits, anchor id and ratios from styled attributes into final fields.
 * onMeasure takes the content space from the incoming specs minus padding and may shrink it to a
 * scaled size of an ancestor with the anchor id. It then picks a branch from the mode bits and
 * passes exact specs to ImageView.onMeasure. With no drawable, no positive intrinsic size or no
 * mode bit set, the incoming specs pass through unchanged.
 */
package com.dalrirex.teretere.rajab192;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Measures such that the ImageView respects the aspect ratio of the image it
 * holds and fits into the supplied dimensions.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean useWidth;
  private final boolean useHeight;
  private final int anchorViewId;
  /**
   * If both ratios stay at their default of 1.0, the anchor constraint is skipped even when an
   * anchor id is set.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);    
  }
    
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    final TypedArray attributes = context.obtainStyledAttributes(
        attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    // Bit 0x01 of aspectMode turns on width-driven sizing and bit 0x02 turns on
    // height-driven sizing, so a value of 3 sets both.
    useWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01);
    useHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02);
    // When no anchor is set, View.NO_ID is stored, and the ancestor search below is skipped.
    anchorViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_referenceViewId, View.NO_ID);
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // Every value is copied out before the TypedArray is released, because it must not be read
    // after this call.
    attributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();
    // The desired sizes cover only the content area; padding is added back when the exact specs
    // are built.
    double desiredWidth = widthSize - hPadding;
    double desiredHeight = heightSize - vPadding;

    /*
     * Constrain the image size by the dimensions of the ancestor View that has
     * the given view ID, scaled by the configured ratios.
     */
    if (anchorViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // The loop breaks at the first match, so only the nearest ancestor with the anchor id is
      // used.
      ViewParent parent = this.getParent();
      while (parent != null) {
        if (((View) parent).getId() == anchorViewId) {
          ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
          if (layoutParams != null) {
            // A positive layout width is a fixed size; otherwise, for the negative MATCH_PARENT or
            // WRAP_CONTENT values, the measured width is used. For example, a width of 400 with
            // ratio 0.5 and padding 20 gives 180.
            double parentWidth = ((layoutParams.width > 0) ?
                layoutParams.width : ((View) parent).getMeasuredWidth()) * widthRatio
                - hPadding;
            double parentHeight = ((layoutParams.height > 0) ?
                layoutParams.height : ((View) parent).getMeasuredHeight()) * heightRatio
                - vPadding;
            // The anchor can only shrink the desired size, and a result of zero or less is
            // ignored.
            if (parentWidth > 0 && desiredWidth > parentWidth) {
              desiredWidth = parentWidth;
            }
            if (parentHeight > 0 && desiredHeight > parentHeight) {
              desiredHeight = parentHeight;
            }
          }
          break;
        }
        parent = parent.getParent();
      }
    }

    final Drawable drawable = getDrawable();
    if (drawable != null) {
      if (useWidth && useHeight) {
        double imageHeight = drawable.getIntrinsicHeight();
        double imageWidth = drawable.getIntrinsicWidth();
        if (imageWidth > 0 && imageHeight > 0) {
          double widthScale = desiredWidth / imageWidth;
          double heightScale = desiredHeight / imageHeight;
          // With both bits set, the smaller scale makes the whole image fit. For example, a
          // desired 300x300 with a 600x400 image gives scales 0.5 and 0.75, so 0.5 is used and the
          // content is 300x200, rounded by adding 0.5 before truncating.
          double ratio = Math.min(Math.abs(widthScale), Math.abs(heightScale));
          super.onMeasure(
              MeasureSpec.makeMeasureSpec((int) (imageWidth * ratio + 0.5) + hPadding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int) (imageHeight * ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (useWidth) {
          double imageWidth = drawable.getIntrinsicWidth();
          if (imageWidth > 0) {
              // Width mode keeps the incoming width spec and derives an exact height. For example,
              // a desired width of 200 with a 100x50 image gives 100 plus the vertical padding.
              heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 +
                      desiredWidth * drawable.getIntrinsicHeight() / imageWidth) + vPadding,
                      MeasureSpec.EXACTLY);
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          } else {
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
      } else if (useHeight) {
          double imageHeight = drawable.getIntrinsicHeight();
          if (imageHeight > 0) {
              // Height mode mirrors this: it keeps the height spec and derives an exact width from
              // desiredHeight and the image proportions.
              widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (0.5 +
                      desiredHeight * drawable.getIntrinsicWidth() / imageHeight) + hPadding,
                      MeasureSpec.EXACTLY);
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
