package com.wellaza.license;

/**
 * @brief The slot.
 *
 */
final class Slot
{
    public int index;
    public Object content;

    public Slot copy(){
        Slot tmp = new Slot();
        tmp.index = index;
        tmp.content = content;
        return tmp;
    }

    @Override
    public Object clone(){
        return copy();
    }
}
