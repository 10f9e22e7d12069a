/*
 * Handles a photo-list API response: both paths first dismiss the progress dialog, then fail shows
 * an error toast, while success turns the response array into Photo objects and opens
 * PhotoViewerActivity on the first, passing the whole list.
 */
package com.syvitix.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

class ProfilePhotosHandler extends APIRequest.APIHandler {
    final ProfileActivity activity;
    private final ProgressDialog dialog;
    ProfilePhotosHandler(final ProfileActivity activity, final ProgressDialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void fail(int ecode, String emsg) {
        dialog.dismiss();
        Toast.makeText(activity, R.string.err_text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void success(JSONObject res) {
        dialog.dismiss();
        Photo[] photos = new Photo[0];
        try{
            JSONArray arr=res.optJSONArray("response");
            if(arr!=null){
                // One photo per readable element, each mapping pid, aid, owner_id, src, src_big and
                // created. The description is always empty.
                photos=new Photo[arr.length()];
                int n=0;
                for(int i=0;i<arr.length();i++){
                    // An element lacking a field, or holding one of the wrong type, is left out.
                    try{
                        JSONObject o=arr.getJSONObject(i);
                        Photo p=new Photo();
                        p.id=o.getInt("pid");
                        p.albumID=o.getInt("aid");
                        p.ownerID=o.getInt("owner_id");
                        p.thumbURL=o.getString("src");
                        p.descr="";
                        p.fullURL=o.getString("src_big");
                        p.date=o.getInt("created");
                        photos[n++]=p;
                    }catch(Exception x){
                        Log.w("vk", x);
                    }
                }
                // Trims to the parsed count: five elements with one unreadable yield four photos,
                // kept in response order.
                photos=java.util.Arrays.copyOf(photos, n);
            }
        }catch(Exception x){
            Log.w("vk", x);
        }
        // A missing response array, an outer parse error or no readable elements all leave an
        // empty array and end with the no-photos toast.
        if(photos==null || photos.length==0)
        {
            Toast.makeText(activity, R.string.no_photos, Toast.LENGTH_SHORT).show();
            return;
        }
        // The viewer gets the first photo's src_big URL, the full array and index 0.
        Intent intent=new Intent(activity, PhotoViewerActivity.class);
        intent.putExtra("photo", photos[0].fullURL);
        intent.putExtra("photo_list", photos);
        intent.putExtra("photo_index", 0);
        activity.startActivity(intent);
    }
}
