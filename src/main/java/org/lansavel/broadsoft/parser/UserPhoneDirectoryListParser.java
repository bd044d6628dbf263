/*
 * Turns a table sent as colHeading text followed by row and col elements into a list of directory
 * entries. The headings come first and fix which column position holds each known field. Each row
 * then clears an eleven-slot array: col text fills the slot at the current column counter, and
 * each col end moves the counter on. At the end of a row, the slots picked by the heading
 * positions go through BSUtils.initAndTrim into a new Element, which is added to the shared list
 * and announced to the listener with the row tag. mCtr is used both to count headings and to count
 * columns, so headings must be read before any row, or their positions start from a leftover
 * count.
 */
package org.lansavel.broadsoft.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lansavel.broadsoft.BSUtils;
import org.lansavel.util.MmxLog;

public class UserPhoneDirectoryListParser extends CommandParser {
  private static final boolean LOCAL_LOGD = true;
  
	/**
	 * Every parsed row is added here and never removed, so the list grows across all rows this
	 * parser sees; getElements hands out this same list.
	 */
	private final List<Element> mElements = new ArrayList<Element>();
  final static String ROW = "row";
  /**
   * Element for the row being parsed. It is replaced at each row start and still holds the last
   * row after its end, which is what getCurElement gives a listener called from endTag.
   */
  private Element mCurElement;
  /**
   * Column position: it counts headings while headings are read, then counts col ends within a row
   * after startTag resets it to 0.
   */
  private int mCtr;
  private final static String COL = "col";
  private final static String COL_HEADING = "colHeading";
  private final static String NUMBER = "Number";
  private  final static String NAME = "Name";
  private final static String EXTENSION = "Extension";
  private final static String MOBILE = "Mobile";
  private final static String EMAIL_ADDRESS = "Email Address";
  private final static String DEPARTMENT = "Department";
  private final static String FIRST_NAME = "First Name";
  private final static String LAST_NAME = "Last Name";
  private final static String USER_ID = "User Id";
  private final static String TITLE  = "Title";
  /**
   * Heading positions of the known fields; each stays -1 until its heading is seen, and valueAt
   * turns -1 into null.
   */
  private int mNumber = -1;
  private int mName = -1;
  private int mExtension = -1;
  private int mMobile = -1;
  private int mEmailAddress = -1;
  private int mDepartment = -1;
  private int mFirstName = -1;
  private int mLastName = -1;
  private int mTitle = -1;
  private int mUserId = -1;
  /**
   * Cell texts of the current row by column position. Only positions 0 to 10 are kept, so a field
   * whose heading sits at position 11 or later always reads null.
   */
  private final String[] mFastReferenceArray = new String[11];
  
	@Override
	public boolean startTag(String name) {
		boolean toReturn = false;
		if(ROW.equals(name)) {
		  mCtr = 0;
		  // Clearing the slots keeps a cell from the previous row from showing up in a row that
		  // has no text for that column.
		  Arrays.fill(mFastReferenceArray, null);
			toReturn = true;
			mCurElement = new Element();
		}
		return toReturn;
	}

	@Override
	public boolean endTag(String name) {
		boolean toReturn = false;
		if(ROW.equals(name)) {
      
      // Each field is read from the slot its heading chose and then passed through
      // BSUtils.initAndTrim; a field whose heading never appeared reads null before that call.
      mCurElement.mDepartment = valueAt(mDepartment);
      mCurElement.mDepartment = BSUtils.initAndTrim(mCurElement.mDepartment);
      
      mCurElement.mEmailAddress = valueAt(mEmailAddress);
      mCurElement.mEmailAddress = BSUtils.initAndTrim(mCurElement.mEmailAddress);
      
      mCurElement.mExtension = valueAt(mExtension);
      mCurElement.mExtension = BSUtils.initAndTrim(mCurElement.mExtension);
      
      mCurElement.mFirstName = valueAt(mFirstName);
      mCurElement.mFirstName = BSUtils.initAndTrim(mCurElement.mFirstName);
      
      mCurElement.mLastName = valueAt(mLastName);
      mCurElement.mLastName = BSUtils.initAndTrim(mCurElement.mLastName);
      
      mCurElement.mMobile = valueAt(mMobile);
      mCurElement.mMobile = BSUtils.initAndTrim(mCurElement.mMobile);
      
      mCurElement.mName = valueAt(mName);
      mCurElement.mName = BSUtils.initAndTrim(mCurElement.mName);
      
      mCurElement.mNumber = valueAt(mNumber);
      mCurElement.mNumber = BSUtils.initAndTrim(mCurElement.mNumber);
      
      mCurElement.mTitle = valueAt(mTitle);
      mCurElement.mTitle = BSUtils.initAndTrim(mCurElement.mTitle);
      
      mCurElement.mUserId = valueAt(mUserId);
      mCurElement.mUserId = BSUtils.initAndTrim(mCurElement.mUserId);
      
      // The element is added before the listener is called, so the listener sees it both in
      // getElements and as getCurElement.
      mElements.add(mCurElement);

	    try {
        mListener.onCommand(ROW, this);
      } catch(InterruptedException e) {
        MmxLog.w(e, "UserPhoneDirectoryListParser: endTag");
        // endTag declares no checked exception, so an interrupt while notifying is rethrown
        // unchecked.
        throw new RuntimeException(e);
      }
			toReturn = true;
		} else if(COL.equals(name)) {
		  // this value should be already in the mFastReferenceArray
		  mCtr++;
		  toReturn = true;
		  
		}
		return toReturn;
	}

	@Override
	public boolean text(String name, String text) {
		boolean toReturn = false;
		if(COL_HEADING.equals(name)) {
		  // Every heading advances the counter, and the ten known ones take its position. For
		  // example, headings Name, Photo then Number give mName=0 and mNumber=2; a missing
		  // heading keeps -1, which reads as no value.
		  if(NAME.equals(text)) {
        mName = mCtr++;
      } else if(NUMBER.equals(text)) {
        mNumber = mCtr++;
      } else if(EXTENSION.equals(text)) {
        mExtension = mCtr++;
      } else if(MOBILE.equals(text)) {
        mMobile = mCtr++;
      } else if(EMAIL_ADDRESS.equals(text)) {
        mEmailAddress = mCtr++;
      } else if(DEPARTMENT.equals(text)) {
        mDepartment = mCtr++;
      } else if(FIRST_NAME.equals(text)) {
        mFirstName = mCtr++;
      } else if(LAST_NAME.equals(text)) {
        mLastName = mCtr++;
      } else if(USER_ID.equals(text)) {
        mUserId = mCtr++;
      } else if(TITLE.equals(text)) {
        mTitle = mCtr++;
      } else {
        mCtr++;
      }
      
      toReturn = true;
		  // the column headings increase mCtr while encountered, if the same sequence exist in col then the
      // column reference can be used without searching for an exact match
		} else if(COL.equals(name)) {
		  // The counter moves on at each col end even if no text arrived for a cell, so a blank
		  // cell leaves its slot null and the later cells keep their positions; for example, cells
		  // a, blank, c fill slots 0, 1 (null) and 2.
		  if(mCtr >= 0 && mCtr < mFastReferenceArray.length) {
		    mFastReferenceArray[mCtr] = text;
		  }
		  toReturn = true;
		}
		return toReturn;
	}
  
	/**
	 * -1 for a missing heading and any position past the last slot both give null.
	 */
	private String valueAt(int index) {
	  if(index < 0 || index >= mFastReferenceArray.length) {
	    return null;
	  }
	  return mFastReferenceArray[index];
	}

	/**
	 * Returns the live, growing list rather than a copy.
	 */
	public List<Element> getElements() {
	  return mElements;
	}
	
	public Element getCurElement() {
	  return mCurElement;
	}
	
	/**
	 * Holds one row; the enclosing parser writes its private fields directly in endTag, and each
	 * getter returns whatever initAndTrim produced for that column.
	 */
	public static class Element {
    private String mName;
    private String mNumber;
    private String mExtension;
    private String mMobile;
    private String mEmailAddress;
    private String mDepartment;
    private String mFirstName;
    private String mLastName;
    private String mUserId;
    private String mTitle;
    
    public String getName() {
      return mName;
    }
    
    public String getNumber() {
      return mNumber;
    }
    
    public String getExtension() {
      return mExtension;
    }
    
    public String getMobile() {
      return mMobile;
    }
    
    public String getEmailAddress() {
      return mEmailAddress;
    }
    
    public String getDepartment() {
      return mDepartment;
    }
    
    public String getFirstName() {
      return mFirstName;
    }
    
    public String getLastName() {
      return mLastName;
    }
    
    public String getUserId() {
      return mUserId;
    }
    
    public String getTitle() {
      return mTitle;
    }
    
    @Override
    public String toString() {
      return "Element [mName=" + mName + ", mNumber=" + mNumber + ", mExtension=" + mExtension + ", mMobile=" + mMobile
          + ", mEmailAddress=" + mEmailAddress + ", mDepartment=" + mDepartment + ", mFirstName=" + mFirstName + ", mLastName="
          + mLastName + ", mUserId=" + mUserId + ", mTitle=" + mTitle + "]";
    }
  }


}
