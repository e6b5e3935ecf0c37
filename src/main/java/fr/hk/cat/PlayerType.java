package fr.hk.cat;

/**
 * How the player reaches remote tracks.
 */
public enum PlayerType {
	/**
	 * Saved by name as player_type. Renaming this makes saved values unreadable.
	 */
	STREAM
}
