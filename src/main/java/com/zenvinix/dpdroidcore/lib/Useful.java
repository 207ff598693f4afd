package com.zenvinix.dpdroidcore.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentManager;

import com.zenvinix.dpdroidcore.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * App-wide values and helpers shared by the screens.
 */
public class Useful {
    public static int colorPrimary = Color.rgb(0x1E, 0x6B, 0x3A);
    public static int colorSecondary = Color.rgb(0x0D, 0x2C, 0x6B);
    public static int colorAccentText = Color.WHITE;
    public static int colorBgLight = Color.rgb(0xF2, 0xF5, 0xF3);

    /** The activity the screens run in (MainMenu). */
    public static Context appContext;
    /** The session token the server gave at sign-in; sent with every request. */
    public static String loginToken = "";
    public static String sHomePageUrl = "{uri}/Home.aspx";
    /** The deposit screen's welcome text, from the server at sign-in. */
    public static String sRDCMessage = "";
    public static boolean bAcceptedRdcDisclosure = false;
    /** Background behind the credit union's own pages; none by default. */
    public static Drawable bgImageInsideApp;
    /** The captured check images, kept while the deposit screen is away. */
    public static Bitmap imgFrontHolder;
    public static Bitmap imgBackHolder;

    public static void OkayAlert(Context context, String sMessage, String sTitle, AlertInterface listener) {
        new AlertDialog.Builder(context)
                .setTitle(sTitle)
                .setMessage(sMessage)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) listener.DialogDismissed("");
                })
                .show();
    }

    public static String formatCurrency(BigDecimal amount) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setBackground(View view, Drawable background) {
        if (background != null) view.setBackground(background);
    }

    /** A browser screen for the given page, as MainMenu and loadBrowser show it. */
    static BrowserFragment newBrowser(String sUrl, String sTitle, DisclosureType dType) {
        Bundle bndl = new Bundle();
        bndl.putString("Url", sUrl);
        bndl.putString("Title", sTitle);
        bndl.putInt("DisclosureType", dType.ordinal());
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(bndl);
        return fragment;
    }

    /**
     * Shows the page in place of the current screen; Back returns to that screen. It replaces
     * rather than covers, so that only this browser takes the action bar's back button.
     */
    public static void loadBrowser(FragmentManager manager, String sUrl, String sTitle, DisclosureType dType) {
        manager.beginTransaction()
                .replace(R.id.content_frame, newBrowser(sUrl, sTitle, dType))
                .addToBackStack("Browser")
                .commit();
    }

    public static void setAppLastHiddenTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("AppLastHiddenTime", time).apply();
    }
}
