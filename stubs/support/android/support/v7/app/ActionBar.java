// Stand-in for the support library's ActionBar: hands on to the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setIcon(int resId) {
		actionBar.setIcon(resId);
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}

}
