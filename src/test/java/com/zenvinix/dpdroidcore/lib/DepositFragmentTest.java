package com.zenvinix.dpdroidcore.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.miteksystems.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;
import com.zenvinix.dpdroidcore.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class DepositFragmentTest extends AppTestBase {
    /** Signs in on a phone with or without a camera and opens the deposit screen from a page link. */
    static MainMenu openDeposit(String member, String password, boolean camera) {
        // The camera feature must be set before sign-in, so that the deposit screen sees it when
        // it is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        // With acceptance already true, the deposit link goes straight to the deposit screen
        // instead of the disclosure.
        Useful.bAcceptedRdcDisclosure = true;
        MainMenu menu = signIn(member, password);
        follow(web(menu), DPXmlHandler.uri + "/itmNativeDeposit.aspx");
        assertTrue(shown(menu) instanceof DepositFragment);
        return menu;
    }

    /** Taps the image a second after the last tap, which the screen needs; the capture stand-in answers. */
    static void capture(MainMenu menu, int imageId) throws InterruptedException {
        // A tap within a second of the previous one is ignored; the double tap in
        // capturesBothSidesAndDeposits starts only one capture.
        Thread.sleep(1000);
        menu.findViewById(imageId).performClick();
        returnPicture(menu, shadowOf(menu).getNextStartedActivityForResult());
    }

    /** The capture stand-in runs, and Android hands its result back to the screen. */
    static void returnPicture(MainMenu menu, ShadowActivity.IntentForResult started) {
        // The capture activity runs on the intent the screen started, and its result code and
        // intent are passed back to the menu as Android would pass them.
        Activity camera = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, started.intent).setup().get();
        shadowOf(menu).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
    }

    static void deposit(MainMenu menu, String amount) {
        ((EditText) menu.findViewById(R.id.txtDepAmt)).setText(amount);
        menu.findViewById(R.id.btnDeposit).performClick();
        idle();
    }

    @Test
    public void showsLimitsAccountsAndWelcome() {
        MainMenu menu = openDeposit("1001", "password1", true);
        // The welcome text from sign-in ends the instructions. Each picker label is
        // Account.toString, the description plus US currency, so a balance of 1520.40 shows as
        // "Savings $1,520.40".
        assertTrue(((TextView) menu.findViewById(R.id.depositInstructions)).getText().toString().endsWith("Only-Federated Employees"));
        assertEquals(R.drawable.insurer_logo, shadowOf(((android.widget.ImageView) menu.findViewById(R.id.imgInsurer)).getDrawable()).getCreatedFromResId());
        Spinner accounts = menu.findViewById(R.id.ddAccountDest);
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals("Savings $1,520.40", accounts.getAdapter().getItem(0).toString());
        assertEquals("Checking $845.10", accounts.getAdapter().getItem(1).toString());

        // Tapping OK on the alert on top leads the screen to ask for the camera permission.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);

        TextView dailyUsed = menu.findViewById(R.id.lblDailyUsed);
        assertEquals("$125.00", dailyUsed.getText().toString());
        dailyUsed.performClick();
        // The limit figures agree with the daily used amount of 125: monthly 5,000 - 125 = 4,875
        // and daily 2,500 - 125 = 2,375.
        assertTrue(dialogMessage().startsWith("Monthly Limit\n$5,000.00\n\nMonthly Remaining\n$4,875.00\n\nDaily Limit\n$2,500.00\n\nDaily Remaining\n$2,375.00"));
    }

    @Test
    public void noEligibleAccountHidesDepositAndNoLimitAlert() {
        // For member 1002 the screen hides the deposit button and account picker and gives the
        // daily used label no click listener, so the limits alert cannot open.
        MainMenu menu = openDeposit("1002", "password2", true);
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.btnDeposit).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.ddAccountDest).getVisibility());
        assertFalse(menu.findViewById(R.id.lblDailyUsed).hasOnClickListeners());
    }

    @Test
    public void opensWithoutCamera() {
        // With no camera the screen shows a toast and leaves the image buttons without listeners,
        // so no capture can start.
        MainMenu menu = openDeposit("1001", "password1", false);
        assertEquals("No camera on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.findViewById(R.id.imgFront).hasOnClickListeners());
    }

    @Test
    public void capturesBothSidesAndDeposits() throws InterruptedException {
        MainMenu menu = openDeposit("1001", "password1", true);
        menu.findViewById(R.id.imgFront).performClick();
        menu.findViewById(R.id.imgFront).performClick();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        // The second quick tap started nothing, so only one capture is pending.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        returnPicture(menu, started);

        Thread.sleep(1000);
        menu.findViewById(R.id.imgBack).performClick();
        shadowOf(menu).receiveResult(shadowOf(menu).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture leaves the held image empty.
        assertNull(Useful.imgBackHolder);

        capture(menu, R.id.imgBack);
        ImageButton front = menu.findViewById(R.id.imgFront), back = menu.findViewById(R.id.imgBack);
        // The buttons show the same bitmap objects that Useful holds, not copies.
        assertSame(Useful.imgFrontHolder, ((BitmapDrawable) front.getDrawable()).getBitmap());
        assertSame(Useful.imgBackHolder, ((BitmapDrawable) back.getDrawable()).getBitmap());

        deposit(menu, "150.00");
        assertTrue(dialogMessage().contains("A deposit of $150.00 to Savings is pending review."));
        // A successful deposit clears the held front image.
        assertNull(Useful.imgFrontHolder);

        // The negative button opens a browser over the deposit screen, and Back returns to the
        // deposit screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(menu) instanceof BrowserFragment);
        menu.onBackPressed();
        assertTrue(shown(menu) instanceof DepositFragment);
    }

    @Test
    public void checksInOrderAsksBeforeSecondDepositAndShowsRefusal() throws InterruptedException {
        MainMenu menu = openDeposit("1001", "password1", true);
        // Checks run in order: amount, then front image, then back image. "." fails the amount
        // check even with both images taken, and the deposit button stays visible.
        deposit(menu, "");
        assertEquals(menu.getString(R.string.positive_amount), ShadowToast.getTextOfLatestToast());
        deposit(menu, "20");
        assertEquals(menu.getString(R.string.no_front_img), ShadowToast.getTextOfLatestToast());
        capture(menu, R.id.imgFront);
        deposit(menu, "20");
        assertEquals(menu.getString(R.string.no_back_img), ShadowToast.getTextOfLatestToast());
        capture(menu, R.id.imgBack);
        deposit(menu, ".");
        assertEquals(menu.getString(R.string.positive_amount), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.btnDeposit).getVisibility());
        deposit(menu, "20");
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the first deposit empties the amount field.
        assertEquals("", ((EditText) menu.findViewById(R.id.txtDepAmt)).getText().toString());

        capture(menu, R.id.imgFront);
        capture(menu, R.id.imgBack);
        deposit(menu, "3000");
        // A second deposit on the same day first asks for confirmation and lists today's mobile
        // deposits. On confirming, the server refuses the 3000: the daily remaining of 2,375 less
        // the 20 already deposited leaves $2,355.00.
        assertTrue(dialogMessage().startsWith("You have already deposited checks today."));
        assertTrue(dialogMessage().contains("Deposit $20.00 Mobile check deposit"));
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remote Deposit Error", shadowOf(refusal).getTitle().toString());
        assertEquals("This check is over your deposit limit. You may deposit $2,355.00 more.", dialogMessage());
    }

    @Test
    public void retakenCapturesAreKeptAndUploadedFromARecreatedScreen() throws InterruptedException {
        MainMenu menu = openDeposit("1001", "password1", true);
        capture(menu, R.id.imgFront);
        Bitmap first = Useful.imgFrontHolder;
        capture(menu, R.id.imgFront);
        // Retaking a side replaces the held bitmap with a new object.
        assertNotSame(first, Useful.imgFrontHolder);
        capture(menu, R.id.imgBack);

        menu.recreate();
        idle();
        // recreate builds a new MainMenu, which sets Useful.appContext to itself. The restored
        // deposit screen uploads the images still held in Useful.
        menu = (MainMenu) Useful.appContext;
        assertTrue(shown(menu) instanceof DepositFragment);
        deposit(menu, "40");
        assertTrue(dialogMessage().contains("A deposit of $40.00 to Savings is pending review."));
    }

    @Test
    public void disclosureButtonOpensRdcDisclosure() {
        MainMenu menu = openDeposit("1001", "password1", true);
        menu.findViewById(R.id.btnRdcDisclosure).performClick();
        // The disclosure button opens the RDC disclosure at Type=2 and sets the title from
        // rdc_disclosure_title.
        assertEquals(DPXmlHandler.uri + "/Disclosure.aspx?Type=2&IsMobileApp=1", shadowOf(web(menu)).getLastLoadedUrl());
        assertEquals(menu.getString(R.string.rdc_disclosure_title), menu.getTitle().toString());
    }
}
