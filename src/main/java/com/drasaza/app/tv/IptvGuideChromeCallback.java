package com.drasaza.app.tv;

import java.util.Map;

import z2.l_2;

/**
 * One-argument callback that passes its stored kind and controller, with the received value cast
 * to Map, to onIptvScheduleLoaded and returns that result. The kind is passed through unchanged
 * rather than used to pick a method.
 */
public final class IptvGuideChromeCallback implements l_2 {
    public final int kind;
    public final TvIptvGuideChromeController controller;

    public IptvGuideChromeCallback(TvIptvGuideChromeController tvIptvGuideChromeController, int kind) {
        this.kind = kind;
        this.controller = tvIptvGuideChromeController;
    }

    @Override // z2.l_2
    public final Object invoke(Object obj) {
        return TvIptvGuideChromeController.onIptvScheduleLoaded(this.kind, this.controller, (Map) obj);
    }
}
