package com.drasaza.app.tv;

import java.util.List;

import z2.p_2;

/**
 * Two-argument callback that captures a controller, an index and a channel entry. It hands them,
 * with the received List and String, to TvIptvChannelStartController.onChannelStartResult and
 * returns that result. The caller must pass the List first and the String second, or the casts
 * throw.
 */
public final class IptvChannelStartCallback implements p_2 {
    public final TvIptvChannelStartController controller;
    public final int index;
    public final IptvChannelEntry channel;

    public IptvChannelStartCallback(TvIptvChannelStartController tvIptvChannelStartController, int index, IptvChannelEntry iptvChannelEntry) {
        this.controller = tvIptvChannelStartController;
        this.index = index;
        this.channel = iptvChannelEntry;
    }

    @Override // z2.p_2
    public final Object invoke(Object obj, Object obj2) {
        return TvIptvChannelStartController.onChannelStartResult(this.index, this.controller, (List) obj, this.channel, (String) obj2);
    }
}
