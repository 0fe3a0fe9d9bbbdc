/*
 * Plugs into a SAX parser as its entity resolver and hands each public and system identifier pair
 * to resolveSvgEntity.
 */
package com.drasaza.app.tv;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class SvgEntityResolver implements EntityResolver {
    @Override // org.xml.sax.EntityResolver
    public final InputSource resolveEntity(String str, String str2) throws SAXException {
        return StreamBadgeSvgKt.resolveSvgEntity(str, str2);
    }
}
