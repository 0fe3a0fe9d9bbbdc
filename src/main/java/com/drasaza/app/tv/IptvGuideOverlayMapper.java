package com.drasaza.app.tv;

import z2.l_2;

/**
 * One-argument callback for guide list events. By kind, it casts the received object to
 * IptvChannelEntry or IptvEpgProgram and returns the result of the matching
 * TvIptvGuideOverlayBuilder handler.
 */
public final class IptvGuideOverlayMapper implements l_2 {
    public final int kind;
    public final TvIptvGuideOverlayBuilder builder;

    public IptvGuideOverlayMapper(TvIptvGuideOverlayBuilder tvIptvGuideOverlayBuilder, int kind) {
        this.kind = kind;
        this.builder = tvIptvGuideOverlayBuilder;
    }

    @Override // z2.l_2
    public final Object invoke(Object obj) {
        // Kinds 2 and 3 expect a program; 0, 1 and every unlisted kind expect a channel entry, so
        // passing the wrong type throws ClassCastException.
        switch (this.kind) {
            case 0:
                return TvIptvGuideOverlayBuilder.onChannelLongPress(this.builder, (IptvChannelEntry) obj);
            case 1:
                return TvIptvGuideOverlayBuilder.onEnsureChannelEpg(this.builder, (IptvChannelEntry) obj);
            case 2:
                return TvIptvGuideOverlayBuilder.onProgramCatchupClick(this.builder, (IptvEpgProgram) obj);
            case 3:
                return TvIptvGuideOverlayBuilder.onProgramRecordClick(this.builder, (IptvEpgProgram) obj);
            default:
                return TvIptvGuideOverlayBuilder.onIptvChannelTap(this.builder, (IptvChannelEntry) obj);
        }
    }
}
