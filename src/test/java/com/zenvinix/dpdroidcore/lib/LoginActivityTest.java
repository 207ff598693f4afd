/*
 * Exercises sign-in through AppTestBase: good credentials must reach MainMenu with a token stored
 * in Useful, and a wrong password must leave the login screen showing the refusal text.
 */
package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {
    @Test
    public void signInOpensMainMenuWithToken() {
        MainMenu menu = signIn("1001", "password1");
        assertFalse(Useful.loginToken.isEmpty());
        assertTrue(Useful.sRDCMessage.contains("mobile deposit"));
        assertEquals(menu, Useful.appContext);
    }

    @Test
    public void refusedSignInShowsServerMessage() {
        LoginActivity login = logIn("1001", "wrong");
        assertNull(shadowOf(login).getNextStartedActivity());
        // This must match, word for word, the message CreditUnionServer's login sends for a
        // refused sign-in.
        assertEquals("The member number or password is not correct.", dialogMessage());
    }
}
