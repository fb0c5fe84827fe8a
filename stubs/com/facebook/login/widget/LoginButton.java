/* Stand-in for the Facebook SDK's LoginButton: not the SDK; a plain local replacement so the app's code runs.
 * A Button that, when clicked, registers its callback with LoginManager and logs in with its read permissions
 * (see LoginManager for what the stand-in log-in answers); a click listener set by the app runs after that. */
package com.facebook.login.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button
{
	private List<String> readPermissions = Collections.emptyList();
	private Fragment fragment;
	private CallbackManager callbackManager;
	private FacebookCallback<LoginResult> callback;
	private OnClickListener outsideListener;

	public LoginButton(Context context)
	{
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		super.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				logIn();
				if (outsideListener != null)
					outsideListener.onClick(v);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		outsideListener = listener;
	}

	public void setReadPermissions(String... permissions)
	{
		readPermissions = new ArrayList<String>(Arrays.asList(permissions));
	}

	/** The fragment whose activity the log-in is for, when the button sits in a fragment. */
	public void setFragment(Fragment fragment)
	{
		this.fragment = fragment;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		this.callbackManager = callbackManager;
		this.callback = callback;
	}

	/**
	 * Always logs in; the SDK's button logs out instead when a token is current.
	 */
	private void logIn()
	{
		LoginManager manager = LoginManager.getInstance();
		// Registered only on a click, whereas the SDK's button registers at once in
		// registerCallback.
		if (callback != null)
			manager.registerCallback(callbackManager, callback);
		if (fragment != null)
		{
			manager.logInWithReadPermissions(fragment, readPermissions);
			return;
		}
		Context context = getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		Activity activity = context instanceof Activity ? (Activity) context : null;
		manager.logInWithReadPermissions(activity, readPermissions);
	}
}
