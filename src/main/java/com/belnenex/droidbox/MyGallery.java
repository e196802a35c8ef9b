/*
 * A Gallery whose selected child, when it is a ZoomImageView, can be pinch-zoomed and dragged,
 * while flings move one item through simulated D-pad keys. onTouch measures two-finger spans
 * against the span and scale captured at touch-down, onScroll pans the zoomed image until its edge
 * meets the gallery's edge and then lets the gallery scroll, and onTouchEvent recenters the image
 * on lift. Progress is posted as numbered empty messages to a GalleryHandler, and zoomView,
 * initialSpan and initialScale are shared between these callbacks.
 */
package com.belnenex.droidbox;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * A Gallery class with built in zoom features for the images
 * Supports dragging and pinch to zoom
 */
public class MyGallery extends Gallery implements View.OnTouchListener {
	
	/**
	 * Set true by onTouch and onScroll; nothing in this class sets either back to false.
	 */
	public	Boolean isPinching = false;
	public	Boolean isScrolling = false;
	
	ScaleListener scaleListener = null;
	ZoomImageView zoomView = null;
	/**
	 * Finger distance at the start of a pinch; 0 means the first two-finger move has not been
	 * measured yet.
	 */
	private float initialSpan;
	/**
	 * The image scale at the last ACTION_DOWN, multiplied by the span ratio during a pinch.
	 */
	private float initialScale;
	
	private Handler handler = new GalleryHandler(this);
	
	

	public ScaleListener getScaleOrTranslateListener() {
		return scaleListener;
	}

	public void setScaleOrTranslateListener(ScaleListener scaleOrTranslateListener) {
		this.scaleListener = scaleOrTranslateListener;
	}

	public MyGallery(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A swipe that is not to the right, equal x included, steps to the next item. Example:
		// e1.x 300 and e2.x 100 send DPAD_RIGHT. Returning false skips Gallery's own fling
		// handling.
		if ( !isMovingRight(e1,e2) )
			this.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		else
			this.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		handler.sendEmptyMessage(3);
		super.onLongPress(e);
	}

	private boolean isMovingRight(MotionEvent e1, MotionEvent e2) {
		return e2.getX()>e1.getX();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// When the image fits inside the gallery, the default scroll runs. Otherwise the image is
		// panned until its edge reaches the gallery's edge, and only then does the gallery scroll
		// to a neighbour.
		isScrolling = true;
		
		View currentView = getSelectedView();
		if ( currentView instanceof ZoomImageView ) {
			zoomView = (ZoomImageView) currentView;
			float[] f = new float[9];
			zoomView.getImageMatrix().getValues(f);
			// The displayed size is the image size times the current zoom scale.
			float imageWidth = zoomView.getScale() * zoomView.getImageWidth();
			float imageHeight = zoomView.getScale()* zoomView.getImageHeight();
			if((int)imageWidth<=this.getWidth()&&(int)imageHeight<=this.getHeight()){//图片在屏幕内，不处理这里的事件，目的在于影响onfling效果
				super.onScroll(e1, e2, distanceX, distanceY);
				return false;
			}
			// The right edge of the scaled image in view coordinates, from the matrix
			// x-translation plus the scaled width.
			float right = f[Matrix.MTRANS_X] + imageWidth;
			Rect bounds = new Rect();
			zoomView.getGlobalVisibleRect(bounds);
			
			if ( distanceX > 0 ) {	// left
				if ( bounds.left > 0 ) {	// first image
					super.onScroll(e1, e2, distanceX, distanceY);
				} else if ( right < this.getWidth() ) {
					super.onScroll(e1, e2, distanceX, distanceY);
				} else {
					zoomView.translate(-distanceX, -distanceY);
					handler.sendEmptyMessage(1);
				}
			} else if ( distanceX < 0 ) {	// right
				if ( bounds.right < this.getWidth() ) {	// last image
					super.onScroll(e1, e2, distanceX, distanceY);
				} else if ( f[Matrix.MTRANS_X] > 0 ) {
					super.onScroll(e1, e2, distanceX, distanceY);
				} else {
					zoomView.translate(-distanceX, -distanceY);
					handler.sendEmptyMessage(1);
				}
			}
		} else {
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}
	
	/**
	 * Listens for pinches
	 */
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		// Returns false on every path, so Gallery still gets the event for scrolling and flinging.
		View currentView = getSelectedView();
		
		if ( !(currentView instanceof ZoomImageView) )
			return false;
		zoomView = (ZoomImageView) currentView;
		
		//On every down action we need to reset the initial span and scale values
		if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN ) {
			initialSpan = 0f;
			initialScale = zoomView.getScale();
		}
		
		//Two finger scaling
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && motionEvent.getPointerCount() == 2) {
			
			//Calculate the distance between the two fingers
			float x = motionEvent.getX(0)-motionEvent.getX(1);
			float y = motionEvent.getY(0)-motionEvent.getY(1);
			float diagonalFingerDistance = (float)Math.sqrt(x*x+y*y);
			isPinching = true;
			handler.sendEmptyMessage(2);
			//Set the scale level to be applied to the image
			if ( initialSpan == 0 ) {	//事件 miss 因此 当两指按下后先忽略第一次间距 再解决诚问题！
				initialSpan = diagonalFingerDistance;
			} else {
				// Example: a start span of 200 px, a current span of 300 and a start scale of 2
				// give dz 1.5 and zoomTo 3. Since x is X0 minus X1, adding X1 makes the zoom
				// centre the first finger's position.
				float dz = diagonalFingerDistance/initialSpan;
				zoomView.zoomTo(initialScale*dz, x+motionEvent.getX(1), y+motionEvent.getY(1));
				handler.sendEmptyMessage(0);
			}
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On lift, the selected zoom view is recentered on both axes before Gallery handles the
		// event.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		    View view = getSelectedView();
		    if ( view instanceof ZoomImageView ) {
			    zoomView = (ZoomImageView) view;
			    zoomView.center(true, true);
		    }
			break;
		}
		return super.onTouchEvent(event);
	}

}
