/*
 * Records callers as prefixed entries in the device address book, while a small local SQLite table
 * tracks those entries so their number stays capped at seven. updateContact is the single entry
 * point. It resolves a display name for the number, normalises and prefixes it, and then takes one
 * of three paths: it refreshes an entry that is already known, adds a new row while the table is
 * below the cap, or reuses the row flagged as next available and retires that row's old
 * address-book contact. Each database helper opens and closes its own connection through
 * OpenHelper. The static mDBSize counter is seeded from the row count in the constructor and
 * raised on each successful insert.
 */
package org.lansavel.menu;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.StringTokenizer;
import java.util.Vector;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.util.MmxLog;
import org.lansavel.util.PhoneContactUtils;
import org.lansavel.voip.VoIPDummyContacter;

import fennofen.iphonenet.R;

public class MMXDummyContacter implements VoIPDummyContacter {

	   
	/**
	 * Cap on the number of rows: once mDBSize reaches it, new callers overwrite an existing row
	 * instead of inserting. Also the modulus used to pick the next row to reuse.
	 */
	private final int MAX_DB_SIZE = 7;	
	private static final String DATABASE_NAME = "mmxDummyContactsDB";
	private static final int DATABASE_VERSION = 1;
	private static final String DUMMY_CONTACTS_TABLE_NAME = "mmxDummyContactsTable";
	/**
	 * Static, so it is shared by all instances; each constructor call overwrites it with the
	 * current row count.
	 */
	private static int mDBSize = 0;
	
	/**
	 * Column name for the contact name
	 */
    public static final String COLUMN_NAME = "name";
	/**
	 * One-based bind position of the name parameter in insertIntoDB's statement, matching the
	 * column order of its values list.
	 */
	public static final int INDEX_NAME = 1;
	/**
	 * Unique id for the items.
	 */
    public static final String COLUMN_ID = "_id";
    /**
     * Keeps track whether this is the next available entry or not.
     */
    public static final String COLUMN_CURRENT_AVAILABLE = "available";
	/**
	 * Bind position of the flag parameter. Rows store 0 while in use and 1 when marked as the next
	 * row to reuse.
	 */
	public static final int INDEX_CURRENT_AVAILABLE = 2;
		
	
	
	/**
	 * Reading the row count also creates the table on first use, because getWritableDatabase runs
	 * OpenHelper.onCreate for a new database.
	 */
	public MMXDummyContacter(Context context) {
		super();		
		mDBSize = checkDBSize(context);
	}
	
        
	/* (non-Javadoc)
	 * @see org.lansavel.voip.VoIPDummyContacter#updateContact(android.content.Context, java.lang.String, java.lang.String)
	 */
	public void updateContact(Context context, String name, String phoneNumber) {
        // A null name makes the whole call a no-op.
        if (name != null) {        							
            // A phone-book match for the number replaces the supplied name; a null result keeps
            // the supplied one.
            String nameOfContact = this.resolveCallerFromPhoneBook(context, phoneNumber);
            if (nameOfContact != null) {
                name = nameOfContact;                
            }

            // A name equal to the number means no readable name is known yet; resolveCaller then
            // also tries the enterprise and personal directories.
            if (name.equals(phoneNumber)) {
                // Could not resolve caller from phone book. Now try db.
                name = this.resolveCaller(context, phoneNumber);
            }
            
            // Commas and dots become spaces, for example "Doe, John Q." becomes "Doe  John Q".
            name = removeDotComma(name);
            
            String dummyPrefix = context.getString(R.string.dummy_contacter_prefix);
          //append dummy contacter prefix to the name of the contect, if it already does not have it.                      
			if (name.indexOf(dummyPrefix) == -1) {
				// The prefix is searched anywhere in the name, not only at its start, so repeated
				// calls for the same caller do not stack prefixes and the name matches the stored
				// row next time.
				name = context.getString(R.string.dummy_contacter_prefix) + " " + name;
			}
            
			//Calling update or insert to the dummy db here
			boolean contactInDB = checkContactInDB(context, name);
			// Known caller: the address-book entry is removed here and saved again by
			// insertIntoContacts below, so it ends up holding the current number.
			if (contactInDB == true) {
				MmxLog.i("MMXDummyContacter: updateContact: Contact found");
				deleteFromContacts(context, name);		
			} else {
				
				// Below the cap a new row is added and mDBSize grows by one on success.
				if (mDBSize < MAX_DB_SIZE) {
					insertIntoDB(context, name, phoneNumber);
				} else {
					// At the cap the row to reuse is picked. -1 means the table is empty; then
					// nothing is replaced, but the contact is still added to the address book
					// below.
					long id = getAvailableIndex(context);
					if (id != -1) {
						// The old name is read before the rename so that its address-book contact
						// can still be found and removed afterwards.
						String contactName = getContactName(context, id);
						boolean res = updateDBNewName(context, contactName, name);
						if (res == true) {
							// Only after a successful rename is the following row flagged for the
							// next reuse and the old contact removed; if no row matched, the old
							// contact stays.
							updateDBNextAvailble(context, id);							
							//this has to be after updating the db
							deleteFromContacts(context, contactName);							
						}						
					}			
				}				
			}
			
			//add these numbers in the address book - for caller resolve
			insertIntoContacts(context, name, phoneNumber, context.getString(R.string.dummy_contacter_prefix));
				
        }          		
	}
	
	/**
	 * Splits on commas and joins the pieces with single spaces, then does the same with dots;
	 * spaces already beside a delimiter are kept, so "A, B" becomes "A  B". A string with no
	 * tokens, such as an empty one or one made only of delimiters, comes back unchanged.
	 */
	private String removeDotComma(String name) {
		String tmp1 = "";
		String tmp2 = "";
		StringTokenizer st = new StringTokenizer(name, ",");
		if (st.countTokens() > 0) {
			while (st.hasMoreTokens()) {				
				tmp1 += st.nextToken() + " ";				
			}													
		} else {
			tmp1 = name;
		}
		tmp1 = tmp1.trim();
		st = new StringTokenizer(tmp1, ".");
		if (st.countTokens() > 0) {
			while (st.hasMoreTokens()) {				
				tmp2 += st.nextToken() + " ";				
			}	
			tmp1 = tmp2.trim();
			return tmp1;
		} else {
			return tmp1;
		}		
	}
	
	
	
	/**
	 * To insert into the dummy ddatabase
	 * @param context
	 * @param name
	 * @param phoneNumber
	 */
	private void insertIntoDB(Context context, String name, String phoneNumber) {
		Cursor cursor = null;
		SQLiteDatabase aDb = null;
		OpenHelper aHelper = null;		
		SQLiteStatement aInsertStmt;
		try {			
			aHelper = new OpenHelper(context);
            // getWritableDatabase creates the table through onCreate if the database does not
            // exist yet.
            aDb = aHelper.getWritableDatabase();

			StringBuilder insertSqlCmd = new StringBuilder(100);
			
            insertSqlCmd = insertSqlCmd.append( "INSERT INTO " + DUMMY_CONTACTS_TABLE_NAME + "(" + 
            										COLUMN_NAME + "," + COLUMN_CURRENT_AVAILABLE + 
            										") values (?, ?)");    

            aInsertStmt = aDb.compileStatement(insertSqlCmd.toString());

            aInsertStmt.bindString(INDEX_NAME, name);
            // New rows start as in use (0); only updateDBNextAvailble sets the flag to 1.
            aInsertStmt.bindString(INDEX_CURRENT_AVAILABLE, "0");
            
            // executeInsert returns the new row id, or -1 on failure, so the counter grows only
            // when a row was really added.
            long id = aInsertStmt.executeInsert();
            aInsertStmt.close();
            if (id > -1) {
            	mDBSize++;
            }
          
		
		} finally {
            if (cursor != null) {
                cursor.close();
			}		
            // The database and helper are closed on every exit, including when an exception
            // propagates.
            if (aDb != null) {
                aDb.close();
            }
            if (aHelper != null) {
                aHelper.close();
            }
        }					
	}
	
	
	/**
	 * Flags the row after the given id as the next one to reuse, wrapping by MAX_DB_SIZE: for id 3
	 * it sets available to 1 on row 4. If no row has the computed id, nothing changes.
	 */
	private void updateDBNextAvailble(Context context, long id) {
		Cursor cursor = null;
		SQLiteDatabase aDb = null;
		OpenHelper aHelper = null;
		long nextAvailID;
		try {
			 aHelper = new OpenHelper(context);
	         aDb = aHelper.getWritableDatabase();
	         nextAvailID = (id + 1) % MAX_DB_SIZE;
	         String whereClause = COLUMN_ID + "='" + nextAvailID + "'";
	         
	         ContentValues values = new ContentValues(1);
	         values.put(COLUMN_CURRENT_AVAILABLE, "1");	         
	         
	         aDb.update(DUMMY_CONTACTS_TABLE_NAME, values, whereClause, null);

		} finally {
			if (cursor != null) {
                cursor.close();
			}		
            if (aDb != null) {
                aDb.close();
            }
            if (aHelper != null) {
                aHelper.close();
            }
		}
	}
	
	
	/**
	 * Renames every row whose name equals name to the value in numbers and marks it in use again.
	 * Returns true when at least one row changed.
	 */
	private boolean updateDBNewName(Context context, String name, String numbers) {
		Cursor cursor = null;
		SQLiteDatabase aDb = null;
		OpenHelper aHelper = null;
		int res;
		try {
			 aHelper = new OpenHelper(context);
	         aDb = aHelper.getWritableDatabase();
	         
	         String whereClause = COLUMN_NAME + "=?";
	         
	         ContentValues values = new ContentValues(2);
	         values.put(COLUMN_NAME, numbers);
	         values.put(COLUMN_CURRENT_AVAILABLE, "0");	        	              
	         
	         res = aDb.update(DUMMY_CONTACTS_TABLE_NAME, values, whereClause, new String[] { name });
		} finally {
			if (cursor != null) {
                cursor.close();
			}		
            if (aDb != null) {
                aDb.close();
            }
            if (aHelper != null) {
                aHelper.close();
            }
		}
		
		if (res > 0)
			return true;
		else 
			return false;
	}
	
	/**
	 * Saves a new address-book contact under name when none exists. If one exists, its numbers are
	 * scanned, and only when phoneNumber is not among them is the contact removed and saved again
	 * with phoneNumber and organization.
	 */
	private void insertIntoContacts(Context context, String name, String phoneNumber, String organization) {
		String contactId = PhoneContactUtils.isContactInAddressBook(context, name);
		//if not found
		if (contactId == null || contactId.trim().length() <= 0) {
			PhoneContactUtils.saveContact(context, name, phoneNumber, organization);
		} else {
			//contact found, add these numbers to the address book
			
			Vector<String[]> numbers = PhoneContactUtils.getNumbers(context, contactId);
			
			boolean found = false;
			if (numbers.size() > 0) {					
				for (int i = 0; i < numbers.size(); i++) {				 
						// Element 0 of each entry is compared with exact string equality, so
						// differently formatted numbers do not match and trigger a re-save.
						String tmp = numbers.elementAt(i)[0];
						if (tmp != null && tmp.equals(phoneNumber)) {
							found = true;
							break; //out of for loop
						}								
				}
			}
			//if don't find this number in the address book, add the number to the address book
			if (!found) {
				PhoneContactUtils.removeContactFromAddressBook(context, name);
				PhoneContactUtils.saveContact(context, name, phoneNumber, organization);
			}			
		}								
	}
	
	
	/**
	 * Returns the address-book helper's result; both callers here ignore it.
	 */
	private boolean deleteFromContacts(Context context, String name) {
		return PhoneContactUtils.removeContactFromAddressBook(context, name);				
	}
	
	
	
	/**
	 * Counts all rows; the descending order has no effect on the count. The cursor is closed and
	 * cleared inside the try, so the finally block skips it.
	 */
	private int checkDBSize(Context context) {
		Cursor cursor = null;
		SQLiteDatabase aDb = null;
		OpenHelper aHelper = null;
		int size;
		String[] projection = new String[] {
	        	    COLUMN_ID};

		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		 String orderBy = COLUMN_ID + " DESC";	   		        
		try {
			 aHelper = new OpenHelper(context);
	         aDb = aHelper.getWritableDatabase();
	         cursor = aDb.query(DUMMY_CONTACTS_TABLE_NAME, projection, selection,
                     selectionArgs, groupBy, null, orderBy);
	 	    

	         size = cursor.getCount();
	         cursor.close();
	         cursor = null;
		} finally {
			if (cursor != null) {
                cursor.close();
			}		
            if (aDb != null) {
                aDb.close();
            }
            if (aHelper != null) {
                aHelper.close();
            }
		}
		return size;		
	}
	
	
	
	/**
	 * Exact name match through a bound parameter, case-sensitive under SQLite's default collation.
	 * Returns true when at least one row matches.
	 */
	private boolean checkContactInDB(Context context, String contactName) {
		Cursor cursor = null;
		SQLiteDatabase aDb = null;
		OpenHelper aHelper = null;
		boolean ret;
		String[] projection = new String[] {
    	    COLUMN_ID};

		String[] selectionArgs = new String[] { contactName };
		String groupBy = null;
		String orderBy = COLUMN_ID + " ASC";	   		        
		try {
			 aHelper = new OpenHelper(context);
	         aDb = aHelper.getWritableDatabase();
	         
			StringBuilder builder = new StringBuilder(50);
			builder.append(COLUMN_NAME);
			builder.append(" = ?");
	         cursor = aDb.query(DUMMY_CONTACTS_TABLE_NAME, projection, builder.toString(),
                                        selectionArgs, groupBy, null, orderBy);
				
	         if (cursor.moveToFirst()) { //found one entry
	        	 ret = true;
	        } else {
	        	 ret = false;
	        }
	         cursor.close();
	         cursor = null;
	         
		} finally {
			if (cursor != null) {
                cursor.close();
			}		
            if (aDb != null) {
                aDb.close();
            }
            if (aHelper != null) {
                aHelper.close();
            }
		}
		return ret;		
	}
	
	/**
	 * Returns the lowest id whose flag is non-zero. If no row is flagged, it falls back to the
	 * lowest id with flag 0. It returns -1 only when neither query finds a row. Example: flags
	 * 0,0,1,0 on ids 1 to 4 give 3; all zeros give 1.
	 */
	private long getAvailableIndex(Context context) {
		Cursor cursor = null;
		SQLiteDatabase aDb = null;
		OpenHelper aHelper = null;
		long index = -1;
		String[] projection = new String[] {
    	    COLUMN_ID};

		String[] selectionArgs = null;
		String groupBy = null;
		String orderBy = COLUMN_ID + " ASC";	   		        
		try {
			 aHelper = new OpenHelper(context);
	         aDb = aHelper.getWritableDatabase();
	         
			StringBuilder builder = new StringBuilder(30);
			builder.append(COLUMN_CURRENT_AVAILABLE);
			builder.append(" <> 0");
	         cursor = aDb.query(DUMMY_CONTACTS_TABLE_NAME, projection, builder.toString(),
                                        selectionArgs, groupBy, null, orderBy);				
	         if (cursor.moveToFirst()) { //found one entry
	        	 index = cursor.getLong(0);
	        } else {
	        	    // The first cursor is closed before the variable is reused for the fallback
	        	    // query.
	        	    cursor.close();
	        	    StringBuilder fallbackBuilder = new StringBuilder(30);
					fallbackBuilder.append(COLUMN_CURRENT_AVAILABLE);
					fallbackBuilder.append(" = 0");					
			        cursor = aDb.query(DUMMY_CONTACTS_TABLE_NAME, projection, fallbackBuilder.toString(),
                                                   selectionArgs, groupBy, null, orderBy);				
			         if (cursor.moveToFirst()) { //found one entry
			       	 index = cursor.getLong(0);
			        }
	        }
	         cursor.close();	         
		} finally {
			if (cursor != null) {
                cursor.close();
			}		
            if (aDb != null) {
                aDb.close();
            }
            if (aHelper != null) {
                aHelper.close();
            }
		}
		return index;		
	}
	
	/**
	 * Looks up the name for one id and returns null when no row has it; the id is appended
	 * directly into the where clause as a number.
	 */
	private String getContactName(Context context, long index) {
		String contactName = null;
		Cursor cursor = null;
		SQLiteDatabase aDb = null;
		OpenHelper aHelper = null;		
		String[] projection = new String[] {
    	    COLUMN_NAME};

		String[] selectionArgs = null;
		String groupBy = null;
		String orderBy = COLUMN_ID + " ASC";	   		        
		try {
			 aHelper = new OpenHelper(context);
	         aDb = aHelper.getWritableDatabase();
	         
	         StringBuilder builder = new StringBuilder(30);
	         builder.append(COLUMN_ID);
	         builder.append(" = "); 
	         builder.append(index);
	         cursor = aDb.query(DUMMY_CONTACTS_TABLE_NAME, projection, builder.toString(),
                                        selectionArgs, groupBy, null, orderBy);
				
	         if (cursor.moveToFirst()) { //found one entry
	       	 	contactName = cursor.getString(0);	       	 
	        } 
	        cursor.close();
	        	 
	         
		} finally {
			if (cursor != null) {
                cursor.close();
			}		
            if (aDb != null) {
                aDb.close();
            }
            if (aHelper != null) {
                aHelper.close();
            }
		}
		return contactName;		
	}
	
	
    /**
     * Resolve the actual sip or telephone name.
     *  
     * @param context 
     * @param name The number of the caller
     * @return Resolved name
     */
    private String resolveCaller(Context context, String name) {
    	String resolvedName = PhoneContactUtils.getContactNameFromNumber(context, name);
        if (resolvedName == null) {
             // Maybe it is an enterprise number. Try to look it up in
             // the enterprise directory.
             Person person = Directory.selectByPhoneNumber(context, 
            		 									   Directories.ENTERPRISE_TABLE_NAME,
                                                           name);
             if (person != null) {
            	 // Enterprise matches are shown as first and last name joined by a space; personal
            	 // matches use the stored full name.
            	 resolvedName = person.getFirstName() + " " + person.getLastName();
             } else {
            	 person = Directory.selectByPhoneNumber(context, 
                                                        Directories.PERSONAL_TABLE_NAME, 
                                                        name);
            	 if (person != null) {
            		 resolvedName = person.getName();
            	 } else {
            		 // With no match anywhere, the number itself is returned.
            		 resolvedName = name;
            	 }
             }
         }
        return resolvedName;
   }
    
    /**
     * Returns the phone-book name, or null; the null check below leaves the value unchanged.
     */
    private String resolveCallerFromPhoneBook(Context context, String name) {
    	String resolvedName = PhoneContactUtils.getContactNameFromNumber(context, name);
        if (resolvedName == null) {
        	resolvedName = null;
         }
        return resolvedName;
   }
    
    
    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Create in the database
         * @param db The database
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; the name is stored as
            // text and the flag as an integer.
            StringBuilder createSqlCmd = new StringBuilder(300);
            createSqlCmd = createSqlCmd.append( "CREATE TABLE ");
            createSqlCmd = createSqlCmd.append(DUMMY_CONTACTS_TABLE_NAME);
            createSqlCmd = createSqlCmd.append('(');            
            
            createSqlCmd = createSqlCmd.append(COLUMN_ID + " INTEGER PRIMARY KEY,");
            createSqlCmd = createSqlCmd.append(COLUMN_NAME + " VARCHAR,");
            createSqlCmd = createSqlCmd.append(COLUMN_CURRENT_AVAILABLE + " INTEGER");
                                                                                   
            createSqlCmd = createSqlCmd.append(')');
            MmxLog.i("Directories.OpenHelper: onCreate: [" + createSqlCmd.toString() + "]");
            db.execSQL(createSqlCmd.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            MmxLog.i("MMXDummyContacter.OpenHelper: onUpgrade: from " + oldV + " to " + newV);
            // An upgrade drops every stored row and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + DUMMY_CONTACTS_TABLE_NAME);
            onCreate(db);
        }
    } // OpenHelper

}
