/*
 * Decides at launch whether activation is needed. Unless the start intent carries the
 * STARTED_FROM_APPLICATION flag, a positive stored customer number sends the user straight to
 * MainMenu. Otherwise it builds a two-tab host in which each tab runs its own activity from an
 * intent.
 */
package org.lansavel.menu.activation;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.lansavel.db.ConfigInterface;
import org.lansavel.menu.MainMenu;

import fennofen.iphonenet.R;

public class Activation extends TabActivity
{
  public static final String STARTED_FROM_APPLICATION = "org.lansavel.STARTED_FROM_APPLICATION";
  private TabHost tabHost;
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    boolean runAnyway = false;
    
    Intent startIntent = getIntent();
    
    if(startIntent != null)
      runAnyway = startIntent.getBooleanExtra(STARTED_FROM_APPLICATION, false);
    
    if(!runAnyway)
    {
       String customerNumber = ConfigInterface.getInstance().getCustomerNumber();
       // The customer number must parse as an int or this throws; zero or negative values, such as
       // "-2", fall through to the activation tabs.
       if( Integer.parseInt(customerNumber) > 0 )
       {
          startActivity(new Intent(this, MainMenu.class));
          finish();
          
          return;
       }
    }
    
    
    setContentView(R.layout.activation);
    setTabs();
  }

  private void setTabs()
  {
    tabHost = getTabHost();
    
    addTab(R.string.manual_signin, ManualSignIn.class);
    addTab(R.string.activation_code, ActivationCodeActivity.class);
    // Index 1 is the second tab added, so the activation code tab opens first.
    tabHost.setCurrentTab(1);
  }
  private void addTab(int labelId, Class activity)
  {
    Intent intent = new Intent(this, activity);
    // The tab tag is the label's resource id as text.
    TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(labelId));
    View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
    TextView title = (TextView) tabIndicator.findViewById(R.id.title);
    title.setText(labelId);
    
    spec.setIndicator(tabIndicator);
    spec.setContent(intent);
    tabHost.addTab(spec); 
  }

}
