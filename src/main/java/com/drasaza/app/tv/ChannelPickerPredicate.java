/*
 * Tests an IptvChannelEntry argument against a stored entry. Kind 0 uses isSameChannelEntry and
 * every other kind uses matchesChannelEntry, and the boolean result is returned as an Object.
 */
package com.drasaza.app.tv;

public final class ChannelPickerPredicate implements z2.l_2 {
    public final int kind;
    public final IptvChannelEntry entry;

    public ChannelPickerPredicate(final IptvChannelEntry iptvChannelEntry, final int n) {
        this.kind = n;
        this.entry = iptvChannelEntry;
    }

    @Override
    public final Object invoke(final Object o) {
        switch (this.kind) {
            default:
                // The argument is cast without a check, so a value that is not an IptvChannelEntry
                // throws ClassCastException.
                return TvIptvGuidePickers.matchesChannelEntry(this.entry, (IptvChannelEntry) o);
            case 0:
                return TvIptvGuidePickers.isSameChannelEntry(this.entry, (IptvChannelEntry) o);
        }
    }
}
