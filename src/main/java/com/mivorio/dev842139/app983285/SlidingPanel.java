/*
 * A LinearLayout that fades out and then removes itself from layout. The constructor reads an
 * optional animationDuration attribute and loads the fade animation with that duration. It also
 * attaches hideListener, which sets the view to GONE once the fade ends. SavedState can carry a
 * visibility int through a Parcel.
 */
package com.mivorio.dev842139.app983285;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is used when the attribute is not set.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // The attribute value overrides whatever duration the fade resource itself defines, so a
        // value of 500 makes the fade last 500 ms.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(hideListener);
	}
	
	static class SavedState extends BaseSavedState
	{
		int visibility;

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{

			@Override
			public SavedState createFromParcel(Parcel source)
			{
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		/**
		 * Reads the parent state first and then the visibility int, matching the order in
		 * writeToParcel; if either side changes order, restored values come out wrong.
		 */
		private SavedState(Parcel in)
		{
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}
	}
	
	Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart(Animation animation)
		{
		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// Runs only after the fade completes, so the panel stays visible while fading and then
			// stops taking layout space.
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}
	};
}
