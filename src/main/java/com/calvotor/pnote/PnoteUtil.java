package com.calvotor.pnote;

/**
 * Pnote push settings. The GCM sender id is a placeholder until the project's own id is set.
 */
public class PnoteUtil {
	private static final String SENDER_ID = "SENDER_ID_PLACEHOLDER";

	public static String getSenderId() {
		return SENDER_ID;
	}
}
