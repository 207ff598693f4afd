package com.zenvinix.dpdroidcore.lib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zenvinix.dpdroidcore.R;

/**
 * The signed-in member's activity: its content_frame holds the home page and the screens opened
 * from it.
 */
public class MainMenu extends AppCompatActivity {
    /**
     * Whether loadRdc still has to pop the page it was opened from; a browser that already popped
     * itself clears it.
     */
    public boolean NeedsPopped = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);
        Useful.appContext = this;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, Useful.newBrowser(Useful.sHomePageUrl, "Home", DisclosureType.DISCLOSURETYPE_None))
                    .commit();
        }
    }

    /** Opens the deposit screen, or the RDC disclosure while it is not accepted. */
    public void loadRdc() {
        FragmentManager manager = getSupportFragmentManager();
        if (NeedsPopped) {
            manager.popBackStack();
        }
        NeedsPopped = true;
        if (Useful.bAcceptedRdcDisclosure) {
            manager.beginTransaction().replace(R.id.content_frame, new DepositFragment()).commit();
        } else {
            Useful.loadBrowser(manager, new DPXmlHandler().getDisclosureUrl(DisclosureType.DISCLOSURETYPE_RDC),
                    getString(R.string.rdc_disclosure_title), DisclosureType.DISCLOSURETYPE_RDC);
        }
    }
}
