package com.zenvinix.dpdroidcore.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvinix.dpdroidcore.R;

import cuserver.CreditUnionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.net.URI;

/**
 * The start example (not a test; see README): starts the server stand-in unless one is running,
 * opens the launcher under Robolectric, types the sample sign-in, taps Log in and prints the screen
 * reached. Sign-in: -Dmember=1001 -Dpassword=password1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.dp_uri));
        try (Socket running = new Socket(uri.getHost(), uri.getPort())) {
            System.out.println("Using the server already at " + uri);
        } catch (Exception none) {
            new CreditUnionServer(uri.getPort());
        }
        LoginActivity login = AppTestBase.logIn(System.getProperty("member", "1001"), System.getProperty("password", "password1"));
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            System.out.println("Screen: LoginActivity, alert \"" + AppTestBase.dialogMessage() + "\"");
            return;
        }
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
        System.out.println("Screen: " + menu.getClass().getSimpleName() + ", title \"" + menu.getTitle()
                + "\", page " + shadowOf(AppTestBase.web(menu)).getLastLoadedUrl());
    }
}
