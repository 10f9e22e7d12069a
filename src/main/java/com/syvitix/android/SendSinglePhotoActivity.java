package com.syvitix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Shows a photo passed as the "file" extra with a box for a description. Cancel closes the screen;
 * Save closes it and starts UploaderService with the same file, the caller's "req_params" plus the
 * typed "text", and the caller's "info" as an album photo upload. The picture is decoded on a
 * background thread and shown on the UI thread when ready.
 */
public class SendSinglePhotoActivity extends CustomTitleActivity {
	
	ImageView image;
	EditText edit;
	TitleBarButton sendBtn;
	Bitmap bmp;

	/**
	 * Decodes in two passes: the first reads only the size, the second decodes the pixels shrunk
	 * to roughly screen size.
	 */
	private void loadPhoto(final Uri uri){
		new Thread(new Runnable(){
			public void run(){
				try(InputStream in=getContentResolver().openInputStream(uri)){
					BitmapFactory.Options opts=new BitmapFactory.Options();
					opts.inJustDecodeBounds=true;
					BitmapFactory.decodeStream(in, null, opts);
					DisplayMetrics metrics=new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Longest image side over the shortest screen side: a 4000×3000 photo on a
					// 1080×1920 screen gives 4000/1080 = 3. BitmapFactory rounds this down to a
					// power of two, and treats values below 1, as for small images, as 1.
					int sample=Math.max(opts.outWidth, opts.outHeight)/Math.min(metrics.widthPixels, metrics.heightPixels);
					// rewind the same stream for the real decode
					((FileInputStream)in).getChannel().position(0);
					opts=new BitmapFactory.Options();
					opts.inSampleSize=sample;
					bmp=BitmapFactory.decodeStream(in, null, opts);
					// A picture BitmapFactory cannot read leaves the view empty.
					if(bmp==null)
						return;
					runOnUiThread(new Runnable(){
						public void run(){
							image.setImageBitmap(bmp);
							// Keeps the aspect ratio at full view width: a 720 px wide view and a
							// 1000×750 bitmap give 0.72×750 = 540 px.
							int h=(int)(image.getWidth()/(float)bmp.getWidth()*bmp.getHeight());
							image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
						}
					});
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
		}).start();
	}
	
	private void send(){
		finish();
		Intent i=new Intent(this, UploaderService.class);
		i.putExtra("file", getIntent().getParcelableExtra("file").toString());
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> params=(HashMap<String, String>)getIntent().getSerializableExtra("req_params");
		params.put("text", edit.getText().toString());
		i.putExtra("req_params", params);
		i.putExtra("info", getIntent().getStringExtra("info"));
		i.putExtra("type", UploaderService.TYPE_ALBUM_PHOTO);
		startService(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_photo);

		edit=(EditText)findViewById(R.id.photo_descr);
		image=(ImageView)findViewById(R.id.photo_image);
		
		impl.initGlobal();
		TitleBarButton cancelBtn=new TitleBarButton(this, getResources().getString(R.string.cancel), 0);
		addViewAtLeft(cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		sendBtn=new TitleBarButton(this, getResources().getString(R.string.save), 0);
		addViewAtRight(sendBtn);
		sendBtn.setActiveBG();
		sendBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				send();
			}
		});
		
		loadPhoto((Uri)getIntent().getParcelableExtra("file"));
	}
}
