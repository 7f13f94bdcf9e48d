/*
 * A clear-text button tied to an EditText. Once setEditText binds a field, the button watches that
 * field's text: it starts an exit animation when the text becomes empty and an enter animation
 * when text appears. Clicking the button empties the field and moves focus back to it. destroy()
 * removes the watcher from the bound field.
 */
package com.talranix.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.talranix.class_listener.CleanAnimationListener;
import com.talranix.guojiajia.R;

public class CleanImageView extends ImageView implements TextWatcher, View.OnClickListener
{
	/**
	 * Set only by setEditText. The button does nothing on click while this is null.
	 */
	private EditText mEditText;

	public CleanImageView(Context context)
	{
		this(context, null);
	}

	public CleanImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CleanImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CleanImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init()
	{
		this.setOnClickListener(this);
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// A null or empty text counts as cleared. The exit animation starts only while the button
		// is VISIBLE, so empty callbacks on a hidden button do nothing.
		if (s == null || s.length() == 0)
		{
			if (this.getVisibility() == View.VISIBLE)
			{
				Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.my_scale_1_0_alpha_1_0);
				animation.setAnimationListener(new CleanAnimationListener(true, this));
				this.startAnimation(animation);
			}
		} else
		{
			// Only a GONE button is shown and animated in. An INVISIBLE button is left as it is by
			// both branches.
			if (this.getVisibility() == View.GONE)
			{
				this.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.my_scale_0_1_alpha_0_1);
				animation.setAnimationListener(new CleanAnimationListener(false, this));
				this.startAnimation(animation);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (mEditText != null)
		{
			// Setting empty text makes the field call onTextChanged with an empty sequence, and
			// that starts the exit animation.
			mEditText.setText("");
			mEditText.requestFocus();
			mEditText.findFocus();
		}
	}

	/**
	 * The watcher is added on each call. The starting visibility comes straight from the field's
	 * current text, with no animation.
	 */
	public void setEditText(EditText text)
	{
		this.mEditText = text;
		if (this.mEditText != null)
		{
			this.mEditText.addTextChangedListener(this);
			if (this.mEditText.getText() != null && this.mEditText.getText().toString().length() != 0)
			{
				this.setVisibility(View.VISIBLE);
			} else
			{
				this.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only the watcher is removed. mEditText keeps its reference, so a later click still clears
	 * the field.
	 */
	public void destroy()
	{
		if (mEditText != null)
		{
			mEditText.removeTextChangedListener(this);
		}
	}
}
