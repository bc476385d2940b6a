/*
 * Hosts video windows on a surface twice the screen size that scrolls both horizontally and
 * vertically. init wraps a RelativeLayout in a vertical ScrollView inside this horizontal
 * scroller. After that, every addView overload sends children to that inner layout at staggered
 * offsets and attaches a drag and zoom touch listener. removeView follows the same redirection.
 */
package com.hp.myroom.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * This class is responsible for arranging live video window 
 */

public class FloatLayout extends HorizontalScrollView {
  
    /**
     * The next child's top and left margin. It starts at 40, steps by 40 and wraps as described in
     * Constants.
     */
    private int lastXPos = Constants.STAGGER_DIST;
    /**
     * This stays null until init finishes. The overrides use that to let init's own addView reach
     * the real parent.
     */
    private RelativeLayout _myLayout = null;
    public FloatLayout(Context context) {
        super(context);
        init();
    }
    
    public FloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public FloatLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void removeView(View view) {
        if (_myLayout != null) {
            _myLayout.removeView(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (_myLayout != null) {
            // The cast needs RelativeLayout.LayoutParams or a subclass. Other parameter types make
            // it throw.
            RelativeLayout.LayoutParams newParms = (RelativeLayout.LayoutParams) params;
            // Equal top and left margins place each window diagonally below the previous one. The
            // first three land at 40, 80 and 120.
            newParms.topMargin = newParms.leftMargin = lastXPos;
            lastXPos += Constants.STAGGER_DIST;
            // Once the offset hits 400, the next window goes back to 40,40 and overlaps the first.
            if (lastXPos >= (Constants.STAGGER_WRAP * Constants.STAGGER_DIST)) {
                lastXPos = Constants.STAGGER_DIST;
            }
            _myLayout.addView(child, index, newParms);
            watchForTouch(child);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void addView(View child, int index) {
        // Children without layout parameters fill the inner layout before the stagger margins are
        // applied.
        ViewGroup.LayoutParams lParams = child.getLayoutParams();
        if (lParams == null) {
            lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        addView(child, index, lParams);
    }

    @Override 
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    @Override
    public void addView(View child) {
        addView(child, -1);
    }
    
    private void init() {    
        // 1. Arrange to receive the height and width available to us on initial layout.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        this.setLayoutParams(lParams);
        // Fill viewport stretches the content to at least the visible area when it is smaller.
        this.setFillViewport(true);
        
        // 2. Create a vertical ScrollView
        ScrollView scrollView = new ScrollView(getContext());
        
        // 3. Create a main layout
        Point size = DeviceInfo.getDeviceWidthAndHeight(getContext());
        
        // 4. Let actual drawable size be 2 times the current size
        int  maxWidth = 2 * size.x;
        // On a 1280x800 screen, the drawable area becomes 2560x1600.
        int maxHt = 2 * size.y;
        
        RelativeLayout layout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(maxWidth, maxHt);
        layout.setLayoutParams(lParams1);
        scrollView.addView(layout);
        
        // 5. Add the ScrollView to ourselves. 
        LinearLayout.LayoutParams scvParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        // _myLayout is still null here, so this call goes to the HorizontalScrollView itself.
        // Assigning _myLayout before this line would send the ScrollView into its own child.
        this.addView(scrollView, -1, scvParams);
        _myLayout = layout;
    }

    /**
     * Add a touch listener to the passed view to enable swipe and pinch zoom
     * @param v 
     *          The View being watched.
     */
    private void watchForTouch(View v) {
        // The listener receives both the container and the view, so dragging and pinch zoom act on
        // the window within the inner layout.
        v.setOnTouchListener(new ZoomAndDragListener(_myLayout, v));
    }
}
