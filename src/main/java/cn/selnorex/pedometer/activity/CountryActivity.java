package cn.selnorex.pedometer.activity;

import android.app.Activity;

public class CountryActivity extends Activity {
}
