package com.fenrebex.trackkit.documentprocessing;

import com.fenrebex.trackkit.debug.Debugger;
import com.fenrebex.trackkit.track.Track;
import com.fenrebex.trackkit.track.TrackPoint;

import java.io.IOException;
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

	public void write(Track inputTrack, OutputStream outputStream) throws IOException {
		try {
			// PrintWriter records I/O errors instead of throwing them, so they are read with
			// checkError before closing and thrown from there.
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
			if (outputWriter.checkError()) {
				throw new IOException("CSV not written");
			}
			// Closing the writer also closes the caller's stream.
			outputWriter.close();
		} catch (Exception e) {
			new Debugger(e, this);
			throw e;
		}
	}
}
