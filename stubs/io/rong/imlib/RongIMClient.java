/*
 * Stand-in for the chat service's connection library, written for this project.
 * Here it only holds the callback types of the connection: RongIM.connect reports through
 * ConnectCallback, and RongIM.receive hands each arriving message to the OnReceiveMessageListener.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    private RongIMClient() {
    }

    public enum ErrorCode {
        /** the chat server could not be reached */
        RC_NET_UNAVAILABLE,
        /** the chat server answered with something other than a user or a token refusal */
        RC_SERVER_ERROR
    }

    /** Called on the main thread with the outcome of RongIM.connect. */
    public static abstract class ConnectCallback {
        /** the server did not issue this token */
        public abstract void onTokenIncorrect();

        /** connected as this user */
        public abstract void onSuccess(String userid);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        /**
         * @param left how many messages of the same delivery are still to come (always 0 here:
         *             messages are handed over one by one)
         */
        boolean onReceived(Message message, int left);
    }
}
