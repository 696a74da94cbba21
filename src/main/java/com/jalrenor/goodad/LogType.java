/*
 * Severity levels for Util.log; FRAGMENT logs at verbose with a prefix.
 */
package com.jalrenor.goodad;

enum LogType {
	DEBUG, INFO, WARN, ERROR, FRAGMENT
}
