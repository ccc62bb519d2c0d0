/*
 * A base activity that loads the app settings in onCreate and exposes them through getSettings. It
 * also watches key events so that subclasses get onMenuKey only for a menu key release that
 * followed a single down event.
 */
package nextapp.systempanel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import nextapp.systempanel.Settings;
import nextapp.systempanel.SettingsProvider;

public class BaseActivity extends Activity implements SettingsProvider {
	private Settings settings;
	private boolean keyDown = false;
	private boolean multipleKeyDown = false;

	@Override
	public Settings getSettings() {
		// This returns null if it is called before onCreate has run.
		return settings;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = Settings.get(this);
	}

	/**
	 * An empty hook for subclasses. It is called after the normal key-up handling.
	 */
	public void onMenuKey(int keyCode, KeyEvent event) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			return super.onKeyDown(keyCode, event);
		} finally {
			multipleKeyDown = keyDown;
			keyDown = true;
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			boolean returnValue = super.onKeyUp(keyCode, event);
			// A menu press goes down, then up, and fires the hook. Holding menu long enough to
			// repeat marks multipleKeyDown, so the hook does not fire on release.
			if (keyCode == KeyEvent.KEYCODE_MENU && !multipleKeyDown) {
				onMenuKey(keyCode, event);
			}
			return returnValue;
		} finally {
			// Both flags are reset on every key up, so the next press starts clean.
			keyDown = false;
			multipleKeyDown = false;
		}
	}
}
