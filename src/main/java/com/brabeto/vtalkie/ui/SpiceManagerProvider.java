/*
 * Lets a host activity hand its SpiceManager to fragments, as ContactPickFragment casts its host
 * to this in onAttach.
 */
package com.brabeto.vtalkie.ui;

import com.octo.android.robospice.SpiceManager;

public interface SpiceManagerProvider {
	/**
	 * Provides SpiceManager instance
	 */
	public SpiceManager getSpiceManager();
}
