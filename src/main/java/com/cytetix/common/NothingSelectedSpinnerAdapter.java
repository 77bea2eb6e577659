/*
 * Wraps a SpinnerAdapter and puts one placeholder row at position 0, which is shown while nothing
 * has been chosen. Every position-based call maps position p to p - EXTRA in the wrapped adapter.
 * Row 0 is answered here instead: a placeholder layout for the closed spinner, an optional
 * dropdown layout or a blank view for the list, null as its item, and disabled. Observers and
 * stable ids are passed straight through, so data changes in the wrapped adapter refresh the
 * spinner.
 */
package com.cytetix.common;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter
{
    /**
     * Number of rows added before the wrapped rows; it is the offset subtracted in every delegated
     * call.
     */
    protected static final int EXTRA = 1;
    protected SpinnerAdapter adapter;
    protected Context context;
    protected int nothingSelectedLayout;
    /**
     * -1 marks that no dropdown placeholder layout was given.
     */
    protected int nothingSelectedDropdownLayout = -1;
    /**
     * Dimension resource id for the closed spinner's text size; -1 leaves the wrapped view's size
     * as it is.
     */
    protected int viewTextId = -1;
    protected LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, int nothingSelectedDropDownLayout, Context context)
    {
        this.adapter = spinnerAdapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.nothingSelectedDropdownLayout = nothingSelectedDropDownLayout;
        layoutInflater = LayoutInflater.from(context);
    }

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context)
    {
        // Passing -1 makes the dropdown show a blank view at row 0.
        this(spinnerAdapter, nothingSelectedLayout, -1, context);
    }

    // ==================== Method Overrides ====================

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // This provides the View for the Selected Item in the Spinner, not
        // the dropdown.
        if (position == 0)
        {
            return getNothingSelectedView(parent);
        }
        // convertView is not passed on, so the wrapped adapter builds a fresh view each time.
        // Position 3 here is position 2 in the wrapped adapter.
        View returnView = adapter.getView(position - EXTRA, null, parent);
        if (viewTextId != -1)
        {
            // This path requires the wrapped view to be a TextView, or the cast below throws
            // ClassCastException.
            float defaultSize;
            try
            {
                defaultSize = context.getResources().getDimension(viewTextId);
            }
            catch (Resources.NotFoundException e)
            {
                // Used when viewTextId names no dimension resource.
                defaultSize = UtilitiesScreen.convertSPToPixels(context, 8.5f);
            }
            float selectedTextSize = UtilitiesScreen.convertSizeToSP(context, defaultSize);
            ((TextView)returnView).setTextSize(selectedTextSize);
        }
        return returnView;
    }

    protected View getNothingSelectedView(ViewGroup parent)
    {
        return layoutInflater.inflate(nothingSelectedLayout, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Without a dropdown layout the placeholder row is an empty view
        if (position == 0)
        {
            return (nothingSelectedDropdownLayout == -1) ? new View(context) : getNothingSelectedDropdownView(parent);
        }

        // Could re-use the convertView if possible, use setTag...
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    protected View getNothingSelectedDropdownView(ViewGroup parent)
    {
        return layoutInflater.inflate(nothingSelectedDropdownLayout, parent, false);
    }

    @Override
    public int getCount()
    {
        int count = adapter.getCount();
        // An empty wrapped adapter yields 0 rather than 1, so the placeholder never shows on its
        // own; 3 wrapped items give 4 rows.
        return count == 0 ? 0 : count + EXTRA;
    }

    @Override
    public Object getItem(int position)
    {
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public long getItemId(int position)
    {
        // Row 0 gets id 0 - 1 = -1; every other row takes the wrapped adapter's id.
        return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
    }

    @Override
    public boolean hasStableIds()
    {
        return adapter.hasStableIds();
    }

    @Override
    //This adapter doesn't care about view types, hence just return 0.
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public boolean isEmpty()
    {
        // Reflects only the wrapped adapter, which matches getCount returning 0 when it is empty.
        return adapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver)
    {
        adapter.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
    {
        adapter.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // False because row 0 is disabled, which tells the list to check isEnabled for each row.
        return false;
    }

    //Always make the first (dummy) element un-selectable by returning false here.
    @Override
    public boolean isEnabled(int position)
    {
        return (position != 0);
    }

    public void setViewTextId(int viewTextId)
    {
        // Negative ids are ignored, and the previous value is kept.
        if (viewTextId >= 0)
            this.viewTextId = viewTextId;
    }

}
