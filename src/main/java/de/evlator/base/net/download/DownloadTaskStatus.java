package de.evlator.base.net.download;

/**
 * Lifecycle states of a download task; a finished task ends in either ABORTED or DONE.
 */
public enum DownloadTaskStatus
{

	NONE,		// 0 - default
	PENDING,	// 1 - pending
	RUNNING,	// 2 - running
	ABORTED,	// 3 - aborted
	FINISHING,	// 4 - finishing
	DONE,		// 5 - completed

}
