/*
 * Picker that lists enrolled users read from MainActivity's database folder and returns the chosen
 * name. The result starts as cancelled, so leaving without confirming returns RESULT_CANCELED.
 * Tapping a row stores its text, and OK returns that text under RET_SELECTED_USER. When no records
 * are found, OK is disabled and the list is never filled.
 */
package com.example.ComponenteHuella;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

public class SelectUser extends Activity 
{
	private Button mButtonOK;
	private Button mButtonCancel;
	private ListView mListUsers;
	private EditText mEditDBFolder;
	private String m_DbDir;
	private String mSelectedUser = null;
	public static String RET_SELECTED_USER = "selected_user_name";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectuser);
		// Set before any UI work so that back, Cancel or an early exit all report cancellation.
		setResult(RESULT_CANCELED);
		
		// Copied once at creation, so later changes to MainActivity.m_DbDir do not affect an open
		// picker.
		m_DbDir = MainActivity.m_DbDir;

		mButtonOK = (Button)findViewById(R.id.buttonSelectOK);
		mButtonCancel = (Button)findViewById(R.id.buttonSelectCancel);
		mEditDBFolder = (EditText)findViewById(R.id.editDBFolder);
		
		mEditDBFolder.setText(m_DbDir);

		mButtonCancel.setOnClickListener( new Button.OnClickListener() { public void onClick(View v)
		{
			mSelectedUser = null;
			finish();
		}});

		// Read the list of enrolled users
		Vector<DbRecord> Users = DbRecord.ReadRecords(m_DbDir);
		if (Users.size() == 0)
		{
			Toast.makeText(getApplicationContext(), "Users not found. Please, run enrollment process first.", Toast.LENGTH_SHORT).show();
			// OK gets no listener in this branch, so it stays inert as well as disabled.
			mButtonOK.setEnabled(false);
		}
		else
		{
			// List of the enrolled users
			mListUsers = (ListView)findViewById(R.id.listUsers);
				
	        ArrayList<String> listItems=new ArrayList<String>();
	        for(int i=0;i<Users.size();i++){
	        	listItems.add(Users.get(i).getUserName());
	        }
	        
			// Reset so that no name counts as chosen until a row is tapped.
			mSelectedUser = null;

	        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,
	                android.R.layout.simple_list_item_checked,
	                listItems);

			mListUsers.setAdapter(adapter);
			mListUsers.setOnItemClickListener(mUserClickListener);

			mButtonOK.setOnClickListener( new Button.OnClickListener() { public void onClick(View v)
			{
				// Both the null and the empty name are rejected, so a row with blank text cannot
				// be confirmed.
				if (mSelectedUser != null && mSelectedUser.length() > 0)
				{
					Intent intent = new Intent();
					intent.putExtra(RET_SELECTED_USER, mSelectedUser);
					setResult(RESULT_OK, intent);
					finish();
				}
				else
				{
					// No user selected
					Toast.makeText(getApplicationContext(), "Please select one user!", Toast.LENGTH_SHORT).show();
				}
			}});
		}
	}	
	
    private AdapterView.OnItemClickListener mUserClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
        	// The clicked view is cast to TextView, which relies on the simple_list_item_checked
        	// row being a single text view.
        	mSelectedUser = ((TextView)v).getText().toString();
        }
    };
}
