/*
 * Shows the content margins of the loaded nine-patch as a framed box over the image and lets the
 * user drag its edges. refresh maps the margins from image pixels to screen space through the
 * image matrix and sizes the view to match, and onTouch does the reverse: on down it picks the
 * edges near the finger, on move it maps the finger back through the inverted matrix into margin
 * values, and on up it clears the drag. It shares state with EditorActivity directly, reading its
 * mode, image and nine-patch and setting its unsaved flag.
 */
package me.brasanor.android.ninepatch;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

@SuppressLint("ViewConstructor")
public class MarginView extends ImageView implements View.OnTouchListener {

    /**
     * The edges picked on ACTION_DOWN stay set until ACTION_UP or ACTION_CANCEL; at most one of
     * left/right and one of top/bottom is chosen.
     */
    boolean mDragLeft, mDragRight, mDragTop, mDragBottom;
    float mDragStartX, mDragStartY = 0;
    EditorActivity mContext;

    public MarginView(EditorActivity context) {
        super(context);
        mContext = context;
        setVisibility(View.GONE);
        setBackgroundResource(R.drawable.margin);
        setOnTouchListener(this);
    }

    public void refresh() {
        // Visible only in margin mode with margins that are set and not overlapped; any other
        // state hides the view.
        if (mContext.mIsEditingMargins && !mContext.mNinePatch.areMarginsUnset()
                && !mContext.mNinePatch.areMarginsOverlapped()) {
            setVisibility(View.VISIBLE);
            // The array holds left, top, right and bottom in image pixels; after mapping, entries
            // 0 and 1 give the top-left corner and 2 and 3 the bottom-right on screen.
            float[] s = mContext.mNinePatch.getMarginsAsPoints();
            mContext.mImage.getImageMatrix().mapPoints(s);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (s[2] - s[0]), (int) (s[3] - s[1]));
            lp.leftMargin = (int) s[0];
            lp.topMargin = (int) s[1];
            setLayoutParams(lp);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        boolean consumed;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	float[] srcPoints = mContext.mNinePatch.getMarginsAsPoints();
            	mContext.mImage.getImageMatrix().mapPoints(srcPoints);
            	// Touch coordinates are relative to this view, so adding its position puts them in
            	// the parent's space, where the mapped margin points lie.
            	mDragStartX = ev.getX()+getLeft(); mDragStartY = ev.getY()+getTop();
                // Distance from each edge, in screen pixels, that starts a drag
            	double edgeTolerance = 20.0;
            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            	String ets = prefs.getString("preference_edge_sensitivity", "");
            	try {
            		// An empty or non-numeric preference keeps the 20 pixel default, and any value
            		// is raised to at least 10.
            		edgeTolerance = Math.max(Double.valueOf(ets), 10.0);
            	} catch(NumberFormatException ex) {}
                
            	// Select edges to be dragged
                if(mDragStartX - srcPoints[0] < edgeTolerance) mDragLeft = true;
                else if(srcPoints[2] - mDragStartX < edgeTolerance) mDragRight = true;
                // With the left edge at 100 and a touch at 112, 12 is under 20 and the left edge
                // drags; left and top are tested first, so on a narrow box they win over right and
                // bottom.
                if(mDragStartY - srcPoints[1] < edgeTolerance) mDragTop = true;
                else if(srcPoints[3] - mDragStartY < edgeTolerance) mDragBottom = true;
                // A touch near no edge is not consumed and the press ends here.
                consumed = mDragLeft||mDragTop||mDragRight||mDragBottom;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            	// Turn off all dragging 
            	mDragLeft = mDragRight = mDragTop = mDragBottom = false;
            	// Reset if overlapped
            	if(mContext.mNinePatch.areMarginsOverlapped()) {
            		mContext.mNinePatch.unsetMargins();
            		Toast.makeText(mContext, R.string.message_margins_howto_reset, Toast.LENGTH_SHORT).show();
            	}
            	refresh();
            	mContext.mUnsavedChanges = true;
            	consumed = true;
                break;
            case MotionEvent.ACTION_MOVE:
            	float[] dstPoints = mContext.mNinePatch.getMarginsAsPoints();
            	mContext.mImage.getImageMatrix().mapPoints(dstPoints);
            	float dstX = ev.getX()+getLeft(); float dstY = ev.getY()+getTop();
                Matrix inv = new Matrix();
                // When the matrix cannot be inverted no margin changes, though the move is still
                // consumed.
                if (mContext.mImage.getImageMatrix().invert(inv)) {
                	// Drag
                	if(mDragLeft) dstPoints[0] = dstX;
                	if(mDragRight) dstPoints[2] = dstX;
                	if(mDragTop) dstPoints[1] = dstY;
                	if(mDragBottom) dstPoints[3] = dstY;
                	// Only the dragged coordinates follow the finger; the inverse matrix brings
                	// all four back to image pixels.
                	inv.mapPoints(dstPoints);
                	// Update 9patch
                	if(mDragLeft) mContext.mNinePatch.mMargins.left = 
                			(int)Math.max(dstPoints[0]+0.5, 0);
                	// Left and top round to the nearest pixel and are never negative.
                	if(mDragTop) mContext.mNinePatch.mMargins.top = 
                			(int)Math.max(dstPoints[1]+0.5, 0);
                	// Right and bottom count pixels in from the far edge; with width 100 and a
                	// right edge mapped to 80.7, the value is 99 - 80 = 19.
                	if(mDragRight) mContext.mNinePatch.mMargins.right = 
                			mContext.mNinePatch.getWidth() - 1 - (int)Math.min(dstPoints[2], mContext.mNinePatch.getWidth() - 1);
                	if(mDragBottom) mContext.mNinePatch.mMargins.bottom = 
                			mContext.mNinePatch.getHeight() - 1 - (int)Math.min(dstPoints[3], mContext.mNinePatch.getHeight() - 1);
            		// Update margins
                	refresh();
                }
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
    }
    
}
