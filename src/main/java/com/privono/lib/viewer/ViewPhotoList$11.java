package com.privono.lib.viewer;

import android.view.View;
import android.view.animation.Animation;

final class ViewPhotoList$11
	  implements android.view.animation.Animation.AnimationListener 
	{ 
	final ViewPhotoList this$0;
	
	ViewPhotoList$11(ViewPhotoList viewphotolist) 
		{ this$0 = viewphotolist; }

	@Override
	public final void onAnimationEnd(Animation animation)
		{
		// Hides the image view only when an animation is still attached to it at the moment this
		// animation ends.
		if (this$0.imageView.getAnimation() != null)
			this$0.imageView.setVisibility(View.GONE);
		}
	 
	@Override
	public final void onAnimationRepeat(Animation animation) 
		{}

	@Override
	public final void onAnimationStart(Animation animation) 
		{}
	}
