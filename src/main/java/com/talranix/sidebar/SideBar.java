/*
 * Draws the 27 labels in equal slices of the view's height and highlights the one at index choose.
 * dispatchTouchEvent turns the finger's height into a slice index, stores it in choose and
 * redraws, so touch and drawing share that one field. Up or cancel clears choose and hides the
 * dialog.
 */
package com.talranix.sidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talranix.guojiajia.R;

/**
 * Letter index down the side of a list: A to Z, then "#". Touching or sliding over it reports the
 * letter under the finger (once per change) and shows it large in the dialog TextView.
 */
public class SideBar extends View
{
	/** 字母 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/** 选中的字母, -1 none */
	private int choose = -1;
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideBar(Context context)
	{
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * 显示选中字母的TextView
	 */
	public void setTextView(TextView mTextDialog)
	{
		this.mTextDialog = mTextDialog;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Each letter owns an equal slot; for a height of 540 that is 540 / 27 = 20 pixels.
		float singleHeight = height / (float) LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++)
		{
			paint.setColor(i == choose ? 0xff589b0e : 0xff666666);
			paint.setTypeface(i == choose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			paint.setAntiAlias(true);
			// The text size is the smaller of 70% of the slot and 60% of the width, so a letter
			// fits a narrow bar as well as a short one.
			paint.setTextSize(Math.min(singleHeight * 0.7f, width * 0.6f));
			float xPos = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// ascent() is negative, so subtracting half of ascent plus descent moves the baseline
			// down until the glyph is centred in its slot.
			float yPos = singleHeight * i + singleHeight / 2f - (paint.ascent() + paint.descent()) / 2f;
			canvas.drawText(LETTERS[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		final int action = event.getAction();
		final int oldChoose = choose;
		// The letter under the finger, from its share of the height.
		final int index = (int) (event.getY() / getHeight() * LETTERS.length);

		switch (action)
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			// Resetting choose makes the next touch report its letter again, even if it is the one
			// chosen last.
			choose = -1;
			invalidate();
			if (mTextDialog != null)
				mTextDialog.setVisibility(View.INVISIBLE);
			break;
		default:
			setBackgroundResource(R.drawable.sidebar_background);
			// Touching y 270 of 540 gives 13.5, cut to 13, "N". A finger below the bar gives 27 or
			// more and is dropped. A finger just above the top truncates to 0, so "A" is picked.
			if (oldChoose != index && index >= 0 && index < LETTERS.length)
			{
				if (onTouchingLetterChangedListener != null)
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				if (mTextDialog != null)
				{
					mTextDialog.setText(LETTERS[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = index;
				invalidate();
			}
			break;
		}
		// Consuming every event keeps moves and the final up coming to this view.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener)
	{
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * 触摸字母变化的回调
	 */
	public interface OnTouchingLetterChangedListener
	{
		void onTouchingLetterChanged(String s);
	}
}
