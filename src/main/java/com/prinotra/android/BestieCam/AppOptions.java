/*
 * Settings screen whose four toggle buttons flip integer preferences between 0 (off) and 5 (on),
 * where any value above 0 counts as on, plus rows that open the store page, share a store link and
 * start a support email. Each toggle's click handler and initial drawable read the same key with
 * the same default, so the button's shown state matches what the next click will flip. Back and
 * close both just finish the activity. onCreate must set instance before any contact click,
 * because that listener starts its chooser through the static field.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.util.AppUtils;
import app.util.PrefsHelper;

import com.beautycamera.facebeauty.pridatia.R;

public class AppOptions extends Activity {
    /**
     * Set in onCreate to the most recently created screen; the contact handler launches its
     * chooser through it.
     */
    public static AppOptions instance = null;

    public void initViews() {
        findViewById(R.id.vBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppOptions.this.finish();
            }
        });
        ((Button) findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppOptions.this.finish();
            }
        });
        final ImageButton btUseHome = findViewById(R.id.btUseHome);
        btUseHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Home page display defaults to on (5) when the key was never written, so the
                // first click turns it off.
                if (PrefsHelper.getIntPref("App_Show_Homepage", 5) > 0) {
                    PrefsHelper.setIntPref("App_Show_Homepage", 0);
                    btUseHome.setBackgroundResource(R.drawable.btn_checkoff);
                    return;
                }
                PrefsHelper.setIntPref("App_Show_Homepage", 5);
                btUseHome.setBackgroundResource(R.drawable.btn_checkon);
            }
        });
        // Sets the initial drawable from the stored value, using the same default as the click
        // handler.
        if (PrefsHelper.getIntPref("App_Show_Homepage", 5) > 0) {
            btUseHome.setBackgroundResource(R.drawable.btn_checkon);
        } else {
            btUseHome.setBackgroundResource(R.drawable.btn_checkoff);
        }
        final ImageButton btRtPreview = findViewById(R.id.btRtPreview);
        btRtPreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Live preview also defaults to on; a click stores 0 or 5 and swaps the drawable
                // right away, without redrawing the other toggles.
                if (PrefsHelper.getIntPref("Camera_Live_Preview", 5) > 0) {
                    PrefsHelper.setIntPref("Camera_Live_Preview", 0);
                    btRtPreview.setBackgroundResource(R.drawable.btn_checkoff);
                    return;
                }
                PrefsHelper.setIntPref("Camera_Live_Preview", 5);
                btRtPreview.setBackgroundResource(R.drawable.btn_checkon);
            }
        });
        if (PrefsHelper.getIntPref("Camera_Live_Preview", 5) > 0) {
            btRtPreview.setBackgroundResource(R.drawable.btn_checkon);
        } else {
            btRtPreview.setBackgroundResource(R.drawable.btn_checkoff);
        }
        final ImageButton btCamTimer = findViewById(R.id.btCamTimer);
        btCamTimer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Timer repeat defaults to off (0), so its first click stores 5.
                if (PrefsHelper.getIntPref("Camera_Timer_Repeat", 0) > 0) {
                    PrefsHelper.setIntPref("Camera_Timer_Repeat", 0);
                    btCamTimer.setBackgroundResource(R.drawable.btn_checkoff);
                    return;
                }
                PrefsHelper.setIntPref("Camera_Timer_Repeat", 5);
                btCamTimer.setBackgroundResource(R.drawable.btn_checkon);
            }
        });
        // Off by default (0), as the cameras read it.
        if (PrefsHelper.getIntPref("Camera_Timer_Repeat", 0) > 0) {
            btCamTimer.setBackgroundResource(R.drawable.btn_checkon);
        } else {
            btCamTimer.setBackgroundResource(R.drawable.btn_checkoff);
        }
        final ImageButton btCamGrid = findViewById(R.id.btCamGrid);
        btCamGrid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Grid lines default to off, matching the check below; changing either default
                // alone would make the drawable disagree with the stored state.
                if (PrefsHelper.getIntPref("Camera_Grid_Lines", 0) > 0) {
                    PrefsHelper.setIntPref("Camera_Grid_Lines", 0);
                    btCamGrid.setBackgroundResource(R.drawable.btn_checkoff);
                    return;
                }
                PrefsHelper.setIntPref("Camera_Grid_Lines", 5);
                btCamGrid.setBackgroundResource(R.drawable.btn_checkon);
            }
        });
        if (PrefsHelper.getIntPref("Camera_Grid_Lines", 0) > 0) {
            btCamGrid.setBackgroundResource(R.drawable.btn_checkon);
        } else {
            btCamGrid.setBackgroundResource(R.drawable.btn_checkoff);
        }
        findViewById(R.id.vRateUs).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the store listing through a market URI built from the current package
                // name, so it points at whichever build is installed.
                AppUtils.openUrlNewDocument("market://details?id=" + AppOptions.this.getPackageName());
            }
        });
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String storeUrl;
                String shareMessage;
                // The subject is the app's label resource, and the text carries a web store link
                // built from the package name; the chooser lets the user pick any app that takes
                // plain text.
                int labelRes = AppOptions.this.getApplicationInfo().labelRes;
                String pkgName = AppOptions.this.getPackageName();
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.SUBJECT", AppOptions.this.getString(labelRes));
                storeUrl = "https://play.google.com/store/apps/details?id=" + pkgName;
                shareMessage = "Install this cool application:  " + storeUrl;
                sharingIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                AppOptions.this.startActivity(Intent.createChooser(sharingIntent, "Share link:"));
            }
        });
        findViewById(R.id.vContact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every failure while building or starting the email chooser is caught and
                // printed, so a tap can do nothing visible.
                try {
                    Intent emailIntent = new Intent("android.intent.action.SEND");
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
                    emailIntent.putExtra("android.intent.extra.SUBJECT", "Facy Camera support");
                    emailIntent.putExtra("android.intent.extra.TEXT", "...");
                    AppOptions.instance.startActivity(Intent.createChooser(emailIntent, "Send Message"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_options);
        // Assigned before initViews so the static is set by the time any listener can run.
        instance = this;
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
