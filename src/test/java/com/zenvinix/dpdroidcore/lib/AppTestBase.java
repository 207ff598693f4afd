package com.zenvinix.dpdroidcore.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zenvinix.dpdroidcore.R;

import cuserver.CreditUnionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;

/** Runs the server stand-in at the app's dp_uri for each test, with the app's static state fresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    CreditUnionServer server;

    @Before
    public void startServer() throws Exception {
        server = new CreditUnionServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.dp_uri)).getPort());
        Useful.bAcceptedRdcDisclosure = false;
        Useful.imgFrontHolder = null;
        Useful.imgBackHolder = null;
        DepositFragment.imgFrontOriginal = null;
        DepositFragment.imgBackOriginal = null;
        DepositFragment.byteMitekFront = null;
        DepositFragment.byteMitekBack = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types the sign-in on the launcher and taps Log in; returns the login screen. */
    static LoginActivity logIn(String member, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtMember)).setText(member);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        return login;
    }

    /** Signs in and starts the MainMenu that the login screen opened. */
    static MainMenu signIn(String member, String password) {
        Intent next = shadowOf(logIn(member, password)).getNextStartedActivityForResult().intent;
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
        idle();
        return menu;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(MainMenu menu) {
        idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static WebView web(MainMenu menu) {
        return shown(menu).getView().findViewById(R.id.web);
    }

    /** The page the WebView was last asked to load finishes loading. */
    static void finishLoad(WebView web) {
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        idle();
    }

    /** A link is tapped; unless the client takes it over, the WebView loads it. */
    static void follow(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, url)) {
            shadowOf(web).pushEntryToHistory(url);
            client.onPageFinished(web, url);
        }
        idle();
    }

    /** Taps a button of the alert on top. */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
