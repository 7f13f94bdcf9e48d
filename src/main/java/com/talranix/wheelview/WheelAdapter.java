package com.talranix.wheelview;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {
    /** 
     * Gets items count
     */
    int getItemsCount();
    
    /**
     * Gets a wheel item by index.
     */
    String getItem(int index);
    
    /**
     * Gets maximum item length.
     */
    int getMaximumLength();
}
