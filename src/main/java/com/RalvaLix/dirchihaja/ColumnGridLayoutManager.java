package com.RalvaLix.dirchihaja;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of the GridLayoutManager class that can autofit a given number of
 * columns/spans to the display such that the column/span width is as close as possible
 * to the target column/span width, which is the screen width divided by the given
 * number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive. It is cleared on
     * detach, which makes computeSpanCount return its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Assigned through the overridden setSpanCount while the superclass constructor runs. Giving
     * it an initializer would reset it afterwards.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;

        // onAttachedToWindow might be called before the view is fully measured,
        // so the column/span count may have to be computed again later.
        final int width = recyclerView.getWidth();
        // Each call made while the width is still 0 adds another listener.
        if (width == 0) {
            // If we haven't measured recyclerView yet, listen for the first layout
            // change so that we can set the correct column count
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isPhone(context)) {
        	// an optimum may exist
        	final int choices = 9; // how many span counts to test
        	int candidateSpanCount = spanCount;
        	// Divides by spanCount, which must be at least 1.
        	final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
        	
        	int delta = Integer.MAX_VALUE;
        	int prevDelta = Integer.MAX_VALUE;
        	// Tries spanCount to spanCount + 8 and keeps the first smallest delta. Example: screen
        	// width 1080 and spanCount 3 give a target of 360; a width of 1440 gives deltas 120, 0
        	// and 72 for 3, 4 and 5 columns, so 4 is chosen. An equal delta neither replaces the
        	// candidate nor stops the search.
        	for (int i = 0; i < choices; i++) {
        		int testSpanCount = spanCount + i;
        		int testColumnWidth = width / testSpanCount;
        		delta = Math.abs(testColumnWidth - targetColumnWidth);
        		if (delta < prevDelta) {
        			candidateSpanCount = testSpanCount;
        			prevDelta = delta;
        		} else if (delta > prevDelta) {
        			// the delta first decreases, then reaches a minimum, then increases;
        			// the minimum gives the best column width
        			break;
        		}
        	}
    		spanCount = candidateSpanCount;
        }
    	return spanCount;
    }

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
	    super.onAttachedToWindow(recyclerView);
	    recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
	    setSpanCount(computeSpanCount(spanCount));
	}
	
	 @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
	    super.onDetachedFromWindow(recyclerView, recycler);
	    recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    
    /**
     * Listens for changes in the view tree and sets the column count as soon
     * as it's possible to know the width of the recycler view.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    	private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16, so older versions need the
            // deprecated name.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
