/*
 * Stand-in for the chat service's UI kit, written for this project.
 * The chat service can't be had here, so this keeps the chat state in memory:
 * - connect(token, cb) asks the stub server (GET <base url>system.php/checkchattoken/<token>) on a
 *   worker thread whom the token belongs to and reports onSuccess(userid) / onTokenIncorrect() /
 *   onError(...) on the main thread;
 * - the conversations, newest first: receive(Message) is where the connection hands over an
 *   arriving message (it goes into its conversation, which moves to the top, and then to the
 *   receive listener); startPrivateChat moves that conversation to the top and opens
 *   ConversationActivity;
 * - the app's user-info provider (with an optional cache), the current user, the behaviour and
 *   receive listeners, which the conversation screens use.
 * The public members below the app's own (getConversationList, findUserInfo,
 * performUserPortraitClick, add/removeConversationObserver) serve the stand-in's own screens.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dradetra.app.API.ServiceGenerator;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    private static final String TAG = "RongIM";
    private static final int TIMEOUT_MS = 15000;

    public interface UserInfoProvider {
        /** the name and portrait of that user, or null when unknown */
        UserInfo getUserInfo(String userId);
    }

    public interface ConversationBehaviorListener {
        /** a portrait in a conversation screen was tapped */
        boolean onUserPortraitClick(Context context, UserInfo userInfo);
    }

    /** A snapshot of one conversation. */
    public static final class Conversation {
        private final String targetId;
        private final List<Message> messages;

        private Conversation(String targetId, List<Message> messages) {
            this.targetId = targetId;
            this.messages = Collections.unmodifiableList(new ArrayList<Message>(messages));
        }

        /** the other user's id */
        public String getTargetId() {
            return targetId;
        }

        /** oldest first */
        public List<Message> getMessages() {
            return messages;
        }

        /** null when no message was exchanged yet */
        public Message getLatestMessage() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    private static final class Record {
        final String targetId;
        final List<Message> messages = new ArrayList<Message>();

        Record(String targetId) {
            this.targetId = targetId;
        }
    }

    private static final RongIM sInstance = new RongIM();

    private static volatile UserInfoProvider sUserInfoProvider;
    private static volatile boolean sCacheUserInfo;
    private static volatile ConversationBehaviorListener sBehaviorListener;
    private static volatile RongIMClient.OnReceiveMessageListener sReceiveListener;

    private final Object mLock = new Object();
    /** newest first */
    private final LinkedList<Record> mConversations = new LinkedList<Record>();
    private final Map<String, UserInfo> mUserInfoCache = new HashMap<String, UserInfo>();
    private final CopyOnWriteArrayList<Runnable> mObservers = new CopyOnWriteArrayList<Runnable>();
    private String mConnectedUserId;
    private volatile UserInfo mCurrentUserInfo;
    private volatile boolean mMessageAttachedUserInfo;

    private RongIM() {
    }

    /** Never null. */
    public static RongIM getInstance() {
        return sInstance;
    }

    /**
     * @param isCacheUserInfo keep each user's first non-null answer instead of asking again
     */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        sUserInfoProvider = provider;
        sCacheUserInfo = isCacheUserInfo;
        if (!isCacheUserInfo) {
            synchronized (sInstance.mLock) {
                sInstance.mUserInfoCache.clear();
            }
        }
        sInstance.notifyObservers();
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        sBehaviorListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        sReceiveListener = listener;
    }

    /** The connected user's own name and portrait (used for the lines this user wrote). */
    public void setCurrentUserInfo(UserInfo userInfo) {
        mCurrentUserInfo = userInfo;
        notifyObservers();
    }

    /**
     * Whether messages this user sends carry the current user info. The stand-in sends no
     * messages, so the setting is only kept.
     */
    public void setMessageAttachedUserInfo(boolean attached) {
        mMessageAttachedUserInfo = attached;
    }

    /**
     * Checks the token with the stub server on a worker thread; the callback runs on the main
     * thread. Connecting as another user than before starts with an empty conversation list.
     */
    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                sInstance.doConnect(token, callback);
            }
        }, "RongIM-connect");
        worker.setDaemon(true);
        worker.start();
    }

    /** Opens the conversation with targetId, moving it to the top of the conversation list. */
    public void startPrivateChat(Context context, String targetId, String title) {
        if (context == null || targetId == null || targetId.length() == 0) {
            Log.w(TAG, "startPrivateChat without context or target");
            return;
        }
        synchronized (mLock) {
            moveToTop(targetId);
        }
        notifyObservers();

        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(ConversationActivity.EXTRA_TARGET_ID, targetId);
        intent.putExtra(ConversationActivity.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Where the chat connection hands over a message that has arrived (any thread): it goes into
     * its conversation, which moves to the top of the list, and then to the receive listener.
     * A message addressed to the connected user (or without a target) belongs to the sender's
     * conversation.
     */
    public void receive(Message message) {
        if (message == null) {
            return;
        }
        String targetId;
        synchronized (mLock) {
            targetId = message.getTargetId();
            if (targetId == null || targetId.equals(mConnectedUserId)) {
                targetId = message.getSenderUserId();
            }
            if (targetId == null) {
                Log.w(TAG, "message without sender or target dropped");
                return;
            }
            moveToTop(targetId).messages.add(message);
        }
        notifyObservers();

        RongIMClient.OnReceiveMessageListener listener = sReceiveListener;
        if (listener != null) {
            listener.onReceived(message, 0);
        }
    }

    /** Snapshot of the conversations, newest first. */
    public List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<Conversation>();
        synchronized (mLock) {
            for (Record record : mConversations) {
                list.add(new Conversation(record.targetId, record.messages));
            }
        }
        return list;
    }

    /**
     * The name and portrait to show for a user: the current user info for the connected user,
     * else the provider's answer (cached when the provider was set with caching). An answer
     * about another user than the one asked for is not used. Null when unknown.
     */
    public UserInfo findUserInfo(String userId) {
        if (userId == null) {
            return null;
        }
        UserInfo current = mCurrentUserInfo;
        if (current != null && userId.equals(current.getUserId())) {
            return current;
        }
        boolean cache = sCacheUserInfo;
        if (cache) {
            synchronized (mLock) {
                UserInfo cached = mUserInfoCache.get(userId);
                if (cached != null) {
                    return cached;
                }
            }
        }
        UserInfoProvider provider = sUserInfoProvider;
        if (provider == null) {
            return null;
        }
        UserInfo info;
        try {
            info = provider.getUserInfo(userId);
        } catch (RuntimeException e) {
            Log.w(TAG, "UserInfoProvider failed for " + userId, e);
            return null;
        }
        if (info == null || !userId.equals(info.getUserId())) {
            return null;
        }
        if (cache) {
            synchronized (mLock) {
                mUserInfoCache.put(userId, info);
            }
        }
        return info;
    }

    /** Hands a portrait tap to the app's behaviour listener; false when none is set. */
    public boolean performUserPortraitClick(Context context, UserInfo userInfo) {
        ConversationBehaviorListener listener = sBehaviorListener;
        return listener != null && listener.onUserPortraitClick(context, userInfo);
    }

    /** The observer runs on the main thread after every change of the conversations or users. */
    public void addConversationObserver(Runnable observer) {
        if (observer != null) {
            mObservers.addIfAbsent(observer);
        }
    }

    public void removeConversationObserver(Runnable observer) {
        mObservers.remove(observer);
    }

    /** Snapshot of one conversation, null when there is none with that user. */
    Conversation getConversation(String targetId) {
        synchronized (mLock) {
            for (Record record : mConversations) {
                if (record.targetId.equals(targetId)) {
                    return new Conversation(record.targetId, record.messages);
                }
            }
        }
        return null;
    }

    /** Call holding mLock. */
    private Record moveToTop(String targetId) {
        Record found = null;
        Iterator<Record> it = mConversations.iterator();
        while (it.hasNext()) {
            Record record = it.next();
            if (record.targetId.equals(targetId)) {
                found = record;
                it.remove();
                break;
            }
        }
        if (found == null) {
            found = new Record(targetId);
        }
        mConversations.addFirst(found);
        return found;
    }

    private void notifyObservers() {
        if (mObservers.isEmpty()) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final Runnable observer : mObservers) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (mObservers.contains(observer)) {
                        observer.run();
                    }
                }
            });
        }
    }

    private void doConnect(String token, final RongIMClient.ConnectCallback callback) {
        Runnable outcome;
        if (token == null || token.trim().length() == 0) {
            outcome = new Runnable() {
                @Override
                public void run() {
                    callback.onTokenIncorrect();
                }
            };
        } else {
            outcome = checkToken(token.trim(), callback);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(outcome);
        }
    }

    private Runnable checkToken(String token, final RongIMClient.ConnectCallback callback) {
        int status;
        String body;
        try {
            String url = ServiceGenerator.getBaseUrl() + "system.php/checkchattoken/"
                    + URLEncoder.encode(token, "UTF-8").replace("+", "%20");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                status = conn.getResponseCode();
                body = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "chat server unreachable: " + e);
            return error(callback, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
        } catch (RuntimeException e) {
            // e.g. no base URL yet
            Log.w(TAG, "cannot reach the chat server: " + e);
            return error(callback, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE);
        }

        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return new Runnable() {
                @Override
                public void run() {
                    callback.onTokenIncorrect();
                }
            };
        }
        if (status != HttpURLConnection.HTTP_OK) {
            Log.w(TAG, "checkchattoken answered " + status + ": " + body);
            return error(callback, RongIMClient.ErrorCode.RC_SERVER_ERROR);
        }
        final String userId;
        try {
            userId = new JSONObject(body).getString("userid");
        } catch (JSONException e) {
            Log.w(TAG, "checkchattoken answer without userid: " + body);
            return error(callback, RongIMClient.ErrorCode.RC_SERVER_ERROR);
        }

        boolean changed;
        synchronized (mLock) {
            changed = mConnectedUserId != null && !mConnectedUserId.equals(userId);
            if (changed) {
                // another account: its conversations are not the previous user's
                mConversations.clear();
                mUserInfoCache.clear();
            }
            mConnectedUserId = userId;
        }
        if (changed) {
            notifyObservers();
        }
        return new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(userId);
            }
        };
    }

    private static Runnable error(final RongIMClient.ConnectCallback callback, final RongIMClient.ErrorCode code) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onError(code);
            }
        };
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
