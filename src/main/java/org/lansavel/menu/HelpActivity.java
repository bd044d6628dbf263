/*
 * Shows the help page and opens its bottom link in whatever app handles ACTION_VIEW for that URL.
 */
package org.lansavel.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import fennofen.iphonenet.R;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_page);

		View link = findViewById(R.id.helpBottomLink);
		link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String urlAbout = getString(R.string.help_bottom_link);
		        if(!urlAbout.startsWith("http")){
		        	urlAbout = "http://" + urlAbout;
		        }
		        
		        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAbout));
		        
		        startActivity(viewIntent);				
			}
		});
	
	}

}
