/*
 * Shows a web page inside the app in an embedded WebView and reacts to the pages the user reaches.
 * onCreateView sets up the action bar and the browser, reads the URL, title, result messages and
 * disclosure type from the fragment arguments, then navigate() loads the page. Each finished load
 * passes through HandleFinishLoad. It counts pages for the back button, and on a success or
 * failure page it leads to HandleDisclosureAction, either directly or once the result alert is
 * dismissed. Statement and PDF downloads go to the system download manager together with the
 * WebView's cookies.
 */
package com.zenvinix.dpdroidcore.lib;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvinix.dpdroidcore.R;

import java.util.HashMap;
import java.util.Map;

public class BrowserFragment extends Fragment implements AlertInterface {
    /**
     * Page address as given. It may contain "{uri}", which navigate() replaces with the app's
     * server address.
     */
    private String _url = "";
    private String _sSuccessMessage = "";
    private String _sFailedMessage = "";
    private DisclosureType _dType = DisclosureType.DISCLOSURETYPE_None;
    /**
     * Result of the last success or failure page, kept until the alert is dismissed so onClick and
     * DialogDismissed can pass it on.
     */
    private Boolean _bAccepted = false;

    private WebView _web;
    private ProgressBar _pBar = null;
    private View _viewBrowser;
    private MenuItem btnBack;
    /**
     * Starts at -1 because navigate() resets it to -1 and the first finished load raises it to 0.
     * So the opening page counts as no history, and the back button shows only above 0.
     */
    private int _pageCnt = -1;
    /**
     * Set by a back press so the next finished load, which is the page goBack returns to, does not
     * raise _pageCnt.
     */
    private boolean _bGoingBack = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            // Needs an AppCompatActivity with a support action bar. Otherwise the exception is
            // printed and setHasOptionsMenu is skipped as well.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.ic_launcher);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Useful.colorPrimary));
            setHasOptionsMenu(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            _viewBrowser = inflater.inflate(R.layout.browser, null);

            prepBrowser();

            // The argument holds the enum ordinal. The default of -1 throws, and the catch below
            // absorbs it, so no page is loaded.
            DisclosureType dType = DisclosureType.values()[getArguments().getInt("DisclosureType", -1)];
            prepFields(getArguments().getString("Url"), getArguments().getString("Title"),
                    getArguments().getString("SuccessMessage"), getArguments().getString("FailedMessage"),
                    dType);
            navigate();
        } catch (Exception ex) {
            ex.getMessage();
        }

        return _viewBrowser;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.action_bar_browser, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Hidden until a link is followed inside the page.
        btnBack = menu.findItem(R.id.back_button);
        btnBack.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() != R.id.back_button) {
            return super.onOptionsItemSelected(item);
        }
        // Goes back inside the WebView only while it has history that this fragment counted.
        // Otherwise the press closes the fragment.
        if (_web.canGoBack() && _pageCnt > 0) {
            // A check view page returns to the cleared checks list through a fresh navigate(),
            // which resets the history and the count, instead of going back one page.
            if (_web.getUrl().toLowerCase().contains("viewcheck.aspx")) {
                prepFields("{uri}/ClearedChecks.aspx?IsMobileApp=1");
                navigate();
            } else {
                _web.goBack();

                // Blank until HandleFinishLoad sets the title of the page returned to.
                getActivity().setTitle("");
                _pageCnt--;
                _bGoingBack = true;
            }
        } else {
            getFragmentManager().popBackStack();
        }

        // After a navigate() the count is -1, so this hides the button.
        btnBack.setVisible(_pageCnt > 0);
        return true;
    }

    private void prepBrowser() {
        _pBar = _viewBrowser.findViewById(R.id.pBar);

        ExtendedWebView webClient = new ExtendedWebView(_pBar) {
            @Override
            public void onPageFinished(WebView view, String url) {
                HandleFinishLoad(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Deposits are handled natively instead of in the browser
                if (url.contains("itmNativeDeposit.aspx")) {
                    ((MainMenu) Useful.appContext).loadRdc();
                    return true;
                }
                // Returning false lets the WebView load this transaction download itself, without
                // showing the back button.
                if (url.toLowerCase().contains("mycardinfo.com/downloadtransactions.ashx?m=pdf")) {
                    return false;
                }
                // Null when the options menu has not been created yet.
                if (btnBack != null) btnBack.setVisible(true);
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        _web = _viewBrowser.findViewById(R.id.web);
        WebSettings settings;
        _web.setWebChromeClient(new WebChromeClient());
        _web.setWebViewClient(webClient);

        // With overview mode and a wide viewport, a scale of 1 lets pages open zoomed out to fit
        // the width.
        _web.setInitialScale(1);

        settings = _web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Starts off. HandleFinishLoad turns it on for pages outside the app's server.
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setDefaultTextEncodingName("utf-8");

        Useful.setBackground(_web, Useful.bgImageInsideApp);

        // Download manager

        _web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                //for downloading directly through download manager
                if (url == null) {
                    return;
                }
                // Only addresses ending in "pdf" or statement downloads are handled. Any other
                // download is ignored.
                if (url.endsWith("pdf") || url.toLowerCase().contains("downloadstatement.aspx")) {
                    try {

                        Toast.makeText(getContext(), "Downloading File in the background.\nPlease check your Files app when completed", Toast.LENGTH_LONG).show();
                        // Used when the Content-Disposition header has no "filename=" part. A null
                        // header throws on the split and ends in the catch below.
                        String strTitle = "Statement.pdf";
                        String[] arDis = contentDisposition.split(";");
                        if (arDis.length > 0) {
                            for (int i = 0; i <= arDis.length - 1; i++) {
                                // The first part containing "filename=" wins, quotes and spaces
                                // around it go, and slashes become dashes so the name stays a
                                // single file in Downloads. For example,
                                // "attachment; filename=\"Stmt/May.pdf\"" gives "Stmt-May.pdf".
                                if (arDis[i].contains("filename=")) {
                                    strTitle = arDis[i].replace("filename=", "").replace("\"", "").trim().replace("/", "-");
                                    break;
                                }
                            }
                        }
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setDescription("requested " + url + " downloading"); //append requested url to alert message
                        request.setTitle(strTitle);//appead requested file name to alert downloading titel
                        //COOKIE!!
                        String cookies = CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("cookie", cookies);

                        request.addRequestHeader("User-Agent", userAgent);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Saved under the public Downloads folder using the derived file name.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, strTitle);

                        request.setVisibleInDownloadsUi(true);
                        request.setMimeType(mimetype);
                        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure in building or queueing the request shows this storage
                        // permission message.
                        Useful.OkayAlert(Useful.appContext, "Please turn on Storage permissions for the app in your device's settings", "Unable to download", null);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void HandleFinishLoad(String sUrl) {
        // A non-empty message shows an alert with this fragment as its callback, so its dismissal
        // runs HandleDisclosureAction. An empty or null message skips the alert.
        if (sUrl.contains("MobileSuccess.aspx")) {
            _bAccepted = true;
            if (_sSuccessMessage != null && _sSuccessMessage.length() > 0) {
                Useful.OkayAlert(getActivity(), _sSuccessMessage, getString(R.string.success), this);
            } else {
                HandleDisclosureAction(true);
            }
        } else if (sUrl.contains("MobileFailed.aspx")) {
            _bAccepted = false;
            if (_sFailedMessage != null && _sFailedMessage.length() > 0) {
                Useful.OkayAlert(getActivity(), _sFailedMessage, getString(R.string.failed), this);
            } else {
                HandleDisclosureAction(false);
            }
        } else if (sUrl.contains("Timeout.aspx") || sUrl.contains("Login.aspx")) {
            // A timeout or login page sends the user to LoginActivity and finishes this activity.
            Useful.setAppLastHiddenTime(getContext(), -20L);
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
        // Pages on the app's server are transparent and show the background set in prepBrowser.
        // Other pages get white and zoom controls.
        _web.getSettings().setBuiltInZoomControls(!sUrl.contains(DPXmlHandler.uri)); //Allow zooming in unless it's one of our pages
        if (sUrl.contains(DPXmlHandler.uri)) {
            _web.setBackgroundColor(Color.TRANSPARENT);
        } else {
            _web.setBackgroundColor(Color.WHITE);
        }

        _pBar.setVisibility(ProgressBar.GONE);
        getActivity().setTitle(_web.getTitle());

        // Every finished load counts as one page, except the one reached through goBack.
        if (_bGoingBack) {
            _bGoingBack = false;
        } else {
            _pageCnt++;
        }
    }

    /**
     * Dialog button callback. It acts on the result stored by HandleFinishLoad.
     */
    public void onClick(DialogInterface dialog, int which) {
        HandleDisclosureAction(_bAccepted);
    }

    /**
     * Pops this browser first. For RDC it stores the acceptance and, only if accepted, puts
     * DepositFragment in content_frame. For TOS it finishes the activity whatever the result. Any
     * other type does nothing more.
     */
    private void HandleDisclosureAction(boolean bAccepted) {
        FragmentManager manager = getFragmentManager();
        manager.popBackStack();

        // The back stack was already popped here, so the main menu must not pop it again
        if (Useful.appContext != null) {
            ((MainMenu) Useful.appContext).NeedsPopped = false;
        }

        switch (_dType) {
            case DISCLOSURETYPE_RDC:
                Useful.bAcceptedRdcDisclosure = bAccepted;
                if (bAccepted) {
                    FragmentManager fMgr = getFragmentManager();
                    FragmentTransaction ft = fMgr.beginTransaction();
                    Fragment fragment = new DepositFragment();
                    ft.replace(R.id.content_frame, fragment);
                    ft.commit();
                }
                break;
            case DISCLOSURETYPE_TOS:
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * Loads a new address in the same flow: it keeps the messages and disclosure type and blanks
     * the title.
     */
    private void prepFields(String sUrl) {
        prepFields(sUrl, "", _sSuccessMessage, _sFailedMessage, _dType);
    }

    /**
     * Only stores the values and sets the title, so navigate() must follow to load the page. It
     * needs the fragment to be attached to an activity.
     */
    public void prepFields(String sUrl, String sTitle, String sSuccessMessage, String sFailedMessage, DisclosureType dType) {
        _url = sUrl;
        _sSuccessMessage = sSuccessMessage;
        _sFailedMessage = sFailedMessage;
        _dType = dType;

        getActivity().setTitle(sTitle);
    }

    public void navigate() {
        String sUrl = _url;
        // Only templated addresses get the mobile flag. For example, "{uri}/Page.aspx" becomes the
        // server address plus "/Page.aspx?&IsMobileApp=1".
        // "{uri}/ClearedChecks.aspx?IsMobileApp=1" keeps its flag unchanged.
        if (sUrl.contains("{uri}")) {
            sUrl = sUrl.replace("{uri}", DPXmlHandler.uri);
            if (!sUrl.toLowerCase().contains("ismobileapp=1")) {
                if (!sUrl.contains("?")) sUrl = sUrl.concat("?");
                sUrl = sUrl.concat("&IsMobileApp=1");
            }
        }

        Map<String, String> headerMap = new HashMap<>();
        // The login token is sent only when one exists and the address is on the app's server, so
        // other hosts never receive it.
        if (Useful.loginToken.length() > 0 && sUrl.contains(DPXmlHandler.uri)) {
            headerMap.put("token", Useful.loginToken);
        }

        if (btnBack != null) btnBack.setVisible(false);
        // Clearing the count and history makes back after a fresh load close the fragment rather
        // than return to an earlier page.
        _pageCnt = -1;
        _web.clearHistory();
        _web.loadUrl(sUrl, headerMap);
    }

    /**
     * Alert interface callback. It ends the flow the same way as onClick.
     */
    @Override
    public void DialogDismissed(String sValueToParse) {
        //Callback when okay clicked
        HandleDisclosureAction(_bAccepted);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
