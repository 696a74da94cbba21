/*
 * Names the stages of a background task: unknown, started, ended or failed.
 */
package com.jalrenor.goodad;

enum AsyncTaskStatus {
	UnKnown, StartThread, EndThread, ErrorThread
}
