package com.talranix.wheelview.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {
    
    /**
     * Returns items count
     * @return the items count
     */
    int getItemsCount();
    
    /**
     * Returns view for specified item
     * @param index the item position in adapter
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the wheel item view
     */
    View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * Returns view for an empty item
     * @param convertView the old view to reuse if possible
     * @param parent the parent that this view will eventually be attached to
     * @return the empty item view
     */
    View getEmptyItem(View convertView, ViewGroup parent);
    
    
    /**
     * Registers an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer object.
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * Unregisters an observer that is called when changes happen to the data used by this adapter.
     * @param observer the observer object.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
