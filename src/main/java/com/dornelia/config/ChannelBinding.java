package com.dornelia.config;

import unnamed.AtCommand2;

// Channel binding
public class ChannelBinding
{
    public int index;
    public AtCommand2 handler;

    /**
     * Pairs a channel index with its command handler.
     */
    ChannelBinding(int index, AtCommand2 handler)
    {
        this.index = index;
        this.handler = handler;
    }
}
