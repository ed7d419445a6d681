/*
 * Pairs a purchase with an int counter that callers read and change through the two accessors.
 */
package com.alsalin.games.worldship;

import com.alsalin.games.worldship.util.Purchase;

public class HeatBeatItem
{
    public Purchase purchase;
    public int count;

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
