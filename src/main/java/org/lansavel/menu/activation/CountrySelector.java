/*
 * Lets the user pick a country from a list passed in by the caller, narrowing it as they type.
 * Each text change reaches afterTextChanged, which refilters the adapter by case-insensitive
 * prefix. Tapping a row returns its text under EXTRA_COUNTRY with RESULT_OK and closes the screen.
 */
package org.lansavel.menu.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import fennofen.iphonenet.R;

/**
 * Class handles country selector by presenting list of countries with search abilities.
 */
public class CountrySelector extends Activity implements AdapterView.OnItemClickListener, TextWatcher
{
   public static final String EXTRA_COUNTRY = "org.lansavel.EXTRA_COUNTRY";
   private ListView lv;
   private EditText searchEditText;
   private String pattern;
   private String currentCountry;
   private CountryAdapter countryAdapter;
   
   private class CountryAdapter extends ArrayAdapter<String>
   {
      /**
       * The adapter's own list is emptied by clear, so this copy keeps the full set for later
       * filters.
       */
      private ArrayList<String> allCountries;
      
      public CountryAdapter(Context context, ArrayList<String> countries)
      {
         super(context, android.R.layout.simple_list_item_1, countries);
         this.allCountries = new ArrayList<String>(countries);
      }
      
      /**
       * A null or empty pattern restores every country; otherwise only names starting with it are
       * kept, ignoring case, so "af" keeps "Afghanistan" but not "South Africa".
       */
      public void setPattern(String pattern)
      {
        this.clear();
        
        if(pattern == null || pattern.length() == 0)
        {
         for(int i = 0; i < allCountries.size(); i++)
          add(allCountries.get(i));
        }
        else
        {
          for(int i = 0; i < allCountries.size(); i++)
          {
            String country = allCountries.get(i).toLowerCase();
            if(country.startsWith(pattern.toLowerCase()))
            {
              add(allCountries.get(i));
            }
          }
        }
      }
      
   }

    
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      // The caller has to pass the countries as a serializable ArrayList under
      // ManualSignIn.EXTRA_COUNTRIES.
      ArrayList<String> countries =  (ArrayList<String>) getIntent().getSerializableExtra(ManualSignIn.EXTRA_COUNTRIES);  
      this.countryAdapter = new CountryAdapter(this, countries);
      selectView();
    }
   
    protected void selectView()
    {
        setContentView(R.layout.group_directory);
        
        this.lv = (ListView) findViewById(R.id.CallLogListView);
        lv.setAdapter(countryAdapter);
        
        this.searchEditText = (EditText) findViewById(R.id.SearchEditText);
        searchEditText.addTextChangedListener(this); 
        
        this.lv.setOnItemClickListener(this);
        
                
    }
    
    @Override
    protected void onResume()
    {
      super.onResume();
      this.countryAdapter.notifyDataSetChanged(); 
    }
    
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    {
      // The row view is cast to TextView, which matches the simple_list_item_1 layout the adapter
      // inflates.
      this.currentCountry = ((TextView)v).getText().toString();  

      Intent res = new Intent();
      res.putExtra(EXTRA_COUNTRY, this.currentCountry);
      setResult(RESULT_OK, res);
      finish(); 
    } 
    
    public void afterTextChanged(Editable s) 
    {
      String pattern = searchEditText.getText().toString();
      // The field starts null, so the first edit always filters, and text equal to the last
      // pattern is skipped.
      if(!pattern.equals(this.pattern))
      {
        this.pattern = pattern;
        this.countryAdapter.setPattern(pattern);
        this.countryAdapter.notifyDataSetChanged();
        this.countryAdapter.notifyDataSetInvalidated();
      }

    }

    /**
     * Unused; only afterTextChanged reacts to edits.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
      
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      
    } 
}
