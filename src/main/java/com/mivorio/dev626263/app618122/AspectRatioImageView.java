/*
 * An ImageView that, while being measured, sizes itself from its drawable's intrinsic proportions.
 * The constructor reads flags that say whether width, height or both follow the drawable. It also
 * reads an optional ancestor id and two ratios. onMeasure starts from the incoming spec sizes
 * minus padding, and may shrink those limits to a fraction of the first ancestor carrying the
 * target id. It then turns one or both dimensions into EXACTLY specs worked out from the drawable
 * and passes them to ImageView's own measuring. With no flags, no drawable or a non-positive
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Fractions of the target ancestor's size used as upper limits. Both default to 1, and when
	 * both are 1 the ancestor search is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 (the default) means no ancestor limit is applied.
	 */
	private final int ratioTargetId;
	private final boolean matchWidth;
	private final boolean matchHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Flags: 1 = match width, 2 = match height.
        int aspectMatch = typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
        // For example, aspectMatch 3 sets both flags. The default 0 sets neither, so the view then
        // measures like a plain ImageView.
        matchWidth = (aspectMatch & 1) == 1;
        matchHeight = (aspectMatch & 2) == 2;

        ratioTargetId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        // All attributes are read into the final fields before the array is recycled.
        typedArray.recycle();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored: the spec size minus padding is the limit in every mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // A target id with ratios of exactly 1:1 changes nothing, because the ratios are the only
        // thing taken from the ancestor.
        if (ratioTargetId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
        	ViewParent parent = getParent();
        	View parentView;
        	
        	// Walks up the parents until the first one with the target id, or until the parent is
        	// not a view (null, or the window's root above the top view).
        	while ((parentView = parent instanceof View ? (View) parent : null) != null) {
        		if (parentView.getId() == ratioTargetId) {
                	ViewGroup.LayoutParams params = parentView.getLayoutParams();

                	if (params != null) {
                        double extentsWidth;
                        double extentsHeight;

                        // A positive value is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so those fall back to the ancestor's last measured size.
                        if (params.width > 0) {
                        	extentsWidth = params.width;
                        } else {
                        	extentsWidth = parentView.getMeasuredWidth();
                        }

                    	extentsWidth *= widthRatio;

                    	if (params.height > 0) {
                    		extentsHeight = params.height;
                        } else {
                            extentsHeight = parentView.getMeasuredHeight();
                        }

                        extentsHeight *= heightRatio;

                		// Example: an ancestor 400 wide with widthRatio 0.5 and 20 padding gives
                		// 180. The limit is only lowered, and only when the extent is positive.
                		extentsWidth -= paddingWidth;
                        extentsHeight -= paddingHeight;

                        if (extentsWidth > 0 && maxWidth > extentsWidth) {
                            maxWidth = extentsWidth;
                        }

                        if (extentsHeight > 0 && maxHeight > extentsHeight) {
                        	maxHeight = extentsHeight;
                        }
                	}

                	// Stops at the first ancestor with the id, even when it has no layout params.
                	break;
        		} else {
            		parent = parentView.getParent();
        		}
        	}
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
        	if (matchWidth && matchHeight) {
        		double drawableWidth = drawable.getIntrinsicWidth();
        		double drawableHeight = drawable.getIntrinsicHeight();
        		if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale keeps both sides inside the limits. Example: a 200x100
                    // drawable within 300x300 gives min(1.5, 3) = 1.5, so 300x150 before padding.
                    // Math.abs turns a negative limit into a positive one.
                    double scaleFactor = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));

                    // Add 0.5 so that this value is rounded to the nearest int when cast.
                    int width = (int) (drawableWidth * scaleFactor + 0.5) + paddingWidth;
                    int height = (int) (drawableHeight * scaleFactor + 0.5) + paddingHeight;

                    // EXACTLY forces ImageView to take exactly these sizes, padding included.
                    width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                    super.onMeasure(width, height);
        		} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (matchWidth) {
        		double drawableWidth = drawable.getIntrinsicWidth();
        		if (drawableWidth > 0) {
        			double drawableHeight = drawable.getIntrinsicHeight();

            		// Height follows width, and the width spec passes through unchanged. Example:
            		// maxWidth 300 with a 200x100 drawable gives 150, plus the vertical padding.
            		int height = (int) (0.5D + (maxWidth * drawableHeight / drawableWidth));

            		height += paddingHeight;
            		height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        			super.onMeasure(widthMeasureSpec, height);
        		} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (matchHeight) {
        		double drawableHeight = drawable.getIntrinsicHeight();
        		if (drawableHeight > 0) {
        			double drawableWidth = drawable.getIntrinsicWidth();

            		// Mirror of the width case. Example: maxHeight 100 with a 200x100 drawable
            		// gives a width of 200 plus the horizontal padding.
            		int width = (int) (0.5D + (maxHeight * drawableWidth / drawableHeight));

            		width += paddingWidth;
            		width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            		super.onMeasure(width, heightMeasureSpec);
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
