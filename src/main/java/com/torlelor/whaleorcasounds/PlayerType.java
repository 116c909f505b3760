/*
 * An enum of player types whose only constant is STREAM.
 */
package com.torlelor.whaleorcasounds;

public enum PlayerType {
	STREAM
}
