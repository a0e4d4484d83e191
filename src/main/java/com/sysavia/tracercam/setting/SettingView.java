/*
 * Settings screen with two spinners, an interval and a schedule interval, plus export and import
 * of the device list. Each spinner choice becomes milliseconds, is kept in a public static field,
 * and is saved with its spinner position to the SETTING preferences, which onCreate reads back.
 * Export walks the shared device pool's DVRs, then its IP cameras, and writes each one as a Device
 * element under a List root in IPmotion/IPMotionDeviceList.xml on external storage. Import lists
 * the .xml files in that folder in a dialog, parses the picked file into NodeSite objects, and
 * replaces the pool's devices with them only after every Device has parsed. Export writes the same
 * tag names that import reads, so the two must change together.
 */
package com.sysavia.tracercam.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sysavia.tracercam.IPCamApplication;
import com.sysavia.tracercam.IPCamPool;
import com.sysavia.tracercam.NodeManager.DvrController;
import com.sysavia.tracercam.NodeManager.IPCamController;
import com.sysavia.tracercam.NodeManager.NodeSite;
import com.sysavia.tracercam.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingView extends AppCompatActivity {
	private static final String TAG = "SettingView";
		 
	/**
	 * Suffix the import file filter requires, so the exported IPMotionDeviceList.xml appears in
	 * the import list.
	 */
	private static final String FTYPE = ".xml";
 
	/**
	 * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_LOAD_FILE = 1000;
 
	/**
	 * Name picked in the import dialog, always an entry of mFileList at the moment of the click.
	 */
	private String mChosenFile;
	/**
	 * Filled by loadFileList just before each import dialog is built; stays null if File.list
	 * fails.
	 */
	private String[] mFileList;
	 
	/**
	 * Name of the preference file that holds both spinner positions and both durations.
	 */
	public static final String setting = "SETTING";
    public static final String interval = "INTERVAL";
    /**
     * Interval in milliseconds, with 10000 as the default when nothing is stored; public static,
     * so other classes can read the last choice without opening preferences.
     */
    public static long duration = 10000;
    public static final String position = "SELECT_POS";
    
    public static final String interval_schedule = "INTERVAL_SCHEDULE";
    /**
     * Schedule interval in milliseconds, with 1000 as the default when nothing is stored.
     */
    public static long duration_schedule = 1000;
    public static final String position_schedule = "SELECT_POS_SCHEDULE";
	
	private Spinner mSpinner;
	private Spinner mSpinnerSchedule;
	private ArrayAdapter mSpinnerAdapter;
	private ArrayAdapter mSpinnerScheduleAdapter;
	
	/**
	 * Per-device flag used during import: set when a device that is not a camera has a Uid, and it
	 * decides whether NvrChResolution is read.
	 */
	private boolean IsP2PNVR = false;
	
	private Button mExportButton;
	private Button mImportButton;
 
    private SharedPreferences settings;
	
    /**
     * Both pool fields are fetched again from the IPCamApplication singleton at each export and
     * import, not in onCreate.
     */
    private IPCamPool mIPCamPool;
	private IPCamApplication mIPCamApplication;
	
	private static final int DIALOG_SET_SNAPSHOT_PATH = 1;
	
    /**
     * Same folder that export writes into and import lists and reads from.
     */
    private File mPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + "IPmotion");
    
    private AdapterView.OnItemSelectedListener OnSpinnerSelected = new AdapterView.OnItemSelectedListener() {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    	String[] intervaltimestrings = getResources().getStringArray(R.array.interval);
	    	String intervaltimestring = intervaltimestrings[pos];	    	
	    	// The number is the text before the last space of the entry, times 1000; e.g. an entry
	    	// "30 s" gives "30", then 30000. Every entry must contain a space, or substring gets
	    	// -1 and throws.
	    	duration = Long.parseLong(intervaltimestring.substring(0, intervaltimestring.lastIndexOf(' '))) * 1000;
	    	//save selected interval
	    	settings = getSharedPreferences(setting, 0);
	    	// commit writes synchronously; the position lets onCreate restore the spinner, and the
	    	// duration lets it restore the static field.
	    	settings.edit().putInt(position, pos).putLong(interval, duration).commit();
	    }
	    
	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	};
	
	private OnClickListener ExportButton = new OnClickListener() {
		public void onClick(View v) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.newDocument();
			    Element rootElement = doc.createElement("List");
				doc.appendChild(rootElement);

				// The pool is read at click time, so the export reflects the devices present at
				// that moment.
				mIPCamApplication	= 	IPCamApplication.getInstance();
				mIPCamPool = mIPCamApplication.getIPCamPool();
				
				//DVR
				ArrayList<DvrController> mDvrList = mIPCamPool.getDvrList();
				// The loop bound comes from the pool's count, not from the list, so get(i) relies
				// on the two matching.
				int size_dvr = mIPCamPool.getDvrSize();
			    for(int i = 0; i<size_dvr; i++){
			    	// One Device element per DVR; import finds children by tag name, so their
			    	// order inside Device does not matter to it.
			    	Element taskNode = doc.createElement("Device");
			    	rootElement.appendChild(taskNode);
			    	DvrController dvr = mDvrList.get(i);
			    	
				    Element ID = doc.createElement("ID");
				    // Import parses this back with Integer.valueOf, so the id must print as a
				    // plain integer.
				    ID.appendChild(doc.createTextNode(dvr.getSite().getId().toString()));
				    taskNode.appendChild(ID);
					
				    Element Name = doc.createElement("Name");
				    Name.appendChild(doc.createTextNode(dvr.getSite().getName()));
				    taskNode.appendChild(Name);
					
				    Element IP = doc.createElement("IP");
				    IP.appendChild(doc.createTextNode(dvr.getSite().getIp()));
				    taskNode.appendChild(IP);

				    Element Port = doc.createElement("Port");
				    Port.appendChild(doc.createTextNode(dvr.getSite().getPort()));
				    taskNode.appendChild(Port);

				    Element Account = doc.createElement("Account");
				    Account.appendChild(doc.createTextNode(dvr.getSite().getAccount()));
				    taskNode.appendChild(Account);

				    Element Password = doc.createElement("Password");
				    Password.appendChild(doc.createTextNode(dvr.getSite().getPassword()));
				    taskNode.appendChild(Password);

				    Element IPCam = doc.createElement("IPCam");
					// "0" marks a DVR; import reads this into setIpcam and routes the device to
					// addDvr or addIPCam by it.
					IPCam.appendChild(doc.createTextNode("0"));
				    taskNode.appendChild(IPCam);

				    Element Push = doc.createElement("Push");
					// Booleans are written as "1" or "0"; import treats only "1" as true for
					// HighQuality.
					if(dvr.getSite().isPushVideoOn()){
					   Push.appendChild(doc.createTextNode("1"));
					}
					else{
					   Push.appendChild(doc.createTextNode("0"));
					}
				    taskNode.appendChild(Push);

				    Element Mac = doc.createElement("Mac");
				    Mac.appendChild(doc.createTextNode(dvr.getSite().getMac()));
				    taskNode.appendChild(Mac);
					
				    // Uid is written only when present; on import a missing Uid tag leaves the
				    // site's Uid unset.
				    if(dvr.getSite().getUid()!=null){
					    Element Uid = doc.createElement("Uid");
					    Uid.appendChild(doc.createTextNode(dvr.getSite().getUid()));
					    taskNode.appendChild(Uid);
				    }
				    
				    Element HighQuality = doc.createElement("HighQuality");
					if(dvr.getSite().getHighQuality()) {
					    HighQuality.appendChild(doc.createTextNode("1"));
					}
					else{
					    HighQuality.appendChild(doc.createTextNode("0"));
					}
				    taskNode.appendChild(HighQuality);
					
				    //VideoServer is always exported as 0
				    Element VideoServer = doc.createElement("VideoServer");
					VideoServer.appendChild(doc.createTextNode("0"));
				    taskNode.appendChild(VideoServer);					

				    Element VideoServerCH = doc.createElement("VideoServerCh");
					// VideoServerCh is written as a number because import parses it with
					// Integer.valueOf.
					VideoServerCH.appendChild(doc.createTextNode(String.valueOf(dvr.getSite().getVideoServerCH())));
				    taskNode.appendChild(VideoServerCH);	
				    
				    Element SplitMode = doc.createElement("SplitMode");
					SplitMode.appendChild(doc.createTextNode(dvr.getSite().getSplitMode().toString()));
				    taskNode.appendChild(SplitMode);	
				    
					//if dvr is non P2P (no UID), store the channel resolution.
					if(dvr.getSite().getUid() == null){
						// Import reads this tag back only under the same condition, a DVR with no
						// Uid, so both sides stay in step.
						Element Ch_Resolution = doc.createElement("NvrChResolution");
						Ch_Resolution.appendChild(doc.createTextNode(dvr.getSite().getNVRchResoluation()));
					   taskNode.appendChild(Ch_Resolution);	
					}

			    }
			    
				//IPCam
				ArrayList<IPCamController> mIPCamList = mIPCamPool.getIPCamList();
				int size_ipcam = mIPCamPool.getIpcamSize();
				// Cameras follow the DVRs in the same List, with the same tags except
				// NvrChResolution and with IPCam set to "1".
				for(int i = 0; i<size_ipcam; i++){
					Element taskNode = doc.createElement("Device");
					rootElement.appendChild(taskNode);					
					IPCamController ipcam = mIPCamList.get(i);
					
					Element ID = doc.createElement("ID");
					ID.appendChild(doc.createTextNode(ipcam.getSite().getId().toString()));
					taskNode.appendChild(ID);
					
					Element Name = doc.createElement("Name");
					Name.appendChild(doc.createTextNode(ipcam.getSite().getName()));
					taskNode.appendChild(Name);
					
					Element IP = doc.createElement("IP");
					IP.appendChild(doc.createTextNode(ipcam.getSite().getIp()));
					taskNode.appendChild(IP);
					
					Element Port = doc.createElement("Port");
					Port.appendChild(doc.createTextNode(ipcam.getSite().getPort()));
					taskNode.appendChild(Port);
					
					Element Account = doc.createElement("Account");
					Account.appendChild(doc.createTextNode(ipcam.getSite().getAccount()));
					taskNode.appendChild(Account);
					
					Element Password = doc.createElement("Password");
					Password.appendChild(doc.createTextNode(ipcam.getSite().getPassword()));
					taskNode.appendChild(Password);
					
					Element IPCam = doc.createElement("IPCam");
					IPCam.appendChild(doc.createTextNode("1"));
					taskNode.appendChild(IPCam);
					
					Element Push = doc.createElement("Push");
					if(ipcam.getSite().isPushVideoOn()){
						Push.appendChild(doc.createTextNode("1"));
					}
					else{
						Push.appendChild(doc.createTextNode("0"));
					}
					taskNode.appendChild(Push);
					
					Element Mac = doc.createElement("Mac");
					Mac.appendChild(doc.createTextNode(ipcam.getSite().getMac()));
					taskNode.appendChild(Mac);
					
					if(ipcam.getSite().getUid()!=null){
						Element Uid = doc.createElement("Uid");
						Uid.appendChild(doc.createTextNode(ipcam.getSite().getUid()));
 						taskNode.appendChild(Uid);
					}
					
					Element HighQuality = doc.createElement("HighQuality");
					if(ipcam.getSite().getHighQuality()){
						HighQuality.appendChild(doc.createTextNode("1"));
					}
					else{
						HighQuality.appendChild(doc.createTextNode("0"));
					}
					taskNode.appendChild(HighQuality);
				    
					//VideoServer is always exported as 0
				    Element VideoServer = doc.createElement("VideoServer");
					VideoServer.appendChild(doc.createTextNode("0"));
				    taskNode.appendChild(VideoServer);					

				    Element VideoServerCH = doc.createElement("VideoServerCh");
					VideoServerCH.appendChild(doc.createTextNode(String.valueOf(ipcam.getSite().getVideoServerCH())));
				    taskNode.appendChild(VideoServerCH);	
				    
				    Element SplitMode = doc.createElement("SplitMode");
					SplitMode.appendChild(doc.createTextNode(ipcam.getSite().getSplitMode().toString()));
				    taskNode.appendChild(SplitMode);	
				}

				// The default Transformer serialises the DOM as it is, without indentation.
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				// Fixed file name, so each export overwrites the previous one.
				File saveFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
						File.separator + "IPmotion" + File.separator + "IPMotionDeviceList.xml");

				// Creates the IPmotion folder if needed; writing the file into a missing folder
				// fails inside transform.
				saveFile.getParentFile().mkdirs();
				StreamResult resultFile = new StreamResult(saveFile);
				transformer.transform(source, resultFile);
				// Shown only after transform returns, so the path message means the file was
				// written.
				Toast.makeText(SettingView.this, 
						"File export in : " + Environment.getExternalStorageDirectory().getAbsolutePath() +
						File.separator + "IPmotion" + File.separator + "IPMotionDeviceList.xml",
						Toast.LENGTH_LONG).show();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				Toast.makeText(SettingView.this, "File export failed", Toast.LENGTH_LONG).show();
			} catch (TransformerException e) {
				e.printStackTrace();
				Toast.makeText(SettingView.this, "File export failed", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Refreshes the file list, then removeDialog drops the cached dialog so onCreateDialog builds
	 * it again; otherwise the Activity would reuse the first dialog with its old file list.
	 */
	private OnClickListener ImportButton = new OnClickListener() {
		public void onClick(View v) {
			loadFileList();
			SettingView.this.removeDialog(DIALOG_LOAD_FILE);
			SettingView.this.showDialog(DIALOG_LOAD_FILE);
			
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are read before the views are set up so the spinners can be restored from
        // them.
        super.onCreate(savedInstanceState);
        // attempt to get a SharedPreferences
        settings = getSharedPreferences(setting, 0);
        // read existing value of interval, keep the current default if not found
        duration = settings.getLong(interval, duration);
        // Same fallback for the schedule value: the current static default is kept when nothing is
        // stored.
        duration_schedule = settings.getLong(interval_schedule, duration_schedule);
        
	    setContentView(R.layout.setting);
	    
	    // A custom centred title view replaces the default title; DISPLAY_HOME_AS_UP enables the
	    // home button handled in onOptionsItemSelected.
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_HOME | actionBar.DISPLAY_HOME_AS_UP |
	    		actionBar.DISPLAY_SHOW_CUSTOM);
	    LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    View v 					= inflator.inflate(R.layout.action_bar_title, null);
	    ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
	            ActionBar.LayoutParams.MATCH_PARENT , ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	    v.setLayoutParams(layoutParams);
	    TextView actionbar_title = (TextView) v.findViewById(R.id.actionbar_title);
	    actionbar_title.setText(R.string.enter_setting);
		actionBar.setCustomView(v);
	    
	    mSpinner = (Spinner) findViewById(R.id.interval);
	    mSpinnerSchedule = (Spinner) findViewById(R.id.playback_schedule_snapshot);
		// Both adapters take their labels from string arrays that the listeners read again by
		// position to get the numbers.
		mSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.interval, R.layout.interval_spinner_item);
		mSpinnerScheduleAdapter = ArrayAdapter.createFromResource(this, R.array.schedule, R.layout.interval_spinner_item);
		
		mExportButton = (Button) findViewById(R.id.buttonExport);
		mImportButton = (Button) findViewById(R.id.buttonImport);

		mExportButton.setOnClickListener(ExportButton);
		mImportButton.setOnClickListener(ImportButton);
	    
		mSpinner.setAdapter(mSpinnerAdapter);
		mSpinnerSchedule.setAdapter(mSpinnerScheduleAdapter);
		//select the position
		mSpinner.setSelection(settings.getInt(position, 0));
		mSpinner.setOnItemSelectedListener(OnSpinnerSelected);
		
		mSpinnerSchedule.setSelection(settings.getInt(position_schedule, 0));
		mSpinnerSchedule.setOnItemSelectedListener(OnSpinnerScheduleSelected);
	}
	
	/**
	 * Creates the folder first so a fresh install still gets an empty list instead of no folder; a
	 * SecurityException is ignored and the exists check picks the outcome.
	 */
	private void loadFileList() {
		try {
			mPath.mkdirs();
        }
        catch(SecurityException e) {
        }		
		if(mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				 
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// The name must end in .xml and be a regular file, so a folder named like
					// x.xml is excluded.
					return filename.endsWith(FTYPE) && sel.isFile();			}
			};
			// File.list returns null on an I/O error; onCreateDialog then shows a titled dialog
			// with no items.
			mFileList = mPath.list(filter);
		}
		else {
			mFileList= new String[0];
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        // The switch has only this case; any other id falls through to show an empty builder.
        case DIALOG_LOAD_FILE:
	        builder.setTitle("Choose your file");
	        if(mFileList == null) {
	        	dialog = builder.create();
	            return dialog;
	        }
	        builder.setItems(mFileList, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	                // which indexes the same array the items came from, so it always matches a
	                // listed file.
	                mChosenFile = mFileList[which];
					mIPCamApplication	= 	IPCamApplication.getInstance();
					mIPCamPool 			= 	mIPCamApplication.getIPCamPool();
					
	                String chosenFile = mChosenFile;
	                Document doc;
	                
	        		try {
	        			// Rebuilt from the same folder as mPath, with the picked name appended.
	        			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
	        				    File.separator + "IPmotion" + File.separator +
	        				    mChosenFile);
	        			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        		
	        			DocumentBuilder db = dbf.newDocumentBuilder();
	        			
	        			doc = db.parse(file);

	        			// Merges adjacent text nodes, so the first child of each numeric element
	        			// holds its whole value.
	        			doc.getDocumentElement().normalize();
	        			
	        			NodeList nodeList = doc.getElementsByTagName("Device");
	        			ArrayList<NodeSite> sites = new ArrayList<NodeSite>();
	        			
	        		    // All devices are parsed into a local list first, so a bad entry throws
	        		    // before the pool is touched.
	        		    for (int i = 0; i < nodeList.getLength(); i++) {
	        		    	//Every time refresh IsP2pNvr
	        		    	IsP2PNVR = false;
	        		    	NodeSite site = new NodeSite();
	        	            Node fstNode = nodeList.item(i);
	        	            
	        		        // Only element nodes are turned into sites; any other node is skipped
	        		        // and never added.
	        		        if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
	        		            Element fstElmnt = (Element) fstNode;
	        		            
	        		            Element maId = (Element) fstElmnt.getElementsByTagName("ID").item(0);
	        		            // Numeric fields read the first child node; a missing tag or an
	        		            // empty element gives a NullPointerException, and non-numeric text
	        		            // gives a NumberFormatException, both ending in the catch below.
	        		            site.setId(Integer.valueOf(maId.getChildNodes().item(0).getNodeValue()));
	        		            
	        		            Element maName = (Element) fstElmnt.getElementsByTagName("Name").item(0);
	        		            // Text fields use getTextContent, so an empty element gives an
	        		            // empty string rather than an exception.
	        		            site.setName(maName.getTextContent());
	        		            
	        		            Element maIP = (Element) fstElmnt.getElementsByTagName("IP").item(0);
	        		            site.setIp(maIP.getTextContent());
	        		            
	        		            Element maPort = (Element) fstElmnt.getElementsByTagName("Port").item(0);
	        		            site.setPort(maPort.getTextContent());
	        		            
	        		            Element maAccount = (Element) fstElmnt.getElementsByTagName("Account").item(0);
	        		            site.setAccount(maAccount.getTextContent());
	        		            
	        		            Element maPasswd = (Element) fstElmnt.getElementsByTagName("Password").item(0);
	        		            site.setPassword(maPasswd.getTextContent());
	        		            
	        		            Element maIPCam = (Element) fstElmnt.getElementsByTagName("IPCam").item(0);
	        		            site.setIpcam(Integer.valueOf(maIPCam.getChildNodes().item(0).getNodeValue()));
	        		            
	        		            //take down Push
	        		            Element maPush = (Element) fstElmnt.getElementsByTagName("Push").item(0);
	        		            site.setPush(Integer.valueOf(maPush.getChildNodes().item(0).getNodeValue()));
	        		            
	        		            Element maMac = (Element) fstElmnt.getElementsByTagName("Mac").item(0);
	        		            site.setMac(maMac.getTextContent());
	        		            
	        		            // Uid is optional and is checked for null, unlike every other tag.
	        		            Element maUid = (Element) fstElmnt.getElementsByTagName("Uid").item(0);
	        		            if(maUid!=null){
	        		            	site.setUid(maUid.getTextContent());
	        		            	//a DVR with a UID is a P2P NVR
	        		            	if(!site.isIpcam())
	        		            		IsP2PNVR = true;
	        		            }
	        		            
	        		            Element maHighQuality = (Element) fstElmnt.getElementsByTagName("HighQuality").item(0);
	        		            // Only "1" gives true; any other text gives false.
	        		            site.setHighQuality(maHighQuality.getChildNodes().item(0).getNodeValue().equals("1")?true:false);

	        		            Element maVideoServer = (Element) fstElmnt.getElementsByTagName("VideoServer").item(0);
	        		            site.setVideoServer(Integer.valueOf(maVideoServer.getChildNodes().item(0).getNodeValue()));
	        		            
	        		            Element maVideoServerCH = (Element) fstElmnt.getElementsByTagName("VideoServerCh").item(0);
	        		            site.setVideoServerCH(Integer.valueOf(maVideoServerCH.getChildNodes().item(0).getNodeValue()));
	        		            	        		            
	        		            Element maSplitMode = (Element) fstElmnt.getElementsByTagName("SplitMode").item(0);
	        		            site.setSplitMode(Integer.valueOf(maSplitMode.getChildNodes().item(0).getNodeValue()));
	        		            
	        		            //store the dvr channel resolution.
	        		            if(!site.isIpcam() && !IsP2PNVR){
		        		            Element maChResolution = (Element) fstElmnt.getElementsByTagName("NvrChResolution").item(0);
		        		            site.setNVRchResoluation(maChResolution.getTextContent());
	        		            }
	        		            sites.add(site);
	        		        }
	        		    }
	        		    //Clear the existing devices before importing
	        		    mIPCamPool.RomoveAllDateBase();
	        		    // Devices are added in file order: DVRs through addDvr and cameras through
	        		    // addIPCam, by the IPCam flag.
	        		    for (NodeSite s : sites) {
	        		            if(!s.isIpcam()){
	        		            	Log.e(TAG, "IMPORT DVR");
	        		            	mIPCamPool.addDvr(s);
	        		            }
	        		            else{
	        		            	Log.e(TAG, "IMPORT IPCAM");
	        		            	mIPCamPool.addIPCam(s);
	        		            }
	        		    }
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(SettingView.this, "File import failed", Toast.LENGTH_LONG).show();
					}
					// Both calls run after success and after failure alike.
					mIPCamPool.removeAll();
					mIPCamApplication.setListViewLoading();
	            }
	        });
	        break;
        }
        // builder.show displays the dialog and returns it; the null file list branch returns its
        // created dialog without showing it here.
        dialog = builder.show();
		return dialog;
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items of its own; the only handled item is the home button.
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home ends the screen with RESULT_CANCELED; every item, handled or not, returns true.
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
		
		return true;
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates; this screen starts no activity for a result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private OnItemSelectedListener OnSpinnerScheduleSelected = new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			String[] intervaltimestrings = getResources().getStringArray(R.array.schedule);
	    	String intervaltimestring = intervaltimestrings[pos];	    	
	    	// Same parsing as the interval spinner but over the schedule array; e.g. an entry "5
	    	// s" gives 5000, saved under the schedule keys so the two settings never overwrite
	    	// each other.
	    	duration_schedule = Long.parseLong(intervaltimestring.substring(0, intervaltimestring.lastIndexOf(' '))) * 1000;
	    	//save selected interval
	    	settings = getSharedPreferences(setting, 0);
	    	settings.edit().putInt(position_schedule, pos).putLong(interval_schedule, duration_schedule).commit();
		}
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	};
}
