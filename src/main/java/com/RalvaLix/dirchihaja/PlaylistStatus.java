/*
 * Names each state a playlist manager can report; because states are stored by name, renaming a
 * constant changes what is stored.
 */
package com.RalvaLix.dirchihaja;

/**
 * The states of a playlist manager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
