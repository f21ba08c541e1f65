package com.evnotro.gharsenikaltehi;

/**
 * The statuses that Audio297817_PlaylistManager stores under STATUS and names in its broadcasts.
 */
enum PlaylistManagerStatus
{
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
