package com.braravik.controller;

import android.app.Activity;
import android.os.Bundle;

import com.braravik.R;

/**
 * Shows the app's name and what it does.
 */
public class AboutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
