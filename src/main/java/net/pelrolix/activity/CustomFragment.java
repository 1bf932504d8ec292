package net.pelrolix.activity;

import android.app.Activity;

// 콘텐츠 화면. 설치가 끝나면 열린다.
public class CustomFragment extends Activity {
}
