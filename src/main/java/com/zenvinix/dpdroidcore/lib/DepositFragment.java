/*
 * Drives a remote check deposit from form to upload. onCreateView wires the form, loads deposit
 * limits and eligible share accounts through DPXmlHandler, and shows a welcome message whose OK
 * button starts the camera permission check. Each image tap sets the static idxImage and launches
 * the MiSnap activity; onActivityResult uses idxImage to decide which side the returned bytes
 * belong to. The deposit button goes through ok2Deposit, which may ask for confirmation, and then
 * doDeposit, which validates, Base64-encodes the raw capture bytes and calls
 * DPXmlHandler.depositCheck. Because capture state is static, idxImage must be set before the
 * capture activity starts.
 */
package com.zenvinix.dpdroidcore.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvinix.dpdroidcore.R;
import com.miteksystems.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a mobile check deposit: captures the front and back of a check with the MiSnap
 * workflow, then uploads both images to the chosen share account. The captured bitmaps are static
 * and also copied into Useful.imgFrontHolder/imgBackHolder, so a new instance of this fragment
 * picks them up again; the static capture bytes that are uploaded stay with them.
 */
public class DepositFragment extends Fragment
{
    private Button btnDeposit;
    private Button btnDisclosure;
    AlertDialog dlg;
    private LinearLayout llDeposit;
    private ProgressBar depProgress;

    private TextView lblDailyUsed;
    private TextView lblDailyUsedLabel;
    private EditText txtDepAmt;
    private Spinner ddAccounts;
    private ImageButton imgFront;
    private ImageButton imgBack;
    private ImageView imgInsurer;
    /**
     * Static, so every instance of the fragment shares it. Null means no front has been captured
     * yet, and doDeposit rejects the deposit with a toast in that case.
     */
    static Bitmap imgFrontOriginal;
    static Bitmap imgBackOriginal;
    private boolean bHasCameraPermission = false;
    private Account acctTo;
    private AsyncDataAccess _adaData = null;
    private ArrayList<Account> acctDest;
    private String disclosureUri;
    private String limitMessage;
    boolean bDocDetected = false ;
    private String mCurrentPhotoPath ;
    /**
     * Raw bytes returned by the capture activity. These bytes, not the decoded bitmaps, are
     * Base64-encoded and uploaded in doDeposit.
     */
    static byte [] byteMitekFront ;
    static byte [] byteMitekBack ;
    /**
     * Compared with mTime in startMiSnapWorkflow.
     */
    private static final long PREVENT_DOUBLE_CLICK_TIME_MS = 1000L; //We can only consider a single click per second
    static String message = "";
    static String response = "";
    /**
     * Holds IMG_FRONT or IMG_BACK. The click listeners set it before launching a capture, and the
     * result handler routes the returned picture by it.
     */
    static int idxImage = 0;
    /**
     * Time of the last accepted capture launch. It starts at 0, so the first tap always passes the
     * double-click check.
     */
    private long mTime;
    /**
     * Both image listeners reset it to 0. It is sent as config.geo only for front captures.
     */
    private static int mGeoRegion = 0 ;
    static final int IMG_FRONT = 0;
    static final int IMG_BACK = 1;

    public DepositFragment()
    {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.deposit, null);
        rootView.setBackgroundColor(Useful.colorBgLight);
        getActivity().setTitle(R.string.deposit);
        // Styled below whether or not there is a camera
        ddAccounts = rootView.findViewById(R.id.ddAccountDest);
        btnDeposit = rootView.findViewById(R.id.btnDeposit);
        llDeposit = rootView.findViewById(R.id.llDeposit);
        // Only when a camera is present are the image buttons, amount field, progress bar and
        // limit labels looked up and wired. Without a camera those fields stay null.
        if (hasCamera())
        {
            TextView txtInstructions = rootView.findViewById(R.id.depositInstructions);
            imgFront = rootView.findViewById(R.id.imgFront);
            imgBack = rootView.findViewById(R.id.imgBack);
            imgInsurer = rootView.findViewById(R.id.imgInsurer);

            txtDepAmt = rootView.findViewById(R.id.txtDepAmt);
            depProgress = rootView.findViewById(R.id.depProgress);
            depProgress.setVisibility(View.GONE);
            btnDisclosure= rootView.findViewById(R.id.btnRdcDisclosure);
            lblDailyUsed = rootView.findViewById(R.id.lblDailyUsed);
            lblDailyUsedLabel = rootView.findViewById(R.id.lblDailyUsedLabel);

            //Front image
            imgFront.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // idxImage must be set before the workflow starts, because
                                    // onActivityResult decides front or back from it and not from
                                    // the request code.
                                    mGeoRegion = 0 ;
                                    idxImage = IMG_FRONT ;
                                    startMiSnapWorkflow("CheckFront") ;
                                }
                            }
                    );
            //Back image
            imgBack.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    mGeoRegion = 0 ;
                                    idxImage = IMG_BACK ;
                                    startMiSnapWorkflow("CheckBack") ;
                                }
                            }
                    );
            
            //To avoid resizing
            if (Useful.imgFrontHolder != null) {
                // Restores a capture kept by an earlier instance. The button shows the gray camera
                // placeholder rather than the restored bitmap, but the bitmap still counts as
                // captured for doDeposit.
                imgFrontOriginal = Useful.imgFrontHolder ;
                imgFront.setImageResource(R.drawable.camera_gray) ;
            }
            if (Useful.imgBackHolder != null) {
                imgBackOriginal = Useful.imgBackHolder ;
                imgBack.setImageResource(R.drawable.camera_gray) ;
            }
            
            Spanned txtSigned;
            // %1$s inserts the credit union short name into the endorsement line the user must
            // write under the signature.
            txtSigned = Html.fromHtml(String.format("Below your signature write:<br /><b>For Mobile Deposit Only-%1$s</b>", this.getString(R.string.cu_short_name)));
            // Looks up a drawable by the name stored in the insurer_logo string resource.
            // getIdentifier returns 0 when no drawable has that name.
            int iID = getResources().getIdentifier(this.getString(R.string.insurer_logo), "drawable", getActivity().getPackageName());
            imgInsurer.setImageResource(iID);

            txtInstructions.setText(txtSigned);
            btnDeposit.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ok2Deposit();
                                }
                            }
                    );

            acctDest = new ArrayList<>();

            // DPXmlHandler returns its results through static fields such as rdcDailyUsed and
            // accounts, so each fetch must run before the fields it fills are read.
            DPXmlHandler dpx = new DPXmlHandler();
            disclosureUri = dpx.getDisclosureUrl(DisclosureType.DISCLOSURETYPE_RDC);


            btnDisclosure.setOnClickListener
                    (
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Useful.loadBrowser(getFragmentManager(), disclosureUri, getString(R.string.rdc_disclosure_title), DisclosureType.DISCLOSURETYPE_RDC);
                                }
                            }
                    );

            // Fills the static rdc limit fields that are read just below.
            dpx.getRdcLimits();

            lblDailyUsed.setText(Useful.formatCurrency(DPXmlHandler.rdcDailyUsed));
            {
                // compareTo is used rather than equals so that a scale difference still matches;
                // for example, 99999.990 compares equal to 99999.99. At that exact value no
                // details are built and the label gets no click listener.
                if (DPXmlHandler.rdcMonthlyLimit.compareTo(new BigDecimal("99999.99")) == 0) {
                    limitMessage = "";
                } else {
                    // Produces five blocks separated by blank lines: monthly limit, monthly
                    // remaining, daily limit, daily remaining, then the server's limit message.
                    limitMessage = String.format("Monthly Limit\n%s\n\nMonthly Remaining\n%s\n\nDaily Limit\n%s\n\nDaily Remaining\n%s\n\n%s"
                            , Useful.formatCurrency(DPXmlHandler.rdcMonthlyLimit)
                            , Useful.formatCurrency(DPXmlHandler.rdcMonthlyRemaining)
                            , Useful.formatCurrency(DPXmlHandler.rdcDailyLimit)
                            , Useful.formatCurrency(DPXmlHandler.rdcDailyRemaining)
                            , DPXmlHandler.rdcLimitMessage);
                    lblDailyUsed.setOnClickListener
                            (
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            Useful.OkayAlert(v.getContext(), limitMessage, "Deposit Limits", null);
                                        }

                                    }
                            );
                }
            }

            // Fills DPXmlHandler.accounts. Only accounts flagged transferTo and of share type are
            // kept as deposit targets.
            dpx.getAccounts(false);

            for (Account item : DPXmlHandler.accounts)
            {
                if (item.transferTo && item.isShare())
                {
                    acctDest.add(item);
                }
            }

            // INVISIBLE keeps the layout space, so the form does not shift when no target account
            // exists.
            if (acctDest.isEmpty())
            {
                btnDeposit.setVisibility(View.INVISIBLE);
                ddAccounts.setVisibility(View.INVISIBLE);
            }
            else
            {
                // The raw ArrayAdapter shows each Account through its toString.
                ArrayAdapter adaSlct = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, acctDest);
                ddAccounts.setAdapter(adaSlct);

                ddAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        // acctTo is set only through this listener. ok2Deposit reads
                        // acctTo.accountId, so it depends on a selection having been reported.
                        acctTo = acctDest.get(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0)
                    {
                    }
                });
                ddAccounts.setSelection(0);
            }
        }
        else
        {
            // no camera on this device
            Toast.makeText(getActivity(), "No camera on this device", Toast.LENGTH_LONG).show();
        }
        // Runs in both branches, because these views were found before the camera check.
        btnDeposit.setBackgroundColor(Useful.colorSecondary);
        btnDeposit.setTextColor(Useful.colorAccentText);
        llDeposit.setBackgroundColor(Useful.colorBgLight);
        ddAccounts.setPopupBackgroundDrawable(new ColorDrawable(Useful.colorBgLight));

        // Display a message
        AlertDialog dlgWelcome;
        // Shown every time the view is created. The permission request waits until the user closes
        // this message.
        dlgWelcome = new AlertDialog.Builder(getActivity()).create();
        dlgWelcome.setTitle("Welcome");

        TextView mtTextLabel = new TextView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.setMargins(20, 20, 20, 20);

        mtTextLabel.setText(Html.fromHtml(Useful.sRDCMessage));
        dlgWelcome.setView(mtTextLabel);

        dlgWelcome.setButton("OK", (dialog, which) ->
        {
            dialog.dismiss();
            // check camera permissions once the message is closed
            CheckPermissionsForCamera();
        });

        dlgWelcome.show();
        mtTextLabel.setLayoutParams(params);
        return rootView;
    }

    /**
     * Before depositing, fetches today's transactions for the selected account. If any are
     * deposits with cuUser "OLA", it lists them and asks for confirmation: OK continues to
     * doDeposit and Cancel does nothing. With no such deposits it goes straight to doDeposit.
     */
    private void ok2Deposit ()
    {
        DPXmlHandler dpx = new DPXmlHandler() ;
        Date today = Calendar.getInstance().getTime() ;
        //Check if checks were already deposited today (cuUser OLA) and ask before continuing
        dpx.getTransByDate(this.acctTo.accountId, today) ;

        // The raw List is read back through an Iterator of Transaction below.
        List checkTxns = DPXmlHandler.trans.stream()
                .filter(trans -> trans.txnType.equals("Deposit") && trans.cuUser.equals("OLA"))
                .collect(Collectors.toList());
        if (checkTxns.size() > 0)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
            StringBuilder deposits = new StringBuilder("You have already deposited checks today.\nAre you sure you want to continue?\n");

            // For example, two matching deposits give the question text followed by both
            // descriptions, each on its own line.
            Iterator<Transaction> it = checkTxns.iterator() ;
            while (it.hasNext()) {
                deposits.append(it.next().description());
                deposits.append("\n") ;
            }

            alertDialogBuilder.setMessage(deposits.toString()) ;

            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                    //Proceed
                    doDeposit(imgFrontOriginal, imgBackOriginal) ;
                }
            });

            alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface arg0, int arg1)
                {
                }
            });

            alertDialogBuilder.show();
        }
        else
        {
            doDeposit(imgFrontOriginal, imgBackOriginal);
        }
    }

    /**
     * Launches the capture activity for "CheckFront" or "CheckBack". Any exception is only logged,
     * so a failed launch leaves the screen unchanged.
     */
    private void startMiSnapWorkflow(String docType) {
        try {
            // A rejected tap does not update mTime, so the window counts from the last accepted
            // tap. For example, mTime 4500 and a tap at 5000 gives 500 < 1000, so the tap is
            // ignored; a tap at 5600 passes.
            if (System.currentTimeMillis() - mTime < PREVENT_DOUBLE_CLICK_TIME_MS) { //Only allow one click per second
                Log.e("UxStateMachine", "Double-press detected");
                return;
            }
            mTime = System.currentTimeMillis();

            // A JSONException here is logged, and the activity still starts with whatever settings
            // were put before the failure.
            JSONObject jobSettings = new JSONObject();
            try {
                jobSettings.put("MiSnapDocumentType", docType);
                if (docType.equals("CheckFront")) {
                    jobSettings.put("config.geo", mGeoRegion);
                }
                jobSettings.put("MiSnapAllowScreenshots", 1);
                jobSettings.put("MiSnapTrackGlare", "1") ;
                jobSettings.put("MiSnapFocusMode", 3) ;
                jobSettings.put("MiSnapFlattenAndCrop", "0") ;
                jobSettings.put("MiSnapImageQuality", "50") ;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intentMiSnap = new Intent(getActivity(), MiSnapWorkflowActivity_UX2.class);
            intentMiSnap.putExtra("misnap.miteksystems.com.JobSettings", jobSettings.toString());
            // Request code 3 is not checked by onActivityResult.
            startActivityForResult(intentMiSnap, 3);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for the camera permission only if it is not already granted. The request goes through
     * the activity, so the user's answer is delivered there. bHasCameraPermission records the
     * state at the time of the check.
     */
    private void CheckPermissionsForCamera()
    {
        try
        {
            String[] permisionRequired = {Manifest.permission.CAMERA};
            if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Permission is not granted; request the permission
                ActivityCompat.requestPermissions(this.getActivity(), permisionRequired, 0);

                bHasCameraPermission = false;
            } else
            {
                // Permission has already been granted
                bHasCameraPermission = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Any result other than RESULT_OK keeps the previous image for that side and only hides the
     * progress bar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            depProgress.setVisibility(View.GONE);
            return;
        }
        //Store the captured image, replacing one taken before
        if (idxImage == IMG_FRONT) {
            if (data != null) {
                byte[] dataBytes =
                        data.getByteArrayExtra("com.miteksystems.misnap.PICTURE");

                // The picture is decoded once for display, and the raw bytes are kept for upload.
                // A new capture replaces the earlier one for the same side.
                imgFrontOriginal = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length);
                byteMitekFront = dataBytes ;
            }
        } else if (idxImage == IMG_BACK) {
            if (data != null) {
                byte[] dataBytes =
                        data.getByteArrayExtra("com.miteksystems.misnap.PICTURE");
                imgBackOriginal = BitmapFactory.decodeByteArray(dataBytes, 0, dataBytes.length);
                byteMitekBack = dataBytes ;
            }
        }

        //Show the captured image on its button
        try {
            // Both branches call saveImageToButton. bDocDetected only decides whether the progress
            // bar shows meanwhile and whether the bytes are decoded again. The finally block hides
            // the bar in every case.
            if (bDocDetected == true) {
                depProgress.setVisibility(View.VISIBLE);
                saveImageToButton();
            } else {
                //Just save the found document
                depProgress.setVisibility(View.GONE);
                saveImageToButton();
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        } finally {

            depProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the current bitmap for the side chosen by idxImage on its button and copies it into the
     * Useful holder, so a later instance restores it. Exceptions are caught and logged here, so
     * the caller's catch never sees them.
     */
    private void saveImageToButton() throws Exception {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (idxImage == IMG_FRONT) {
                //Only decode the image bytes again if a document was detected
                if (bDocDetected){
                    imgFrontOriginal = BitmapFactory.decodeByteArray(byteMitekFront, 0, byteMitekFront.length);
                }
                imgFrontOriginal.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imgFront.setImageBitmap(imgFrontOriginal);

                Useful.imgFrontHolder = imgFrontOriginal ;

            } else {

                //Only decode the image bytes again if a document was detected
                if(bDocDetected) {
                    imgBackOriginal = BitmapFactory.decodeByteArray(byteMitekBack, 0, byteMitekBack.length);
                }
                imgBackOriginal.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                imgBack.setImageBitmap(imgBackOriginal);
                
                Useful.imgBackHolder = imgBackOriginal ;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Validates in order: empty amount text, missing front, missing back. Each failure shows a
     * toast and makes no upload. The uploaded data comes from the static capture bytes, not from
     * the bitmaps passed in.
     */
    private void doDeposit(Bitmap frontBitmap, Bitmap backBitmap)
    {
        try
        {
            View view = this.getActivity().getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            txtDepAmt.setSelected(false);
            String txtAmt = txtDepAmt.getText().toString();
            Useful.hideKeyboard(getActivity());
            // Only empty text is rejected here. Text that is not a number makes the BigDecimal
            // constructor below throw NumberFormatException, which lands in its catch at the end.
            if (txtAmt.equalsIgnoreCase(""))
            {
                Toast.makeText(getActivity(), R.string.positive_amount, Toast.LENGTH_SHORT).show();
            }
            else if (imgFrontOriginal == null)
            {
                Toast.makeText(getActivity(), R.string.no_front_img, Toast.LENGTH_SHORT).show();
            }
            else if (imgBackOriginal == null)
            {
                Toast.makeText(getActivity(), R.string.no_back_img, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The deposit button is hidden while the upload runs. It is shown again on failure,
                // on an error, or when the user chooses to deposit another check.
                btnDeposit.setVisibility(View.GONE);
                depProgress.setVisibility(View.VISIBLE);

                // For example, "12.50" becomes 12.50 and is passed as both amount arguments of
                // depositCheck. Text such as "abc" throws NumberFormatException, which shows the
                // positive_amount toast and brings the button back.
                BigDecimal amount = new BigDecimal(txtDepAmt.getText().toString());

                String frontImage = "";
                // Base64.DEFAULT inserts line breaks into the encoded output.
                frontImage = Base64.encodeToString(byteMitekFront, Base64.DEFAULT) ;

                String backImage = "";
                backImage = Base64.encodeToString(byteMitekBack, Base64.DEFAULT) ;

                DPXmlHandler dpx = new DPXmlHandler();
                // depositCheck returns true on success. DPXmlHandler.msg carries the server's text
                // for both outcomes.
                if (dpx.depositCheck(amount, amount, acctTo.accountId, "", "", "", frontImage, backImage, ""))
                {
                    AlertDialog.Builder myBuilder= new AlertDialog.Builder(getContext());
                    String uploadedMessage = getString(R.string.rdc_deposit_uploaded) + "\r\n" + DPXmlHandler.msg + "\nWould you like to deposit another?";

                    myBuilder.setMessage(uploadedMessage);
                    myBuilder.setTitle("Remote Deposit");
                    // Resets the form for another check. The images and bytes are already cleared
                    // below, so both sides must be captured again.
                    myBuilder.setPositiveButton("Yes", (dialog,which)->{
                        btnDeposit.setVisibility(View.VISIBLE);
                        imgBack.setImageResource(R.drawable.camera_gray);
                        imgFront.setImageResource(R.drawable.camera_gray);
                        txtDepAmt.setText("");
                    });
                    myBuilder.setNegativeButton("No", (dialog,which)->{
                        backToMenu();
                    });
                    myBuilder.setCancelable(true);
                    AlertDialog action = myBuilder.create();
                    action.show();

                }
                else
                {
                    btnDeposit.setVisibility(View.VISIBLE);
                    Useful.OkayAlert(getContext(), DPXmlHandler.msg, "Remote Deposit Error", null);
                }
                // Runs after both success and failure, right after the dialog is shown and before
                // the user answers. Even a failed upload therefore needs new captures. Clearing
                // the holders also stops a new instance from restoring these images.
                imgFrontOriginal = null;
                imgBackOriginal = null;
                byteMitekFront = null;
                byteMitekBack = null;
                Useful.imgBackHolder = null ;
                Useful.imgFrontHolder = null ;
            }
        }
        catch (NumberFormatException ex)
        {
            btnDeposit.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), R.string.positive_amount, Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            btnDeposit.setVisibility(View.VISIBLE);
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            Useful.OkayAlert(getContext(), String.valueOf(ex.getMessage()), "Remote Deposit Error", null);
        }
        finally
        {
            // Hides the progress bar on every path, including the validation toasts.
            depProgress.setVisibility(View.GONE);
        }
    }

    private boolean hasCamera()
    {
        // FEATURE_CAMERA reports a rear-facing camera, so a device with only a front camera takes
        // the no-camera branch.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Locks the screen to portrait each time the fragment resumes.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDetach()
    {
        // Cancels any background request still running and drops the static bitmaps.
        // Useful.imgFrontHolder/imgBackHolder and the capture bytes are left set, so onCreateView
        // brings them back.
        if (_adaData != null)
        {
            _adaData.CancelThread(false);
        }
        if (imgFrontOriginal != null)
        {
            imgFrontOriginal = null;
        }
        if (imgBackOriginal != null)
        {
            imgBackOriginal = null;
        }
        super.onDetach();
    }

    /**
     * Adds a BrowserFragment showing the home page on top of this one, rather than replacing it.
     * Because the transaction is on the back stack, Back returns to this screen.
     */
    private void backToMenu()
    {
        Bundle bndl = new Bundle();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment fragment = new BrowserFragment();
        bndl.putString("Url", Useful.sHomePageUrl);
        bndl.putString("Title", "Home");
        bndl.putInt("DisclosureType", DisclosureType.DISCLOSURETYPE_None.ordinal());
        fragment.setArguments(bndl);
        ft.add(R.id.content_frame, fragment);
        ft.addToBackStack("Browser");
        ft.commit();
        getActivity().setTitle(getResources().getString(R.string.app_name));
    }
}
