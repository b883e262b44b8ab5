// Not a stand-in: android-maps-utils 2.3.0 (which is served) made KmlParser, its constructor,
// parseKml() and getContainers() package-private, so SmokeInfoRequest (Kotlin, another package)
// cannot call them. This class sits in KmlParser's package and hands those three on publicly.
package com.google.maps.android.data.kml;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PublicKmlParser {
    private final KmlParser parser;

    public PublicKmlParser(XmlPullParser xmlPullParser) {
        parser = new KmlParser(xmlPullParser);
    }

    public void parseKml() throws XmlPullParserException, IOException {
        parser.parseKml();
    }

    public ArrayList<KmlContainer> getContainers() {
        return parser.getContainers();
    }
}
