/*
 * Home screen showing up to three songs and a button to list them all. updateList, an override of
 * a SongWidgetUser hook, restores every private file whose name begins with "song", skipping any
 * that fail, sorts them by reversing Song's natural order, and reuses the SongWidget already held
 * for each filename. newSong starts ComposeActivity with a fresh id and an untitled name, and its
 * button stays disabled until onResume.
 */
package com.braravik.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.braravik.R;
import com.braravik.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends SongWidgetUser
{
	private Button allSongsButton;
	LinearLayout songList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		songList = (LinearLayout)findViewById(R.id.recentSongList);
		allSongsButton = (Button)findViewById(R.id.allSongsButton);
		registerForContextMenu(songList);
	}
	
	public void newSong(View view)
	{
		// Re-enabled in onResume, so repeated taps cannot start a second editor before this screen
		// returns.
		findViewById(R.id.newSongButton2).setEnabled(false);
		int num = newId();
		
		startActivity
		(
			new Intent(this, ComposeActivity.class)
			.putExtra("id", num)
			.putExtra("name", getResources().getString(R.string.songUntitled, num))
		);
	}
	
	@Override
	protected void onResume()
	{
		findViewById(R.id.newSongButton2).setEnabled(true);
		
		super.onResume();
	}
	
	public void viewAllSongs(View view)
	{
		startActivity(new Intent(this, MysongsActivity.class));
	}
	
	public void viewAbout(View view)
	{
		startActivity(new Intent(this, AboutActivity.class));
	}
	
	@Override
	void updateList()
	{
		ArrayList<Song> songs= new ArrayList<Song>();
		
		for (String filename : fileList())
		{
			if (filename.startsWith("song"))
			{
				try
				{
					Song song = Song.restore
					(
						openFileInput(filename)
					);
					
					if (song != null)
						songs.add(song);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reversing the sort puts first the songs that Song's compareTo ranks highest.
		Collections.sort(songs);
		Collections.reverse(songs);
		songList.removeAllViews();
		
		Map<String, SongWidget> newWidgets = new HashMap<String, SongWidget>();
		
		int count = 0;
		for (Song song : songs)
		{
			SongWidget sw;
			
			// Widgets are reused by filename, and replacing the map drops those for files that are
			// gone. The fourth song's widget is stored before the loop breaks, so the map holds at
			// most four: with six songs, three widgets and the all-songs button are shown.
			if (widgets.containsKey(song.filename))
				sw = widgets.get(song.filename);
			else
				sw = new SongWidget(this);
				
			sw.setSong(song);
			newWidgets.put(song.filename, sw);
			
			// only the most recent songs are listed, followed by a button for all of them
			if (count >= 3)
			{
				songList.addView(allSongsButton);
				break;
			}
			
			songList.addView(sw);
			count++;
		}
		
		widgets = newWidgets;
		// The list and its label are hidden when there are no songs.
		int visibility = songs.isEmpty() ? View.GONE : View.VISIBLE;
		songList.setVisibility(visibility);
		findViewById(R.id.recentSongLabel).setVisibility(visibility);
	}
}
