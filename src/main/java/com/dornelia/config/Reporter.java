package com.dornelia.config;

/**
 * Static front of the HTTP reporter used by the REPORT command: a record is
 * queued with send() and the queue is sent after end().
 */
public final class Reporter {

	/**
	 * This class is static only and has no instances.
	 */
	private Reporter() {
	}

	/**
	 * Starts a report. The HTTP reporter keeps its own queue, so nothing
	 * has to be prepared.
	 */
	public static void begin() {
	}

	/**
	 * Queues one event record with the element values and GSM data.
	 * @param eventId the event number
	 * @param eventType the event type name
	 * @param eventPhone the phone the event concerns
	 * @param eventText the event text
	 */
	public static void send(int eventId, String eventType, String eventPhone, String eventText) {
		// Only queues the record; nothing is sent until end() asks for a flush.
		HttpReporter.enqueueRecord(eventId, eventType, eventPhone, eventText);
	}

	/**
	 * Ends the report: asks the HTTP reporter to send the queue now.
	 */
	public static void end() {
		HttpReporter.requestFlush();
	}
}
