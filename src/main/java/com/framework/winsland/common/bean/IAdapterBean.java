/*
 * Gives the image URL, title and subtitle that an item shows through an adapter.
 */
package com.framework.winsland.common.bean;

public interface IAdapterBean {
    public abstract String getAdapterImageUrl();

    public abstract String getAdapterTitle();

    public abstract String getAdapterSubTitle();
}
