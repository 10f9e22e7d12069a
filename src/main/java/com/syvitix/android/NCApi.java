/*
 * Translates VK API-style requests, given as a Hashtable holding a "method" name and its
 * parameters, into calls on the backend through NCNet, and rebuilds each reply as VK-shaped JSON
 * carrying either "response" or "error". Requests enter through call, which retries once after a
 * re-login and then dispatches by method name. The "execute" method is routed further by searching
 * the script text for known substrings and pulling arguments out of it with codeInt and codeStr.
 * Dialogs and per-user message histories are kept in static caches for 30 seconds; sendMessage
 * clears both, and messageById reads only from the history cache.
 */
package com.syvitix.android;

import android.util.Log;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps VK API-style requests onto the backend's ajax and token endpoints.
 */
public class NCApi {
    /**
     * Maps an Integer user id to the Hist loaded for that conversation. loadHistory fills it,
     * invalidateHistory removes entries, and messageById scans every entry.
     */
    private static Hashtable msgCache=new Hashtable();
    /**
     * Millisecond time of the last dialog fetch. Setting it to 0 makes now minus this exceed
     * 30000, so the next loadDialogs fetches again.
     */
    private static long dialogsCacheTime;
    private static JSONArray dialogsCache;
    /**
     * Number of posts handed out since the last first-page newsfeed.get. It is reset to 0 whenever
     * a request arrives without start_time.
     */
    private static int feedOffset;

    /**
     * One conversation's message array as the backend returned it, plus the millisecond time it
     * was fetched, which drives the 30-second reuse in loadHistory.
     */
    private static class Hist {
        JSONArray msgs;
        long time;
    }
 
    /**
     * On SessionExpired it tries NCAuth.relogin and replays the whole dispatch once; any failure
     * of the replay becomes error 5 rather than a further retry. Any other Throwable is logged and
     * null is returned, so callers must handle null as well as error objects.
     */
    public static JSONObject call(Hashtable args) {
        try {
            return dispatch(args);
        } catch (NCNet.SessionExpired e) {
            if (NCAuth.relogin()) {
                try {
                    return dispatch(args);
                } catch (Exception e2) {
                    return err(5, "session error");
                }
            }
            return err(5, "not logged in");
        } catch (Throwable e) {
            Log.w("vk", e);
        }
        return null;
    }

    /**
     * Method names are matched exactly and unknown ones give error 15 naming the method.
     * newsfeed.getComments, messages.markAsRead, getGroupsFull and activity.online are answered
     * locally with fixed values and make no backend call.
     */
    private static JSONObject dispatch(Hashtable args) throws Exception {
        String m = (String)args.get("method");
        if (m == null) return err(15, "no method");
        if (m.equals("execute")) return execute((String)args.get("code"));
        if (m.equals("newsfeed.get")) return feed(args);
        if (m.equals("newsfeed.getComments")) {
            JSONObject o=new JSONObject();
            JSONObject r=new JSONObject();
            r.put("items",new JSONArray());
            r.put("profiles",new JSONArray());
            r.put("groups",new JSONArray());
            o.put("response",r);
            return o;
        }
        if (m.equals("getProfiles") || m.equals("users.get")) return profiles((String)args.get("uids"));
        if (m.equals("friends.get")) return friends(getInt(args, "uid", 0));
        if (m.equals("friends.add")) return addFriend(getInt(args,"uid",0));
        if (m.equals("friends.delete")) return rejectFriend(getInt(args,"uid",0));
        if (m.equals("wall.post")) return wallPost((String)args.get("message"));
        if (m.equals("wall.addComment")) return addComment(args);
        if (m.equals("messages.send")) {
            int uid = getInt(args, "uid", 0);
            // If uid is absent or not numeric, getInt gives 0 and chat_id is added to 2000000000,
            // so chat_id 5 becomes 2000000005. With both absent, 2000000000 is sent.
            if (uid == 0) uid = getInt(args, "chat_id", 0) + 2000000000;
            return sendMessage(uid, (String)args.get("message"));
        }
        // Defaults are count 10 and offset 0. Offset 0 also makes history() bypass the cache.
        if (m.equals("messages.getHistory")) return history(getInt(args, "uid", 0), getInt(args, "count", 10), getInt(args, "offset", 0));
        if (m.equals("messages.getById")) return messageById(getInt(args, "mid", 0));
        if (m.equals("messages.markAsRead")) return ok(1);
        if (m.equals("getGroupsFull")) { JSONObject r=new JSONObject(); r.put("response", new JSONArray()); return r; }
        if (m.equals("groups.getById")) return groups((String)args.get("gids"));
        if (m.equals("activity.online")) return ok(1);
        return err(15, "unsupported method: "+m);
    }

    /**
     * Any value type is read through String.valueOf and trimmed, so Integer 7 and " 7 " both give
     * 7. Null, non-numeric or out-of-range values return def instead of throwing.
     */
    private static int getInt(Hashtable args, String key, int def) {
        try {
            Object v=args.get(key);
            if (v==null) return def;
            return Integer.parseInt(String.valueOf(v).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Builds the {"error":{"error_code","error_msg"}} shape. It returns null only if a JSON put
     * throws.
     */
    private static JSONObject err(int code, String msg) {
        try {
            JSONObject e=new JSONObject();
            e.put("error_code", code);
            e.put("error_msg", msg);
            JSONObject r=new JSONObject();
            r.put("error", e);
            return r;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Wraps a single int as {"response":v}, the form used for success flags and new ids.
     */
    private static JSONObject ok(int v) {
        try {
            JSONObject r=new JSONObject();
            r.put("response", v);
            return r;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Finds the first occurrence of marker, then looks at no more than 24 characters after it for
     * the first run of digits and minus signs. For example, in "offset:20,count:5" with marker
     * "offset:", the run starts at '2' and stops at ',', giving 20. A missing marker, no digit
     * within the window, or an unparsable run such as "1-2" all give def. Because the scan starts
     * where the digits start, "uids:[123" still yields 123.
     */
    private static int codeInt(String code, String marker, int def) {
        try {
            int pos=code.indexOf(marker);
            if (pos<0) return def;
            pos+=marker.length();
            int st=-1, en=-1;
            for (int i=pos;i<code.length() && i<pos+24;i++) {
                char c=code.charAt(i);
                boolean digit=(c>='0' && c<='9') || c=='-';
                if (digit && st<0) st=i;
                else if (!digit && st>=0) { en=i; break; }
            }
            if (st<0) return def;
            // When the digit run reaches the end of the window or the string without a terminator,
            // at most 12 characters from its start are taken.
            if (en<0) en=Math.min(code.length(), st+12);
            return Integer.parseInt(code.substring(st,en).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Turns each \n into <br> and drops \r, so "a\r\nb" becomes "a<br>b". Null gives an empty
     * string.
     */
    public static String br(String s) {
        if (s==null) return "";
        StringBuffer b=new StringBuffer();
        for (int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            if (c=='\n') b.append("<br>");
            else if (c!='\r') b.append(c);
        }
        return b.toString();
    }

    /**
     * Returns the text between name:" and the next double quote in the script. A missing marker, a
     * missing closing quote or an empty value such as q:"" gives null, because end must lie beyond
     * pos.
     */
    private static String codeStr(String code, String name) {
        try {
            String marker=name+":\"";
            int pos=code.indexOf(marker);
            if (pos<0) return null;
            pos+=marker.length();
            int end=code.indexOf('"', pos);
            if (end>pos) return code.substring(pos, end);
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * The result array starts with the number of users the backend returned (0 when it has no
     * "users" list), followed by one profile object for each non-null user.
     */
    private static JSONArray searchUsersArr(String q) throws Exception {
        JSONArray items=new JSONArray();
        Hashtable a=new Hashtable();
        a.put("query", q);
        JSONObject r=NCNet.ajax("search_users", a, false);
        JSONArray users=r!=null && r.has("users") ? r.optJSONArray("users") : null;
        items.put(users!=null ? users.length() : 0);
        if (users!=null) {
            for (int i=0;i<users.length();i++) {
                JSONObject u=users.optJSONObject(i);
                if (u!=null) putProfile(items, u.optInt("id", 0), u.optString("first_name"), u.optString("last_name"), u.optString("avatar"));
            }
        }
        return items;
    }

    /**
     * A null or empty first name becomes "id"+id, so id 42 shows as "id42". The same avatar URL
     * fills all three photo sizes, and online is always 0.
     */
    private static void putProfile(JSONArray arr, int id, String first, String last, String avatar) throws Exception {
        JSONObject p=new JSONObject();
        p.put("uid", id);
        p.put("first_name", first!=null && first.length()>0 ? first : "id"+id);
        p.put("last_name", last!=null ? last : "");
        String ph=NCNet.avatarUrl(avatar);
        p.put("photo", ph);
        p.put("photo_rec", ph);
        p.put("photo_medium_rec", ph);
        p.put("online", 0);
        arr.put(p);
    }

    /**
     * Count is clamped to 1..20. A request without start_time is treated as the first page and
     * resets feedOffset. A request with start_time continues from where the previous call stopped,
     * so two calls of 20 ask for offset 0 and then offset 20.
     */
    private static JSONObject feed(Hashtable args) throws Exception {
        int count=getInt(args, "count", 20);
        if (count<1) count=1;
        if (count>20) count=20;
        boolean more=args.get("start_time")!=null;
        if (!more) feedOffset=0;
        Hashtable a=new Hashtable();
        a.put("limit", String.valueOf(count));
        // Guards against a negative offset being sent, reading it as 0.
        a.put("offset", String.valueOf(feedOffset<0 ? 0 : feedOffset));
        a.put("sort", "date");
        JSONObject r=NCNet.ajax("get_posts", a, false);
        JSONArray posts=r!=null && r.has("posts") ? r.optJSONArray("posts") : null;

        JSONObject res=new JSONObject();
        JSONArray items=new JSONArray();
        JSONArray profiles=new JSONArray();
        // Keyed by author id, so an author with several posts gets only one entry in profiles.
        Hashtable seen=new Hashtable();
        int loaded=0;
        if (posts!=null) {
            for (int i=0;i<posts.length();i++) {
                JSONObject post=posts.optJSONObject(i);
                if (post==null) continue;
                loaded++;
                int uid=post.optInt("user_id", 0);
                JSONObject it=new JSONObject();
                it.put("post_id", post.optInt("id", 0));
                it.put("from_id", uid);
                it.put("source_id", uid);
                it.put("text", post.optString("message"));
                it.put("date", NCNet.unix(post.optString("date")));
                JSONObject cm=new JSONObject();
                cm.put("count", post.optInt("comment_count", 0));
                cm.put("can_post", 1);
                it.put("comments", cm);
                JSONObject lk=new JSONObject();
                lk.put("count", 0);
                lk.put("user_likes", 0);
                it.put("likes", lk);
                String img=post.optString("image");
                // Empty images are skipped, and so is the text "null", which is how a JSON null
                // reads back through optString.
                if (img!=null && img.length()>0 && !"null".equals(img)) {
                    String ph=NCNet.uploadUrl(img);
                    JSONObject ph2=new JSONObject();
                    ph2.put("src", ph);
                    ph2.put("src_big", ph);
                    ph2.put("pid", post.optInt("id", 0));
                    ph2.put("owner_id", uid);
                    JSONObject pa=new JSONObject();
                    pa.put("type", "photo");
                    pa.put("photo", ph2);
                    it.put("attachment", pa);
                }
                items.put(it);
                if (!seen.containsKey(uid)) {
                    seen.put(uid, Boolean.TRUE);
                    putProfile(profiles, uid, post.optString("first_name"), post.optString("last_name"), post.optString("avatar"));
                }
            }
        }
        // Advances by the number of non-null posts actually read. A page with none leaves the
        // offset unchanged.
        feedOffset+=loaded;
        res.put("items", items);
        res.put("profiles", profiles);
        res.put("groups", new JSONArray());
        JSONObject w=new JSONObject();
        w.put("response", res);
        return w;
    }

    /**
     * A blank or whitespace-only message gives error 100 without any network call. Success
     * requires the reply's success flag. Otherwise the backend's error text is returned, or
     * "network error" when there was no reply.
     */
    private static JSONObject wallPost(String message) throws Exception {
        if (message==null || message.trim().length()==0) return err(100, "empty message");
        Hashtable a=new Hashtable();
        a.put("message", message);
        JSONObject r=NCNet.ajax("create_post", a, true);
        if (r!=null && r.optBoolean("success")) {
            JSONObject res=new JSONObject();
            res.put("post_id", r.optInt("post_id", 0));
            JSONObject wrap=new JSONObject();
            wrap.put("response", res);
            return wrap;
        }
        return err(100, r==null ? "network error" : r.optString("error", "error"));
    }

    /**
     * Posts the form to comment.php and ignores its result, so any non-blank text reports cid 0. A
     * missing post_id is sent as the string "null", since String.valueOf of a null Object gives
     * that.
     */
    private static JSONObject addComment(Hashtable args) throws Exception {
        String text=(String)args.get("text");
        if (text==null || text.trim().length()==0) return err(100, "empty comment");
        Hashtable a=new Hashtable();
        a.put("post_id", String.valueOf(args.get("post_id")));
        a.put("message", text);
        NCNet.post(NCNet.base()+"/dashboard/comment.php", a);
        JSONObject res=new JSONObject();
        res.put("cid", 0);
        JSONObject w=new JSONObject();
        w.put("response", res);
        return w;
    }

    /**
     * A null or empty uids list means the current user. If the reply has no "response" array, it
     * refreshes the token and retries once with recursing set, so there are at most two requests.
     * A second miss gives an empty array.
     */
    private static JSONArray usersGet(String uids, boolean recursing) throws Exception {
        JSONArray items=new JSONArray();
        if (uids==null || uids.length()==0) uids=String.valueOf(Connector.uid);
        Hashtable a=new Hashtable();
        a.put("uids", uids);
        JSONObject r=NCNet.tokenGet("/api/users.get.php", a);
        JSONArray users=r!=null && r.has("response") ? r.optJSONArray("response") : null;
        if (users==null && !recursing) {
            NCAuth.refreshToken();
            return usersGet(uids, true);
        }
        if (users!=null) {
            for (int i=0;i<users.length();i++) {
                JSONObject u=users.optJSONObject(i);
                if (u==null) continue;
                JSONObject o=new JSONObject();
                o.put("uid", u.optInt("id", 0));
                o.put("first_name", u.optString("first_name"));
                o.put("last_name", u.optString("last_name"));
                String ph=NCNet.avatarUrl(u.optString("photo"));
                o.put("photo", ph);
                o.put("photo_rec", ph);
                o.put("photo_medium_rec", ph);
                o.put("online", u.optInt("online", 0));
                items.put(o);
            }
        }
        return items;
    }

    /**
     * Tries the token API first and returns its result when that is non-empty or when uids is
     * null. An empty result or an exception falls through to per-id get_profile calls, which cover
     * only the first 5 ids.
     */
    private static JSONObject profiles(String uids) throws Exception {
        JSONObject res=new JSONObject();
        try {
            JSONArray items=usersGet(uids, false);
            if (items.length()>0 || uids==null) {
                res.put("response", items);
                return res;
            }
        } catch (Exception ignore) {}
        JSONArray items=new JSONArray();
        if (uids!=null) {
            // Spaces are stripped while splitting, so "1, 2,3" gives the ids 1, 2 and 3.
            String[] ids=split(uids, ',');
            for (int i=0;i<Math.min(5, ids.length);i++) {
                Hashtable a=new Hashtable();
                a.put("id", ids[i]);
                JSONObject r=NCNet.ajax("get_profile", a, false);
                JSONObject p=r!=null ? r.optJSONObject("profile") : null;
                if (p!=null) putProfile(items, p.optInt("id", 0), p.optString("first_name"), p.optString("last_name"), p.optString("avatar"));
            }
        }
        res.put("response", items);
        return res;
    }

    /**
     * Splits on sep and drops spaces anywhere. Adjacent separators keep an empty piece, so "1,,2"
     * gives ["1","","2"], but a trailing empty piece is dropped, so "1,2," gives ["1","2"]. An
     * empty string gives an empty array.
     */
    private static String[] split(String s, char sep) {
        Vector v=new Vector();
        StringBuffer b=new StringBuffer();
        for (int i=0;i<s.length();i++) {
            char c=s.charAt(i);
            if (c==sep) {
                v.addElement(b.toString());
                b=new StringBuffer();
            } else if (c!=' ') {
                b.append(c);
            }
        }
        if (b.length()>0) v.addElement(b.toString());
        String[] r=new String[v.size()];
        for (int i=0;i<v.size();i++) r[i]=(String)v.elementAt(i);
        return r;
    }

    /**
     * Only the current user's friend list is fetched, when uid is 0 or Connector.uid. Any other
     * uid gets an empty list.
     */
    private static JSONObject friends(int uid) throws Exception {
        JSONObject res=new JSONObject();
        JSONArray items=new JSONArray();
        if (uid==0 || uid==Connector.uid) {
            JSONObject r=NCNet.ajax("get_friends", null, false);
            JSONArray users=r!=null && r.has("friends") ? r.optJSONArray("friends") : null;
            if (users!=null) {
                for (int i=0;i<users.length();i++) {
                    JSONObject u=users.optJSONObject(i);
                    if (u!=null) putProfile(items, u.optInt("id", 0), u.optString("first_name"), u.optString("last_name"), u.optString("avatar"));
                }
            }
        }
        res.put("response", items);
        return res;
    }

    /**
     * friends.add is answered by accepting an incoming request: success gives response 2 and
     * failure gives error 176 with the backend's error text.
     */
    private static JSONObject addFriend(int uid) throws Exception {
        Hashtable a=new Hashtable();
        a.put("user_id", String.valueOf(uid));
        JSONObject r=NCNet.router("friends.acceptRequest", a, true);
        JSONObject ok=r!=null ? r.optJSONObject("response") : null;
        if (ok!=null && ok.optBoolean("success")) return ok(2);
        return err(176, r!=null ? r.optString("error", "error") : "error");
    }

    /**
     * Used for friends.delete: it rejects an incoming request, returning response 1 on success and
     * error 176 otherwise.
     */
    private static JSONObject rejectFriend(int uid) throws Exception {
        Hashtable a=new Hashtable();
        a.put("user_id", String.valueOf(uid));
        JSONObject r=NCNet.router("friends.rejectRequest", a, true);
        JSONObject ok=r!=null ? r.optJSONObject("response") : null;
        if (ok!=null && ok.optBoolean("success")) return ok(1);
        return err(176, r!=null ? r.optString("error", "error") : "error");
    }

    /**
     * Fetches all incoming requests, then pages locally over indices offset up to min(length,
     * offset+count)-1. With 7 items, offset 5 and count 20, only items 5 and 6 are returned.
     * Entries with id 0 are skipped but still use up a slot in the page.
     */
    private static JSONObject friendRequests(int offset, int count) throws Exception {
        Hashtable a=new Hashtable();
        a.put("direction", "incoming");
        JSONObject r=NCNet.router("friends.getRequests", a, false);
        JSONObject resp=r!=null ? r.optJSONObject("response") : null;
        JSONArray items=resp!=null ? resp.optJSONArray("items") : null;
        if (items==null) items=new JSONArray();

        JSONArray f=new JSONArray();
        JSONArray p=new JSONArray();
        int max=Math.min(items.length(), offset+count);
        for (int i=offset;i<max;i++) {
            JSONObject u=items.optJSONObject(i);
            if (u==null) continue;
            int uid=u.optInt("id", 0);
            if (uid==0) continue;
            JSONObject fr=new JSONObject();
            fr.put("uid", uid);
            fr.put("message", "");
            f.put(fr);
            JSONObject pr=new JSONObject();
            pr.put("uid", uid);
            pr.put("first_name", u.optString("first_name"));
            pr.put("last_name", u.optString("last_name"));
            String ph=NCNet.avatarUrl(u.optString("avatar"));
            pr.put("photo_rec", ph);
            pr.put("photo_medium_rec", ph);
            p.put(pr);
        }
        JSONObject res=new JSONObject();
        res.put("f", f);
        res.put("p", p);
        res.put("c", new JSONArray());
        res.put("cn", new JSONArray());
        res.put("mc", 0);
        JSONObject w=new JSONObject();
        w.put("response", res);
        return w;
    }

    /**
     * Loads up to 100 groups through groupsViaExecute and keeps those whose id appears in gids.
     * Output follows the backend's order, not the order of gids. A null gids list or any failure
     * gives an empty response.
     */
    private static JSONObject groups(String gids) throws Exception {
        JSONObject res=new JSONObject();
        JSONArray items=new JSONArray();
        try {
            Hashtable a=new Hashtable();
            a.put("count", "100");
            JSONObject full=groupsViaExecute();
            JSONObject resp=full!=null ? full.optJSONObject("response") : null;
            JSONArray src=resp!=null ? resp.optJSONArray("items") : null;
            if (src!=null && gids!=null) {
                String[] ids=split(gids, ',');
                for (int i=0;i<src.length();i++) {
                    JSONObject g=src.optJSONObject(i);
                    if (g==null) continue;
                    String gid=String.valueOf(g.optInt("id", 0));
                    for (int j=0;j<ids.length;j++) {
                        if (gid.equals(ids[j])) {
                            JSONObject o=new JSONObject();
                            o.put("gid", g.optInt("id", 0));
                            o.put("name", g.optString("name"));
                            o.put("photo", NCNet.avatarUrl(g.optString("photo_50")));
                            o.put("photo_medium", NCNet.avatarUrl(g.optString("photo_100")));
                            o.put("is_admin", 0);
                            o.put("is_closed", g.optInt("is_closed", 0));
                            items.put(o);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignore) {}
        res.put("response", items);
        return res;
    }

    /**
     * Builds the execute URL by hand with the token URL-encoded as UTF-8. A null token is sent as
     * an empty value.
     */
    private static JSONObject groupsViaExecute() throws Exception {
        return NCNet.parse(NCNet.get(new StringBuffer(NCNet.base()).append("/api/execute.php?method=groups.get&count=100&access_token=")
                .append(URLEncoder.encode(NCAuth.token()==null ? "" : NCAuth.token(), "UTF-8")).toString()));
    }

    public static void invalidateDialogs() { dialogsCacheTime=0; }

    /**
     * Reuses the cached array for 30000 ms. A reply without "dialogs" caches an empty array, so
     * that empty result is served until the 30 seconds pass or invalidateDialogs runs. Callers
     * receive the shared cached instance.
     */
    private static JSONArray loadDialogs() throws Exception {
        long now=System.currentTimeMillis();
        if (dialogsCache!=null && now-dialogsCacheTime<30000) return dialogsCache;
        JSONObject r=NCNet.ajax("get_dialogs", null, false);
        JSONArray arr=r!=null && r.has("dialogs") ? r.optJSONArray("dialogs") : new JSONArray();
        dialogsCache=arr;
        dialogsCacheTime=now;
        return arr;
    }

    /**
     * The array a starts with the total number of dialogs, including any that are skipped,
     * followed by one entry for each dialog from index offset on. With 25 dialogs and offset 10,
     * a[0] is 25 and up to 15 entries follow. Dialogs with id 0 or the current user's id are left
     * out. There is no page limit.
     */
    public static JSONObject dialogsData(int offset) throws Exception {
        JSONArray dialogs=loadDialogs();
        JSONObject res=new JSONObject();
        JSONArray a=new JSONArray();
        JSONArray p=new JSONArray();
        Hashtable seen=new Hashtable();
        a.put(dialogs.length());
        for (int i=0;i<dialogs.length();i++) {
            if (i<offset) continue;
            JSONObject d=dialogs.optJSONObject(i);
            if (d==null) continue;
            JSONObject o=new JSONObject();
            int uid=d.optInt("id", 0);
            if (uid==0 || uid==Connector.uid) continue;
            boolean out=uid==Connector.uid;
            o.put("uid", uid);
            o.put("body", br(d.optString("last_message")));
            // A dialog counts as read when its unread_count is 0.
            o.put("read_state", out || d.optInt("unread_count", 0)==0 ? 1 : 0);
            o.put("out", out ? 1 : 0);
            o.put("date", NCNet.unix(d.optString("last_message_time")));
            // The raw time string is kept beside the converted date.
            o.put("last_time", d.optString("last_message_time"));
            a.put(o);
            int pid=uid;
            if (!seen.containsKey(pid)) {
                seen.put(pid, Boolean.TRUE);
                putProfile(p, pid, d.optString("first_name"), d.optString("last_name"), d.optString("avatar"));
            }
        }
        res.put("a", a);
        res.put("p", p);
        res.put("p2", new JSONArray());
        return res;
    }

    public static void invalidateHistory(int uid) { msgCache.remove(Integer.valueOf(uid)); }

    /**
     * Reuses a conversation for 30 s unless fresh is set. Otherwise it fetches up to 200 messages
     * and caches the result, including an empty array when the reply has no "messages".
     */
    private static Hist loadHistory(int uid, boolean fresh) throws Exception {
        Integer key=Integer.valueOf(uid);
        Hist cached=(Hist)msgCache.get(key);
        long now=System.currentTimeMillis();
        if (cached!=null && !fresh && now-cached.time<30000) return cached;
        Hashtable a=new Hashtable();
        a.put("with_user_id", String.valueOf(uid));
        a.put("limit", "200");
        JSONObject r=NCNet.ajax("get_messages", a, false);
        JSONArray msgs=r!=null && r.has("messages") ? r.optJSONArray("messages") : null;
        if (msgs==null) msgs=new JSONArray();
        Hist h=new Hist();
        h.msgs=msgs;
        h.time=now;
        msgCache.put(key, h);
        return h;
    }

    /**
     * Goes through the cache without forcing a refresh, so it can return data up to 30 s old.
     */
    public static JSONArray rawMessages(int uid) throws Exception {
        return loadHistory(uid, false).msgs;
    }

    /**
     * The first element is the total message count. Messages are then taken from the end of the
     * array backward, skipping offset entries, until count are collected. With 50 messages, offset
     * 10 and count 20, indices 39 down to 20 are returned. Null entries are skipped and do not
     * count toward count.
     */
    private static JSONObject history(int uid, int count, int offset) throws Exception {
        JSONArray msgs=loadHistory(uid, offset==0).msgs;
        JSONArray li=new JSONArray();
        li.put(msgs.length());
        // length-1-offset skips offset entries from the end, and the min clamps a negative offset
        // to the last index. An empty array gives -1, so the loop does not run.
        int pos=Math.min(msgs.length()-1-offset, msgs.length()-1);
        int c=0;
        for (int i=pos;i>=0 && c<count;i--) {
            JSONObject m=msgs.optJSONObject(i);
            if (m==null) continue;
            JSONObject o=new JSONObject();
            o.put("mid", m.optInt("id", 0));
            o.put("date", NCNet.unix(m.optString("created_at")));
            o.put("body", br(m.optString("message")));
            int from=m.optInt("from_user_id", 0);
            o.put("from_id", from);
            o.put("uid", from);
            o.put("read_state", 1);
            // A message is marked outgoing when its sender is the current user.
            o.put("out", from==Connector.uid ? 1 : 0);
            String fp=m.optString("file_path");
            // A file path that is neither empty nor the text "null" becomes a doc attachment. It
            // reuses the message id as did, and its title defaults to "file".
            if (fp!=null && fp.length()>0 && !"null".equals(fp)) {
                JSONArray aa=new JSONArray();
                JSONObject doc=new JSONObject();
                doc.put("type", "doc");
                JSONObject d=new JSONObject();
                d.put("did", m.optInt("id", 0));
                d.put("owner_id", from);
                d.put("title", m.optString("file_name", "file"));
                doc.put("doc", d);
                aa.put(doc);
                o.put("attachments", aa);
            }
            li.put(o);
            c++;
        }
        JSONObject r=new JSONObject();
        r.put("response", li);
        return r;
    }

    /**
     * Searches only the histories already in msgCache, in Hashtable enumeration order. A message
     * not loaded there gives error 15. A hit is returned as [1, message].
     */
    private static JSONObject messageById(int mid) throws Exception {
        Enumeration e=msgCache.elements();
        while (e.hasMoreElements()) {
            Hist h=(Hist)e.nextElement();
            for (int i=0;i<h.msgs.length();i++) {
                JSONObject m=h.msgs.optJSONObject(i);
                if (m!=null && m.optInt("id", 0)==mid) {
                    JSONObject o=new JSONObject();
                    o.put("mid", mid);
                    o.put("date", NCNet.unix(m.optString("created_at")));
                    o.put("body", br(m.optString("message")));
                    o.put("from_id", m.optInt("from_user_id", 0));
                    o.put("read_state", 1);
                    JSONObject r=new JSONObject();
                    r.put("response", new JSONArray().put(1).put(o));
                    return r;
                }
            }
        }
        return err(15, "message not found");
    }

    /**
     * A blank message gives error 100 without a network call. Success clears that user's history
     * and the dialog cache so the next reads fetch fresh data, and it returns message_id through
     * ok.
     */
    private static JSONObject sendMessage(int uid, String message) throws Exception {
        if (message==null || message.trim().length()==0) return err(100, "empty message");
        Hashtable a=new Hashtable();
        a.put("to_user_id", String.valueOf(uid));
        a.put("message", message);
        JSONObject r=NCNet.ajax("send_message", a, true);
        if (r!=null && r.optBoolean("success")) {
            invalidateHistory(uid);
            invalidateDialogs();
            return ok(r.optInt("message_id", 0));
        }
        return err(100, r==null ? "network error" : r.optString("error", "error"));
    }

    /**
     * Tests the script against fixed substrings in order, and the first match wins. A script
     * mentioning both friends.getRequests and users.search is therefore treated as a
     * friend-request query. The last four branches need the script to start with an exact prefix.
     */
    private static JSONObject execute(String code) throws Exception {
        if (code==null) return err(15, "no code");
        if (code.indexOf("friends.getMutual")>=0) {
            JSONObject r=new JSONObject();
            r.put("response", new JSONArray());
            return r;
        }
        if (code.indexOf("friends.getRequests")>=0) {
            // Offset and count are read from the script text, defaulting to 0 and 20.
            return friendRequests(codeInt(code,"offset:",0), codeInt(code,"count:",20));
        }
        if (code.indexOf("users.search")>=0) {
            JSONObject resp=new JSONObject();
            String q=codeStr(code, "q");
            resp.put("s", searchUsersArr(q!=null ? q : ""));
            JSONObject w=new JSONObject();
            w.put("response", resp);
            return w;
        }
        // Searches users by q, not messages, and presents each user as a pseudo-message whose body
        // is the username and whose date is 0. A missing or empty q gives a=[0].
        if (code.indexOf("messages.search")>=0) {
            JSONObject resp=new JSONObject();
            String q=codeStr(code, "q");
            JSONArray a=new JSONArray();
            JSONArray p=new JSONArray();
            if (q!=null && q.length()>0) {
                Hashtable h=new Hashtable();
                h.put("query", q);
                JSONObject r=NCNet.ajax("search_users", h, false);
                JSONArray users=r!=null && r.has("users") ? r.optJSONArray("users") : null;
                a.put(users!=null ? users.length() : 0);
                if (users!=null) {
                    for (int i=0;i<users.length();i++) {
                        JSONObject u=users.optJSONObject(i);
                        if (u==null) continue;
                        int uid=u.optInt("id", 0);
                        JSONObject o=new JSONObject();
                        o.put("uid", uid);
                        o.put("body", u.optString("username", ""));
                        o.put("read_state", 1);
                        o.put("out", 0);
                        o.put("date", 0);
                        a.put(o);
                        putProfile(p, uid, u.optString("first_name"), u.optString("last_name"), u.optString("avatar"));
                    }
                }
            } else {
                a.put(0);
            }
            resp.put("a", a);
            resp.put("p", p);
            resp.put("p2", new JSONArray());
            JSONObject w=new JSONObject();
            w.put("response", resp);
            return w;
        }
        if (code.indexOf("messages.getDialogs")>=0) {
            // Dialog offset is read from the quoted "offset": key, and is 0 when that key is
            // absent.
            int offset=code.indexOf("\"offset\":")>=0 ? codeInt(code,"\"offset\":",0) : 0;
            JSONObject r=dialogsData(offset);
            JSONObject resp=new JSONObject();
            resp.put("a", r.opt("a"));
            resp.put("p", r.opt("p"));
            resp.put("p2", r.opt("p2"));
            // Adds message and friend counters under c. A failure leaves c absent rather than
            // failing the whole reply.
            if (code.indexOf("getCounters")>=0) {
                try {
                    JSONObject cn=NCNet.counters();
                    JSONObject c=new JSONObject();
                    c.put("messages", cn!=null ? cn.optInt("messages", 0) : 0);
                    c.put("friends", cn!=null ? cn.optInt("friends", 0) : 0);
                    resp.put("c", c);
                } catch (Exception ignore) {}
            }
            // Replaces p with a one-element array holding the profile that get_profile returns,
            // and adds its status under s. d copies the dialog result, so d.p still holds the
            // dialog profiles.
            if (code.indexOf("getViewerId")>=0) {
                JSONObject self=NCNet.ajax("get_profile", null, false);
                JSONObject p=self!=null ? self.optJSONObject("profile") : null;
                if (p!=null) {
                    JSONObject o=new JSONObject();
                    o.put("uid", p.optInt("id", 0));
                    o.put("first_name", p.optString("first_name"));
                    o.put("last_name", p.optString("last_name"));
                    String ph=NCNet.avatarUrl(p.optString("avatar"));
                    o.put("photo", ph);
                    o.put("photo_rec", ph);
                    o.put("photo_medium_rec", ph);
                    JSONArray arr=new JSONArray();
                    arr.put(o);
                    resp.put("p", arr);
                    JSONObject s=new JSONObject();
                    s.put("text", p.optString("status", ""));
                    resp.put("s", s);
                }
                JSONObject d=new JSONObject();
                d.put("a", r.opt("a"));
                d.put("p", r.opt("p"));
                d.put("p2", r.opt("p2"));
                resp.put("d", d);
            }
            JSONObject w=new JSONObject();
            w.put("response", resp);
            return w;
        }
        if (code.startsWith("var w=API.wall.get")) {
            return wallPosts(code);
        }
        if (code.startsWith("return {p:API.getProfiles({uids:")) {
            return wallHeaderInfo(code);
        }
        if (code.startsWith("var p=API.getProfiles({uids:")) {
            return fullProfileInfo(code);
        }
        if (code.startsWith("var a=API.wall.getComments")) {
            return postComments(code);
        }
        return err(15, "unsupported execute");
    }

    /**
     * A count below 1 becomes 10, not 1, and one above 20 becomes 20. The request asks for
     * count+offset items starting at offset, so offset 10 with count 10 sends count 20 and offset
     * 10. owner_id defaults to the current user, and the output starts with the server's total
     * count.
     */
    private static JSONObject wallPosts(String code) throws Exception {
        int offset=codeInt(code, "offset:", 0);
        int count=codeInt(code, "count:", 10);
        if (count<1) count=10;
        if (count>20) count=20;
        int owner=codeInt(code, "owner_id:", Connector.uid);
        Hashtable a=new Hashtable();
        a.put("owner_id", String.valueOf(owner));
        a.put("count", String.valueOf(count+offset));
        a.put("offset", String.valueOf(offset));
        JSONObject r=NCNet.tokenGet("/api/wall.get.php", a);
        JSONObject resp=r!=null ? r.optJSONObject("response") : null;
        JSONArray items=resp!=null ? resp.optJSONArray("items") : null;
        JSONArray profs=resp!=null ? resp.optJSONArray("profiles") : null;
        JSONArray out=new JSONArray();
        JSONArray profiles=new JSONArray();
        int cnt=resp!=null ? resp.optInt("count", 0) : 0;
        out.put(cnt);
        if (items!=null) {
            for (int i=0;i<items.length();i++) {
                JSONObject p=items.optJSONObject(i);
                if (p==null) continue;
                JSONObject post=new JSONObject();
                post.put("id", p.optInt("id", 0));
                post.put("from_id", p.optInt("from_id", owner));
                post.put("text", p.optString("text"));
                // A missing date falls back to the current time in seconds before the same 7200 is
                // subtracted.
                post.put("date", p.optLong("date", System.currentTimeMillis()/1000)-7200);
                JSONObject c=new JSONObject();
                JSONObject cc=p.optJSONObject("comments");
                c.put("count", cc!=null ? cc.optInt("count", 0) : 0);
                c.put("can_post", 1);
                post.put("comments", c);
                JSONObject lk=new JSONObject();
                lk.put("count", 0);
                lk.put("user_likes", 0);
                post.put("likes", lk);
                out.put(post);
            }
        }
        if (profs!=null) {
            for (int i=0;i<profs.length();i++) {
                JSONObject p=profs.optJSONObject(i);
                if (p!=null) putProfile(profiles, p.optInt("id", 0), p.optString("first_name"), p.optString("last_name"), p.optString("photo"));
            }
        }
        JSONObject res=new JSONObject();
        JSONObject wall=new JSONObject();
        wall.put("items", out);
        wall.put("profiles", profiles);
        wall.put("profiles2", new JSONArray());
        res.put("response", wall);
        return res;
    }

    /**
     * Reads the first number after "uids:" in the script, defaulting to the current user, and
     * builds the full profile reply for it.
     */
    private static JSONObject wallHeaderInfo(String code) throws Exception {
        int uid=codeInt(code, "uids:", Connector.uid);
        return fullProfile(uid);
    }

    /**
     * Uses the same parsing as wallHeaderInfo for the other script prefix, so both return the same
     * shape.
     */
    private static JSONObject fullProfileInfo(String code) throws Exception {
        int uid=codeInt(code, "uids:", Connector.uid);
        return fullProfile(uid);
    }

    /**
     * The id is sent only when uid > 0. A found profile triggers a second call for online status,
     * and a failure there leaves online at 0. ntf is "first last" trimmed, so an empty last name
     * gives just the first name. If no profile comes back, a placeholder "id"+uid is returned with
     * empty counters and without the nt keys.
     */
    private static JSONObject fullProfile(int uid) throws Exception {
        Hashtable a=new Hashtable();
        if (uid>0) a.put("id", String.valueOf(uid));
        JSONObject r=NCNet.ajax("get_profile", a, false);
        JSONObject p=r!=null ? r.optJSONObject("profile") : null;
        JSONObject res=new JSONObject();
        if (p!=null) {
            int id=p.optInt("id", 0);
            String first=p.optString("first_name");
            String last=p.optString("last_name");
            String ph=NCNet.avatarUrl(p.optString("avatar"));
            JSONObject o=new JSONObject();
            o.put("uid", id);
            o.put("first_name", first);
            o.put("last_name", last);
            o.put("photo", ph);
            o.put("photo_rec", ph);
            o.put("photo_medium_rec", ph);
            int online=0;
            try {
                Hashtable s=new Hashtable();
                s.put("user_id", String.valueOf(id));
                JSONObject st=NCNet.ajax("get_user_status", s, false);
                online=st!=null && st.optBoolean("online") ? 1 : 0;
            } catch (Exception ignore) {}
            o.put("online", online);
            o.put("can_post", 1);
            o.put("sex", 0);
            JSONObject cs=new JSONObject();
            cs.put("friends", p.optInt("friends_count", 0));
            cs.put("posts", p.optInt("posts_count", 0));
            o.put("counters", cs);
            res.put("p", o);
            res.put("s", p.optString("status", ""));
            res.put("nt", first);
            res.put("ntf", (first+" "+last).trim());
            res.put("nt2", first);
        } else {
            JSONObject o=new JSONObject();
            o.put("uid", uid);
            o.put("first_name", "id"+uid);
            o.put("last_name", "");
            String ph=NCNet.avatarUrl(null);
            o.put("photo", ph);
            o.put("photo_rec", ph);
            o.put("photo_medium_rec", ph);
            o.put("online", 0);
            o.put("can_post", 1);
            o.put("sex", 0);
            JSONObject cs=new JSONObject();
            o.put("counters", cs);
            res.put("p", o);
            res.put("s", "");
        }
        JSONObject w=new JSONObject();
        w.put("response", res);
        return w;
    }

    /**
     * Works in two passes. The first collects distinct author ids in first-seen order and fetches
     * them with one comma-joined usersGet call. The second builds the comments, using a
     * placeholder profile for any author that call did not return. c starts with 0 rather than a
     * total. p, pw and pr list each author once, and pw and pr both hold first names. The limit
     * defaults to 100.
     */
    private static JSONObject postComments(String code) throws Exception {
        int postId=codeInt(code,"post_id:",0);
        int offset=codeInt(code,"offset:",0);
        Hashtable a=new Hashtable();
        a.put("post_id", String.valueOf(postId));
        a.put("offset", String.valueOf(offset<0 ? 0 : offset));
        a.put("limit", String.valueOf(codeInt(code,"count:",100)));
        JSONObject r=NCNet.ajax("get_post_comments", a, false);
        JSONArray comments=r!=null && r.has("comments") ? r.optJSONArray("comments") : null;
        if (comments==null) comments=new JSONArray();

        Hashtable seenUids=new Hashtable();
        Vector ids=new Vector();
        for (int i=0;i<comments.length();i++) {
            JSONObject c=comments.optJSONObject(i);
            if (c==null) continue;
            Integer uid=Integer.valueOf(c.optInt("user_id", 0));
            if (!seenUids.containsKey(uid)) {
                seenUids.put(uid, Boolean.TRUE);
                ids.addElement(uid);
            }
        }
        Hashtable users=new Hashtable();
        try {
            // With no comments, join gives an empty string, which usersGet treats as the current
            // user, so one lookup still happens.
            JSONArray ua=usersGet(join(ids), false);
            for (int i=0;i<ua.length();i++) {
                JSONObject u=ua.optJSONObject(i);
                if (u!=null) users.put(Integer.valueOf(u.optInt("uid", 0)), u);
            }
        } catch (Exception ignore) {}

        JSONArray c=new JSONArray();
        c.put(0);
        JSONArray p=new JSONArray();
        JSONArray pw=new JSONArray();
        JSONArray pr=new JSONArray();
        Hashtable seenP=new Hashtable();
        for (int i=0;i<comments.length();i++) {
            JSONObject cm=comments.optJSONObject(i);
            if (cm==null) continue;
            int uid=cm.optInt("user_id", 0);
            JSONObject o=new JSONObject();
            o.put("cid", cm.optInt("id", 0));
            o.put("uid", uid);
            o.put("text", cm.optString("message"));
            o.put("date", NCNet.unix(cm.optString("created_at")));
            c.put(o);
            JSONObject prof=(JSONObject)users.get(Integer.valueOf(uid));
            if (prof==null) {
                prof=new JSONObject();
                prof.put("uid", uid);
                prof.put("first_name", "id"+uid);
                prof.put("last_name", "");
                String ph=NCNet.avatarUrl(null);
                prof.put("photo", ph);
                prof.put("photo_rec", ph);
                prof.put("photo_medium_rec", ph);
                prof.put("online", 0);
            }
            if (!seenP.containsKey(Integer.valueOf(uid))) {
                seenP.put(Integer.valueOf(uid), Boolean.TRUE);
                p.put(prof);
                pw.put(prof.optString("first_name"));
                pr.put(prof.optString("first_name"));
            }
        }
        JSONObject res=new JSONObject();
        res.put("c", c);
        res.put("p", p);
        res.put("pw", pw);
        res.put("pr", pr);
        JSONObject w=new JSONObject();
        w.put("response", res);
        return w;
    }

    /**
     * Joins the elements with commas and no spaces, so [3,7] gives "3,7", and an empty Vector
     * gives an empty string.
     */
    private static String join(Vector v) {
        StringBuffer b=new StringBuffer();
        for (int i=0;i<v.size();i++) {
            if (i>0) b.append(',');
            b.append(String.valueOf(v.elementAt(i)));
        }
        return b.toString();
    }
}
