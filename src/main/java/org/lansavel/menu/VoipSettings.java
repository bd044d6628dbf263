/*
 * Lists VoIP options from the VoIPSettings string array and lets the user change them. Row 0 picks
 * when VoIP is used, row 1 picks the connection type, and row 2 opens VoipAccountSettings.
 * indexResArray holds the selected option index for rows 0 and 1. onCreate fills it from
 * ConfigInterface, and getSecondLine reads it each time IconicAdapter binds a row, so second lines
 * follow the current index. A click on row 0 or 1 records mPosition and opens a single-choice
 * dialog. Its listener switches on mPosition, writes the choice to StorageHandler and
 * ConfigInterface, refreshes VoIP through Receiver and re-sets the adapter.
 */
package org.lansavel.menu;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.voip.Receiver;

import fennofen.iphonenet.R;

public class VoipSettings extends ListActivity
{
	/**
	 * Row positions in the list; ACTIVITY_SETTINGS is the position of the account row.
	 */
	private static final int USE_VOIP = 0;	
	private static final int VOIP_CONNECTION= 1;
		
	
	private static final int ACTIVITY_SETTINGS = 2;
	/**
	 * Only slots USE_VOIP and VOIP_CONNECTION are ever written; the other slots stay 0.
	 */
	private int[] indexResArray = new int[4];
	private ConfigInterface 	config;
	private StorageHandler 	db;
	 
	private String [] useVoIPoptions;
	private String [] VoIPConnectionOptions;
	
	/**
	 * Stored 1-based value; the dialog index is voipStatus - 1.
	 */
	private int voipStatus;
	/**
	 * Battery percentage that is written into the label of the second use-VoIP option.
	 */
	private int voipMinBatteruLevel;
	
	/**
	 * Set on each row click and read later by the dialog listener to know which setting to change.
	 */
	private int mPosition;
	
	private IconicAdapter  mNotes;
	
	/**
	 * line1 supplies each row's title; line2 is stored here but getView recomputes it.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	
    /**
     * Called when the activity is first created. This function builds
     * the VoIP settings list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_account);

        String[] menuItems = getResources().getStringArray(R.array.VoIPSettings); 
        
        config = ConfigInterface.getInstance();
        
        voipStatus = config.getVOIPAutoConnectEn();
        voipMinBatteruLevel = config.getVOIPAutoConnectVal();
        // A stored value of 2, for example, gives index 1, the battery option.
        indexResArray[USE_VOIP] = voipStatus - 1; // must be corrected for dialog.
        indexResArray[VOIP_CONNECTION]= config.getVOIPAnyType();
        
        useVoIPoptions = getResources().getStringArray(R.array.useVoIP);
        VoIPConnectionOptions = getResources().getStringArray(R.array.VoIPConnection);
        
        String batteryString = getResources().getString(R.string.ABOVE);
        // The label becomes the ABOVE text, a space, the level, "% " and the BATTERY text; a level
        // of 30 puts "30% " between the two texts.
        batteryString += " " + String.valueOf(voipMinBatteruLevel) + "% ";
        batteryString += getResources().getString(R.string.BATTERY);
        useVoIPoptions[1] = batteryString; // the battery option is the second element
        
		for (int i = 0; i < menuItems.length; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("line1", menuItems[i]);
			// Positions other than 0 and 1 get an empty second line, because getSecondLine has no
			// case for them.
			String defaultSecondLine = getSecondLine(i);
			item.put("line2", defaultSecondLine );
			list.add(item);
		}
        
        
        // Binds line1 and line2 to text1 and text2 of the two-line row layout, though getView sets
        // both itself.
        mNotes = new IconicAdapter(this,list,R.layout.core_row_two_line_icon, new String[] { "line1", "line2" }, new int[] { R.id.text1, R.id.text2 });
        fillData();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back sets RESULT_OK and finishes, then still passes the key to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent();
	        setResult(RESULT_OK, intent);
			finish();
		}
		        
    	return super.onKeyDown(keyCode, event);
    }
   private String getSecondLine(int position) {
	   String secondLine = "";
       // Positions 2 and 3 read the unused slots, and the switch below ignores them.
       int resid = indexResArray[position];
		switch (position) {
		case USE_VOIP:
			secondLine = useVoIPoptions[resid];
			break;
		case VOIP_CONNECTION:
			// Reloads the array on each call, so the row shows the resource text for the saved
			// index.
			VoIPConnectionOptions = getResources().getStringArray(R.array.VoIPConnection);

			secondLine = VoIPConnectionOptions[resid];
			break;
		
			
		}
      
       return secondLine;
   }
   /**
    * Sets the list adapter, so the rows are rebuilt from the current settings.
    */
   @SuppressWarnings("deprecation")
   private void fillData()
   {
       // Setting the adapter again makes the list rebind, so getView re-reads indexResArray.
       setListAdapter(mNotes);       
   }
   
   /**
    * handle a click on a list row.
    * the first two rows open a choice dialog, the third opens the account settings.
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) 
   {
      super.onListItemClick(l, v, position, id);
      // Kept in a field because the dialog listener runs later and has no position of its own.
      mPosition = position;
   
     
      switch( position)
      {
         case USE_VOIP:
         {
        	 // Converts the 1-based stored value to the dialog index.
        	 int defaultChoice = voipStatus-1;
        	 String sTitle = getString(R.string.USE_VOIP);
        	 popUpDialog(useVoIPoptions, defaultChoice, sTitle);
            break;
         }
         case VOIP_CONNECTION: {
        	    VoIPConnectionOptions = getResources().getStringArray(R.array.VoIPConnection);

        		// Preselects from the stored config value rather than from indexResArray.
        		int defaultChoice = config.getVOIPAnyType();	
        		String sTitle = getString(R.string.VOIP_CONNECTION);
        		popUpDialog(VoIPConnectionOptions, defaultChoice, sTitle);
                break;
             }
         
         case ACTIVITY_SETTINGS:
         {
        		Intent i = new Intent( this, VoipAccountSettings.class);
        		startActivity(i);
                break;
        	 
         }
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      
      if( resultCode == RESULT_OK)
      {
         // Rebuilds the rows only when the returning activity reports RESULT_OK.
         fillData();
      }
   }
   
   
   
   
	   private void popUpDialog (String[]items, int defaultChoice, String sTitle){
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(sTitle);
		        // StorageHandler is taken each time a dialog opens and is used inside its
		        // listener.
		        db = StorageHandler.getInstance();

			    builder.setSingleChoiceItems(items, defaultChoice, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int item) {
			    		switch (mPosition){
			    		case USE_VOIP: 
			    			// The index is kept for display and the 1-based value is written to
			    			// the database and to the config, then the database is closed.
			    			indexResArray[USE_VOIP] = item;
			    			voipStatus= item +1;
			    			db.updateField("VOIPAutoConnectEn", String.valueOf(voipStatus));
			    			config.setVOIPAutoConnectEn(String.valueOf(voipStatus));
			    			db.closeDB();
			    			// Passes the voip package's ConfigInterface, a different class from
			    			// the config field.
			    			Receiver.refreshVoipState(org.lansavel.voip.ConfigInterface.getInstance(), VoipSettings.this);
			    			break;
			    		case VOIP_CONNECTION: 
			    			indexResArray[VOIP_CONNECTION] = item;
			    			db.updateField("VOIPAnyType", String.valueOf(item));
			    			config.setVOIPAnyType(String.valueOf(item));     
			    			db.closeDB();
			    			// VoIP is stopped on every change of connection type and refreshed
			    			// only when Receiver reports a data connection.
			    			Receiver.stopVoIP();
			    			if(Receiver.isDataConnection())	    					
			    				{
			    				Receiver.refreshVoipState();
			    				}
			    			break;
			    		default:
			    			break;
			    		
			    		}

			    		// Rows are refreshed before the dialog closes, so the new choice shows at
			    		// once.
			    		fillData();
			    		dialog.dismiss();
			    		
			    		
			        }
			    }).setNegativeButton(org.lansavel.voip.R.string.cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			            dialog.dismiss();
			            
			        }
			    });
			    builder.show();
			    
	    }

	    /**
	     * Overrides getView to reuse row views and to take the second line from getSecondLine
	     * instead of the list data.
	     */
	    private class IconicAdapter extends SimpleAdapter {
	        private LayoutInflater mInflater;
	        /**
	         * Decoded once in the constructor and shared by every row that shows an icon.
	         */
	        private Bitmap mIcon;

	        public IconicAdapter(Context context,
					List<? extends Map<String, ?>> data, int resource,
					String[] from, int[] to) {
				super(context, data, resource, from, to);
				// Cache the LayoutInflate to avoid asking for a new one each time.
	            mInflater = LayoutInflater.from(context);

	            // Icons bound to the rows.
	            mIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.expander_ic_maximized);
			}

			/**
	         * Make a view to hold each row.
	         *
	         * @see android.widget.ListAdapter#getView(int, android.view.View,
	         *      android.view.ViewGroup)
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // A ViewHolder keeps references to children views to avoid unneccessary calls
	            // to findViewById() on each row.
	            ViewHolder holder;
	            String line2;

	            // When convertView is not null, we can reuse it directly, there is no need
	            // to re-inflate it. We only inflate a new View when the convertView supplied
	            // by ListView is null.
	            if (convertView == null) {
	                // Inflated with a null parent, as a new view is needed only when ListView has
	                // none to recycle.
	                convertView = mInflater.inflate(R.layout.core_row_two_line_icon, null);

	                // Creates a ViewHolder and store references to the two children views
	                // we want to bind data to.
	                holder = new ViewHolder();
	                holder.text1 = (TextView) convertView.findViewById(R.id.text1);
	                holder.text2 = (TextView) convertView.findViewById(R.id.text2);
	                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

	                // The holder is stored as the view's tag and read back when the view is
	                // recycled.
	                convertView.setTag(holder);
	            } else {
	                // Get the ViewHolder back to get fast access to the TextView
	                // and the ImageView.
	                holder = (ViewHolder) convertView.getTag();
	            }

	            // Bind the data efficiently with the holder.
	            HashMap<String, String> rowItem = list.get(position);
	           
	           // Taken from indexResArray, so a choice shows without changing the map stored in
	           // list.
	           line2 = getSecondLine(position);
	            holder.text1.setText(rowItem.get("line1"));
	            holder.text2.setText(line2);
				// Only rows 0 and 1 set the icon; other rows leave the ImageView as it is.
				switch (position) {
				case USE_VOIP:
					holder.icon.setImageBitmap(mIcon);
					break;
				case VOIP_CONNECTION:
					holder.icon.setImageBitmap(mIcon);
					break;
				
					
				}

	           
	            
	            return convertView;
	        }

		}

		/**
		 * Holds the three child views of one row, so findViewById runs only when the row is
		 * inflated.
		 */
		class ViewHolder {
	        TextView text1;
	        TextView text2;
	        ImageView icon;
	    }
}
