/*
 * Four states of a load: not started, running, succeeded, failed.
 */
package com.dallevex.sylavio.activity.login;

public enum RequestState {

	UNLOADED,
	LOADING,
	LOADSUCESS,
	LOADFAIL;

}
