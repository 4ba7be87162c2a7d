/*
 * Tracks the host lifecycle in four states. Open moves INITIALIZED_HIDDEN or VISIBLE_READY to
 * VISIBLE_LOADING, an init message moves that to VISIBLE_READY, and close returns either visible
 * state to hidden. Events from any other state are ignored, except that initialize and dispose set
 * their state from any state.
 */
package com.valrenia.sdk.webview;

final class WebViewStateMachine
{
	private State state = State.UNINITIALIZED;

	State getState()
	{
		return state;
	}

	void onClosed()
	{
		if (state == State.VISIBLE_LOADING || state == State.VISIBLE_READY)
			state = State.INITIALIZED_HIDDEN;
	}

	void onDisposed()
	{
		state = State.UNINITIALIZED;
	}

	void onInitMessage()
	{
		if (state == State.VISIBLE_LOADING)
			state = State.VISIBLE_READY;
	}

	void onInitialized()
	{
		state = State.INITIALIZED_HIDDEN;
	}

	void onOpenRequested()
	{
		if (state == State.INITIALIZED_HIDDEN || state == State.VISIBLE_READY)
			state = State.VISIBLE_LOADING;
	}

	enum State
	{
		UNINITIALIZED,
		INITIALIZED_HIDDEN,
		VISIBLE_LOADING,
		VISIBLE_READY
	}
}
