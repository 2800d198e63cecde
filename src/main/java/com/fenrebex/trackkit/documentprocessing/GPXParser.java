/*
 * Builds a Track from GPX XML with a SAX handler: start tags create the current track point,
 * waypoint, media item or field, and end tags fill them from the collected text and attach them.
 * Track points and waypoints go to the track, media items and fields to the open waypoint. A SAX
 * error leaves getTrack returning null; after a complete parse the track's time is calculated.
 */
package com.fenrebex.trackkit.documentprocessing;

import com.google.android.gms.maps.model.LatLng;
import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.server.track.ServerWaypointField;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;
import com.fenrebex.trackkit.waypoint.Waypoint;
import com.fenrebex.trackkit.waypoint.WaypointMediaItem;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GPXParser extends DefaultHandler {

	private Track track = null;

	private TrackPoint trackPoint = null;
	private Waypoint waypoint = null;
	private WaypointMediaItem waypointMediaItem = null;
	private ServerWaypointField serverWaypointField = null;

	/**
	 * True between a field start and end tag inside a waypoint; it routes name and value text into
	 * serverWaypointField.
	 */
	private boolean waypointURL = false;

	/**
	 * Reset at every start tag, so at an end tag it holds the text read since the most recent
	 * start tag.
	 */
	private StringBuilder sb = null;
	/**
	 * The first trkseg does not call newSegment; each later one does, so three trkseg elements
	 * make two newSegment calls.
	 */
	private boolean firstSegment = true;

	public void parse(InputStream input) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(input, this);
			if (track != null) {
				track.calculateTime();
			}
		} catch (SAXException e) {
			this.track = null;
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}

	public Track getTrack() {
		return track;
	}

	// External entities are never loaded; they resolve to empty content
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		this.sb.append(new String(ch, start, length));
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A point or waypoint is attached when it closes and its field is cleared, so later name
		// and desc tags outside them apply to the track.
		if (qName.equals("trkpt")) {
			track.addPoint(trackPoint);
			trackPoint = null;
		} else if (qName.equals("wpt")) {
			track.addWaypoint(waypoint);
			waypoint = null;
		} else if (qName.equals("ele")) {
			// A non-numeric elevation is ignored and the altitude stays as it was.
			try {
				if (trackPoint != null) {
					trackPoint.setAltitude(Double.valueOf(sb.toString()));
				} else if (waypoint != null) {
					waypoint.setAltitude(Double.valueOf(sb.toString()));
				}
			} catch (NumberFormatException e) {
			}
		} else if (qName.equals("time")) {
			Date date = ISO8601DateParser.parse(sb.toString());
			if (trackPoint != null) {
				trackPoint.setDate(date.getTime());
				// The first timed track point sets the track's creation date; startDocument clears
				// it so this fires once per parse.
				if (track.getCreateDate() == null) {
					track.setCreateDate(date);
				}
			} else if (waypoint != null) {
				waypoint.setCreateDate(date);
			}
		} else if (qName.equals("name")) {
			// Priority: a field being read, then an open waypoint, then the track.
			if (waypointURL) {
				serverWaypointField = new ServerWaypointField(sb.toString(),
						null);
			} else if (waypoint != null) {
				waypoint.setName(sb.toString());
			} else if (track != null) {
				track.setName(sb.toString());
			}
		} else if (qName.equals("desc")) {
			if (waypoint != null) {
				waypoint.setNote(sb.toString());
			} else if (track != null) {
				track.setNote(sb.toString());
			}
		} else if (qName.equals("type")) {
			if (waypoint != null) {
				try {
					// GPX type numbers are one-based and stored zero-based: "3" becomes 2;
					// non-numbers are ignored.
					waypoint.setType(Integer.valueOf(sb.toString()) - 1);
				} catch (NumberFormatException e) {
				}
			}
		} else if (qName.equals("image")) {
			// The media item created at the start tag gets its URL from the text and is attached
			// to its waypoint.
			if (waypointMediaItem != null) {
				this.waypointMediaItem.setUrl(sb.toString());
				waypoint.addMediaItem(this.waypointMediaItem);
				this.waypointMediaItem = null;
			}
		} else if (qName.equals("url")) {
			if (waypointMediaItem != null) {
				this.waypointMediaItem.setUrl(sb.toString());
				waypoint.addMediaItem(this.waypointMediaItem);
				this.waypointMediaItem = null;
			}
		} else if (qName.equals("youtube")) {
			if (waypointMediaItem != null) {
				this.waypointMediaItem.setUrl(sb.toString());
				waypoint.addMediaItem(this.waypointMediaItem);
				this.waypointMediaItem = null;
			}
		} else if (qName.equals("audio")) {
			if (waypoint != null) {
			}
		} else if (qName.equals("value")) {
			// A value after a name fills that field; a value with no name first creates a field
			// with a null name.
			if (waypoint != null && waypointURL) {
				if (this.serverWaypointField != null) {
					this.serverWaypointField.setValue(sb.toString());
				} else {
					this.serverWaypointField = new ServerWaypointField(null,
							sb.toString());
				}
			}
		} else if (qName.equals("field")) {
			// Ends field mode; a field with neither name nor value is not added.
			if (waypoint != null) {
				if (this.serverWaypointField != null) {
					waypoint.addURL(this.serverWaypointField);
					this.serverWaypointField = null;
				}
				waypointURL = false;
			}
		}
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh track per document, with no creation date until a timed point arrives.
		track = new Track();
		track.setCreateDate(null);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		this.sb = new StringBuilder();
		if (qName.equals("trkpt")) {
			trackPoint = new TrackPoint();
			trackPoint
					.setCoordinate(new LatLng(Double.parseDouble(attributes
							.getValue("lat")), Double.parseDouble(attributes
							.getValue("lon"))));
		} else if (qName.equals("wpt")) {
			// Each waypoint takes the next id from the track.
			waypoint = new Waypoint(new LatLng(Double.parseDouble(attributes
					.getValue("lat")), Double.parseDouble(attributes
					.getValue("lon"))), 0E0, track.getNewWaypointId());
		} else if (qName.equals("trkseg")) {
			if (!firstSegment) {
				track.newSegment();
			} else {
				firstSegment = false;
			}
		} else if (qName.equals("image")) {
			// Media tags outside a waypoint create nothing, so their end tags are ignored.
			if (waypoint != null) {
				this.waypointMediaItem = new WaypointMediaItem(waypoint
						.getNewMediaItemId(), null,
						WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.IMAGE, attributes
								.getValue("title"));
			}
		} else if (qName.equals("url")) {
			if (waypoint != null) {
				this.waypointMediaItem = new WaypointMediaItem(waypoint
						.getNewMediaItemId(), null,
						WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.URL_IMAGE, attributes
								.getValue("title"));
			}
		} else if (qName.equals("youtube")) {
			if (waypoint != null) {
				this.waypointMediaItem = new WaypointMediaItem(waypoint
						.getNewMediaItemId(), null,
						WaypointMediaItem.WAYPOINT_MEDIA_ITEM_TYPE.YOUTUBE);
			}
		} else if (qName.equals("field")) {
			if (waypoint != null) {
				waypointURL = true;
			}
		}
	}
}
