package com.ixtaren.qiroatalquranlengkap;

/** How a screen's tracks are played: streamed by AudioService. */
public enum PlayerType {
	/**
	 * The only constant, so every screen streams its tracks.
	 */
	STREAM
}
