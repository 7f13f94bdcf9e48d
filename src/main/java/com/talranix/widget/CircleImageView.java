/*
 * Draws the image as a circle filled by a BitmapShader, with an optional stroked ring, both
 * centred in the view. Each new drawable is turned into mBitmap, and every image or size change
 * runs setup, which recomputes the radii and the shader matrix. onDraw only draws the two circles
 * from that state. A drawable that is not a BitmapDrawable is first drawn into a bitmap of its own
 * size.
 */
package com.talranix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talranix.guojiajia.R;

/**
 * ImageView that shows its image cropped to a circle (centre crop), with an optional ring of
 * app:border_width / app:border_color around it.
 */
public class CircleImageView extends ImageView
{
	private final RectF mDrawableRect = new RectF();
	private final RectF mBorderRect = new RectF();
	private final Matrix mShaderMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint();
	private final Paint mBorderPaint = new Paint();

	/** 边框颜色、宽度 */
	private int mBorderColor = Color.BLACK;
	private int mBorderWidth = 0;

	private Bitmap mBitmap;
	private float mDrawableRadius;
	private float mBorderRadius;

	public CircleImageView(Context context)
	{
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The border width is read in px and defaults to 0, which draws no ring.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();
		setScaleType(ScaleType.CENTER_CROP);
		// The image set by the super constructor (android:src) came before the fields were ready.
		mBitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmap == null)
			return;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mDrawableRadius, mBitmapPaint);
		if (mBorderWidth > 0)
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mBorderRadius, mBorderPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// setup needs a real size, so before the first layout it only invalidates and returns.
		setup();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		mBitmap = getBitmapFromDrawable(drawable);
		setup();
	}

	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(resId);
		mBitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable)
	{
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// Colours and shapes have no size of their own: a 2 x 2 copy is enough for them.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 2;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 2;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** Builds the circle's shader, scaled and centred like CENTER_CROP, and the ring. */
	private void setup()
	{
		// Without a bitmap or a size there is nothing to scale to; onDraw then skips drawing while
		// mBitmap is null.
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0)
		{
			invalidate();
			return;
		}
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setShader(shader);

		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);

		mBorderRect.set(0, 0, getWidth(), getHeight());
		// The stroke is centred on its circle, so the radius is pulled in by half the width: a 100
		// x 80 view with border 4 gives min(38, 48) = 38.
		mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2f, (mBorderRect.width() - mBorderWidth) / 2f);
		// The image is inset by the full border on each side: 100 x 80 with border 4 gives 92 x
		// 72, so mDrawableRadius is 36.
		mDrawableRect.set(mBorderWidth, mBorderWidth, mBorderRect.width() - mBorderWidth, mBorderRect.height() - mBorderWidth);
		mDrawableRadius = Math.min(mDrawableRect.height() / 2f, mDrawableRect.width() / 2f);

		float scale;
		float dx = 0, dy = 0;
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		// Compares aspect ratios without dividing. A wider bitmap is scaled to the height and
		// centred across: 200 x 100 into 92 x 72 gives 14400 > 9200, so scale 0.72 and dx = (92 -
		// 144) / 2 = -26.
		if (bw * mDrawableRect.height() > mDrawableRect.width() * bh)
		{
			scale = mDrawableRect.height() / (float) bh;
			dx = (mDrawableRect.width() - bw * scale) * 0.5f;
		} else
		{
			scale = mDrawableRect.width() / (float) bw;
			dy = (mDrawableRect.height() - bh * scale) * 0.5f;
		}
		// The matrix is reset first, so repeated setup calls do not compound their scales.
		mShaderMatrix.set(null);
		mShaderMatrix.setScale(scale, scale);
		// The offsets are rounded to whole pixels, then shifted by the border so the image starts
		// inside the ring.
		mShaderMatrix.postTranslate((int) (dx + 0.5f) + mBorderWidth, (int) (dy + 0.5f) + mBorderWidth);
		shader.setLocalMatrix(mShaderMatrix);
		invalidate();
	}
}
