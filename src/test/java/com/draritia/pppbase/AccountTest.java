/*
 * Robolectric tests that drive the account flows through the real menus and dialogs against a
 * served copy of the test data. They cover signing in, a refused password, signing out with the
 * guest web page, and a token revoked by editing the served users file. signIn is also called from
 * AccountLogTest, and it returns the login dialog so callers can inspect it.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;

import com.draritia.PPPSanJuanCountyEMSProtocols.R;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Sign in from the Help menu, My Account, sign out, a revoked token. UserAccount's singleton outlives each test, the stored token does not. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Each test serves its data from this folder, so edits to the served files are lost when the
	 * test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();


	/** Help, Sign in..., the two fields filled, Sign In; returns the login dialog. */
	static AlertDialog signIn(TabsFragmentActivity activity, String user, String password) {
		// Opens the login dialog from the Help button's menu; that dialog is then the top window.
		TestApp.menu(activity, R.id.helpButton, "Sign in...");
		AlertDialog login = (AlertDialog) AppStart.top();
		((EditText) login.findViewById(R.id.usernameText)).setText(user);
		((EditText) login.findViewById(R.id.passwordText)).setText(password);
		TestApp.answer("Sign In");
		return login;
	}

	@Test
	public void signInKeepsTheTokenAndMyAccountShowsTheUsersName() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		signIn(activity, "medic", "secret");

		// The stored token is the user name, a colon and a hex key from the served data.
		assertEquals("medic:17def8cf7ca36278002282f37cabe86dc5d38cdf", SecurePrefs.getPref("__django_token_key"));
		TestApp.menu(activity, R.id.helpButton, "My Account...");
		String shown = AppStart.screen(activity);
		// My Account lists the name, the verification state and that a download is still needed,
		// one per line.
		assertTrue(shown, shown.contains("Maria Lopez\nVerified\nDownload required"));
	}

	@Test
	public void wrongPasswordKeepsTheUserSignedOutWithTheMessage() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		TestApp.menu(activity, R.id.helpButton, "Sign in...");
		AlertDialog login = (AlertDialog) AppStart.top();
		Button signIn = login.getButton(DialogInterface.BUTTON_POSITIVE);
		((EditText) login.findViewById(R.id.usernameText)).setText("medic");
		// With only the user name typed, Sign In stays disabled.
		assertFalse(signIn.isEnabled());
		((EditText) login.findViewById(R.id.passwordText)).setText("wrong");
		TestApp.answer("Sign In");

		assertFalse(UserAccount.isLoggedIn());
		// The dialog stays open and shows the message under its Sign In title.
		assertTrue(TestApp.topText(), TestApp.topText().startsWith("Sign In\nInvalid username/password.\n"));
	}

	@Test
	public void signOutClearsTheToken() throws Exception {
		TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		signIn(activity, "guest", "secret");
		TestApp.menu(activity, R.id.helpButton, "My Account...");
		AccountNavigator account = (AccountNavigator) activity.getSupportFragmentManager().findFragmentByTag("userAccountView");
		assertTrue(AppStart.screen(activity), AppStart.screen(activity).contains("Gus Guest\nGuest\n"));

		// A guest's access status opens the requests page in the web view, signed in by its cookie.
		account.rootView.findViewById(R.id.accessStatusButton).performClick();
		AppStart.settle();
		AccountNavigator.WebViewDialogFragment page = (AccountNavigator.WebViewDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("userAccountViewWebView");
		// The web view's last loaded page is read through its Robolectric shadow.
		String url = shadowOf(page.webView).getLastLoadedUrl();
		// The cookie set for that page carries the user name and key as URL-encoded JSON.
		assertEquals("https://portal.service.example/requests?setMeta=1", url);
		assertEquals("draritia__auth={%22username%22:%22guest%22%2C%22apiKey%22:%22819514ce2903d2c552d083285c092b86065b4c94%22}",
				CookieManager.getInstance().getCookie(url));
		// Re-created with the activity, the page has no bridge to the account and closes.
		activity.recreate();
		AppStart.settle();
		// recreate replaces the activity, so the account fragment is looked up again on the new
		// one.
		activity = Util.getMainActivity();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("userAccountViewWebView"));
		account = (AccountNavigator) activity.getSupportFragmentManager().findFragmentByTag("userAccountView");

		account.rootView.findViewById(R.id.signoutButton).performClick();
		AppStart.settle();
		assertTrue(TestApp.topText(), TestApp.topText().startsWith("Sign Out\nAre you sure you want to sign out?"));
		TestApp.answer("Yes");
		// Answering Yes removes the stored token.
		assertNull(SecurePrefs.getPref("__django_token_key"));
		// The Help menu again offers Sign in..., as it does for a signed-out user.
		TestApp.menu(activity, R.id.helpButton, "Sign in...");
	}

	@Test
	public void revokedTokenAsksToSignInAgain() throws Exception {
		File data = TestApp.serveCopy(tmp);
		TabsFragmentActivity activity = TestApp.launchAccepted();
		signIn(activity, "medic", "secret");
		File users = new File(data, "users.json");
		// Flips the first revoked flag in the served users.json to true; the test relies on this
		// making medic's token invalid.
		FileUtils.writeStringToFile(users, FileUtils.readFileToString(users, StandardCharsets.UTF_8)
				.replaceFirst("\"revoked\": false", "\"revoked\": true"), StandardCharsets.UTF_8);

		// Recreating makes the app check the token again; waitFor polls until the sign-in dialog
		// reports that it is no longer valid.
		activity.recreate();
		AppStart.waitFor(() -> TestApp.topText().startsWith("Sign In\nYour sign-in is no longer valid. Please sign in again.\n"));
		Button cancel = ((AlertDialog) AppStart.top()).getButton(DialogInterface.BUTTON_NEGATIVE);
		// Declining brings up the warning that signing out deletes restricted content.
		cancel.performClick();
		// Runs the work that the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestApp.topText(), TestApp.topText().startsWith("Sign In\nIf you sign out instead, restricted content will be deleted"));
		// The negative button, which is the Sign Out answered below, starts out disabled.
		assertFalse("Sign Out enabled at once", cancel.isEnabled());
		// Advances the paused main looper's clock by three seconds so that the delayed Sign Out
		// becomes usable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestApp.answer("Sign Out");
		assertFalse(UserAccount.isLoggedIn());
	}
}
