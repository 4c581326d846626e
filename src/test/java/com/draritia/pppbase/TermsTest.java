/*
 * Launches the app with no saved state and waits for the terms dialog built from the index. The
 * test checks its heading, text and two buttons, then accepts. The store must then record terms
 * version "2", and the welcome message must come next.
 */
package com.draritia.pppbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The index's terms of service at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {
	@Test
	public void termsShownAndAccepted() {
		AppStart.launch();
		// The terms dialog is polled for rather than read right after the launch.
		AppStart.waitFor(() -> TestApp.topText().startsWith("Terms of Service"));
		String terms = TestApp.topText();
		assertTrue(terms, terms.startsWith("Terms of Service\nEffective 2\n\nSan Juan County EMS Protocols shows protocols"));
		// The accept and decline buttons close the dialog text, decline first.
		assertTrue(terms, terms.contains("The full terms are at https://www.protocols.example/terms.")
				&& terms.endsWith("I Don't Accept\nI Accept\n"));

		TestApp.acceptTerms();
		assertEquals("2", ProtocolStore.getInstance().acceptedTOSVersion);
		assertTrue(TestApp.topText(), TestApp.topText().startsWith("Message\nWelcome!"));
	}
}
