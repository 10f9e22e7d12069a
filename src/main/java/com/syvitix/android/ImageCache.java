/*
 * Loads images by URL through three levels: soft references to decoded bitmaps in memory, files in
 * the app cache directory, and a network fetch through Connector.getURL. A SQLite table records
 * each cached file's id and last access time in seconds. The first get() opens it and starts a
 * timer that runs ClearCacheTask every ten minutes, removing least recently used files. All state
 * is static and shared by every caller.
 */
package com.syvitix.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ImageCache{
	/**
	 * 5 MiB, or 5,242,880 bytes, compared against the summed size of every file in the cache
	 * directory.
	 */
	public static final long MAX_CACHE_SIZE=5*1024*1024;
	public static class CacheOpenHelper extends SQLiteOpenHelper{
		public CacheOpenHelper(){
			super(Connector.appContext, "imgcache", null, 1);
		}
		@Override
		public void onCreate(SQLiteDatabase db){
			// One row per cached file; last_access holds Unix seconds and decides the order of
			// deletion.
			db.execSQL("CREATE TABLE `images` (id int(20), filename varchar(40) not null, last_access int(20))");
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			
		}
	}
	
	public static SQLiteDatabase cachedb=null;
	/**
	 * The id given to the next inserted row; openDB sets it to the table's highest id plus one.
	 */
	public static int maxCacheID=0;
	public static File cacheDir=null;
	public static Timer clearTimer;
	
	
	private static HashMap<String, SoftReference<Bitmap>>cache=new HashMap<String, SoftReference<Bitmap>>();
	private static Bitmap decodeImage(byte[] buf){
		if(buf==null)
			return null;
		
		BitmapFactory.Options opts=new BitmapFactory.Options();
		opts.inDither=false;
		// RGB_565 uses two bytes per pixel and has no alpha. The purgeable and input-shareable
		// flags allow the decoder to drop pixel memory and re-decode from the buffer.
		opts.inPreferredConfig=Bitmap.Config.RGB_565;
		opts.inPurgeable=true;
		opts.inInputShareable=true;
		
		Bitmap b=BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);
		return b;
	}
	public static Bitmap get(String url){
		if(cacheDir==null)
			cacheDir=Connector.appContext.getCacheDir();
		
		// The first call opens the database and schedules cleanup: first run after one second,
		// then every 600,000 ms.
		if(cachedb==null){
			openDB();
			clearTimer=new Timer();
			clearTimer.scheduleAtFixedRate(new ClearCacheTask(), 1000, 10*60*1000);
		}
		
		try{
			// A soft reference may already be cleared by the garbage collector. In that case the
			// stale entry is removed and the lookup falls through to the disk copy.
			if(cache.containsKey(url)){
				Bitmap b=cache.get(url).get();
				if(b!=null)
					return b;
				cache.remove(url);
			}
			
			String fileName=APIRequest.md5(url);
			// The file name is the md5 of the URL followed by everything from the URL's last dot.
			// Example: a URL ending in photo.jpg gets a .jpg suffix; a URL with no dot at all gets
			// .img.
			int pos=url.lastIndexOf('.');
			fileName+=pos>=0 ? url.substring(pos) : ".img";
			File file=new File(cacheDir, fileName);
			if(file.exists()){
				FileInputStream is=new FileInputStream(file);
				byte[] buf=new byte[(int)file.length()];
				is.read(buf);
				is.close();
				
				// Touching last_access moves this file to the back of the cleanup order.
				cachedb.execSQL("update `images` set `last_access`="+(System.currentTimeMillis()/1000)+" where `filename`=?", new Object[]{fileName});
				
				Bitmap b=decodeImage(buf);
				cache.put(url, new SoftReference<Bitmap>(b));
				return b;
			}else{
				// When image loading is turned off, only images already on disk are returned.
				if(!MainActivity.loadImages){
					return null;
				}
				byte[] buf=Connector.getURL(url);
				if(buf==null)
					return null;
				file.createNewFile();
				FileOutputStream fos=new FileOutputStream(file);
				fos.write(buf);
				fos.close();
				
				// A freshly written file gets a new row, stamped with the current time.
				cachedb.execSQL("insert into `images` values ("+(maxCacheID)+", ?, "+(System.currentTimeMillis()/1000)+")", new Object[]{fileName});
				maxCacheID++;
				
				Bitmap b=decodeImage(buf);
				cache.put(url, new SoftReference<Bitmap>(b));
				return b;
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
		return null;
	}
	/**
	 * Same disk and network lookup as get, but it returns the raw bytes and never uses the bitmap
	 * map. It relies on an earlier get() having set cacheDir and cachedb; otherwise the exception
	 * is swallowed and null is returned.
	 */
	public static byte[] getBytes(String url){
		try{
			String fileName=APIRequest.md5(url);
			int pos=url.lastIndexOf('.');
			fileName+=pos>=0 ? url.substring(pos) : ".img";
			File file=new File(cacheDir, fileName);
			if(file.exists()){
				FileInputStream is=new FileInputStream(file);
				byte[] buf=new byte[(int)file.length()];
				is.read(buf);
				is.close();
				
				cachedb.execSQL("update `images` set `last_access`="+(System.currentTimeMillis()/1000)+" where `filename`=?", new Object[]{fileName});
				return buf;
				
			}else{
				if(!MainActivity.loadImages){
					return null;
				}
				byte[] buf=Connector.getURL(url);
				if(buf==null)
					return null;
				file.createNewFile();
				FileOutputStream fos=new FileOutputStream(file);
				fos.write(buf);
				fos.close();
				
				cachedb.execSQL("insert into `images` values ("+(maxCacheID)+", ?, "+(System.currentTimeMillis()/1000)+")", new Object[]{fileName});
				maxCacheID++;
				
				return buf;
			}
		}catch(Exception x){}
		return null;
	}
	
	/**
	 * Checks only the map key or the existence of the file; nothing is read, decoded or written to
	 * the database.
	 */
	public static boolean isInCache(String url){
		if(cache.containsKey(url))
				return true;
		
		String fileName=APIRequest.md5(url);
		int pos=url.lastIndexOf('.');
		fileName+=pos>=0 ? url.substring(pos) : ".img";
		File file=new File(cacheDir, fileName);
		
		return file.exists();
	}

	private static void openDB(){
		cachedb=new CacheOpenHelper().getWritableDatabase();
		// On an empty table max() yields one NULL row, which getInt reads as 0, so ids start at 1.
		// The else branch covers a query with no row.
		Cursor cursor=cachedb.rawQuery("select max(`id`) from `images`", null);
		if(cursor.moveToFirst())
			maxCacheID=cursor.getInt(0)+1;
		else
			maxCacheID=1;
		cursor.close();
	}
	
	public static void remove(String key){
		cache.remove(key);
	}
	
	/**
	 * Copies the cached or freshly downloaded bytes to the given path. Any failure, including no
	 * bytes being available, returns false.
	 */
	public static boolean save(String from, String to){
		byte[] buf=getBytes(from);
		try{
			File f=new File(to);
			FileOutputStream fos=new FileOutputStream(f);
			fos.write(buf);
			fos.close();
			return true;
		}catch(Exception x){}
		return false;
	}
	
	/**
	 * Sums the directory size and, if over the limit, walks rows oldest access first. It deletes
	 * each file and subtracts its length until the total fits, then removes those rows in one
	 * statement. Example: 6144 KiB total with oldest files of 600 and 500 KiB leaves 5044 KiB,
	 * which is under 5120, so it stops there.
	 */
	public static class ClearCacheTask extends TimerTask{
		@Override
		public void run(){
			long size=0;
			File[] files=cacheDir.listFiles();
			for(int i=0;i<files.length;i++)
				size+=files[i].length();
			
			Log.d("vk", "cache size="+size);
			if(size>MAX_CACHE_SIZE){
				if(cachedb==null)
					openDB();
				Cursor c=cachedb.rawQuery("select * from `images` order by `last_access` asc", null);
				c.moveToFirst();
				String delIDs="";
				while(size>MAX_CACHE_SIZE && !c.isAfterLast()){
					String fname=c.getString(1);
					int id=c.getInt(0);
					delIDs+=id+",";
					File f=new File(cacheDir, fname);
					size-=f.length();
					f.delete();
					if(!c.moveToNext())
						break;
				}
				c.close();
				// Trims the trailing comma, e.g. "3,8," becomes "3,8", so the IN list is valid
				// SQL.
				if(delIDs.endsWith(","))
					delIDs=delIDs.substring(0, delIDs.length()-1);
				if(delIDs.length()>0)
					cachedb.execSQL("delete from `images` where `id` in ("+delIDs+")");
			}
		}
	}
}
