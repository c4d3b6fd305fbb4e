/*
 * Sizes an image view to keep its drawable's aspect ratio along the axes chosen by the fit
 * attribute, and can cap the available space by a scaled ancestor. The constructor reads the
 * attributes once into final fields. onMeasure takes the content area from the measure specs,
 * shrinks it to the target ancestor's size times the ratios, then turns the drawable's intrinsic
 * proportions into EXACTLY specs for the base class.
 */
package com.dravonex.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitHeight;
	private final boolean fitWidth;
	private final double heightRatio;
	private final int targetViewId;
	private final double widthRatio;

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The fit attribute is a bit set: 1 sets fitWidth, 2 sets fitHeight, 3 sets both, and 0
		// leaves measuring to the base class.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// Without a target ancestor the cap below is skipped.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		final int totalHPadding = getPaddingLeft() + getPaddingRight();
		final int totalVPadding = getPaddingTop() + getPaddingBottom();
		// Padding is removed here and added back when the final specs are built.
		double measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec) - totalHPadding;
		double measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec) - totalVPadding;
		// With both ratios at 1.0 the ancestor search is skipped even when a target id is set.
		if (targetViewId != View.NO_ID && (widthRatio != 1.0D || heightRatio != 1.0D)) {
			// Limit the available size by the scaled size of the ancestor with the target id
			for (ViewParent p = getParent(); p instanceof View; p = ((View) p).getParent()) {
				if (((View) p).getId() != targetViewId)
					continue;
				final ViewGroup.LayoutParams lp = ((View) p).getLayoutParams();
				if (lp != null) {
					// A fixed layout size wins; non-positive values such as MATCH_PARENT fall back
					// to the ancestor's last measured size. E.g. a 400 px ancestor with widthRatio
					// 0.5 and 20 px of padding caps the width at 180.
					double lpWidth = lp.width > 0 ? lp.width : ((View) p).getMeasuredWidth();
					lpWidth = lpWidth * widthRatio - totalHPadding;
					double lpHeight = lp.height > 0 ? lp.height : ((View) p).getMeasuredHeight();
					lpHeight = lpHeight * heightRatio - totalVPadding;
					// Caps only shrink the area, and a non-positive cap leaves that axis
					// unchanged.
					if (lpWidth > 0.0D && measuredWidth > lpWidth)
						measuredWidth = lpWidth;
					if (lpHeight > 0.0D && measuredHeight > lpHeight)
						measuredHeight = lpHeight;
				}
				// Only the nearest ancestor with the id is used.
				break;
			}
		}
		final Drawable d = getDrawable();
		if (d != null)
			if (fitWidth && fitHeight) {
				final double dWidth = d.getIntrinsicWidth();
				final double dHeight = d.getIntrinsicHeight();
				// A drawable that reports no intrinsic size falls back to default measuring.
				if (dWidth <= 0.0D || dHeight <= 0.0D) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				final double zoomWidth = measuredWidth / dWidth;
				final double zoomHeight = measuredHeight / dHeight;
				// The smaller zoom fits both axes. With 300x200 available and a 100x50 drawable,
				// the zooms are 3 and 4, so zoom 3 gives a 300x150 content size; adding 0.5 before
				// the int cast rounds to nearest.
				final double zoom = Math.min(Math.abs(zoomWidth), Math.abs(zoomHeight));
				// EXACTLY forces the computed size.
				super.onMeasure(View.MeasureSpec.makeMeasureSpec(totalHPadding + (int) (0.5D + dWidth * zoom), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(totalVPadding + (int) (0.5D + dHeight * zoom), View.MeasureSpec.EXACTLY));
			} else if (fitWidth) {
				final double dWidth = d.getIntrinsicWidth();
				final double dHeight = d.getIntrinsicHeight();
				if (dWidth <= 0.0D) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// The width spec passes through and the height follows it: 300 px of width with a
				// 100x50 drawable gives 150 px plus vertical padding.
				super.onMeasure(widthMeasureSpec,
						View.MeasureSpec.makeMeasureSpec(totalVPadding + (int) (0.5D + measuredWidth * dHeight / dWidth), View.MeasureSpec.EXACTLY));
			} else if (fitHeight) {
				final double dWidth = d.getIntrinsicWidth();
				final double dHeight = d.getIntrinsicHeight();
				if (dHeight <= 0.0D) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Mirror of the width case, with the height spec passed through.
				super.onMeasure(
						View.MeasureSpec.makeMeasureSpec(totalHPadding + (int) (0.5D + measuredHeight * dWidth / dHeight), View.MeasureSpec.EXACTLY),
						heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
