package com.jalvono.eci;

import com.jalvono.share.trace.Trace;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/** DtvMaskDateFormat implements formating and parsing for several different
 *  date string formats.
 * 
 */
public class DtvMaskDateFormat {
   /**
    * These values index theFormats, and getDateFormatDirect accepts exactly 0 to 3.
    */
   public static final int SHORT  = 0; //eg 06/30/98
   public static final int MEDIUM = 1; //eg 06/30/1998
   public static final int LONG   = 2; //date and time
   public static final int TIME   = 3; //time only

   private DateFormat theFormats[];
   private Locale     theLocale;
   //--------------------------------------------------------------------------
   /** String toString() cache.
    */
   private String toStringInfo;

   public DtvMaskDateFormat( String maskFormat, Locale locale) {
      enter( null, "format=" + maskFormat + ", locale=" + locale);
      theLocale     = locale;
      theFormats = new DateFormat[4];
      //maskFormat| D M Y for day month year
      //eg D.M.Y or M/D/Y

      StringBuffer sLongFormatBuf   = new StringBuffer( 100);
      StringBuffer sMediumFormatBuf = new StringBuffer( 100);
      StringBuffer sShortFormatBuf  = new StringBuffer( 100);
      StringBuffer sTimeFormatBuf   = new StringBuffer( 100);
      boolean bYearSeen  = false;
      boolean bHoursSeen = false;

      // Each of D, M, A, Y, H and S comes back as its own one-letter token. Any run of other
      // characters comes back as one separator token, and lowercase letters count as separators.
      StringTokenizer st = new StringTokenizer( maskFormat, "DMAYHS", true);

      while( st.hasMoreTokens()) {
         String token = st.nextToken();
         switch (token.charAt(0)) {
         case 'A':
            //append abbreviated month name
            sLongFormatBuf.append( "MMM");
            sMediumFormatBuf.append( "MMM");
            sShortFormatBuf.append( "MMM");
            continue;

         case 'D':
            //append day
            sLongFormatBuf.append( "dd");
            sMediumFormatBuf.append( "dd");
            sShortFormatBuf.append( "dd");
            continue;

         case 'H':
            //append hours - for time format
            sLongFormatBuf.append( "HH");
            sTimeFormatBuf.append( "HH");
            bHoursSeen = true;
            continue;

         // M before the first Y is the month; after it, M means minutes. "D.M.Y H:M:S" gives short
         // "dd.MM.yy", medium "dd.MM.yyyy", long "dd.MM.yyyy HH:mm:ss" and time "HH:mm:ss". A mask
         // with the month after the year, like "Y-M-D", therefore gets minutes there.
         case 'M':
            //append month number_or_mm (depending whether this is prior or after 'y')
            if( bYearSeen) {
               sLongFormatBuf.append( "mm"); //minutes if year was seen
               sTimeFormatBuf.append( "mm"); //mm for minutes
            } else {
               sLongFormatBuf.append( "MM");
               sMediumFormatBuf.append( "MM");
               sShortFormatBuf.append( "MM");
            }
            continue;

         case 'S':
            //append seconds
            sLongFormatBuf.append( "ss");
            sTimeFormatBuf.append( "ss");
            continue;

         case 'Y':
            //append year
            sLongFormatBuf.append(   "yyyy");
            sMediumFormatBuf.append( "yyyy");
            sShortFormatBuf.append(  "yy");
            bYearSeen = true;
            continue;

         // Separators go into short and medium only before the year, and into time only once hours
         // were seen. Long takes them all.
         default: //for all other chars (separators)
            sLongFormatBuf.append( token);
            if( !bYearSeen) {
               sMediumFormatBuf.append( token);
               sShortFormatBuf.append( token);
            }
            else {
               if( bHoursSeen)
                  sTimeFormatBuf.append( token);
            }
            continue;
         }
      }

      String saFormats[] = new String[4];

      saFormats[SHORT]   = sShortFormatBuf.toString();
      saFormats[MEDIUM]  = sMediumFormatBuf.toString();
      saFormats[LONG]    = sLongFormatBuf.toString();
      saFormats[TIME]    = sTimeFormatBuf.toString();

      //If any errors with date arise then
      //  we fall back to the default format.
      //  No exceptions are raised in case of errors!
      for ( int i=SHORT; i<=TIME; i++) {

         DateFormat f = null;

         try {
            trcMsg( "Creating date format for string "
                        + saFormats[i] + "\n");
            // An invalid pattern, e.g. one with unquoted letters taken from separators, falls back
            // to DateFormat.getInstance, which uses the default locale instead of the given one.
            f = new SimpleDateFormat( saFormats[i], locale);
            trcMsg( "Using date format " + f + ": " + f.format(new Date()) + "\n");
         } catch ( Throwable t) {
            errMsg( "Unable to create date format: " + t + "\n");
            f = DateFormat.getInstance();
         }
      // Non-lenient parsing rejects out-of-range fields such as 31.02 instead of rolling them into
      // the next month.
      f.setLenient( false);

         theFormats[i] = f;
      }
      leave( null, "");
   }
   //--------------------------------------------------------------------------
   /** return the locale used within this object.
    */
   public Locale getLocale() {
      return theLocale;
   }
   //--------------------------------------------------------------------------
   /** format this date to string using mask format and LONG.
    */
   public String format( Date date) 
   {
      return format( date, LONG);
   }
   //--------------------------------------------------------------------------
   /** get a pattern string like MM/dd/yyyy for the specified date type.
    *
    *  @return "MM/dd/yyyy HH:mm:ss" for example
    */
   public String getPattern( int type) throws IllegalArgumentException {
      DateFormat fmt = null;
      switch ( type) {
      case SHORT:
        fmt = theFormats[SHORT];
        break;
      case MEDIUM:
        fmt = theFormats[MEDIUM];
        break;
      case LONG:
        fmt = theFormats[LONG];
        break;
      case TIME:
        fmt = theFormats[TIME];
        break;
      default:
         throw new IllegalArgumentException( "Unknown format type " + type);
      }
      String result = null;
      // The fallback from DateFormat.getInstance might not be a SimpleDateFormat, and then its
      // toString is returned in place of a pattern.
      if ( fmt instanceof SimpleDateFormat) {
         result = ((SimpleDateFormat)fmt).toPattern();
      } else {
         result = fmt.toString();
      }
      return result;
   }
   //--------------------------------------------------------------------------
   /** format this date to string using mask format and the given type.
    */
   public synchronized String format( Date date, int iType) 
      throws IllegalArgumentException
   {
      // Format and parse are synchronized because the shared DateFormat objects keep state while
      // working. getDateFormat hands out clones for use outside this lock.
      return getDateFormatDirect(iType).format(date);
   }   
   
   //--------------------------------------------------------------------------
   /** parse date string for date.
    *
    *  @param  sDate date string to be formated using the mask format
    *  @return a Date or null
    */
   public synchronized Date parseDate( String sDate) {
      Date date = null;
      if ( sDate != null) {
         sDate  = sDate.trim();
         // The format is picked by trimmed length: "30.06.98" (8) uses SHORT, "30.06.1998" (10)
         // uses MEDIUM and "30.06.1998 12:00:00" (19) uses LONG. TIME is never chosen here.
         DateFormat f = theFormats[ getTypeForWidth( sDate.length())];
         // The constructor fills every type, so f is never null here.
         if ( f != null) {
            // A string the chosen format cannot parse is logged as a warning and yields null, as
            // does null input.
            try {
               date = f.parse( sDate);
               if ( Trace.isDebugged(this)) {
                  dbgMsg( "Converted mask date " + sDate + " to " + f.format(date) + "\n");
               }
            } catch ( ParseException e) {
               warnMsg( "Cannot convert from mask date format '" +
                         f + "': " + sDate + ": " + e + "\n");
            }
         }
      }
      return date;
   }
   //--------------------------------------------------------------------------
   /** Returns the best matching format type based on the given width.
    */
   public static int getTypeForWidth( int width) {
      int         iType   = LONG;
      if (width < 10) {         
         iType = SHORT;
      } else if (width < 19) {
         iType = MEDIUM;
      }
      return iType;
   }
   //--------------------------------------------------------------------------
   /** Returns a DateFormat instance for the given type.
    *
    *  This method clones the format object it has internally for thread safety
    *  reasons.
    *  @throws IllegalArgumentException if type is invalid
    */
   public DateFormat getDateFormat(int iType) throws IllegalArgumentException 
   {
      return  (DateFormat)getDateFormatDirect(iType).clone();
   }
   //--------------------------------------------------------------------------
   /** Returns a DateFormat instance for the given type.
    *
    *  For internal use, don't clone.
    *  @throws IllegalArgumentException if type is invalid
    */
   protected DateFormat getDateFormatDirect(int iType) throws IllegalArgumentException
   {
      //check the type range
      if ((iType >= 0) && (iType < theFormats.length))
      {
         return theFormats[iType];
      }
      else 
      { 
         throw new IllegalArgumentException( "Unknown date type " + iType);
      }
   }
   //--------------------------------------------------------------------------
   /** String representation of this object using all four formats.
    */
   public String toString() {
      synchronized (this) {
         // The formats never change after construction, so the cached string stays valid.
         if (null == toStringInfo) {
            StringBuffer buf = new StringBuffer(200); 
            buf.append("MaskDateFormat[short=[");
            buf.append( getPattern(SHORT));
            buf.append( "], medium=[");
            buf.append( getPattern(MEDIUM));
            buf.append( "], long=[");
            buf.append( getPattern(LONG));
            buf.append( "], time=[");
            buf.append( getPattern(TIME));
            buf.append( "]]");

            toStringInfo = buf.toString();
         }
      }
      return toStringInfo;
   }
   //--------------------------------------------------------------------------
   public String getRCSId() {
      return getClassRCSId();
   }
   //--------------------------------------------------------------------------
   public static String getClassRCSId() {
      return "$Id: DtvMaskDateFormat.java,v 34.5 2007/08/30 08:34:00 beerm001 Exp $";
   }
   //--------------------------------------------------------------------------
   /** static main just for testing.
    */
   public static final void main( String args[]) {
      // The first argument is a mask or GER, ENG or FRA. Each further argument is parsed and
      // printed in all four types.
      if ( args.length < 2) {
         System.err.println( "Usage: MaskDateFormat {mask-format|GER|ENG|FRA} {date}+\n");
         System.exit( 1);
      }

      Locale locale        = Locale.getDefault();
      String sMaskFormat   = null;

      String s = args[0];
      if ( s.equals( "GER")) {
         sMaskFormat = "D.M.Y H:M:S";
         locale      = Locale.GERMAN;
      } else if ( s.equals( "FRA")) {
         locale      = Locale.FRENCH;
         sMaskFormat = "D.M.Y H:M:S";
      } else if ( s.equals( "ENG")) {
         locale      = Locale.ENGLISH;
         sMaskFormat = "M/D/Y H:M:S";
      } else {
         sMaskFormat = s;
      }

      System.out.println( "Using mask date format " + sMaskFormat +
                            " and locale " + locale);

      DtvMaskDateFormat format = null;
      try {
         format = new DtvMaskDateFormat( sMaskFormat, locale);
         for ( int i=1; i<args.length; i++) {
            String sDate = args[i];
            System.out.println( "\nArgument " + sDate + ": ");
            Date date = format.parseDate( sDate);
            if ( date != null) {
               System.out.println( "   Parsed: " + date);
               System.out.println( "   SHORT:  " + format.format( date, SHORT));
               System.out.println( "   MEDIUM: " + format.format( date, MEDIUM));
               System.out.println( "   LONG:   " + format.format( date, LONG));
               System.out.println( "   TIME:   " + format.format( date, TIME));
            }
         }
      } catch ( Throwable t) {
         System.err.println( "Could not create MaskDateFormat: " + t.getMessage());
         t.printStackTrace();
      }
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
