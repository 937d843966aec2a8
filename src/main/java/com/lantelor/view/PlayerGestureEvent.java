package com.lantelor.view;
import android.view.GestureDetector;
import android.view.View;
import com.lantelor.VideoActivity;
public abstract class PlayerGestureEvent implements View.OnClickListener, GestureDetector.OnGestureListener {
	// TEMPORARY SKELETON
	public PlayerGestureEvent(VideoActivity a) {}
}
