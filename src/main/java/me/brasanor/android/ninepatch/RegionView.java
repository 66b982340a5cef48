/*
 * RegionView shows one nine-patch region as a band over the editor's image and lets the user drag
 * the band's edges to change it. The bounds live on a shared NinePatch.Region in image pixels.
 * getMappedBounds maps them to screen positions through the image matrix, and refreshView turns
 * those positions into the band's size and margins. onTouch maps drag offsets back through the
 * inverse matrix. ACTION_DOWN chooses which edges move, ACTION_MOVE rewrites the region, and
 * ACTION_UP or ACTION_CANCEL ends the drag.
 */
package me.brasanor.android.ninepatch;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

@SuppressLint("ViewConstructor")
public class RegionView extends ImageView implements View.OnTouchListener {
	public static final int DRAG_NONE = -1;
	public static final int DRAG_LOWER = 0;
	public static final int DRAG_UPPER = 1;
	public static final int DRAG_BOTH = 2;
	/**
	 * Raw screen coordinate along the region's axis at ACTION_DOWN; each move's offset is measured
	 * from it, so the band moving under the finger does not shift the reference.
	 */
	float mDragStart = 0;
	/**
	 * While this is DRAG_NONE, ACTION_MOVE events are ignored.
	 */
	int mDragEdge = DRAG_NONE;
	/**
	 * Screen-space mapped bounds captured at ACTION_DOWN; moves add their offset to these rather
	 * than to the current bounds.
	 */
	int mLowerBoundDragStart = 0;
	int mUpperBoundDragStart = 0;
	private EditorActivity mContext;
	/**
	 * Shared with the activity, so every setter writes through to the region the activity holds.
	 */
	NinePatch.Region mRegion;
	
	public RegionView(EditorActivity context, NinePatch.Region region) {
		super(context);
		mContext = context;
		mRegion = region;
		
		setBackgroundResource(isHorizontal() ?
			R.drawable.horizontal :
			R.drawable.vertical
		);
		refreshView();
		setOnTouchListener(this);
	}
	
	public void setBounds(int lower, int upper) {
		mRegion.mLowerBound = lower;
		mRegion.mUpperBound = upper;
		refreshView();
	}
	
	public void setUpperBound(int upper) {
		mRegion.mUpperBound = upper;
		refreshView();
	}
	
	public void setLowerBound(int lower) {
		mRegion.mLowerBound = lower;
		refreshView();
	}
	
	public boolean isHorizontal() {
		return mRegion.mIsHorizontal;
	}
	
	public void refreshView() {
		// While margins are being edited, the band is hidden and its layout is left unchanged.
		if(mContext.mIsEditingMargins) {
			this.setVisibility(View.GONE);
		} else {
			float[] bounds = getMappedBounds();
			// The band spans the whole cross axis of the parent.
			int width = (int)(isHorizontal() ? bounds[2] - bounds[0]  : RelativeLayout.LayoutParams.MATCH_PARENT);
			int height = (int)(!isHorizontal() ? bounds[3] - bounds[1] : RelativeLayout.LayoutParams.MATCH_PARENT);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)mContext.mImage.getLayoutParams();
			
			if (isHorizontal()) {
				// The image's own margin is added because the mapped bounds are relative to the
				// image, not to the parent.
				params.leftMargin = (int)(bounds[0] + imageParams.leftMargin);
				params.topMargin = 0;
				// An upper bound below the lower bound gives zero or negative width, so the band
				// is hidden.
				if(width <= 0) {
					this.setVisibility(View.GONE);
				} else {
					this.setVisibility(View.VISIBLE);
				}
			} else {
				params.topMargin = (int)(bounds[1] + imageParams.topMargin);
				params.leftMargin = 0;
				if(height <= 0) {
					this.setVisibility(View.GONE);
				} else {
					this.setVisibility(View.VISIBLE);
				}
			}

			bringToFront();
			setLayoutParams(params);
		}
	}
	
	private float[] getMappedBounds() {
		float newPts[] = new float[4];
		newPts[0] = mRegion.mLowerBound;
		// The +1 makes the inclusive upper pixel count in full: bounds 3..5 at scale 2 map to 6
		// and 12, a band 6 wide, or three pixels.
		newPts[2] = mRegion.mUpperBound + 1;
		// Both coordinates of each point get the same value, so one mapPoints call yields
		// horizontal positions at indices 0 and 2 and vertical ones at 1 and 3.
		newPts[1] = mRegion.mLowerBound;
		newPts[3] = mRegion.mUpperBound + 1;
		mContext.mImage.getImageMatrix().mapPoints(newPts);
		return newPts;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float newPts[] = getMappedBounds();

		boolean handled = false;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLowerBoundDragStart = (int)newPts[isHorizontal() ? 0 : 1];
			mUpperBoundDragStart = (int)newPts[isHorizontal() ? 2 : 3];
			float dragStartRelative = isHorizontal() ? event.getX() : event.getY();
			mDragStart = isHorizontal() ? event.getRawX() : event.getRawY();
			
			// Retrieve edge sensitivity preference.
			// Sets a sane lower bound of 10 to prevent any issues.
			final String ets = PreferenceManager.
					getDefaultSharedPreferences(getContext()).
					getString("preference_edge_sensitivity", "");
			// Stays 20 when the preference is empty or not a number.
			double edgeTolerance = 20.0;
			try {
			  edgeTolerance = Math.max(Double.valueOf(ets), 10);
			} catch (NumberFormatException e) {};
			
			// Checks run in order: near the far end gives DRAG_UPPER, near the start gives
			// DRAG_LOWER, and within twice the tolerance of either long side gives DRAG_BOTH. With
			// length 100 and tolerance 20, a touch at 85 gives DRAG_UPPER. Otherwise the touch
			// stays unhandled.
			if((isHorizontal() ? getWidth() : getHeight()) - dragStartRelative < edgeTolerance) {
				mDragEdge = DRAG_UPPER;
				handled = true;
			} else if(dragStartRelative < edgeTolerance) {
				mDragEdge = DRAG_LOWER;
				handled = true;
			} else if((isHorizontal() ? event.getY() : event.getX()) < 2 * edgeTolerance) {
				mDragEdge = DRAG_BOTH;
				handled = true;
			} else if((isHorizontal() ? v.getHeight() - event.getY() : v.getWidth() - event.getX()) < 2 * edgeTolerance) {
				mDragEdge = DRAG_BOTH;
				handled = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(mDragEdge == DRAG_NONE) break;
			float newPos = isHorizontal() ? event.getRawX() : event.getRawY();
			float delta = newPos - mDragStart;
			Matrix inv = new Matrix();
			// If the matrix cannot be inverted, the region is left as it is, but the event still
			// counts as handled.
			if(mContext.mImage.getImageMatrix().invert(inv)) {
				float lower = mLowerBoundDragStart + delta;
				float upper = mUpperBoundDragStart + delta;
				newPts[0] = newPts[1] = (int)lower;
				newPts[2] = newPts[3] = (int)upper;
				inv.mapPoints(newPts);
				if (mDragEdge != DRAG_UPPER) {
					// Adding 0.5 rounds to the nearest pixel, and the result is kept at 0 or
					// above.
					mRegion.mLowerBound = Math.max((int)(newPts[isHorizontal() ? 0 : 1] + 0.5), 0);
				}
				if (mDragEdge != DRAG_LOWER) {
					// The dragged far edge lies one past the inclusive upper bound, so -1 undoes the
					// +1 of getMappedBounds. The bound is clamped to the last pixel index of the
					// nine-patch on this axis.
					mRegion.mUpperBound = Math.min((int)(newPts[isHorizontal() ? 2 : 3] + 0.5) - 1, isHorizontal() ? mContext.mNinePatch.getWidth() - 1 : mContext.mNinePatch.getHeight() - 1);
				}
				refreshView();
			}
			handled = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mDragEdge = DRAG_NONE;
			// Released drags can reorder regions, so the activity re-sorts them and marks the edit
			// unsaved.
			mContext.sortRegions();
			mContext.mUnsavedChanges = true;
			handled = true;
			break;
		}

		return handled;
	}
}
