/*
 * Keeps directory entries as Person objects in two SQLite tables of one database, a personal table
 * and an enterprise table with the same columns. Each static helper builds a fresh instance for
 * one table, runs a single operation and closes it in a finally block. An instance shares one
 * database handle and one compiled insert statement, both made in its constructor, so close() must
 * be its last call. Filters are built as SQL text, with quotes doubled by escapeQuotes, and list
 * queries return present entries before absent ones.
 */
package org.lansavel.broadsoft;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.lansavel.util.ApplicationContext;

public class DataHelper {

	public static final String PERSONAL_TABLE_NAME="PERSONAL_TABLE_NAME";
	public static final String ENTERPRISE_TABLE_NAME="ENTERPRISE_TABLE_NAME";

	public static final String COLUMN_ID="id";
	public static final String COLUMN_PRESENCE="presence";
	public static final String COLUMN_DATE="date";
	public static final String COLUMN_TITLE="title";
	public static final String COLUMN_USERID="userId";
	public static final String COLUMN_DEPARTMENT="department";
	public static final String COLUMN_EMAILADDRESS="emailAddress";
	public static final String COLUMN_MOBILE="mobile";
	public static final String COLUMN_EXTENSION="extension";
	public static final String COLUMN_NUMBER="number";
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_FIRST_NAME="first_name";
	public static final String COLUMN_LAST_NAME="last_name";

	/**
	 * These numbers work both as 1-based bind positions in the insert statement and as 0-based
	 * cursor positions, because every query puts id at position 0 ahead of the same column order.
	 */
	private static final int INDEX_LAST_NAME=1;
	private static final int INDEX_FIRST_NAME=2;
	private static final int INDEX_NAME=3;
	private static final int INDEX_NUMBER=4;
	private static final int INDEX_EXTENSION=5;
	private static final int INDEX_MOBILE=6;
	private static final int INDEX_EMAILADDRESS=7;
	private static final int INDEX_DEPARTMENT=8;
	private static final int INDEX_USERID=9;
	private static final int INDEX_TITLE=10;
	private static final int INDEX_DATE=11;
	private static final int INDEX_PRESENCE=12;
	
	/**
	 * Raising DATABASE_VERSION makes OpenHelper.onUpgrade drop and recreate both tables on next
	 * open, losing all rows.
	 */
	private static final String DATABASE_NAME = "BSFTDir";
	private static final int DATABASE_VERSION = 1;

	private SQLiteDatabase db;
	private OpenHelper openHelper;
	private SQLiteStatement insertStmt;
	private String table_name;

	/**
	 * Raw WHERE fragment that selectAll(String) combines with a presence filter; null means no
	 * name or number filter.
	 */
	private String selection;

	private String insert;

	private DataHelper() { }

	/**
	 * Used by makeSelection, whose callers pass no Context, so ApplicationContext.get() supplies
	 * it.
	 */
	private DataHelper(String table_name) {
		this(ApplicationContext.get(),table_name);
	}
	
	private DataHelper(Context context,String table_name) {
		this.table_name=table_name;
		// Placeholder order must match the INDEX constants: last_name is parameter 1 and presence
		// is parameter 12, and id is left out so SQLite assigns it.
		insert = "insert into "
		+ table_name
		+ "("+COLUMN_LAST_NAME+","+COLUMN_FIRST_NAME+","+COLUMN_NAME+","+COLUMN_NUMBER+","+COLUMN_EXTENSION+
		","+COLUMN_MOBILE+","+COLUMN_EMAILADDRESS+","+COLUMN_DEPARTMENT+","+COLUMN_USERID+","+COLUMN_TITLE+","+
		COLUMN_DATE+","+COLUMN_PRESENCE+") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		if (openHelper==null) {
			openHelper=new OpenHelper(context);
		}

		if (db==null) {
			db=openHelper.getWritableDatabase();
		}

		if (insertStmt==null) {
			insertStmt=db.compileStatement(insert);
		}
	}


	/**
	 * The compiled statement is reused, and every one of the twelve parameters is rebound on each
	 * call so no value carries over from the last row. Android's bindString rejects null, so each
	 * string field of the Person must be set. executeInsert returns the new row id, or -1 if the
	 * insert fails.
	 */
	public long insert(Person user) {
		insertStmt.bindString(INDEX_FIRST_NAME, user.getFirstName());
		insertStmt.bindString(INDEX_LAST_NAME, user.getLastName());
		insertStmt.bindString(INDEX_NAME, user.getName());
		insertStmt.bindString(INDEX_NUMBER, user.getNumber());
		insertStmt.bindString(INDEX_EXTENSION, user.getExtension());
		insertStmt.bindString(INDEX_MOBILE, user.getMobile());
		insertStmt.bindString(INDEX_EMAILADDRESS, user.getEmailAddress());
		insertStmt.bindString(INDEX_DEPARTMENT, user.getDepartment());
		insertStmt.bindString(INDEX_USERID, user.getUserId());
		insertStmt.bindString(INDEX_TITLE, user.getTitle());
		insertStmt.bindLong(INDEX_DATE, user.getDate());
		insertStmt.bindLong(INDEX_PRESENCE, user.getPresence());
		return insertStmt.executeInsert();
	}


	/**
	 * A null where clause removes every row of this instance's table only.
	 */
	public void deleteAll(){
		db.delete(table_name, null, null);
	}


	/**
	 * Only the value is bound as a parameter; the table, column and id are written into the SQL
	 * text, and tableName may name a table other than this instance's.
	 */
	public void updateField(String tableName,long id,String columnName, String value){
		db.execSQL("UPDATE " + tableName + " SET " + columnName + 
				   "=? WHERE id=" + id, new Object[] { value });
	}

	/**
	 * For id 5 the clause is "id = 5".
	 */
	public void delete(long id){
		String whereClause=COLUMN_ID+" = "+id;
		db.delete(table_name, whereClause, null);
	}


	/**
	 * Builds a case of prefix matching on name, first_name or last_name; "O'Br" becomes name LIKE
	 * 'O''Br%' and likewise for the other two columns. A null argument keeps whatever selection
	 * was set before.
	 */
	public void setSelection(String selection){
		if(selection!=null) {
			String escaped=escapeQuotes(selection);
			this.selection=COLUMN_NAME+" LIKE "+"'"+escaped+"%' "+"OR "+COLUMN_FIRST_NAME+
						   " LIKE "+"'"+escaped+"%' "+"OR "+COLUMN_LAST_NAME+" LIKE "+"'"+escaped+"%'";
		}
	}

	/**
	 * The text is used as given, so any quotes in it must already be escaped.
	 */
	public void setSelectionStatement(String selection){
			this.selection=selection;
	}
	/**
	 * The COLUMN_ID passed here does not decide the order, since selectAll(String) picks the sort
	 * from the table name.
	 */
	public Vector<Person> selectAll(){
		return selectAll(COLUMN_ID);
	}

	/**
	 * The finally block closes the database even when the count query throws.
	 */
	public static int getCount(Context context,String table_name){
		DataHelper dh=null;
		int data;
			try {
				dh=new DataHelper(context,table_name);
				data = dh.getCount();
			} finally {
				if(dh!=null){
					dh.close();
				}
			}
		return data;
	}
	
	
	public static Map<String,Person> getUsersWithPresence(Context context,String table_name){
		DataHelper dh=null;
		Map<String,Person> data;
		try {
			dh=new DataHelper(context,table_name);
			data = dh.getUsersWithPresence();
		} finally {
			if(dh!=null){
				dh.close();
			}
		}
		return data;
	}

	/**
	 * count(*) always yields exactly one row, so moveToFirst and column 0 are enough.
	 */
	public int getCount() {
		Cursor cursor = db.rawQuery("Select count(*) from "+table_name, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Returns only entries with presence 1, keyed by userId. A later row with the same userId
	 * replaces an earlier one, and a null userId makes Hashtable throw NullPointerException.
	 */
	public Map<String,Person> getUsersWithPresence(){
		Map<String,Person> tmp=new Hashtable<String, Person>();
		Cursor cursor = db.query(table_name, new String[] {COLUMN_ID,COLUMN_LAST_NAME,COLUMN_FIRST_NAME,
				COLUMN_NAME,COLUMN_NUMBER,COLUMN_EXTENSION,COLUMN_MOBILE,COLUMN_EMAILADDRESS,COLUMN_DEPARTMENT,
				COLUMN_USERID,COLUMN_TITLE,COLUMN_DATE,COLUMN_PRESENCE}, COLUMN_PRESENCE+"=1", null, null, null,
				"UPPER("+COLUMN_ID+") asc");

		// On an empty result moveToFirst is false and the map is returned empty.
		if (cursor.moveToFirst()) {  
			do {
				Person dr = new Person();
				dr.setId(cursor.getLong(0));
				dr.setLastName(cursor.getString(INDEX_LAST_NAME));
				dr.setFirstName(cursor.getString(INDEX_FIRST_NAME));
				dr.setName(cursor.getString(INDEX_NAME));
				dr.setNumber(cursor.getString(INDEX_NUMBER));
				dr.setExtension(cursor.getString(INDEX_EXTENSION));
				dr.setMobile(cursor.getString(INDEX_MOBILE));
				dr.setEmailAddress(cursor.getString(INDEX_EMAILADDRESS));
				dr.setDepartment(cursor.getString(INDEX_DEPARTMENT));
				dr.setUserId(cursor.getString(INDEX_USERID));
				dr.setTitle(cursor.getString(INDEX_TITLE));
				dr.setDate(cursor.getLong(INDEX_DATE));
				dr.setPresence(cursor.getInt(INDEX_PRESENCE));
				tmp.put(dr.getUserId(),dr);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return tmp;
	}

	// Present users are listed first, followed by absent ones.
	public Vector<Person> selectAll(String sortBy) {
		Vector<Person> list = new Vector<Person>();
		String temp;
		
		// The parentheses keep the selection's ORs apart from the AND; without them "a OR b AND
		// presence=1" would read as "a OR (b AND presence=1)".
		if(selection==null)
			temp=COLUMN_PRESENCE+"=1";
		else{
			temp="("+selection+") AND "+COLUMN_PRESENCE+"=1";
		}

		String ASC;
		
		// The enterprise table orders case-blind by last then first name, giving "UPPER(last_name)
		// asc,UPPER(first_name) asc"; any other table orders by name, and the sortBy argument is
		// replaced either way.
		if(table_name.equals(ENTERPRISE_TABLE_NAME)){
			ASC=" asc";
			sortBy="UPPER("+COLUMN_LAST_NAME+")"+ASC+",UPPER("+COLUMN_FIRST_NAME+")";
		}else{
			ASC="  asc";
			sortBy="UPPER("+COLUMN_NAME+")";
		}
		Cursor cursor = db.query(table_name, new String[] {COLUMN_ID,COLUMN_LAST_NAME,COLUMN_FIRST_NAME,COLUMN_NAME,
				COLUMN_NUMBER,COLUMN_EXTENSION,COLUMN_MOBILE,COLUMN_EMAILADDRESS,COLUMN_DEPARTMENT,
				COLUMN_USERID,COLUMN_TITLE,COLUMN_DATE,COLUMN_PRESENCE}, temp, null, null, null, 
				sortBy+ASC);

		// Each row is mapped by position using the INDEX constants, with id read from position 0.
		if (cursor.moveToFirst()) {  

			do {
				Person dr = new Person();

				dr.setId(cursor.getLong(0));
				dr.setLastName(cursor.getString(INDEX_LAST_NAME));
				dr.setFirstName(cursor.getString(INDEX_FIRST_NAME));
				dr.setName(cursor.getString(INDEX_NAME));
				dr.setNumber(cursor.getString(INDEX_NUMBER));
				dr.setExtension(cursor.getString(INDEX_EXTENSION));
				dr.setMobile(cursor.getString(INDEX_MOBILE));
				dr.setEmailAddress(cursor.getString(INDEX_EMAILADDRESS));
				dr.setDepartment(cursor.getString(INDEX_DEPARTMENT));
				dr.setUserId(cursor.getString(INDEX_USERID));
				dr.setTitle(cursor.getString(INDEX_TITLE));
				dr.setDate(cursor.getLong(INDEX_DATE));
				dr.setPresence(cursor.getInt(INDEX_PRESENCE));
				list.add(dr);
			} while (cursor.moveToNext());
		}
		
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		
		// The second query adds absent entries after the present ones; a row whose presence is
		// neither 0 nor 1 appears in neither pass.
		if(selection==null)
			temp=COLUMN_PRESENCE+"=0";
		else{
			temp="("+selection+") AND "+COLUMN_PRESENCE+"=0";
		}

		cursor = db.query(table_name, new String[] {COLUMN_ID,COLUMN_LAST_NAME,COLUMN_FIRST_NAME,
				COLUMN_NAME,COLUMN_NUMBER,COLUMN_EXTENSION,COLUMN_MOBILE,COLUMN_EMAILADDRESS,COLUMN_DEPARTMENT,
				COLUMN_USERID,COLUMN_TITLE,COLUMN_DATE,COLUMN_PRESENCE}, temp, null, null, null, sortBy+ASC);

		if (cursor.moveToFirst()) {  

			do {
				Person dr = new Person();

				dr.setId(cursor.getLong(0));
				dr.setLastName(cursor.getString(INDEX_LAST_NAME));
				dr.setFirstName(cursor.getString(INDEX_FIRST_NAME));
				dr.setName(cursor.getString(INDEX_NAME));
				dr.setNumber(cursor.getString(INDEX_NUMBER));
				dr.setExtension(cursor.getString(INDEX_EXTENSION));
				dr.setMobile(cursor.getString(INDEX_MOBILE));
				dr.setEmailAddress(cursor.getString(INDEX_EMAILADDRESS));
				dr.setDepartment(cursor.getString(INDEX_DEPARTMENT));
				dr.setUserId(cursor.getString(INDEX_USERID));
				dr.setTitle(cursor.getString(INDEX_TITLE));
				dr.setDate(cursor.getLong(INDEX_DATE));
				dr.setPresence(cursor.getInt(INDEX_PRESENCE));
				list.add(dr);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return list;
	}


	/**
	 * The statement is closed before the database that compiled it, then the helper.
	 */
	public void close() {

		if (insertStmt!=null) {
			insertStmt.close();
			insertStmt=null;
		}
		if (db!=null) {
			db.close();
		}
		if (openHelper!=null) {
			openHelper.close();
		}
	}
	

	/**
	 * No name filter, so every entry comes back, present ones first.
	 */
	public static Vector<Person> selectAll(Context context,String table_name){
		return selectAll(context,table_name,null);
	}
	
	public static Vector<Person> selectAll(Context context,String table_name,String selection){
		return selectAll(context,table_name,selection,COLUMN_ID);
	}
	
	/**
	 * The finally block closes the instance even when the query throws.
	 */
	public static Vector<Person> selectAll(Context context,String table_name,String selection,String sortBy){
		DataHelper dh=null;
		Vector<Person> data;
			try {
				dh=new DataHelper(context,table_name);
				dh.setSelection(selection);
				data = dh.selectAll(sortBy);
			} finally {
				if(dh!=null){
					dh.close();
				}
			}
		return data;
	}
	
	/**
	 * Each call opens the database, inserts one row and closes it again, so bulk loads repeat that
	 * cost per row.
	 */
	public static void insert(Context context,String table_name,Person person){
		DataHelper dh=null;
			try {
				dh=new DataHelper(context,table_name);
				dh.insert(person);
			} finally {
				dh.close();
			}
	}
	
	public static void update(Context context,String table_name,long id,String columnName, String value){
		DataHelper dh=null;
			try {
				dh=new DataHelper(context,table_name);
				dh.updateField(table_name,id, columnName,value);
			} finally {
				dh.close();
			}
	}
	
	public static void deleteAll(Context context,String table_name){
		DataHelper dh=null;
			try {
				dh=new DataHelper(context,table_name);
				dh.deleteAll();
			} finally {
				dh.close();
			}
	}


	public static void delete(Context context,String table_name,long id){
		DataHelper dh=null;
			try {
				dh=new DataHelper(context,table_name);
				dh.delete(id);
			} finally {
				dh.close();
			}
	}
	/**
	 * Inner class, so it can reach the table name constants of DataHelper.
	 */
	private class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// id INTEGER PRIMARY KEY aliases SQLite's rowid, which is why inserts leave it unbound
			// and executeInsert returns it.
			String createPsersonalTable="CREATE TABLE "+PERSONAL_TABLE_NAME
			+"(id INTEGER PRIMARY KEY,last_name VARCHAR,first_name VARCHAR,name VARCHAR,number VARCHAR,extension VARCHAR,"
			+"mobile VARCHAR,emailAddress VARCHAR,department VARCHAR,userId VARCHAR,title VARCHAR,date INTEGER,presence INTEGER)";
			String createEnterpriseTabel="CREATE TABLE "+ENTERPRISE_TABLE_NAME
			+"(id INTEGER PRIMARY KEY,last_name VARCHAR,first_name VARCHAR,name VARCHAR,number VARCHAR,extension VARCHAR,"
			+"mobile VARCHAR,emailAddress VARCHAR,department VARCHAR,userId VARCHAR,title VARCHAR,date INTEGER,presence INTEGER)";
			db.execSQL(createEnterpriseTabel);
			db.execSQL(createPsersonalTable);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, 
		int newVersion) {
			// Every upgrade discards all stored entries rather than migrating them.
			Log.w("Example",
			"Upgrading database, this will drop tables and recreate.");
			db.execSQL("DROP TABLE IF EXISTS " + PERSONAL_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + ENTERPRISE_TABLE_NAME);
			onCreate(db);
		}
	}


	/**
	 * A number of seven or more characters is matched by its last seven against the end of number,
	 * extension or mobile; "+15551234567" gives LIKE '%1234567', which matches a stored
	 * "5551234567". Shorter input, such as "1234", must equal one of those columns exactly.
	 */
	public static Person selectByPhoneNumber(Context context,
			String table_name, String phoneNum) {
		String selection=null;
		if(phoneNum.length()>=7){
			String last7digit=escapeQuotes(phoneNum.substring(phoneNum.length()-7));
			selection=COLUMN_NUMBER+" LIKE '%"+last7digit+"' OR "+COLUMN_EXTENSION
					+" LIKE '%"+last7digit+"' OR "+COLUMN_MOBILE+" LIKE '%"+last7digit+"'";
		}
		else{
			String escaped=escapeQuotes(phoneNum);
			selection=COLUMN_NUMBER+"='"+escaped+"' OR "+COLUMN_EXTENSION
			+"='"+escaped+"' OR "+COLUMN_MOBILE+"='"+escaped+"'";
		}
		
		return makeSelection(table_name, selection);
	}
	
	/**
	 * Returns the first entry of selectAll's list, so a present match wins over an absent one, or
	 * null when nothing matches.
	 */
	private static Person makeSelection(String table_name, String selection) {
		DataHelper dh=null;
		Vector<Person> data;
			try {
				dh=new DataHelper(table_name);
				dh.setSelectionStatement(selection);
				data = dh.selectAll();
			} finally {
				if(dh!=null){
					dh.close();
				}
			}
			
		return (data!=null && data.size()>0)?data.firstElement():null;
	}

	/**
	 * Exact, case-sensitive match on the name column, with quotes in the name doubled first.
	 */
	public static Person selectByName(String table_name, String name) {
		String escaped=escapeQuotes(name);
		String selection=COLUMN_NAME+"='"+escaped+"' OR "+COLUMN_NAME
		+"='"+escaped+"' OR "+COLUMN_NAME+"='"+escaped+"'";
		
		return makeSelection(table_name, selection);
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal.
	private static String escapeQuotes(String value) {
		// Null passes through unchanged, and a value without quotes comes back equal to the input.
		return value==null ? null : value.replace("'", "''");
	}
}
