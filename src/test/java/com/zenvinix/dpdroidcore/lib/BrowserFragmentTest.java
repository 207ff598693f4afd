package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.zenvinix.dpdroidcore.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class BrowserFragmentTest extends AppTestBase {
    @Test
    public void opensPageWithTokenOnlyForOwnPages() {
        MainMenu menu = signIn("1001", "password1");
        WebView web = web(menu);
        // The home address "{uri}/Home.aspx" is loaded with "{uri}" replaced by DPXmlHandler.uri
        // and IsMobileApp=1 added, and the session token goes along as a header.
        assertEquals(DPXmlHandler.uri + "/Home.aspx?&IsMobileApp=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(Useful.loginToken, shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
        finishLoad(web);
        // Once the page finishes, the activity takes the page's title and the progress bar that
        // ExtendedWebView showed on start is hidden again.
        assertEquals(web.getTitle(), menu.getTitle().toString());
        assertEquals(View.GONE, shown(menu).getView().findViewById(R.id.pBar).getVisibility());

        // A page outside DPXmlHandler.uri is loaded exactly as given and with no token header.
        Useful.loadBrowser(menu.getSupportFragmentManager(), "https://example.org/rates", "Rates", DisclosureType.DISCLOSURETYPE_None);
        web = web(menu);
        assertEquals("https://example.org/rates", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders().get("token"));
    }

    @Test
    public void backWalksHistoryThenPops() {
        MainMenu menu = signIn("1001", "password1");
        Useful.loadBrowser(menu.getSupportFragmentManager(), "{uri}/Accounts.aspx", "Accounts", DisclosureType.DISCLOSURETYPE_None);
        WebView web = web(menu);
        finishLoad(web);
        // On the browser's first page the back item is hidden. Following one link shows it, and
        // tapping it calls goBack once, which hides it again.
        assertFalse(shadowOf(menu).getOptionsMenu().findItem(R.id.back_button).isVisible());
        follow(web, DPXmlHandler.uri + "/History.aspx");
        assertTrue(shadowOf(menu).getOptionsMenu().findItem(R.id.back_button).isVisible());
        shadowOf(menu).clickMenuItem(R.id.back_button);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(menu).getOptionsMenu().findItem(R.id.back_button).isVisible());
        // Stands in for the finished load that goBack would cause, so the client sees the page it
        // went back to.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());

        follow(web, DPXmlHandler.uri + "/ViewCheck.aspx?id=7");
        shadowOf(menu).clickMenuItem(R.id.back_button);
        // Back from ViewCheck.aspx does not walk history: it loads ClearedChecks.aspx instead, and
        // the goBack count stays at 1.
        assertEquals(DPXmlHandler.uri + "/ClearedChecks.aspx?IsMobileApp=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        finishLoad(web);
        shadowOf(menu).clickMenuItem(R.id.back_button);
        idle();
        // With history at its start, back pops the browser itself, so the back stack ends empty.
        assertEquals(0, menu.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void statementDownloadIsQueued() {
        MainMenu menu = signIn("1001", "password1");
        DownloadListener downloads = shadowOf(web(menu)).getDownloadListener();
        String url = DPXmlHandler.uri + "/DownloadStatement.aspx?m=5";
        CookieManager.getInstance().setCookie(url, "session=abc");
        // The slash in "Stmt/May.pdf" becomes a dash in the request title, and the page's cookie
        // is copied into the request. The csv download leaves the count at one request.
        downloads.onDownloadStart(url, "agent", "attachment; filename=Stmt/May.pdf", "application/pdf", 100);
        downloads.onDownloadStart(DPXmlHandler.uri + "/export.csv", "agent", "attachment; filename=a.csv", "text/csv", 10);

        ShadowDownloadManager manager = shadowOf((DownloadManager) menu.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("Stmt-May.pdf", request.getTitle().toString().trim());
        assertTrue(request.getRequestHeaders().contains(new Pair<>("cookie", "session=abc")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Downloading File"));

        // A download with no content disposition queues nothing and shows the storage permission
        // alert.
        downloads.onDownloadStart(DPXmlHandler.uri + "/s.pdf", "agent", null, "application/pdf", 10);
        idle();
        assertEquals("Please turn on Storage permissions for the app in your device's settings", dialogMessage());
    }

    @Test
    public void timeoutPageReturnsToLogin() {
        MainMenu menu = signIn("1001", "password1");
        follow(web(menu), DPXmlHandler.uri + "/Timeout.aspx");
        // The timeout page sends the member back to LoginActivity, finishes the menu and stores
        // -20 as AppLastHiddenTime.
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
        assertEquals(-20L, PreferenceManager.getDefaultSharedPreferences(menu).getLong("AppLastHiddenTime", 0));
    }

    @Test
    public void nativeDepositLinkOpensDisclosureThenDeposit() {
        MainMenu menu = signIn("1001", "password1");
        WebView home = web(menu);
        // Acceptance starts false (AppTestBase resets it), so the deposit link opens the RDC
        // disclosure (Type=2, the ordinal of DISCLOSURETYPE_RDC). The home WebView does not load
        // the link.
        follow(home, DPXmlHandler.uri + "/itmNativeDeposit.aspx");
        WebView disclosure = web(menu);
        assertEquals(DPXmlHandler.uri + "/Home.aspx?&IsMobileApp=1", shadowOf(home).getLastLoadedUrl());
        assertEquals(DPXmlHandler.uri + "/Disclosure.aspx?Type=2&IsMobileApp=1", shadowOf(disclosure).getLastLoadedUrl());

        finishLoad(disclosure);
        // Success on the disclosure records acceptance and shows the deposit screen, and no
        // browser entry is left on the back stack.
        follow(disclosure, DPXmlHandler.uri + "/MobileSuccess.aspx");
        assertTrue(Useful.bAcceptedRdcDisclosure);
        assertTrue(shown(menu) instanceof DepositFragment);
        assertEquals(0, menu.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void declinedDisclosureWithMessageAlertsThenEnds() {
        MainMenu menu = signIn("1001", "password1");
        BrowserFragment terms = Useful.newBrowser("{uri}/Terms.aspx", "Terms", DisclosureType.DISCLOSURETYPE_TOS);
        // FailedMessage supplies the text for the alert that a declined disclosure shows.
        terms.getArguments().putString("FailedMessage", "You must accept the terms.");
        menu.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, terms).addToBackStack(null).commit();
        WebView web = web(menu);
        finishLoad(web);
        follow(web, DPXmlHandler.uri + "/MobileFailed.aspx");
        assertEquals("You must accept the terms.", dialogMessage());
        assertFalse(menu.isFinishing());

        // The activity finishes only after OK is tapped, and acceptance stays false.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
        assertFalse(Useful.bAcceptedRdcDisclosure);
    }
}
