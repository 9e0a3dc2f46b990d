/*
 * Steps of loading, expanding and saving a playlist, each with an in-progress, done, error and
 * cancelled state.
 */
package com.lormebex.mysetig;

/**
 * Status of a playlist manager's last step. Its name is persisted in preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
