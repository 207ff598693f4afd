/*
 * STAND-IN, not the real thing: the check-capture SDK's workflow activity, which no registry
 * serves, and the camera behind it. It reads the job settings DepositFragment sends, draws a plain
 * picture of the side of the check asked for, and returns it as a JPEG at the quality asked, as the
 * SDK returns its capture. Only what DepositFragment calls.
 */
package com.miteksystems.misnap.misnapworkflow_UX2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

public class MiSnapWorkflowActivity_UX2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject jobSettings = new JSONObject(getIntent().getStringExtra("misnap.miteksystems.com.JobSettings"));
            boolean front = "CheckFront".equals(jobSettings.getString("MiSnapDocumentType"));
            Bitmap check = Bitmap.createBitmap(600, 270, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(check);
            canvas.drawColor(front ? Color.rgb(0xE3, 0xF2, 0xFD) : Color.rgb(0xFF, 0xF8, 0xE1));
            Paint paint = new Paint();
            paint.setTextSize(48);
            canvas.drawText(front ? "CHECK FRONT" : "CHECK BACK", 40, 150, paint);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            check.compress(Bitmap.CompressFormat.JPEG, jobSettings.getInt("MiSnapImageQuality"), jpeg);
            setResult(RESULT_OK, new Intent().putExtra("com.miteksystems.misnap.PICTURE", jpeg.toByteArray()));
        } catch (JSONException ex) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
