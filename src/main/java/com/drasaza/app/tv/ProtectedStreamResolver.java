/*
 * Media3 resolver that rewrites every DataSpec just before it is opened by passing it through
 * ProtectedStreamHttp.withAuthHeaders and returning the result.
 */
package com.drasaza.app.tv;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;

public final class ProtectedStreamResolver implements ResolvingDataSource.Resolver {
    @Override
    public final DataSpec resolveDataSpec(DataSpec dataSpec) {
        return ProtectedStreamHttp.withAuthHeaders(dataSpec);
    }
}
