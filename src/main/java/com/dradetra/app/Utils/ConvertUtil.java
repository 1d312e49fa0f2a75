/*
 * Static helpers that turn raw values into display form: epoch seconds into a date string, a
 * love-sort code into a letter and badge, and text into an int with 0 as the fallback.
 */
package com.dradetra.app.Utils;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.dradetra.app.AppContext;
import com.dradetra.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertUtil {
    public static String TimeSpanFormat(long timeSpan) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Input is in seconds, so it is multiplied by 1000 for Date; 60 gives one minute past the
        // epoch, formatted in the device's default time zone.
        Date d = new Date(timeSpan * 1000);
        return df.format(d);
    }

    public static void SetLoveSort(TextView textView, int sort) {
        String str = "H";
        Drawable background;
        if (sort == 1) {
            str = "T";
            background = AppContext.getInstance().getResources().getDrawable(R.drawable.lovesort_t);
        } else if (sort == 2) {
            str = "P";
            background = AppContext.getInstance().getResources().getDrawable(R.drawable.lovesort_p);
        } else {
            background = AppContext.getInstance().getResources().getDrawable(R.drawable.lovesort_h);
        }
        textView.setText(str);
        textView.setBackground(background);
    }

    public static int TryParseInt(String str) {
        int number = 0;
        try {
            // null, "" or "12a" all throw NumberFormatException and leave the result at 0, so a
            // real "0" looks the same as a failed parse.
            number = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return number;
    }

    public static String parseLoveSort(int sort) {
        String value = "";
        switch (sort) {
            case 1:
                value = "T";
                break;
            case 2:
                value = "P";
                break;
            default:
                value = "H";
                break;
        }
        return value;
    }

}
