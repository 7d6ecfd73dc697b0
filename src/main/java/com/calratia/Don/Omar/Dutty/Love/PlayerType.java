/*
 * Enum whose only value is STREAM.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
	STREAM
}
