/*
 * Refreshes every instance of the music player home-screen widget. onUpdate wires the play/pause,
 * next, previous and show buttons to service intents for AudioPlayerService, and the welcome area
 * to AudioListActivity. When the service's shared instance exists, the widget shows the current
 * track and the matching play or pause icon and hides the welcome area. Otherwise only the welcome
 * area is shown. The same RemoteViews is applied to all the given widget ids.
 */
package com.syvitix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class PlayerWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_player);
        
        Intent play=new Intent(context, AudioPlayerService.class);
        // Each intent gets its own action because PendingIntent matching ignores extras. With
        // request code 0 on every intent, intents that differed only in the "action" extra would
        // share one PendingIntent and all trigger the same command.
        play.setAction("PlayPause");
        play.putExtra("action", AudioPlayerService.ACTION_PLAY_PAUSE);
        views.setOnClickPendingIntent(R.id.w_player_play_pause, PendingIntent.getService(context, 0, play, 0));
        
        Intent next=new Intent(context, AudioPlayerService.class);
        next.setAction("Next");
        next.putExtra("action", AudioPlayerService.ACTION_NEXT_TRACK);
        views.setOnClickPendingIntent(R.id.w_player_next, PendingIntent.getService(context, 0, next, 0));
        
        Intent prev=new Intent(context, AudioPlayerService.class);
        prev.setAction("Prev");
        prev.putExtra("action", AudioPlayerService.ACTION_PREV_TRACK);
        views.setOnClickPendingIntent(R.id.w_player_prev, PendingIntent.getService(context, 0, prev, 0));
        
        Intent show=new Intent(context, AudioPlayerService.class);
        show.setAction("Show");
        show.putExtra("action", AudioPlayerService.ACTION_SHOW_PLAYER);
        show.putExtra("from_notify", true);
        views.setOnClickPendingIntent(R.id.w_player_show, PendingIntent.getService(context, 0, show, 0));
        
        Intent welcome=new Intent(context, AudioListActivity.class);
        welcome.putExtra("inTab", false);
        views.setOnClickPendingIntent(R.id.w_player_welcome, PendingIntent.getActivity(context, 0, welcome, 0));
        
        if(AudioPlayerService.sharedInstance!=null){
        	AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
        	// With no current file, the artist and title keep whatever text the layout defines.
        	if(f!=null){
        		views.setTextViewText(R.id.w_player_artist, f.artist);
        		views.setTextViewText(R.id.w_player_title, f.title);
        	}
        	// The icon follows the service state: pause while playing, play otherwise.
        	views.setImageViewResource(R.id.w_player_play_pause, AudioPlayerService.sharedInstance.isPlaying() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_play);
        	views.setViewVisibility(R.id.w_player_welcome, View.GONE);
        	views.setViewVisibility(R.id.w_player_show, View.VISIBLE);
        	views.setViewVisibility(R.id.w_player_play_pause, View.VISIBLE);
        	views.setViewVisibility(R.id.w_player_next, View.VISIBLE);
        	views.setViewVisibility(R.id.w_player_prev, View.VISIBLE);
        }else{
        	views.setViewVisibility(R.id.w_player_welcome, View.VISIBLE);
        	views.setViewVisibility(R.id.w_player_show, View.GONE);
        	views.setViewVisibility(R.id.w_player_play_pause, View.GONE);
        	views.setViewVisibility(R.id.w_player_next, View.GONE);
        	views.setViewVisibility(R.id.w_player_prev, View.GONE);
        }
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
