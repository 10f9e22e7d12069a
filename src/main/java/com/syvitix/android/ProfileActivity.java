/*
 * Shows one user's profile screen: onCreate resolves the target user (the uid extra, or the
 * signed-in Connector.uid when absent or 0), wires click handlers and calls loadIt, which fetches
 * everything in one execute request and fills the views and fields. The names, phones, photo URL
 * and gender that loadIt stores are later read by the dialog, chat, phone and photo actions, so
 * those see defaults until a load has succeeded. Friendship state lives in isFriend, set in
 * onCreate from the cached Connector.friends list and cleared by doDeleteFriend, which also drops
 * the cached entry. Some actions only show a fixed toast.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsDelete;

import org.json.JSONObject;

public class ProfileActivity extends CustomTitleActivity {

    /**
     * Script run by the execute method, formatted with the user id in every %1$d slot. It returns
     * p (the profile with the listed fields), nt, ntf and nt2 (first name in genitive case, full
     * name in accusative, first name in instrumental), s (the status text) and c (the name of the
     * profile's city).
     */
    private static final String request = "var p=API.getProfiles({uids:%1$d,fields:\"relation,sex,contacts,bdate,education,city,nickname,photo_medium_rec,counters,online\"})[0];"+
                        "var pnt=API.getProfiles({uids:%1$d,name_case:\"acc\"})[0];"+
                        "return {p:p,nt:API.getProfiles({uids:%1$d,name_case:\"gen\"})[0].first_name,ntf:pnt.first_name+\" \"+pnt.last_name,nt2:API.getProfiles({uids:%1$d,name_case:\"ins\"})[0].first_name,s:API.status.get({uid:%1$d}).text,c:API.places.getCityById({cids:p.city})[0].name};";
    /**
     * Filled by loadIt, and status also by setStatus; mphone and hphone are set only when the
     * profile holds that number.
     */
    private String fullname, mphone, hphone, name_r, name_t, fullname_r, status, photoURL;
    private int userID;
    /**
     * isFemale comes from sex==1 and picks the gendered texts; isFriend is set when the user is
     * found in Connector.friends and decides what addFriendDlg does.
     */
    private boolean isFemale=false, isFriend=false;
    
    /**
     * Request codes matched in onActivityResult.
     */
    private static final int STATUS_REQUEST = 428;
    private static final int ALBUMS_LIST_REQUEST = 429;
    
    /**
     * Unlike loadIt, an empty status here always gets the change-status hint in the hint color,
     * whoever the profile belongs to.
     */
    private void setStatus(String s){
    	status=s;
    	if(status.length()>0){
    		((TextView)findViewById(R.id.profile_status)).setText(status);
    		((TextView)findViewById(R.id.profile_status)).setTextColor(getResources().getColorStateList(R.color.main_text));
    	}else{
    		((TextView)findViewById(R.id.profile_status)).setText(R.string.change_status);
    		((TextView)findViewById(R.id.profile_status)).setTextColor(getResources().getColorStateList(R.color.hint));
    	}
    }
    
    /**
     * For a non-friend, builds a text-plus-field dialog whose Yes button passes the typed message
     * to doAddFriend, while No just closes it. For a friend only a fixed toast appears; deleting
     * is reached through DeleteFriendListener instead.
     */
    public void addFriendDlg(){
       if (!isFriend) {
           TextView tv = new TextView(this);
           // The explanation is chosen by isFemale and formatted with fullname, so it reads
           // correctly only after loadIt has set both.
           tv.setText(String.format(getResources().getString(isFemale ? R.string.add_friend_explain_f : R.string.add_friend_explain_m), fullname));
           final EditText ed = new EditText(this);
           ed.setHint(R.string.add_friend_msg);
           LinearLayout ll = new LinearLayout(this);
           ll.setOrientation(LinearLayout.VERTICAL);
           // Seven density-independent units converted to pixels and truncated: at displayDensity
           // 1.5 this gives 10 px.
           int pad = (int)(Connector.displayDensity*7);
           ll.setPadding(pad, pad, pad, pad);
           ll.addView(tv);
           ll.addView(ed);
           new AlertDialog.Builder(this).setView(ll).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int i) {
                   doAddFriend(ed.getText().toString());
               }
           }).setNegativeButton(R.string.no, null).setTitle(R.string.profile_add_friend).create().show();
       }
       else
       {
           Toast.makeText(this, "Функция недоступна", Toast.LENGTH_SHORT).show();
       }
    }
    
    /**
     * Sends friends.add with the optional message; success maps the numeric response to a toast,
     * fail picks a text by error code.
     */
    public void doAddFriend(String msg){
    	new APIRequest("friends.add")
    	.param("uid", userID)
    	.param("text", msg)
    	.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r) {
				String message="ok";
				// Codes 1, 2 and 4 give the sent, accepted and already-sent texts; any other code,
				// or a response that is not an int, leaves the plain "ok" message.
				try{
					int stat=r.getInt("response");
					if(stat==1)
						message=String.format(getResources().getString(isFemale? R.string.add_friend_sent_f : R.string.add_friend_sent_m), fullname);
					if(stat==2)
						message=getResources().getString(R.string.add_friend_accepted);
					if(stat==4)
						message=getResources().getString(R.string.add_friend_already_sent);
				}catch(Exception x){}
				Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
			}
			public void fail(int ecode, String emsg) {
				String m=getResources().getString(R.string.add_friend_error);
				// Error 176 gets its own disallowed text; every other code gets the generic
				// add-friend error.
				if(ecode==176)
					m=getResources().getString(R.string.add_friend_disallowed);
				Toast.makeText(ProfileActivity.this, m, Toast.LENGTH_LONG).show();
			}
    	}).wrapProgress(this).exec(this);
    }
    
    /**
     * On success the button goes back to add-friend, isFriend is cleared and the first cached
     * friend with this uid is removed, so a reopened profile no longer finds it; on failure only
     * an error toast appears.
     */
    public void doDeleteFriend(){
    	new FriendsDelete(userID).setCallback(new FriendsDelete.Callback() {
			public void success(int uid, int result) {
				Toast.makeText(ProfileActivity.this, getResources().getString(R.string.friend_deleted, fullname), Toast.LENGTH_LONG).show();
				((TextView)findViewById(R.id.profile_add_friend_text)).setText(R.string.profile_add_friend);
				isFriend=false;
				for(UserProfile friend : Connector.friends){
					if(friend.uid==userID){
						Connector.friends.remove(friend);
						// Leaving the loop right after remove means the for-each iterator is never
						// used on the modified list.
						break;
					}
				}
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(ProfileActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
    	}).wrapProgress(this).exec(this);
    }
    
    /**
     * Hides the content behind the progress bar, runs the script for userID and, on success, swaps
     * them back before parsing. Parsing runs top to bottom in one try block, so the first missing
     * or mistyped field stops it: rows already filled stay, and later state such as isFemale,
     * name_t and photoURL keeps its earlier value.
     */
    public void loadIt(){
    	findViewById(R.id.profile_progress).setVisibility(View.VISIBLE);
    	findViewById(R.id.profile_scrollview).setVisibility(View.GONE);
    	new APIRequest("execute")
    	.param("code", String.format(request, userID))
    	.handler(new APIRequest.APIHandler(){
			public void success(JSONObject obj) {
				findViewById(R.id.profile_progress).setVisibility(View.GONE);
				findViewById(R.id.profile_scrollview).setVisibility(View.VISIBLE);
				try{
					JSONObject r=obj.getJSONObject("response").getJSONObject("p");
					// The displayed name puts a non-empty nickname between first and last name,
					// while fullname leaves it out: first A, nickname B, last C shows "A B C" but
					// stores "A C".
					String n=r.getString("first_name");
					if(r.has("nickname") && r.getString("nickname").length()>0)
						n+=" "+r.getString("nickname");
					n+=" "+r.getString("last_name");
					
					fullname=r.getString("first_name")+" "+r.getString("last_name");
					((TextView)findViewById(R.id.profile_name)).setText(n);
					status=obj.getJSONObject("response").getString("s");
					if(status.length()>0){
						((TextView)findViewById(R.id.profile_status)).setText(status);
						((TextView)findViewById(R.id.profile_status)).setTextColor(getResources().getColorStateList(R.color.main_text));
					}else{
						// An empty status on one's own profile invites setting one; on anyone
						// else's, the status box is swapped for the no-status view and the message
						// row is restyled.
						if(userID==0 || userID==Connector.uid){
							((TextView)findViewById(R.id.profile_status)).setText(R.string.change_status);
							((TextView)findViewById(R.id.profile_status)).setTextColor(getResources().getColorStateList(R.color.hint));
						}else{
							findViewById(R.id.profile_status_box).setVisibility(View.GONE);
							findViewById(R.id.profile_nostatus).setVisibility(View.VISIBLE);
							// setBackgroundResource can replace a view's padding with the
							// drawable's own, so the four paddings are read first and restored
							// right after.
							int pt=findViewById(R.id.profile_wmsg).getPaddingTop();
	    	    			int pr=findViewById(R.id.profile_wmsg).getPaddingRight();
	    	    			int pb=findViewById(R.id.profile_wmsg).getPaddingBottom();
	            			int pl=findViewById(R.id.profile_wmsg).getPaddingLeft();
	    	    			findViewById(R.id.profile_wmsg).setBackgroundResource(R.drawable.highlight_first);
	    	    			findViewById(R.id.profile_wmsg).setPadding(pl, pt, pr, pb);
						}
					}
					// A null c hides the city row; otherwise the name is passed through
					// Connector.replaceHTML before display.
					if(obj.getJSONObject("response").isNull("c"))
						findViewById(R.id.profile_city_text).setVisibility(View.GONE);
					else
						((TextView)findViewById(R.id.profile_city_text)).setText(Connector.replaceHTML(obj.getJSONObject("response").getString("c")));
					if(r.has("bdate")){
						// bdate is day.month or day.month.year: "5.3.1990" gives "5 " plus the
						// third entry of months_full plus " 1990", while "5.3" leaves the year
						// off.
						String[] bdate=r.getString("bdate").split("\\.");
						String bd=bdate[0]+" "+getResources().getStringArray(R.array.months_full)[Integer.parseInt(bdate[1])-1];
						if(bdate.length>2)
							bd+=" "+bdate[2];
						((TextView)findViewById(R.id.profile_bdate_text)).setText(bd);
					}else{
						findViewById(R.id.profile_bdate).setVisibility(View.GONE);
					}
					// relation is a 1-based index into the female (sex 1) or male array; 0 or
					// absent hides the row.
					if(r.has("relation") && r.getInt("relation")>0){
						String[] rel=getResources().getStringArray(r.getInt("sex")==1 ? R.array.profile_relation_f : R.array.profile_relation_m);
						((TextView)findViewById(R.id.profile_relation_text)).setText(rel[r.getInt("relation")-1]);
	    	    	}else{
	    	    		findViewById(R.id.profile_relation).setVisibility(View.GONE);
	    	    	}
	    	    	if(r.has("university_name") && r.getString("university_name").length()>0){
	    	    		String un=Connector.replaceHTML(r.getString("university_name"));
	    	    		// graduation adds its characters from the third on after an apostrophe:
	    	    		// "2010" turns university name N into "N'10"; two characters or fewer add
	    	    		// nothing.
	    	    		String gr=r.getString("graduation");
	    	    		if(gr.length()>2)
	    	    			un+="'"+gr.substring(2);
	    	    		((TextView)findViewById(R.id.profile_university_text)).setText(un);
	    	    	}else{
	    	    		findViewById(R.id.profile_university).setVisibility(View.GONE);
	    	    	}
	    	    	if(r.has("mobile_phone") && r.getString("mobile_phone").length()>0){
	    	    		((TextView)findViewById(R.id.profile_mphone_text)).setText(r.getString("mobile_phone"));
	    	    		mphone=r.getString("mobile_phone");
	    	    	}else{
	    	    		findViewById(R.id.profile_mphone).setVisibility(View.GONE);
	    	    	}
	    	    	if(r.has("home_phone") && r.getString("home_phone").length()>0){
	    	    		((TextView)findViewById(R.id.profile_hphone_text)).setText(r.getString("home_phone"));
	    	    		hphone=r.getString("home_phone");
	    	    	}else{
	    	    		findViewById(R.id.profile_hphone).setVisibility(View.GONE);
	    	    	}
	    	    	// friends and audios show even when zero; mutual friends, albums and user
	    	    	// photos need a positive count, else their row is hidden.
	    	    	JSONObject cnt=r.getJSONObject("counters");
	    	    	if(cnt.has("friends")){
	    	    		((TextView)findViewById(R.id.profile_friends_text)).setText(Html.fromHtml(Connector.langPlural(R.array.profile_friends, cnt.getInt("friends"), getResources())));
	    	    	}else{
	    	    		findViewById(R.id.profile_friends).setVisibility(View.GONE);
	    	    	}
	    	    	if(cnt.has("mutual_friends") && cnt.getInt("mutual_friends")>0){
	    	    		((TextView)findViewById(R.id.profile_mutual_friends_text)).setText(Html.fromHtml(Connector.langPlural(R.array.profile_mutual_friends, cnt.getInt("mutual_friends"), getResources())));
	    	    	}else{
	    	    		findViewById(R.id.profile_mutual_friends).setVisibility(View.GONE);
	    	    	}
	    	    	if(cnt.has("albums") && cnt.getInt("albums")>0){
	    	    		((TextView)findViewById(R.id.profile_photos_text)).setText(Html.fromHtml(Connector.langPlural(R.array.profile_photos, cnt.getInt("albums"), getResources())));
	    	    	}else{
	    	    		findViewById(R.id.profile_photos).setVisibility(View.GONE);
	    	    	}
	    	    	// The user-photos plural text is formatted with nt2, the first name in
	    	    	// instrumental case.
	    	    	if(cnt.has("user_photos") && cnt.getInt("user_photos")>0){
	    	    		((TextView)findViewById(R.id.profile_userphotos_text)).setText(Html.fromHtml(String.format(Connector.langPlural(R.array.profile_userphotos, cnt.getInt("user_photos"), getResources()), obj.getJSONObject("response").getString("nt2"))));
	    	    	}else{
	    	    		findViewById(R.id.profile_userphotos).setVisibility(View.GONE);
	    	    	}
	    	    	if(cnt.has("audios")){
	    	    		((TextView)findViewById(R.id.profile_audios_text)).setText(Html.fromHtml(Connector.langPlural(R.array.profile_audios, cnt.getInt("audios"), getResources())));
	    	    	}else{
	    	    		findViewById(R.id.profile_audios).setVisibility(View.GONE);
	    	    	}
	    	    	// The online mark shows only for online==1, and the message row is hidden on
	    	    	// one's own profile.
	    	    	findViewById(R.id.profile_online).setVisibility(r.getInt("online")==1 ? View.VISIBLE : View.GONE);
	    	    	findViewById(R.id.profile_wmsg).setVisibility(userID==Connector.uid ? View.GONE : View.VISIBLE);
	    	    	// isFemale is set here, near the end, so gendered texts use the default false
	    	    	// until a load gets this far.
	    	    	isFemale=r.getInt("sex")==1;
	    	    	// name_r, name_t and fullname_r take the genitive, instrumental and accusative
	    	    	// forms from the script's nt, nt2 and ntf.
	    	    	name_r=obj.getJSONObject("response").getString("nt");
	    	    	name_t=obj.getJSONObject("response").getString("nt2");
	    	    	fullname_r=obj.getJSONObject("response").getString("ntf");
	    	    	ImageLoader il = new ImageLoader();
	    	    	// The URL goes onto the photo view's tag before the view is queued in
	    	    	// ImageLoader; photoURL keeps it for openChat.
	    	    	findViewById(R.id.profile_photo).setTag(photoURL=r.getString("photo_medium_rec"));
	    	    	il.add((ImageView)findViewById(R.id.profile_photo), false, 0L);
	    	    	il.start();
	    	    	
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
    	}).exec(this);
    }
    
    /**
     * A status result replaces the shown status through setStatus; an albums result resets the
     * album count, hiding the row when numAlbums is missing or 0. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int rc, int res, Intent data){
    	if(res==RESULT_OK && rc==STATUS_REQUEST){
    		setStatus(data.getStringExtra("status"));
    	}
    	if(res==RESULT_OK && rc==ALBUMS_LIST_REQUEST){
    		if(data.getIntExtra("numAlbums", 0)>0)
    			((TextView)findViewById(R.id.profile_photos_text)).setText(Html.fromHtml(Connector.langPlural(R.array.profile_photos, data.getIntExtra("numAlbums", 0), getResources())));
    		else
    			findViewById(R.id.profile_photos).setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or 0 uid extra means the signed-in user, Connector.uid.
        userID=getIntent().getIntExtra("uid", 0);
        if(userID==0)
        	userID=Connector.uid;
        
        setContentView(R.layout.profile);
        ((ProgressBar)findViewById(R.id.profile_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        loadIt();
        
        findViewById(R.id.profile_mphone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the dialer with the number stored by loadIt; the row is hidden when the
				// profile has none.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mphone)));
			}
		});
        findViewById(R.id.profile_hphone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+hphone)));
			}
		});
        findViewById(R.id.profile_add_friend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addFriendDlg();
			}
		});
        findViewById(R.id.profile_wmsg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rows that open another screen first mark the tapped view through
				// Connector.setViewSel.
				Connector.setViewSel(v);
				openChat();
			}
		});
        findViewById(R.id.profile_status_box).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Connector.setViewSel(v);
				openStatus();
			}
		});
        findViewById(R.id.profile_friends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Connector.setViewSel(v);
				openFriends(false);
			}
		});
        findViewById(R.id.profile_mutual_friends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Connector.setViewSel(v);
				openFriends(true);
			}
		});
        findViewById(R.id.profile_audios).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Connector.setViewSel(v);
				openAudio();
			}
		});
        findViewById(R.id.profile_photos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Connector.setViewSel(v);
				openPhotos();
			}
		});
        findViewById(R.id.profile_userphotos).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Connector.setViewSel(v);
				openUserPhotos();
			}
		});
        findViewById(R.id.profile_photo_frame).setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		openProfilePhotos();
        	}
        });
        // On another user's profile, a match in the cached friends list sets isFriend and relabels
        // the button to delete. The else pairs with this if, since the loop is its whole body, so
        // on one's own profile the add-friend row is hidden.
        if(userID!=Connector.uid && userID!=0)
        for(UserProfile friend : Connector.friends){
        	if(friend.uid==userID){
        		isFriend=true;
        		((TextView)findViewById(R.id.profile_add_friend_text)).setText(R.string.delete_friend);
        		break;
        	}
        }
        else
            findViewById(R.id.profile_add_friend).setVisibility(View.GONE);
    }
    
    /**
     * Acts only by showing a fixed toast; no status screen is opened.
     */
    public void openStatus(){
        Toast.makeText(this, "\u0420\u00a0\u0412\u00a0\u0420\u2019\u0412\u00a4\u0420\u00a0\u0420\u040b\u0420\u040e\u0432\u0402\u045a\u0420\u00a0\u0412\u00a0\u0420\u00a0\u0432\u0402\u00a6\u0420\u00a0\u0412\u00a0\u0420\u040e\u0432\u0402\u045c\u0420\u00a0\u0420\u040b\u0420\u0406\u0420\u201a\u0412\u00a0\u0420\u00a0\u0412\u00a0\u0420\u040e\u0432\u0402\u0098\u0420\u00a0\u0420\u040b\u0420\u00a0\u0420\u040f \u0420\u00a0\u0412\u00a0\u0420\u00a0\u0432\u0402\u00a6\u0420\u00a0\u0412\u00a0\u0420\u2019\u0412\u00b5\u0420\u00a0\u0412\u00a0\u0420\u045e\u0432\u0402\u0098\u0420\u00a0\u0412\u00a0\u0420\u040e\u0432\u0402\u045e\u0420\u00a0\u0420\u040b\u0420\u00a0\u0421\u201c\u0420\u00a0\u0420\u040b\u0420\u0406\u0420\u201a\u0421\u2122\u0420\u00a0\u0420\u040b\u0420\u040e\u0432\u0402\u045a\u0420\u00a0\u0412\u00a0\u0420\u040e\u0432\u0402\u201d\u0420\u00a0\u0412\u00a0\u0420\u00a0\u0432\u0402\u00a6\u0420\u00a0\u0412\u00a0\u0420\u2019\u0412\u00b0", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Hands ChatActivity a UserProfile built from userID, fullname and photoURL; the latter two
     * are null if loadIt has not filled them.
     */
    public void openChat(){
    	Intent intent = new Intent(this, ChatActivity.class);
		UserProfile user=new UserProfile();
		user.uid=userID;
		user.fullName=fullname;
		user.photo=photoURL;
		intent.putExtra("profile", user);
		startActivity(intent);
    }
    
    /**
     * The mutual extra is added only when true, so otherwise the target finds it absent rather
     * than false.
     */
    public void openFriends(boolean mutual){
    	Intent intent=new Intent(this, FriendsActivity.class);
    	intent.putExtra("uid", userID);
    	if(mutual)
    		intent.putExtra("mutual", true);
    	startActivity(intent);
    }
    
    /**
     * Acts only by showing a fixed toast.
     */
    public void openProfilePhotos(){
        Toast.makeText(this, "\u0420\u00a0\u0412\u00a4\u0420\u040e\u0421\u201c\u0420\u00a0\u0420\u2026\u0420\u00a0\u0421\u201d\u0420\u040e\u0432\u0402\u00a0\u0420\u00a0\u0421\u2018\u0420\u040e\u0420\u040f \u0420\u00a0\u0420\u2026\u0420\u00a0\u0412\u00b5\u0420\u00a0\u0422\u2018\u0420\u00a0\u0421\u2022\u0420\u040e\u0420\u0453\u0420\u040e\u0432\u0402\u0459\u0420\u040e\u0421\u201c\u0420\u00a0\u0421\u2014\u0420\u00a0\u0420\u2026\u0420\u00a0\u0412\u00b0", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Acts only by showing the same fixed toast that addFriendDlg shows for a friend.
     */
    public void openAudio(){
    	Toast.makeText(this, "Функция недоступна", Toast.LENGTH_SHORT).show();
    }
    
    public void openPhotos(){
        Toast.makeText(this, "\u0420\u00a4\u0421\u0453\u0420\u0405\u0420\u0454\u0421\u2020\u0420\u0451\u0421\u040f \u0420\u0405\u0420\u00b5\u0420\u0491\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u0453\u0420\u0457\u0420\u0405\u0420\u00b0", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Opens PhotosListActivity for userID's photos, titled with name_t inserted into
     * user_photos_title.
     */
    public void openUserPhotos(){
    	Intent intent=new Intent(this, PhotosListActivity.class);
    	intent.putExtra("oid", userID);
    	intent.putExtra("album_title", getResources().getString(R.string.user_photos_title, name_t));
    	startActivity(intent);
    }
}
