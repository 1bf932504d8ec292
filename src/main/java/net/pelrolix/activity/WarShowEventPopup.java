/*
 * Shows an event popup with an image from the "event_popup_thumb" extra. The confirm button opens
 * the "event_popup_link" address in a viewer activity. Both buttons close through finishWithCheck,
 * which saves the checkbox state under is_show_event_popup in the default shared preferences
 * before finishing. Tapping anywhere on the checkbox row toggles the box.
 */
package net.pelrolix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import insedu.apiclass.MkCache;

import net.pelrolix.R;

public class WarShowEventPopup extends Activity {
    private Button btn_war_mission_approve, btn_war_mission_back;
    private String thumbUrl;
    private String goToLink;
    private CheckBox cb_agree_01;

    private LinearLayout rl_war_approve_checkbox;
    private ImageView rl_war_approve_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.war_show_event_popup);

        // Portrait is forced on every API level except exactly 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // 오레오 버전(API 26) 인 경우만 제외.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent intent = getIntent();
        thumbUrl = intent.getStringExtra("event_popup_thumb");
        goToLink = intent.getStringExtra("event_popup_link");

        rl_war_approve_img = findViewById(R.id.rl_war_approve_img);
        // The image is loaded only when the extra is present; otherwise the view keeps its layout
        // content.
        if (thumbUrl != null) {
            MkCache.getMkCacheInstance(getApplicationContext()).load(thumbUrl).into(rl_war_approve_img);
        }

        this.btn_war_mission_approve = this.findViewById(R.id.btn_war_mission_approve);
        this.btn_war_mission_approve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is opened only when it contains "http" anywhere; a link without it is
                // skipped, but the popup still closes.
                if (goToLink != null && goToLink.matches(".*" + "http" + ".*")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goToLink));
                    startActivity(intent);
                }
                finishWithCheck();
            }
        });

        this.btn_war_mission_back = findViewById(R.id.btn_war_mission_back);
        this.btn_war_mission_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCheck();
            }
        });

        this.cb_agree_01 = this.findViewById(R.id.cb_agree_01);
        rl_war_approve_checkbox = this.findViewById(R.id.rl_war_approve_checkbox);
        // Lets the whole row toggle the checkbox, not just the box itself.
        rl_war_approve_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_agree_01.isChecked()) {
                    cb_agree_01.setChecked(false);
                } else {
                    cb_agree_01.setChecked(true);
                }
            }
        });

    }

    private void finishWithCheck() {
        // The stored flag always mirrors the checkbox at the moment either button is tapped.
        if (cb_agree_01.isChecked()) {
            setEventPopupState(true);
        } else {
            setEventPopupState(false);
        }
        finish();
    }

    private void setEventPopupState(boolean state) {  // state 는 체크박스 체크 여부.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("is_show_event_popup", state); // 체크되어있다면 true 값을, 아니라면 false 저장.
        // commit writes synchronously, so the flag is saved before finish runs.
        editor.commit();
    }

}
