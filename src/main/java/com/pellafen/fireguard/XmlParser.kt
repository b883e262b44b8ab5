/*
 * Turns an XML feed stream into a list of InciwebInfoRequest.Incident values. parse sets up a pull
 * parser with namespaces off and hands it to readFeed. readFeed walks every parser event, fills
 * one incident per item element, and adds that incident to the list when the item closes.
 */
package com.pellafen.fireguard

import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class XmlParser {
    fun parse(inputStream: InputStream): List<InciwebInfoRequest.Incident> {
        val xmlPullParserFactory = XmlPullParserFactory.newInstance()
        xmlPullParserFactory.isNamespaceAware = false

        inputStream.use { stream ->
            val parser: XmlPullParser = xmlPullParserFactory.newPullParser()
            parser.apply {
                // With namespace processing off, tag names keep their prefixes, which is what lets
                // readFeed match "geo:lat" and "georss:point" as plain strings.
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(stream, null)
                nextTag()
            }
            // Returning from inside use still closes the stream, because use closes it when the
            // block exits by any path.
            return readFeed(parser)
        }
    }

    private fun readFeed(parser: XmlPullParser): List<InciwebInfoRequest.Incident> {
        val incidentList: MutableList<InciwebInfoRequest.Incident> = mutableListOf()
        var eventType = parser.eventType
        // Fields read before the first item, such as the channel's own title and link, land in
        // this placeholder, which is dropped when the first item start tag replaces it.
        var incident = InciwebInfoRequest.Incident("", "", "", "", "", "", "", "", "")
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "title" -> incident.title = parser.nextText()
                    "link" -> incident.link = parser.nextText()
                    "description" -> incident.description = parser.nextText()
                    "pubDate" -> incident.pubDate = parser.nextText()
                    "guid" -> incident.guid = parser.nextText()
                    "item" -> incident = InciwebInfoRequest.Incident("", "", "", "", "", "", "", "", "")
                    "published" -> incident.published = parser.nextText()
                    "geo:lat" -> incident.lat = parser.nextText()
                    "geo:long" -> incident.long = parser.nextText()
                    "georss:point" -> incident.georssPoint = parser.nextText()
                }
                // Only a closing item tag adds the current incident, so each list entry comes from
                // one item element.
                XmlPullParser.END_TAG -> when (parser.name) {
                    "item" -> incidentList.add(incident)
                }
            }
            // nextText leaves the parser on the field's end tag, so next() moves past that tag
            // without reading the text again.
            eventType = parser.next()
        }
        return incidentList
    }
}
