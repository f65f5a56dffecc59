/*
 * Sizes an ImageView so that it follows its drawable's aspect ratio, using XML attributes read
 * once in the constructor. onMeasure first takes the content space from the measure specs minus
 * padding. It may shrink that space to a fraction of a chosen ancestor. It then picks a mode: fit
 * both sides, derive height from width, or derive width from height. With no drawable, no fixed
 * side, or no intrinsic size, the default ImageView measuring runs instead.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fixWidth;
	private final boolean fixHeight;
	/**
	 * -1 is the getResourceId default and means no ancestor is looked up.
	 */
	private final int parentId;
	/**
	 * Both ratios default to 1.0, and the ancestor clamp runs only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFix is a flag set: bit 0x01 fixes width and bit 0x02 fixes height, so the value
		// 3 fixes both.
		fixWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFix, 0) & 0x01) == 0x01;
		fixHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFix, 0) & 0x02) == 0x02;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingHori = getPaddingLeft() + getPaddingRight();
		int paddingVert = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHori;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
		// Limit the available size to a fraction of the ancestor with the given id
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent view = getParent();
			// Climbs the parent chain until it finds a View with the id or reaches a parent that
			// is not a View, which ends the search with the limits unchanged.
			while (true) {
				View parent = view instanceof View ? (View) view : null;
				if (parent == null) {
					break;
				}
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width in pixels wins; MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the measured width from an earlier
						// pass.
						double parentWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
						double maxWidth2 = parentWidth * widthRatio - paddingHori;
						double maxHeight2 = layoutParams.height > 0 ? layoutParams.height * heightRatio - paddingVert :
								parent.getMeasuredHeight() * heightRatio - paddingVert;
						// The clamp can only shrink the space, and a non-positive result is
						// ignored; e.g. ancestor 1000 px, widthRatio 0.5 and padding 20 give 480,
						// so a spec of 700 becomes 480.
						if (maxWidth2 > 0 && maxWidth > maxWidth2) {
							maxWidth = maxWidth2;
						}
						if (maxHeight2 > 0 && maxHeight > maxHeight2) {
							maxHeight = maxHeight2;
						}
					}
					break;
				}
				view = parent.getParent();
			}
		}
		Drawable d = getDrawable();
		// Without a drawable, measure as usual.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		if (fixWidth && fixHeight) {
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();
			// When the drawable has no measurements, then return as it is.
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// The smaller scale makes both sides fit; e.g. a 200x100 drawable in 400x400 gives
			// scales 2 and 4, so it uses 2 and measures 400x200 plus padding.
			double finalScale = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
			// Adding .5 before the int cast rounds to the nearest pixel.
			int scaledWidth = (int) (finalScale * intrinsicWidth + .5) + paddingHori;
			int scaledHeight = (int) (finalScale * intrinsicHeight + .5) + paddingVert;
			super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
			return;
		}
		if (fixWidth) {
			double intrinsicWidth = d.getIntrinsicWidth();
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Width stays as the spec gives it; e.g. maxWidth 300 with a 200x100 drawable gives
			// height 150 plus vertical padding.
			int scaledHeight = (int) (maxWidth * d.getIntrinsicHeight() / intrinsicWidth + .5) + paddingVert;
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
		}
		else if (fixHeight) {
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Mirror of the width case: the height spec is kept and the width follows the
			// drawable's ratio.
			int scaledWidth = (int) (maxHeight * d.getIntrinsicWidth() / intrinsicHeight + .5) + paddingHori;
			super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		else {
			// Neither dimension is fixed: measure as usual.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
