/*
 * Backs a settings list of 11 rows. Row 0 holds the server settings, which switch between IP and
 * port fields and a P2P UID with a QR scan button. Rows 1 to 10 each hold an SSID and password
 * pair. Typed values live in parallel arrays indexed by row, not in the views: every EditText gets
 * its row position as its id, and a focus-loss listener copies its text into the matching slot.
 * Focus gain records which kind of field and which view is active, so buttonPressSaveData can copy
 * the field still being edited.
 */
package com.sysavia.tracercam.setting;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sysavia.tracercam.R;

public class ListSettingDataAdapter extends BaseAdapter {
	/**
	 * Decides which server fields row 0 shows; keeping it here lets a rebuilt row 0 restore the
	 * radio choice.
	 */
	private boolean isP2Pmode=false;
	private LayoutInflater inflater;
	  private LinearLayout IPLayout;
	private LinearLayout PORTLayout;
	  private LinearLayout UIDLayout;
	  private LinearLayout QRCodeLayout;
	  private RadioGroup mStateBtnGroup;
	  private TextView textViewRow3;
    private ImageButton mQR_btn;
    private String listTextViewRow3;
    /**
     * Row labels. The constructor replaces entry 0 and every password label with resource strings,
     * while the SSID1 to SSID10 labels stay as written.
     */
    private String[] listTextViewSSID = {"TC Server IP", "SSID1", "SSID2",
											"SSID3" ,"SSID4",
											"SSID5" ,"SSID6",
											"SSID7" ,"SSID8",
											"SSID9" ,"SSID10"};

	private String[] listTextViewPassword = {"TC Server Port", "Password", "Password",
											    "Password" ,"Password",
											    "Password" ,"Password",
											    "Password" ,"Password",
											    "Password" ,"Password"};
	/**
	 * Values typed per row, all empty at first; they are indexed by the same positions, 0 to 10,
	 * as listTextViewSSID, whose length getCount returns.
	 */
	String[] listEditTextSSID = {"", "", "",
									  "","",
									  "","",
									  "","",
									  "",""};
	String[] listEditTextPassword = {"", "", "",
									      "","",
										  "","",
										  "","",
										  "",""};
	String listEditTextRow3="";
	String listEditTextUID="";
	/**
	 * Which kind of field last gained focus: 1 SSID, 2 password, 3 the row-0 third field, 4 the
	 * UID; stays 0 until any field is focused.
	 */
	private int isCurrentFocus = 0;
	/**
	 * The field that last gained focus, read by buttonPressSaveData.
	 */
	private View viewCurrent = null;
	private Context mContext;
	
	ListSettingDataAdapter(Context context)
	{
		mContext = context;
		inflater = LayoutInflater.from(context);
		listTextViewSSID[0]=context.getResources().getString(R.string.settingwifi_serverIp);
		listTextViewPassword[0]=context.getResources().getString(R.string.settingwifi_serverPort);
		listTextViewRow3=context.getResources().getString(R.string.settingwifi_TacerName);
		// Starts at 1 because entry 0 is the server port label set above.
		for(int i=1;i<listTextViewPassword.length;i++)
			listTextViewPassword[i]=context.getResources().getString(R.string.settingwifi_Password);
    }
	
	@Override
	public int getCount() {
		return listTextViewSSID.length;
	}

	@Override
	public Object getItem(int position) {
		return listTextViewSSID[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.e("getView.......", "position: " + position);
        DataHolder holder;
        // Row 0 uses its own layout. Every call inflates a new view and ignores convertView, so
        // each row gets fresh listeners and never reuses another row's views.
        int layoutId=position==0?R.layout.listview_item_setting_tracecam:R.layout.listview_ssid_item_setting_tracecam;
        holder=new DataHolder();
        convertView = inflater.inflate(layoutId, parent, false);
        TextView textViewSSID=(TextView)convertView.findViewById(R.id.TextViewSSID);
        TextView textViewPassword=(TextView)convertView.findViewById(R.id.TextViewPassword);
        holder.editSSID=(EditText)convertView.findViewById(R.id.EditTextSSID);
        holder.editPassword=(EditText)convertView.findViewById(R.id.EditTextPassword);

		if (position == 0) {
            // These row-0 views are kept in fields so the radio listener can toggle them later.
            mStateBtnGroup=(RadioGroup)convertView.findViewById(R.id.state_btn_group);
			if(isP2Pmode)
				mStateBtnGroup.check(R.id.RadioButton_P2P);
			else
				mStateBtnGroup.check(R.id.RadioButton_NOR);
			QRCodeLayout=(LinearLayout)convertView.findViewById(R.id.QR_code_Layout);
			UIDLayout=(LinearLayout)convertView.findViewById(R.id.TCServer_UID_Layout);
			IPLayout=(LinearLayout)convertView.findViewById(R.id.TCServer_IP_Layout);
			PORTLayout=(LinearLayout)convertView.findViewById(R.id.TCSERVER_PORT_Layout);
			if(isP2Pmode){
				QRCodeLayout.setVisibility(View.VISIBLE);
				UIDLayout.setVisibility(View.VISIBLE);
				IPLayout.setVisibility(View.GONE);
				PORTLayout.setVisibility(View.GONE);
			}
			else{
				QRCodeLayout.setVisibility(View.GONE);
				UIDLayout.setVisibility(View.GONE);
				IPLayout.setVisibility(View.VISIBLE);
				PORTLayout.setVisibility(View.VISIBLE);
			}
			textViewRow3=(TextView)convertView.findViewById(R.id.TextViewRow3);
			mQR_btn=(ImageButton)convertView.findViewById(R.id.scan_qrcode_button);
			holder.editRow3=(EditText)convertView.findViewById(R.id.EditTextRow3);
			holder.UID=(TextView)convertView.findViewById(R.id.EditTextP2PUID);
		}


        convertView.setTag(holder);
    	textViewSSID.setText(listTextViewSSID[position]);
        textViewPassword.setText(listTextViewPassword[position]);
        holder.editSSID.setText(listEditTextSSID[position]);
		holder.editPassword.setText(listEditTextPassword[position]);
        // The row position becomes the view id so focus listeners know which array slot to write;
        // on row 0 every field gets id 0.
        holder.editSSID.setId(position);
        holder.editPassword.setId(position);
		if(position==0){
			// Changing the radio choice swaps which server fields are visible and records the mode
			// in isP2Pmode.
			mStateBtnGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
		      switch(checkedId){
						 case R.id.RadioButton_NOR:      
						        QRCodeLayout.setVisibility(View.GONE);
							UIDLayout.setVisibility(View.GONE);
						        IPLayout.setVisibility(View.VISIBLE);
						        PORTLayout.setVisibility(View.VISIBLE);
							isP2Pmode=false;
							break;
						 case R.id.RadioButton_P2P:     
							QRCodeLayout.setVisibility(View.VISIBLE);
				   			UIDLayout.setVisibility(View.VISIBLE);
						        IPLayout.setVisibility(View.GONE);
						        PORTLayout.setVisibility(View.GONE);
							isP2Pmode=true;
							break;
						 default:
		     }
				}
	  	});	
			mQR_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The scan needs an Activity, so the context given to the constructor must be
					// one. The scan result goes back to that Activity, not to this adapter.
					IntentIntegrator scanIntegrator = new IntentIntegrator((Activity)mContext );
					scanIntegrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);

				}					
			});
			textViewRow3.setText(listTextViewRow3);
			holder.editRow3.setText(listEditTextRow3);
			holder.editRow3.setId(position);
			holder.editRow3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						int id = v.getId();
						EditText ed = (EditText) v;
						// Always true here, since these listeners are set only on row 0.
						if(id== 0)
							listEditTextRow3 = ed.getText().toString();
					}
					else {
						isCurrentFocus = 3;
						viewCurrent = v;
					}
				}

			});
			holder.UID.setText(listEditTextUID);
			holder.UID.setId(position);
			holder.UID.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						int id = v.getId();
						EditText ed = (EditText) v;
						if(id== 0)
							listEditTextUID = ed.getText().toString();
					}
					else {
						isCurrentFocus = 4;
						viewCurrent = v;
					}
				}

			});
		}
		holder.editSSID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 if (!hasFocus)
				{
					int id = v.getId(); 
					EditText ed = (EditText) v;
					// Ids come from row positions 0 to 10, which fit the 11-slot array; for
					// example, leaving the SSID field of row 3 writes listEditTextSSID[3].
					if(id < listEditTextSSID.length)
						listEditTextSSID[id] = ed.getText().toString();
				} 
				else
				{
					isCurrentFocus = 1;
					viewCurrent = v;
				}
			}
			
		} );
        holder.editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				 if (!hasFocus)
				{
					int id = v.getId(); 
					EditText ed = (EditText) v;
					if(id < listEditTextPassword.length)
						listEditTextPassword[id] = ed.getText().toString();
				} 
				else
				{
					isCurrentFocus = 2;
					viewCurrent = v;
				}
			}
			
		} );
		return  convertView;
	}
	
	/**
	 * Copies the focused field's text into its slot, because its focus-loss listener has not run
	 * yet. For example, while row 4's password is being edited, isCurrentFocus is 2 and the id is
	 * 4, so listEditTextPassword[4] is updated. Nothing happens if no field has gained focus.
	 */
	void buttonPressSaveData()
	{
		if(viewCurrent != null)
		{
			EditText ed = (EditText)viewCurrent;
			if(isCurrentFocus == 1)
				listEditTextSSID[viewCurrent.getId()] = ed.getText().toString();
			else if(isCurrentFocus == 2)
				listEditTextPassword[viewCurrent.getId()] = ed.getText().toString();
			else if (isCurrentFocus == 3)
				listEditTextRow3= ed.getText().toString();
			else if (isCurrentFocus == 4)
				listEditTextUID = ed.getText().toString();
		}
	}

}
