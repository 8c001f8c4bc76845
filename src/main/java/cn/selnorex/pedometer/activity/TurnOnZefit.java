package cn.selnorex.pedometer.activity;

import android.app.Activity;

public class TurnOnZefit extends Activity {
}
