package com.jalvono.eci;

import com.jalvono.share.enums.Enumerator;
import com.jalvono.share.enums.StringEnum;
import com.jalvono.share.io.UnsynchedByteArrayOutputStream;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Vector;

/**
 *  EciParBuffer handles the access to parameter buffers on a low level (array like)
 *  for Eci methods.  Each parameter is a list of strings; strings are appended
 *  to the last parameter until it is ended by end() or a new one is started
 *  by addNew().
 *  <p>
 *  High level representation of Eci parameter arrays like
 *  <tt>[{"1306","Line_Number"},{11.0}]</tt> is <tt>[["1306","Line_Number"],[11.0]]</tt>.
 *  </p>
 */
public class EciParBuffer {

   /** The list of parameters, each one a list of strings */
   private ArrayList<StringList> data;

   /** Text encoding of read buffer */
   private String theEncoding;

   /** DEFAULT_ROWS: initial number of params */
   private static final int DEFAULT_ROWS = 10;
   /** DEFAULT_COLUMNS: initial number of entries of a param */
   private static final int DEFAULT_COLUMNS = 32;

   /**
    * EciParBuffer without text encoding
    */
   public EciParBuffer() {
      // No encoding is set, so this buffer cannot be built from bytes or streams; those paths need
      // a charset name.
      this(null);
   }

   /**
    * Default EciParBuffer.
    *
    * @param enc          The text encoding (can be null)
    */
   protected EciParBuffer(String enc) {
      setEncoding(enc);
      data = new ArrayList<StringList>(DEFAULT_ROWS);
      // The buffer always starts with one empty parameter, so lastElement() never meets an empty
      // list and the first add() goes to parameter 0 without an addNew().
      newList();
   }


   /**
    *  Converts a byte array into a parlist.
    *  <p>
    *
    *  @param content     The byte buffer
    *  @param enc         The text encoding
    *
    *  @see EciEncode#eci_uudecToString(String, String)
    */
   EciParBuffer(byte[] content, String enc)
      throws UnsupportedEncodingException {

      this(content, content.length, enc);
   }

   /**
    *  Converts the first bytes of a byte array into a parlist.
    *  <p>
    *
    *  @param content     The byte buffer
    *  @param aLength     The number of bytes to convert
    *  @param enc         The text encoding
    *
    *  @see EciEncode#eci_uudecToString(String, String)
    */
   EciParBuffer(byte[] content, int aLength, String enc)
      throws UnsupportedEncodingException {

      this(enc);
      enter(null, aLength+" bytes, enc="+enc);
      try {
         // ByteArrayInputStream reads at most content.length bytes, so an aLength larger than the
         // array is clamped rather than overrunning it.
         convertStream(new ByteArrayInputStream(content, 0, aLength),
                       enc);
      }
      catch (UnsupportedEncodingException e) {
         // UnsupportedEncodingException is an IOException, so it has to be caught and rethrown
         // before the IOException clause would swallow it.
         throw e;
      }
      catch (IOException e) {
         // ignore
      }
      leave(null, "");
   }

   /**
    * Create EciParBuffer from InputStream only.
    *
    * @param stream      The InputStream
    * @param enc         The text encoding
    */
   EciParBuffer(InputStream stream, String enc)
      throws IOException, UnsupportedEncodingException
   {
      this(enc);
      enter(null, "from nativeStream, enc="+enc);
      convertStream(stream, enc);
      leave(null, "");
   }

   /**
    *  Converts a char array into a parlist.
    *  <p>
    *
    *  @param caBuf
    *  @param iSize
    *  @param enc
    *
    *  @see EciEncode#eci_uudecToString(String, String)
    */
   EciParBuffer(char[] caBuf, int iSize, String enc)
      throws UnsupportedEncodingException {

      this(enc);
      enter(null, "char[],size="+iSize);
      // Elements end at '\0' and parameters at '\n'. Chars after the last terminator are dropped,
      // as is text between a NUL and a following newline. Example: "ab\0\0\ncd\0" gives
      // [["ab",""],["cd"]].
      if (iSize > 0) {
         int iOffset=0;
         String s = null;
         for (int i=0; i<iSize; i++) {
            switch (caBuf[i]) {
            case '\n' :
               end();
               iOffset = i+1;
               break;
            case '\0' :
               // Two NULs in a row give an empty element, since i equals iOffset.
               s = new String(caBuf, iOffset, (i-iOffset));
               if (EciEncode.isEncodedText(s)) {
                  trcMsg("Decoding '"+s+"'\n");
                  try {
                     s = EciEncode.eci_uudecToString(s, enc);
                  }
                  catch (DecodingFailedException e) {
                     // On a decoding failure s still holds the raw text, which is added unchanged.
                     errMsg("Unable to decode: "+e+"\n");
                  }
               }
               addDirect(s);
               iOffset = i+1;
               break;
            }
         }
      }
      leave(null, "");
   }

   /**
    *  Converts a char array into a parlist.
    *  <p>
    *
    *  @param caBuf
    *  @param enc
    */
   EciParBuffer(char[] caBuf, String enc)
      throws IOException {

      this(caBuf, caBuf.length, enc);
   }

   /**
    * Reads NUL terminated elements from the stream; a newline ends the
    * current param.  Encoded elements are decoded.
    */
   private void convertStream(InputStream stream, String enc)
      throws IOException, UnsupportedEncodingException
   {
      UnsynchedByteArrayOutputStream lastElement =
         new UnsynchedByteArrayOutputStream(128);
      String s = null;
      int aByte = 0;
      do {
         // Bytes are read one at a time until -1. Bytes pending when the stream ends without a NUL
         // are lost, and a newline discards any pending bytes.
         switch (aByte=stream.read()) {
         case -1 :
            break;
         case 0 :
            if (lastElement.size()>0) {
               // All bytes of one element are decoded together, so multi-byte characters are not
               // split. String(byte[], String) needs a charset name, so enc must not be null on
               // this path. An unknown name reaches the caller as UnsupportedEncodingException.
               s = new String(lastElement.toByteArray(), enc);
               if (EciEncode.isEncodedText(s)) {
                  trcMsg("Decoding '"+s+"'\n");
                  try {
                     s = EciEncode.eci_uudecToString(s, enc);
                  }
                  catch (DecodingFailedException e) {
                     errMsg("Unable to decode: "+e+"\n");
                  }
               }
               addDirect(s);
           }
            else addDirect("");
            lastElement.reset();
            break;
         case '\n' :
            end();
            lastElement.reset();
            break;
         default :
            lastElement.write(aByte);
         }
      } while (aByte!=-1);
   }

   /** Add a element to the last list */
   private void addDirect(String s) {
      // A null value is stored as "", so elements in the buffer are never null.
      lastElement().append(s == null ? "" : s);
   }

   /** Starts a new list */
   private void newList() {
      data.add(new StringArray(DEFAULT_COLUMNS));
   }
   /** Sets the text encoding */
   private void setEncoding(String enc) {
      theEncoding = enc;
   }

   /** Enable reuse of prior encoding */
   final String getEncoding() {
      return theEncoding;
   }

   /** Tells if a text encoding is set */
   final boolean hasEncoding() {
      return theEncoding != null;
   }



   /**
    * add a string adds a element to the last list.
    * <p>
    * To start a new parameter use <tt>addNew()</tt> or <tt>end()</tt> prior this write.
    * <p>
    *
    * @param  value The string to add
    */
   public void add(String value) {
      addDirect(value);
   }

   /**
    * add a integer adds the number as string to the last list.
    *
    * <p>
    * To write the number to a new list use either end() or addNew().
    * </p>
    * @param  value The number
    */
   public void add(int value) {
      addDirect(String.valueOf(value));
   }

   /**
    * add(String[]) adds each string of the array to the last list,
    * like calling add(String) for each element.
    *
    * @param values The list of Strings to add
    */
   public void add(String[] values) {
      // Null array entries become "" via addDirect; a null array itself fails.
      for (int i=0; i<values.length; i++) add(values[i]);
   }

   /**
    * Add a StringList
    * @see #add(String[])
    */
   public void add(StringList oValueList) {
      add(oValueList.strings());
   }

   /**
    * Add a StringIterator. If iterator is invoked explicitly
    * prior to call add or addNew the remaining elements will be added.
    *
    * @see #add(String)
    */
   public void add(StringIterator it) {
      while (it.hasNext()) add(it.nextString());
   }

   /**
    * Add a whole file to the param.  The string is an uuencoded
    * representation of the file.
    *
    * @throws IllegalArgumentException if the file cannot be read
    */
   public void add(File oFile) {
      try {
         addDirect(EciEncode.eci_uuencode(oFile));
      }
      catch (FileNotFoundException e) {
         errMsg("Could not read from file "+oFile.getName() +
                ": "+e.getMessage()+"\n");
         // Only FileNotFoundException is converted; the message is logged before the unchecked
         // exception is thrown.
         throw new IllegalArgumentException("Could not read from file "+oFile.getName(), e);
      }
   }

   /**
    * Add a whole file, given as path/name only to the param.
    *
    * @see #add(File)
    */
   public void addFileByName(String sValue) {
      add(new File(sValue));
   }

   /**
    * Add a blob. The byte array is not added as a list of strings. It
    * is added as an single encoded element.
    */
   public void add(byte[] bArray) {
      // The whole array becomes one encoded element, not one element per byte.
      addDirect(EciEncode.eci_uuencode(bArray));
   }

   /**
    * add(Enumeration) adds each element of the enumeration to the last list,
    * like calling add(String) for each element.
    *
    * @param it an enumeration
    */
   public void add(Enumeration<String> it) {
      while (it.hasMoreElements()) add(it.nextElement());
   }

   /**
    * add(Enumerator) adds the string values of the enumerated StringEnums
    * to the last list. Adding stops at the first element that is no StringEnum.
    *
    * @param it an enumerator
    */
   public void add(Enumerator it) {
      while (it.hasNext()) {
         Object en = it.next();
         // The first non-StringEnum has already been taken from the enumerator by next(), so it is
         // consumed and lost.
         if (!(en instanceof StringEnum)) break;
         add(((StringEnum)en).getString());
      }
   }

   /**
    * Add the string value of a StringEnum.
    */
   public void add(StringEnum en) {
      add(en.getString());
   }

   /**
    * add a string to a NEW list. The current list is ended first,
    * unless it is empty.
    */
   public void addNew(String value) {
      // end(true) avoids an empty parameter. On a fresh buffer the value lands in parameter 0,
      // matching the getParNum() example.
      end(true);
      add(value);
   }

   /**
    * @see #addNew(String)
    */
   public void addNew(int value) {
      end(true);
      add(value);
   }

   /**
    * @see #addNew(String)
    */
   public void addNew(String[] values) {
      end(true);
      add(values);
   }

   /**
    * @see #addNew(String)
    */
   public void addNew(StringList values) {
      end(true);
      add(values.strings());
   }

   /**
    * Add a StringIterator to a NEW list.  If iterator is invoked explicitly
    * prior to call add or addNew the remaining elements will be added.
    *
    * @see #addNew(String)
    */
   public void addNew(StringIterator it) {
      end(true);
      add(it);
   }

   /**
    * addNew(Vector) is used as container for lists.  Each
    * string array is added as a list of its own.  Use this method if you have
    * nested lists.
    *
    * @param stringArrayVector  The Vector of String arrays
    *
    * @see #addNew(String [])
    */
   public void addNew(Vector<String[]> stringArrayVector) {
      // Each array goes through addNew(String[]). An empty array adds nothing, and the next array
      // reuses that still-empty list, so empty arrays produce no parameter of their own.
      end(true);
      ListIterator<String[]> li = stringArrayVector.listIterator();
      while (li.hasNext())
         addNew(li.next());
   }

   /**
    * Add files.
    *
    * @see #add(File)
    */
   public void addNew(File file) {
      end(true);
      add(file);
   }
   /**
    * Add file, given file name.
    *
    * @see #addFileByName(String)
    */
   public void addNewFileByName(String value) {
      end(true);
      addFileByName(value);
   }
   /**
    * Add a blob (an encoded byte array) to a NEW list.
    *
    * @param blob byte array
    *
    * @see #add(byte[])
    */
   public void addNew(byte[] blob) {
      end(true);
      add(blob);
   }

   /**
    * addNew(Enumeration) adds an enumeration as a new list param.
    *
    * @param it an enumeration
    * @see #addNew(String)
    * @see #add(Enumeration)
    */
   public void addNew(Enumeration<String> it) {
      end(true);
      add(it);
   }

   /**
    * addNew(StringEnum) adds the string value of a StringEnum as a new param.
    *
    * @param en a string enumeration
    * @see #addNew(String)
    */
   public void addNew(StringEnum en) {
      end(true);
      add(en.getString());
   }


   /**
    * addNew(Enumerator) adds a enumerator as a new list param.
    *
    * @param it an enumerator
    *
    * @see #addNew(String)
    * @see #add(Enumerator)
    */
   public void addNew(Enumerator it) {
      end(true);
      add(it);
   }


   /**
    * end() ends the current list. The following add() will write to
    * a new list.
    */
   public void end() {
      end(false);
   }

   /**
    * end(boolean) does much the same as end(), but if emptyCheck is set
    * a new list is only started if the current list is not empty.
    *
    * @see #end()
    * @see #add(String)
    * @see #addNew(String)
    */
   public void end(boolean emptyCheck) {
      // end(false) always appends a list, so calling end() twice leaves an empty parameter
      // between. end(true) on an empty list does nothing.
      if (!emptyCheck || lastElement().size() > 0) {
         newList();
      }
   }


   /**
    * getParNum() returns the zero based index of the last list.
    * The first param (implicit) has a getParNum() of zero.
    *
    * <pre>
    * chain.addNew("MSGID");   // the first parameter has an zero index
    * chain.end();             // ending the first parameter
    * i = chain.getParNum();   // returns 1
    * chain.addNew("2345");
    * chain.end();
    * i = chain.getParNum();   // returns 2
    * </pre>
    */
   public int getParNum() {
      // Never negative, because the constructor always creates parameter 0.
      return data.size()-1;
   }

   /**
    * return number of lists: the size of the internal list
    */
   public int size() {
      return data.size();
   }

   /** Get a reference to last element. The list must have at least 1 element */
   protected StringList lastElement() {
      return data.get(data.size()-1);
   }

   /** Convert to an exact size array */
   protected StringList[] toArray() {
      // The array holds the buffer's own lists, not copies; changing them changes the buffer.
      return data.toArray(new StringList[data.size()]);
   }

   protected Object[] toArray(Object[] anArray) {return data.toArray(anArray); }

   /**
    *  toString() collects all parameters and return all the String representation of them.
    *  for each parameter a linebreak will be added.
    *
    *  <pre>
    *     #1: '....' '....'
    *  </pre>
    *
    *  @see java.lang.Object#toString()
    */
   public String toString() {
      boolean isDebugged = isDebugged();
      StringBuffer s = new StringBuffer(512);
      for (int i=0; i<data.size(); i++) {
         Enumeration<String> it = data.get(i).elements();
         // Trace numbering is 1-based, while getParNum() is 0-based.
         s.append("   #"+(i+1)+": ");
         String sPar = null;
         int lineSize = 0;
         // Elements are only listed when not debugging, and only up to
         // about 1024 characters; long encoded strings are shortened.
         while (it.hasMoreElements() && lineSize <= EciPar.MAX_TRACE_LINESIZE && !isDebugged) {
            try {
               sPar = it.nextElement();
               if (sPar.length() > 20 && EciEncode.isEncoded(sPar)) {
                  s.append("'"+sPar.substring(0, 20)+"...' ");
                  // Shortened encoded strings count as 20 characters, the length actually shown.
                  lineSize += 20;
               }
               else {
                  s.append("'"+sPar+"' ");
                  lineSize += sPar.length();
               }
            }
            catch (Throwable t) {
               // Any failure on one element prints a placeholder and the listing goes on with the
               // next element.
               s.append("<illegal> ");
            }
         }
         if (it.hasMoreElements())
           s.append(" ...");
         s.append("\n");               // new line for each parameter
      }
      return new String(s);
   }

   /**
    * Helper method to convert a byte array to it's string
    * representation.
    *
    * @param content   The byte buffer
    * @param enc       The text encoding
    *
    * @throws IllegalArgumentException if a decoding error occurs
    *
    */
   static String convertBytes(byte[] content, String enc)
      throws IllegalArgumentException
   {
      String s = null;
      try {
         // An unsupported charset name becomes an unchecked IllegalArgumentException, so callers
         // need not declare the checked exception.
         s = new String(content, enc);
      }
      catch (UnsupportedEncodingException e) {
         Trace.errMsg(EciParBuffer.class,
                "Unable to decode byte array: "+e+"\n");
                throw
                   new IllegalArgumentException("ECI decoding failed: "+
                                                e.getMessage());
      }
      return s;
   }


   public String getRCSId() { return getClassRCSId(); }
   public static String getClassRCSId() {
      return "$Id: EciParBuffer.java,v 34.16 2007/08/02 07:57:41 dev Exp $";
   }

   protected void fatalMsg(String msg) { Trace.fatalMsg(this, msg); }
   protected void errMsg(String msg) { Trace.errMsg(this, msg); }
   protected void warnMsg(String msg) { Trace.warnMsg(this, msg); }
   protected void infoMsg(String msg) { Trace.infoMsg(this, msg); }
   protected void trcMsg(String msg) { Trace.trcMsg(this, msg); }
   protected void dbgMsg(String msg) { Trace.dbgMsg(this, msg); }
   protected void enter(String method, String params) { Trace.enter(this, method, params); }
   protected void leave(String method, String msg) { Trace.leave(this, method, msg); }
   protected void leave(String method, Exception e) { Trace.leave(this, method, e); }
   protected boolean isTraced() { return Trace.isTraced(this); }
   protected boolean isDebugged() { return Trace.isDebugged(this); }

}
