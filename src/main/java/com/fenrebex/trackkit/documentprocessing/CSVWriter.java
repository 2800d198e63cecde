package com.fenrebex.trackkit.documentprocessing;

import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Writes one CRLF-terminated line per point: date, latitude, longitude, speed and altitude. There
 * is no header, and segment boundaries are not marked.
 */
public class CSVWriter {

	private static final String DIVIDER = ",";

	public void write(Track inputTrack, OutputStream outputStream) {
		try {
			// PrintWriter records I/O errors instead of throwing them, so write failures never
			// reach the catch block.
			PrintWriter outputWriter = new PrintWriter(outputStream);

			for (ArrayList<TrackPoint> segments : inputTrack.getSegments()) {
				for (TrackPoint trackPointNode : segments) {

					// Write date
					outputWriter
							.write(ISO8601DateParser.toString(new Date(
									trackPointNode.getDate())));
					// Write comma
					outputWriter.write(DIVIDER);
					// Write lat
					outputWriter.write(String.valueOf(trackPointNode
							.getCoordinate().latitude));
					// Write comma
					outputWriter.write(DIVIDER);
					// Write lon
					outputWriter.write(String.valueOf(trackPointNode
							.getCoordinate().longitude));
					// Write comma
					outputWriter.write(DIVIDER);
					// Write speed
					outputWriter
							.write(String.valueOf(trackPointNode.getSpeed()));
					// Write comma
					outputWriter.write(DIVIDER);
					// Write altitude
					outputWriter.write(String.valueOf(trackPointNode
							.getAltitude()));
					// Write new line
					outputWriter.write("\r\n");
				}
			}
			// Closing the writer also closes the caller's stream.
			outputWriter.close();
		} catch (Exception e) {
			new Debugger(e, this);
		}
	}
}
