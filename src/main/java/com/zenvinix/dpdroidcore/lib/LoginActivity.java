/*
 * Signs the member in with the typed member number and password and, on success, opens MainMenu
 * and finishes itself so Back does not return to the form; on failure it shows DPXmlHandler.msg,
 * which holds the server's Message or the connection error text.
 */
package com.zenvinix.dpdroidcore.lib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvinix.dpdroidcore.R;

/**
 * The launcher: signs the member in and opens MainMenu.
 */
public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Set before any request, since every DPXmlHandler call and every "{uri}" page address is
        // built on this value.
        DPXmlHandler.uri = getString(R.string.dp_uri);

        EditText txtMember = findViewById(R.id.txtMember);
        EditText txtPassword = findViewById(R.id.txtPassword);
        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            Useful.hideKeyboard(this);
            // login blocks this click handler until the request thread ends, because the call
            // joins that thread before it returns.
            if (new DPXmlHandler().login(txtMember.getText().toString(), txtPassword.getText().toString())) {
                startActivity(new Intent(this, MainMenu.class));
                finish();
            } else {
                Useful.OkayAlert(this, DPXmlHandler.msg, getString(R.string.failed), null);
            }
        });
    }
}
