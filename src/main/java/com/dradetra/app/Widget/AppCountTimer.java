/*
 * Drives a button through a countdown: while ticking it is disabled, greyed and labelled with the
 * seconds left, and on finish it is enabled again with the end text and light background.
 */
package com.dradetra.app.Widget;

import android.os.Build;
import android.os.CountDownTimer;
import android.widget.Button;

import com.dradetra.app.AppContext;
import com.dradetra.app.R;

public class AppCountTimer extends CountDownTimer {
    public static final int TIME_COUNT = 6000;
    private Button btn;
    private int endStrRid;

    public AppCountTimer(long millisInFuture, long countDownInterval, Button btn, int endStrRid) {
        super(millisInFuture, countDownInterval);
        this.btn = btn;
        this.endStrRid = endStrRid;
    }

    @Override
    public void onFinish() {
        btn.setEnabled(true);
        // endStrRid is a string resource id, so this goes to the setText(int) overload.
        btn.setText(endStrRid);
        int sdk = android.os.Build.VERSION.SDK_INT;
        // setBackground exists only from API 16 (Jelly Bean), so older devices fall back to
        // setBackgroundDrawable.
        if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackgroundDrawable(AppContext.getInstance().getResources().getDrawable(R.drawable.light_round));
        } else {
            btn.setBackground(AppContext.getInstance().getResources().getDrawable(R.drawable.light_round));
        }
        btn.setTextColor(AppContext.getInstance().getResources().getColor(R.color.colorWhite));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Disabled again on every tick, so taps are ignored until onFinish enables the button.
        btn.setEnabled(false);
        // Integer division truncates, so 5999 ms left shows as "5s".
        btn.setText(millisUntilFinished / 1000 + "s重新获取");
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackgroundDrawable(AppContext.getInstance().getResources().getDrawable(R.drawable.grey_cound));
        } else {
            btn.setBackground(AppContext.getInstance().getResources().getDrawable(R.drawable.grey_cound));
        }
        btn.setTextColor(AppContext.getInstance().getResources().getColor(R.color.gray));
    }
}
