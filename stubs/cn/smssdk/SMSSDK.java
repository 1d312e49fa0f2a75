/*
 * Stand-in for the SMS verification service (send a code by SMS, check the code the user types),
 * written for this project. No SMS can be sent here, so getVerificationCode makes a random
 * six-digit code, keeps it in memory for that phone and "delivers" it as one line in the
 * Android log, tag "SMSSDK":  验证码 <code> 已发送到 <phone>
 * That log line is the SMS: a person reads it with logcat, a Robolectric test with
 * ShadowLog.getLogsForTag("SMSSDK"). submitVerificationCode compares the typed code with the
 * last code sent to that phone. Results go to every registered EventHandler from a worker thread.
 */
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SMSSDK {
    public static final int RESULT_COMPLETE = 1;
    public static final int RESULT_ERROR = 2;

    public static final int EVENT_GET_VERIFICATION_CODE = 10;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 11;

    private static final String TAG = "SMSSDK";
    private static final int CODE_LENGTH = 6;

    private static final CopyOnWriteArrayList<EventHandler> sHandlers = new CopyOnWriteArrayList<EventHandler>();
    /** last code sent, keyed by "country phone" */
    private static final Map<String, String> sCodes = new HashMap<String, String>();
    private static final SecureRandom sRandom = new SecureRandom();

    // one worker thread, so the events of one caller arrive in the order of the calls
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SMSSDK-worker");
            t.setDaemon(true);
            return t;
        }
    });

    private SMSSDK() {
    }

    /** Registering the same handler twice keeps one registration. */
    public static void registerEventHandler(EventHandler handler) {
        if (handler != null) {
            sHandlers.addIfAbsent(handler);
        }
    }

    public static void unregisterEventHandler(EventHandler handler) {
        sHandlers.remove(handler);
    }

    /** Sends a new code to the phone; a code sent before to that phone is no longer accepted. */
    public static void getVerificationCode(final String country, final String phone) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                String number = normalize(phone);
                if (!isDialable(countryCode(country)) || !isDialable(number)) {
                    dispatch(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR,
                            new IllegalArgumentException("手机号码格式不正确: " + phone));
                    return;
                }
                String code = newCode();
                synchronized (sCodes) {
                    sCodes.put(key(country, number), code);
                }
                // the SMS itself
                Log.i(TAG, "验证码 " + code + " 已发送到 " + number);
                dispatch(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, number);
            }
        });
    }

    /** Checks the code against the last one sent to that phone. */
    public static void submitVerificationCode(final String country, final String phone, final String code) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                String number = normalize(phone);
                String sent;
                synchronized (sCodes) {
                    sent = sCodes.get(key(country, number));
                }
                if (sent == null) {
                    dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                            new IllegalStateException("没有发送到 " + number + " 的验证码"));
                } else if (code == null || !sent.equals(code.trim())) {
                    dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                            new IllegalArgumentException("验证码错误"));
                } else {
                    dispatch(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, number);
                }
            }
        });
    }

    private static void dispatch(int event, int result, Object data) {
        for (EventHandler handler : sHandlers) {
            try {
                handler.afterEvent(event, result, data);
            } catch (RuntimeException e) {
                // one failing handler must not keep the event from the others
                Log.e(TAG, "EventHandler failed", e);
            }
        }
    }

    private static String newCode() {
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append((char) ('0' + sRandom.nextInt(10)));
        }
        return sb.toString();
    }

    private static String normalize(String phone) {
        return phone == null ? "" : phone.trim().replace(" ", "").replace("-", "");
    }

    private static boolean isDialable(String digits) {
        if (digits == null || digits.length() == 0) {
            return false;
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static String countryCode(String country) {
        String c = country == null ? "" : country.trim();
        return c.startsWith("+") ? c.substring(1) : c;
    }

    private static String key(String country, String number) {
        return countryCode(country) + " " + number;
    }
}
