package com.dalrirex.teretere.rajab192;

/**
 * How the player gets its audio. STREAM plays each track from its source as it comes; it is
 * constant 0, the value the screens send as the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
