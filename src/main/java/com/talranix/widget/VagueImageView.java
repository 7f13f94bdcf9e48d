package com.talranix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows a blurred (模糊) copy of the image it is given. The blur is made once when
 * an image or a radius is set, from a small copy of the image, and is then scaled up by the view.
 */
public class VagueImageView extends ImageView
{
	/** Radius used until setBlurRadius is called. */
	private static final float DEFAULT_RADIUS = 3f;
	/** The small copy's longer side, in pixels. */
	private static final int SMALL_SIDE = 80;

	/** 模糊半径; 0 until set (fields get no initial value here: the super constructor may set an image first) */
	private float blurRadius;
	/** The image as given, kept to blur it again with another radius. */
	private Drawable source;

	public VagueImageView(Context context)
	{
		super(context);
	}

	public VagueImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VagueImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setBlurRadius(float radius)
	{
		blurRadius = radius;
		// Until an image is set, only the radius is stored.
		if (source != null)
			super.setImageDrawable(blur(source));
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		// The unblurred image is kept, so a new radius blurs the original rather than blurring
		// twice.
		source = drawable;
		super.setImageDrawable(drawable == null ? null : blur(drawable));
	}

	@Override
	public void setImageResource(int resId)
	{
		// Routed through setImageDrawable so resource images are blurred too.
		setImageDrawable(ContextCompat.getDrawable(getContext(), resId));
	}

	/** Returns a blurred copy of the drawable; one without a size (a colour) is returned as it is. */
	private Drawable blur(Drawable drawable)
	{
		Bitmap bitmap;
		// Other drawables are drawn into a bitmap at their own size first.
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
		{
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
		{
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			drawable.draw(canvas);
		} else
		{
			return drawable;
		}
		// 800x600 gives scale 10 and an 80x60 copy. 100x50 gives scale 1 (100 / 80 = 1). Anything
		// under 80 also gives 1.
		int scale = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / SMALL_SIDE);
		int w = Math.max(1, bitmap.getWidth() / scale);
		int h = Math.max(1, bitmap.getHeight() / scale);
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		// Rounded and at least 1; 0 or below uses DEFAULT_RADIUS.
		int radius = Math.max(1, Math.round(blurRadius > 0 ? blurRadius : DEFAULT_RADIUS));
		int[] temp = new int[w * h];
		// Three box blurs in a row come close to a gaussian blur.
		for (int i = 0; i < 3; i++)
		{
			boxBlur(pixels, temp, w, h, radius, true);
			// Rows blur into temp, then columns blur back into pixels, so each round ends with the
			// result in pixels.
			boxBlur(temp, pixels, w, h, radius, false);
		}
		return new BitmapDrawable(getResources(), Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
	}

	/** One box blur pass along rows (horizontal) or columns, averaging each colour channel. */
	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal)
	{
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		for (int line = 0; line < lines; line++)
		{
			for (int i = 0; i < length; i++)
			{
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is cut at the edges and n counts only the pixels inside it. With
				// radius 3, pixel 0 averages 4 pixels.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++)
				{
					int c = horizontal ? in[line * w + k] : in[k * w + line];
					// An unsigned shift, so an alpha over 127 is not taken as negative.
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
					n++;
				}
				out[horizontal ? line * w + i : i * w + line] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
