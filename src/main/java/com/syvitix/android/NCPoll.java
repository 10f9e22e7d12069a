/*
 * Runs on the service's thread as a polling loop that checks the stop flag around a fixed sleep.
 * Each tick reads counters, posts badge numbers to MainActivity, reloads the dialog list and
 * compares each dialog's last_time with the value from the previous tick. Two tables keyed by user
 * id keep that last_time and the highest message id handled; the first tick only fills them, so
 * existing history raises no notification. New incoming messages go to an open ChatActivity, the
 * service notification and a status-bar notification, and a changed list goes to an open
 * DialogsActivity. An expired session causes a relogin that resets this state; other errors just
 * skip the tick.
 */
package com.syvitix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Опрос новых сообщений: каждые POLL_INTERVAL миллисекунд читаем /api/counters.php,
 * обновляем бейджи, перечитываем диалоги и доставляем новые входящие сообщения
 * в открытый ChatActivity и в уведомление.
 */
public class NCPoll {
    public static final int POLL_INTERVAL = 10000;

    /**
     * Blocks the calling thread until needStop is set or relogin fails. All state lives in locals,
     * so every call starts unprimed.
     */
    public static void loop(LongPollService svc) {
        Hashtable<Integer, Integer> lastId = new Hashtable<Integer, Integer>();
        Hashtable<Integer, String> lastTime = new Hashtable<Integer, String>();
        boolean primed = false;
        while (!svc.needStop) {
            // Because the sleep comes first, the first poll happens one interval (10 s) after
            // start. The flag is checked again after waking, so a stop during the sleep sends no
            // further request.
            try { Thread.sleep(POLL_INTERVAL); } catch (Exception ignored) {}
            if (svc.needStop) return;
            try {
                JSONObject cnt = NCNet.counters();
                // When counters returns null, or a key is missing, the previous service values are
                // kept.
                int unread = cnt != null ? cnt.optInt("messages", svc.numNewMessages) : svc.numNewMessages;
                int friendReq = cnt != null ? cnt.optInt("friends", svc.numFriendRequests) : svc.numFriendRequests;
                svc.numFriendRequests = friendReq;
                // Пишем бейджи всегда (включая 0), чтобы они сбрасывались.
                setBadge(3, friendReq);
                setBadge(2, unread);
                String lastBody = null;
                int delivered = 0;        // доставлено входящих за тик
                boolean dialogsChanged = false;
                NCApi.invalidateDialogs();
                final JSONObject dresp = NCApi.dialogsData(0);
                JSONArray items = dresp != null ? dresp.optJSONArray("a") : null;
                if (items != null) {
                    // Сверяем last_time диалога: если изменился — есть новые сообщения.
                    // На первом проходе только запоминаем исходное состояние.
                    for (int i = 1; i < items.length(); i++) {
                        // Iteration starts at index 1, so element 0 of "a" is never treated as a
                        // dialog. Entries without a uid, and the current user's own uid, are
                        // skipped.
                        JSONObject it = items.optJSONObject(i);
                        if (it == null) continue;
                        int uid = it.optInt("uid", 0);
                        if (uid == 0 || uid == Connector.uid) continue;
                        Integer uidKey = uid;
                        String lt = it.optString("last_time", "");
                        if (!primed) {
                            // запоминаем максимальный id сообщения диалога, чтобы не уведомлять об истории
                            JSONArray dlg = NCApi.rawMessages(uid);
                            // mx ends as the largest id in the dialog, or 0 when no messages came
                            // back; only ids above it are announced later.
                            int mx = 0;
                            if (dlg != null)
                                for (int j = 0; j < dlg.length(); j++) {
                                    JSONObject m = dlg.optJSONObject(j);
                                    if (m != null && m.optInt("id", 0) > mx) mx = m.optInt("id", 0);
                                }
                            lastId.put(uidKey, mx);
                            lastTime.put(uidKey, lt);
                            continue;
                        }
                        String prevTime = lastTime.get(uidKey);
                        // An empty or unchanged last_time means nothing new. A dialog first seen
                        // after priming has prevTime null, so it counts as changed; its lastId is
                        // absent and defaults to 0, so every incoming message in it is delivered.
                        if (lt.length() == 0 || lt.equals(prevTime)) continue;
                        lastTime.put(uidKey, lt);
                        dialogsChanged = true;
                        NCApi.invalidateHistory(uid);
                        JSONArray msgs = NCApi.rawMessages(uid);
                        int mid = lastId.get(uidKey) != null ? lastId.get(uidKey) : 0;
                        if (msgs != null) {
                            for (int k = 0; k < msgs.length(); k++) {
                                JSONObject m = msgs.optJSONObject(k);
                                if (m == null) continue;
                                int id = m.optInt("id", 0);
                                // Ids at or below the stored one were already handled. mid also
                                // advances past outgoing messages, but only messages from others
                                // are delivered and counted; lastBody keeps the last delivered
                                // text of this tick.
                                if (id <= mid) continue;
                                if (m.optInt("from_user_id", 0) != Connector.uid) {
                                    lastBody = NCApi.br(m.optString("message"));
                                    deliverOne(uid, m, lastBody);
                                    delivered++;
                                }
                                mid = id;
                            }
                            // Stored only when messages were fetched. last_time was already
                            // updated, so if rawMessages returned null those messages are looked
                            // at again only after last_time changes again.
                            lastId.put(uidKey, mid);
                        }
                    }
                }
                // Set after every tick that reached this point, even when items was null. In that
                // case the next tick sees every dialog as new.
                primed = true;
                // обновлённый список диалогов отдаём открытому DialogsActivity
                if (dialogsChanged) {
                    // dresp is final so the runnable can capture it; the list is loaded on the UI
                    // thread.
                    DialogsActivity dact = DialogsActivity.instance;
                    if (dact != null) {
                        dact.runOnUiThread(new Runnable() { public void run() {
                            try { if (dresp != null) Connector.loadDialogs(dresp); } catch (Exception ignored) {}
                        } });
                    }
                }
                if (delivered > 0) {
                    // The shown count uses the server counter first and falls back to this tick's
                    // deliveries: unread 0 with 2 delivered shows 2. With nothing delivered, the
                    // service count just follows the server value.
                    svc.setNumUnread(unread > 0 ? unread : delivered);
                    svc.updateNotification(lastBody);
                    notifyDirect(svc, unread > 0 ? unread : delivered, lastBody);
                } else if (unread == 0) {
                    svc.setNumUnread(0);
                } else {
                    svc.setNumUnread(unread);
                }
            } catch (NCNet.SessionExpired e) {
                // After a successful relogin the tables are cleared and priming runs again on the
                // next tick; if relogin fails the loop ends.
                if (NCAuth.relogin()) { lastId.clear(); lastTime.clear(); primed = false; }
                else return;
            } catch (Throwable e) {
                // Any other error, network or runtime, is logged and the loop goes on to the next
                // sleep. Table changes made earlier in the tick are kept.
                Log.w("vk", e);
                continue;
            }
        }
    }

    /** Уведомление в статус-баре о новых входящих; звук (выбранная мелодия), вибрация и свет — по настройкам. */
    private static void notifyDirect(LongPollService svc, int unread, String msg) {
        try {
            NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(svc, MainActivity.class);
            intent.setAction("messages");
            // The fixed request code 0, the FLAG_UPDATE_CURRENT flag and the fixed notification id
            // 10 mean each call replaces the previous notification and its intent instead of
            // adding another.
            PendingIntent pIntent = PendingIntent.getActivity(svc, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Without a message body the text becomes a count. Text over 60 chars is cut to 60
            // plus "...", so 75 chars become 63.
            String txt = (msg != null && msg.length() > 0) ? msg : ("Новых сообщений: " + unread);
            if (txt.length() > 60) txt = txt.substring(0, 60) + "...";
            Notification not = new Notification(R.drawable.icon, txt, System.currentTimeMillis());
            not.number = unread;
            not.flags |= Notification.FLAG_AUTO_CANCEL;
            not.defaults = (MainActivity.notifyVibration ? Notification.DEFAULT_VIBRATE : 0) | (MainActivity.notifyLED ? Notification.DEFAULT_LIGHTS : 0);
            // A chosen ringtone replaces the default sound. With sound on and no ringtone chosen,
            // DEFAULT_SOUND is added to the other defaults.
            if (MainActivity.notifySound && Connector.prefNotifyRingtone != null) not.sound = Connector.prefNotifyRingtone;
            else if (MainActivity.notifySound) not.defaults |= Notification.DEFAULT_SOUND;
            not.setLatestEventInfo(svc, "НовКонтакт", txt, pIntent);
            nm.notify(10, not);
        } catch (Throwable t) {
            Log.w("vk", t);
        }
    }

    /** Пишем бейдж в таб в UI-потоке (поллер работает не в потоке activity). */
    private static void setBadge(final int idx, final int val) {
        try {
            // Does nothing when no MainActivity instance is recorded. Otherwise the value is
            // applied later on the UI thread, because this runs on the poller's thread.
            MainActivity main = MainActivity.lastInstance;
            if (main == null) return;
            main.runOnUiThread(new Runnable() {
                public void run() {
                    try { main.setTabBadge(idx, val); } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}
    }

    /** добавить одно сообщение в открытый чат (если оно на экране). */
    private static void deliverOne(int uid, final JSONObject m, final String text) {
        // The Message is built before the chat check, so a message for a chat that is not open is
        // dropped here, though the loop still counts it as delivered. Its time goes through
        // NCNet.unix, i.e. parsed as UTC plus tzOffset.
        final Message msg = new Message();
        msg.id = m.optInt("id", 0);
        msg.text = text;
        msg.out = false;
        msg.time = NCNet.unix(m.optString("created_at"));
        msg.params = null;
        final int from = m.optInt("from_user_id", 0);
        final ChatActivity chat = ChatActivity.instance;
        if (chat == null || chat.profile == null) return;
        // Added only when the open chat's profile uid equals the message's from_user_id.
        if (chat.profile.uid != from) return;
        chat.runOnUiThread(new Runnable() {
            public void run() {
                try { chat.addMessage(msg, false, true, msg.time); chat.scrollToBottom(); } catch (Exception ignored) {}
            }
        });
    }
}
