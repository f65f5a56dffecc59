package net.ixrevio.quranmp3;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager - An extension of the {@link GridLayoutManager} class that,
 * once attached to a laid out {@link RecyclerView}, picks a span count between the
 * preferred one and eight more. The chosen span count gives the column width that
 * comes closest to the screen height divided by the preferred span count. The search
 * stops as soon as the difference starts to grow.
 * @see GridLayoutManager
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Overwritten by every setSpanCount, including the computed one, so a later recompute starts
	 * from the last chosen count.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerRef
	= new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount) 
	{
		super(context, spanCount);
	}

	// recomputes the span count once the view has been laid out
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		public ColumnLayoutListener(final RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		@Override
		public final void onGlobalLayout()
		{
			// Removes itself first, so each listener recomputes only once.
			final RecyclerView _recyclerView = this.recyclerView;
			// removeOnGlobalLayoutListener exists only from API 16; older releases need the
			// deprecated name.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				_recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				_recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			
			((GridLayoutManager)(this.recyclerView).getLayoutManager()).setSpanCount
			(
				ColumnGridLayoutManager.this.computeSpanCount
				(
					ColumnGridLayoutManager.this.spanCount
				)
			);
		}
	}
	
	/**
	 * preferredSpanCount must be above 0, since it is a divisor. The preferred count comes back
	 * unchanged when there is no view, the view is not yet laid out, or the screen is not in
	 * portrait.
	 */
	protected final int computeSpanCount(final int preferredSpanCount)
	{
		final RecyclerView recyclerView = this.recyclerRef.get();
		if (recyclerView == null)
			return preferredSpanCount;
			
		// not laid out yet: try again after the next layout pass
		if (recyclerView.getWidth() == 0)
		{
			final ViewTreeObserver recyclerObserver = recyclerView.getViewTreeObserver();
			final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this.new ColumnLayoutListener(recyclerView);
			recyclerObserver.addOnGlobalLayoutListener(layoutListener);
			return preferredSpanCount;
		}
		
		final Context context = recyclerView.getContext();
		if (!ScreenUtils.isPortrait(context))
		{
			return preferredSpanCount;
		}

		// Example: height 1920 with preferred 3 gives a target of 640. Width 1080 gives 360 (diff
		// 280) for 3 columns and 270 (diff 370) for 4, so the search stops and returns 3.
		int desiredItemHeight = ScreenUtils.getScreenHeight(context) / preferredSpanCount;
		int computedSpanCount = preferredSpanCount;
		
		int lastAbsDiff = Integer.MAX_VALUE;
		int currentMinAbsDiff = Integer.MAX_VALUE;
		// This tries deltas 0 to 8, that is, the preferred count up to preferred + 8.
		for (int delta = 0; delta < 9; delta++)
		{
			final int spanCount = preferredSpanCount + delta;
			int columnWidth = recyclerView.getWidth() / spanCount;
			final int absDiff = Math.abs(columnWidth - desiredItemHeight);
			if (absDiff < currentMinAbsDiff)
			{
				currentMinAbsDiff = absDiff;
				computedSpanCount = spanCount;
			}
			else if (absDiff > lastAbsDiff)
				return computedSpanCount;
		
			lastAbsDiff = absDiff;
		}
		return computedSpanCount;
	}
	
	/** 
	 * Stores a weak reference to the {@link RecyclerView} and recomputes the span count.
	 * 
	 * @param view the {@link RecyclerView} to which the Layout Manager will be attached.
	 * @see GridLayoutManager#onAttachedToWindow
	 */
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		// Must be set before computeSpanCount, which reads the view through this reference.
		this.recyclerRef = new WeakReference<RecyclerView>(view);
		final int spanCount = this.computeSpanCount(this.spanCount);
		this.setSpanCount(spanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		// Cleared so no recompute runs and no view is kept while detached.
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * A trivial function that keeps a local copy of the column count.
	 * @param spanCount the desired number of columns to display.
	 */
	@Override
	public void setSpanCount(final int spanCount) 
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
