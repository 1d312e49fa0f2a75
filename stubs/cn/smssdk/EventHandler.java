/*
 * Stand-in for the SMS verification service's event callback, written for this project.
 * Here it is the base class of the app's callbacks: SMSSDK calls afterEvent from its worker
 * thread once a code has been "sent" or a submitted code has been checked.
 */
package cn.smssdk;

public class EventHandler {

    /**
     * @param event  SMSSDK.EVENT_GET_VERIFICATION_CODE or SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE
     * @param result SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR
     * @param data   the phone number on success, the Throwable that explains the failure otherwise
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
