package com.jalvono.eci;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringIteratorImpl;
import com.jalvono.share.util.StringList;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

/** Provides language informations, e.g. available languages or
 *  locales.
 *
 *  Most of the methods are not synchronized. So the caller must be sure
 *  that not more than one thread is in a method call.
 *
 */
public class DtvLanguageManager {

   /**
    * Two descriptions are equal when their shortcuts are equal. Name and encoding are ignored,
    * matching hashCode.
    */
   public static class LanguageDesc {

      private String theShortcut;
      private String theName;
      private String theEncoding;

      /**
       * Create a new language description.
       */
      LanguageDesc(String aShortcut, String aName, String anEncoding) {
         if (aShortcut == null) {
            throw new IllegalArgumentException("Language shortcut may not be null");
         }
         theShortcut = aShortcut;
         // A null or empty name is replaced by the shortcut, so getName never returns null and the
         // name map never gets a null key, which Hashtable would reject.
         theName = (aName == null || aName.length() <= 0) ? aShortcut : aName;
         setEncoding(anEncoding);
      }

      /**
       * Get the language shortcut like ENG or FRA.
       */
      public String getShortcut() {
         return theShortcut;
      }

      /**
       * Get the language name.
       */
      public String getName() {
         return theName;
      }

      /**
       * Returns whether this language has an auxiliary encoding.
       */
      public boolean isEncoded() {
         return (theEncoding != null);
      }

      /**
       * Returns this language's auxiliary encoding.
       */
      public String getEncoding() {
         return theEncoding;
      }

      /**
       * Null, empty and whitespace-only encodings are all stored as null, so isEncoded is false
       * for them. Other values are stored trimmed.
       */
      void setEncoding(String enc) {
         if (enc != null) {
            enc = enc.trim();
            if (enc.length() == 0) {
               enc = null;
            }
         }
         theEncoding = enc;
      }

      @Override
      public boolean equals(Object o) {
         return (o instanceof LanguageDesc) && ((LanguageDesc) o).getShortcut().equals(theShortcut);
      }

      @Override
      public int hashCode() {
         return theShortcut.hashCode();
      }
   }

   /**
    * Keyed by shortcut. The map below holds the same descriptions keyed by name.
    */
   private Hashtable<String, LanguageDesc> theLngMap = new Hashtable<String, LanguageDesc>();
   private Hashtable<String, LanguageDesc> theLngNameMap = new Hashtable<String, LanguageDesc>();

   private String                theBackupLanguage;
   private String                theUserLanguage;
   private String                theSystemLanguage;
   private DtvMaskDateFormat theMaskDateFormat;
   private Locale                theUserLocale;
   private Locale                theSystemLocale;
   private EciConnection theConnection;

   private static final String A_CTY_EDB_ISO_LOCALE = "T_CTY_DAT.EDB_ISO_LOCALE";
   private static final String A_CTY_EDB_DTV_LNG   = "T_CTY_DAT.EDB_DTV_LNG";
   private static final String C_EDB_COUNTRY       = "EDB-COUNTRY";
   //--------------------------------------------------------------------------
   /** create a new DtvLanguageManager using the given connection
    */
   public DtvLanguageManager(EciCon con) {
      this((EciConnection)con);
   }
   //--------------------------------------------------------------------------
   /** create a new DtvLanguageManager using the given connection
    */
   public DtvLanguageManager(EciConnection con) {
      enter(null, "");
      setConnection(con);
      leave(null, "");
   }
   //--------------------------------------------------------------------------
   /** initializes this object.
    *
    *  If the fallback language is not set, when this method is called, the
    *  default is English, so the fallback language is always set.
    *
    */
   public void init() {
      enter("init", "");

      //get all available languages first
      try {
         EciPar par = getConnection().call("eci_dbi_get_lng_lis");

         int num = par.getInt(1);
         for (int i=0; i<num; i++) {
            String shortcut = par.get(2+i); //LNG
            String name     = par.get(); //LNG_NAM
            String enc = par.get(); //BLD_ENCODE

            LanguageDesc desc = new LanguageDesc( shortcut, name, enc);

            theLngMap.put( desc.getShortcut(), desc);
            // Both maps use put, so a repeated shortcut or name replaces the earlier entry. Two
            // shortcuts with the same name leave only the last one in the name map.
            theLngNameMap.put( desc.getName(), desc);
         }
      }
      catch (CallException e) {
         // On failure init still goes on with the language maps left as they were, so languages()
         // may be empty while the languages below are still set.
         errMsg("Unable to read language names");
      }

      theBackupLanguage = getConnection().getLanguage();
      theUserLanguage   = getConnection().getUserLanguage();
      theSystemLanguage = getConnection().getSystemLanguage();

      reinit();

      leave("init", "");
   }
   //--------------------------------------------------------------------------
   /** reinitializes the date formats and locale caches.
    *  This method can be called to clear the internal caches and recalculate
    *  the locales and date formats dependening on the user- and system-
    *  language. It is guaranteed, that these languages are set correctly, if
    *  they are initialized.
    */
   public synchronized void reinit() {
      enter("reinit", "");
      EciConnection con = getConnection();
      // Both connection caches are cleared on every reinit, which includes every setUserLanguage
      // call.
      con.clearMessageCache();
      con.clearDefaultsCache();
      // Fallback chain: backup defaults to "ENG", user falls back to backup, and system falls back
      // to user. The system language is cut to three characters, e.g. "GERMAN" becomes "GER". The
      // user language is not cut.
      if ( theBackupLanguage == null) {
         theBackupLanguage = "ENG";
      }
      if ( theUserLanguage == null) {
         theUserLanguage = theBackupLanguage;
      }
      if ( theSystemLanguage == null) {
         theSystemLanguage = theUserLanguage;
      } else if ( theSystemLanguage.length() > 3) {
         theSystemLanguage = theSystemLanguage.substring( 0, 3);
      }
      theUserLocale = getLocaleForLanguage( theUserLanguage);
      // getLocaleForLanguage yields null when the ISO locale cannot be built, and English is used
      // then.
      if ( theUserLocale == null) {
         warnMsg( "Unable to determine user locale, using English");
         theUserLocale = Locale.ENGLISH;
      }
      theSystemLocale = getLocaleForLanguage( theSystemLanguage);
      if ( theSystemLocale== null) {
         warnMsg( "Unable to determine system locale, using English");
         theSystemLocale = Locale.ENGLISH;
      }

      // The date format comes from the connection, not from the user language. The user locale is
      // passed along with it.
      String dateFormat = con.getDateFormat();
      if ( dateFormat == null) {
         dateFormat = "MM/dd/yyyy HH:mm:ss";
         trcMsg( "Unable to get date format for language " + theUserLanguage +
                   ", using " + dateFormat);
      }
      theMaskDateFormat = createDateFormat( dateFormat, theUserLocale);
      leave( "reinit", "locale=" + theUserLocale + ", dateformat=" + theMaskDateFormat);
   }
   //--------------------------------------------------------------------------
   protected DtvMaskDateFormat createDateFormat( String format, Locale locale)
   {
      return new DtvMaskDateFormat( format, locale);
   }
   //---------------------------------------------------------------------------
   protected Locale getLocaleForLanguage( String language) {
      enter( "getLocaleForLanguage", "language=" + language);
      Locale result = null;
      try {
         String names[] = new String[] { A_CTY_EDB_DTV_LNG};
         String values[]= new String[] { language};
         String retNames[] = new String[] { A_CTY_EDB_ISO_LOCALE};
         StringList   fieldValues = getConnection().readEntityData( C_EDB_COUNTRY,
                                                                names, values, retNames);
         String isoLocale = fieldValues.getString( 0);
         //now create the locale
         trcMsg( "ISO locale is " + isoLocale);
         try {
            result = new Locale( isoLocale);
         } catch ( Throwable t) {
            errMsg( "Unable to create Locale for ISO locale " + isoLocale + ": " + t);
            Trace.printStackTrace(this, t);
         }
      } catch ( CallException e) {
         // Only a failed call reaches these defaults. A locale that cannot be created leaves the
         // result null instead.
         if ( language.equals( "GER")) {
            result = Locale.GERMAN;
         } else if ( language.equals( "FRA")) {
            result = Locale.FRENCH;
         } else {
            result = Locale.ENGLISH;
         }
      }
      leave( "getLocaleForLanguage", "locale=" + result);
      return result;
   }
   //---------------------------------------------------------------------------
   /** return the language used as a fall back within this object.
    *
    *  @return may be null, if called before initialized
    */
   public String getBackupLanguage() {
      return theBackupLanguage;
   }
   //--------------------------------------------------------------------------
   /** set the user language.
    *
    *  This method also triggers a call to reinit, so all locales and date
    *  formats depending on the user language are updated automatically.
    */
   public void setUserLanguage( String lng) {
      enter( "setUserLanguage", "lng=" + lng);
      // A null language is replaced by the backup language in reinit.
      theUserLanguage = lng;
      reinit();
      leave( "setUserLanguage", "");
   }
   //---------------------------------------------------------------------------
   /** return the user language if it is set, may be null.
    */
   public String getUserLanguage() {
      return theUserLanguage;
   }
   //---------------------------------------------------------------------------
   /** set the system language.
    *
    *  This method does not trigger a reinit.
    */
   public void setSystemLanguage( String lng) {
      enter( "setSystemLanguage", "lng=" + lng);
      // The new value reaches the system locale, and the three-character cut is applied, only at
      // the next reinit.
      theSystemLanguage = lng;
      leave( "setSystemLanguage", "");
   }
   //---------------------------------------------------------------------------
   /** return the system language if it is set, may be null.
    */
   public String getSystemLanguage() {
      return theSystemLanguage;
   }
   //---------------------------------------------------------------------------
   /** return the user locale if it is set, may be null.
    */
   public Locale getUserLocale() {
      return theUserLocale;
   }
   //---------------------------------------------------------------------------
   /** return the system locale if it is set, may be null.
    */
   public Locale getSystemLocale() {
      return theSystemLocale;
   }
   //---------------------------------------------------------------------------
   /** returns the format manager for the user locale.
    */
   public DtvMaskDateFormat getDtvMaskDateFormat() {
      return theMaskDateFormat;
   }
   //---------------------------------------------------------------------------
   /** get an enumeration of all installed languages
    */
   public Enumeration<String> languages() {
      return theLngMap.keys();
   }
   //---------------------------------------------------------------------------
   /** get an iterator of all installed language shortcuts
    */
   public StringIterator languageShortcuts() {
      return new StringIteratorImpl( theLngMap.keySet().iterator());
   }
   //---------------------------------------------------------------------------
   /** lookup for language name. If the language name is not available it is
    *  probably not installed.
    *
    *  @param  lngShortcut string shortcut like "GER" or "FRA"
    *  @return the localized name of this language or null
    */
   public String getLanguageName( String lngShortcut) {
      String name = null;
      // Hashtable rejects null keys, so a null shortcut throws NullPointerException here.
      LanguageDesc desc = theLngMap.get(lngShortcut);
      if (desc != null) {
         name = desc.getName();
      }
      return name;
   }
   //---------------------------------------------------------------------------
   /** lookup for language shortcut. If the language shortcut is not available it is
    *  probably not installed.
    *
    *  @param  lngName the complete name of the language
    *  @return the language shortcut string
    */
   public String getLanguageShortcut(String lngName) {
      String result = null;
      // The name map only checks presence. The shortcut is then found by scanning all
      // descriptions, and with duplicate names the first match in hash order wins.
      if (theLngNameMap.containsKey(lngName)) {
         for (Iterator<String> htkeys = theLngMap.keySet().iterator(); htkeys.hasNext(); ) {
            String key = htkeys.next();
            if (theLngMap.get(key).getName().equals(lngName)) {
               result = key;
               break;
            }
         }
      }
      return result;
   }
   //---------------------------------------------------------------------------
   /** lookup for language description
    */
   public LanguageDesc getLanguageDesc(String lngShortcut) {
      return theLngMap.get(lngShortcut);
   }
   //---------------------------------------------------------------------------
   private void setConnection( EciConnection connection) {
      theConnection = connection;
   }
   //---------------------------------------------------------------------------
   private EciConnection getConnection() {
      return theConnection;
   }
   //---------------------------------------------------------------------------
   public String getRCSId() {
      return getClassRCSId();
   }
   //---------------------------------------------------------------------------
   public static String getClassRCSId() {
      return "$Id: DtvLanguageManager.java,v 34.4 2007/08/03 14:24:30 brg Exp $";
   }
   //---------------------------------------------------------------------------
   /** log a fatal error to various traces */
   protected void fatalMsg( String msg) {
      Trace.fatalMsg(this, msg);
   }
   //---------------------------------------------------------------------------
   /** log an error to various traces */
   protected void errMsg( String msg) {
      Trace.errMsg(this, msg);
   }
   //---------------------------------------------------------------------------
   /** log a warning message to various traces */
   protected void warnMsg( String msg) {
      Trace.warnMsg(this, msg);
   }
   //---------------------------------------------------------------------------
   /** log an information message to various traces */
   protected void infoMsg( String msg) {
      Trace.infoMsg(this, msg);
   }
   //---------------------------------------------------------------------------
   /** log a trace message to various traces */
   protected void trcMsg( String msg) {
      Trace.trcMsg(this, msg);
   }
   //---------------------------------------------------------------------------
   /** log a debug message to various traces */
   protected void dbgMsg( String msg) {
      Trace.dbgMsg(this, msg);
   }
   //---------------------------------------------------------------------------
   /** log the ENTER of a method with arguments to various traces */
   protected void enter( String method, String params) {
      Trace.enter(this, method, params);
   }
   //---------------------------------------------------------------------------
   /** log the LEAVE of a method */
   protected void leave( String method, String msg) {
      Trace.leave(this, method, msg);
   }
   //---------------------------------------------------------------------------
   /** log the LEAVE of a method */
   protected void leave( String method, Exception e) {
      Trace.leave(this, method, e);
   }
   //---------------------------------------------------------------------------
   /** check, whether trace is switched on */
   protected boolean isTraced() {
      return Trace.isTraced(this);
   }
   //---------------------------------------------------------------------------
   /** check, whether debugging is switched on */
   protected boolean isDebugged() {
      return Trace.isDebugged(this);
   }
   //---------------------------------------------------------------------------
}
