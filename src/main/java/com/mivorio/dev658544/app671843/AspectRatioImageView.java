package com.mivorio.dev658544.app671843;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that adjusts its dimensions to fit within a container view on
 * one or both axes, keeping the aspect ratio of its drawable. Styled
 * attributes select which dimensions are adjusted, the id of the container
 * view and the ratios of the container's width and height that may be used.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * aspectFlags is a bit mask: bit 1 adjusts the width and bit 2 the height, so a value of 3
	 * adjusts both.
	 */
	private final boolean adjustWidth;

	private final boolean adjustHeight;

	private final int parentId;

	private final double widthRatio;

	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
		// -1 means no container id was given, which turns off the container search in onMeasure.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingVertical;

		// The container is only searched for when at least one ratio differs from exactly 1.0;
		// otherwise only the measure spec limits the size.
		if (parentId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) getParent();
			// Walks up the view tree and stops at the first ancestor with the configured id; if
			// none matches, the limits stay as the spec gave them.
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// The parent has not necessarily been measured yet,
						// so prefer its exact layout size when one is set
						double parentMaxWidth;
						if (lp.width > 0) {
							parentMaxWidth = lp.width;
						} else {
							parentMaxWidth = parent.getMeasuredWidth();
						}
						// Example: lp.width 400, widthRatio 0.5 and 20 px of horizontal padding
						// give a limit of 180.
						parentMaxWidth = parentMaxWidth * widthRatio
								- paddingHorizontal;

						double parentMaxHeight;
						if (lp.height > 0) {
							parentMaxHeight = lp.height;
						} else {
							parentMaxHeight = parent.getMeasuredHeight();
						}
						parentMaxHeight = parentMaxHeight * heightRatio
								- paddingVertical;

						// A limit of zero or less, such as from an unmeasured container, is
						// ignored and the spec size is kept.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0
								&& maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
					}

					break;
				}

				// The root's parent is the window's view root, not a view: the walk ends there.
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Only fit the smaller ratio: the image shrinks if
					// necessary but never expands to fill the container.
					double xRatio = Math.abs(maxWidth / intrinsicWidth);
					double yRatio = Math.abs(maxHeight / intrinsicHeight);
					double ratio = Math.min(xRatio, yRatio);
					// Example: a 400x200 drawable with limits 300x300 gives ratios 0.75 and 1.5,
					// so 0.75 is used and the view is 300x150 plus padding; adding 0.5 before the
					// cast rounds to the nearest pixel.
					super.onMeasure(MeasureSpec
							.makeMeasureSpec(
									(int) (intrinsicWidth * ratio
											+ 0.5) + paddingHorizontal,
									MeasureSpec.EXACTLY),
							MeasureSpec
									.makeMeasureSpec(
											(int) (intrinsicHeight * ratio
													+ 0.5)
													+ paddingVertical,
											MeasureSpec.EXACTLY));
				} else {
					// Either no intrinsic width/height or values of 0, so
					// fall back to default behavior
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// height follows the drawable's height to width ratio
					double intrinsicHeight = d.getIntrinsicHeight();
					// Only the height is forced; the width spec passes through. Example: maxWidth
					// 300 and a 200x100 drawable give a height of 150 plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec
									.makeMeasureSpec(
											(int) (maxWidth
													* intrinsicHeight
													/ intrinsicWidth
													+ 0.5)
													+ paddingVertical,
											MeasureSpec.EXACTLY));
				} else {
					// No intrinsic width, or it is 0, so fall back to default
					// behavior
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// width follows the drawable's width to height ratio
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirror of the width case: maxHeight 300 and a 200x100 drawable give a width
					// of 600 plus horizontal padding.
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											(int) (maxHeight
													* intrinsicWidth
													/ intrinsicHeight
													+ 0.5)
													+ paddingHorizontal,
											MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					// No intrinsic height, or it is 0, so fall back to default
					// behavior
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Neither height nor width are adjusted, so fall back to
				// default behavior
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// No drawable, so fall back to default behavior
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
