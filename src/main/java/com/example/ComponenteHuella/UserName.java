/*
 * Dialog that asks for a user name and returns it under RET_USER_NAME with RESULT_OK. Cancel, or
 * leaving any other way, returns RESULT_CANCELED with no data.
 */
package com.example.ComponenteHuella;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class UserName extends Activity
{
	private Button mButtonOK;
	private Button mButtonCancel;
	private EditText mEditUsername;
	private String mUsername = null;
	public static String RET_USER_NAME = "user_name";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.username);
		// The default result, which holds unless OK is pressed.
		setResult(RESULT_CANCELED);
		
		mButtonOK = (Button)findViewById(R.id.buttonOK);
		mButtonCancel = (Button)findViewById(R.id.buttonCancel);
		mEditUsername = (EditText)findViewById(R.id.editUsername);

		mUsername = null;

		// User input user name
		mButtonOK.setOnClickListener( new Button.OnClickListener() { public void onClick(View v)
		{
			// The text is not validated, so an empty field still returns RESULT_OK with "".
			mUsername = mEditUsername.getText().toString();
			Intent intent = new Intent();
			intent.putExtra(RET_USER_NAME, mUsername);
			setResult(RESULT_OK, intent);
			finish();
		}});
		
		mButtonCancel.setOnClickListener( new Button.OnClickListener() { public void onClick(View v)
		{
			mUsername = null;
			finish();
		}});		
	}	
}
