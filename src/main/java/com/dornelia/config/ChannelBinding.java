/*
 * Pairs a public channel index with its IoElement handler; only classes in this package can
 * construct one.
 */
package com.dornelia.config;

import unnamed.IoElement;

// Channel binding
public class ChannelBinding
{
    public int index;
    public IoElement handler;

    ChannelBinding(int index, IoElement handler)
    {
        this.index = index;
        this.handler = handler;
    }
}
