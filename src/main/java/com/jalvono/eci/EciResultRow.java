package com.jalvono.eci;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * EciResultRow wraps a single row of a result set as a result set of its own.
 *
 */
public class EciResultRow implements EciResultSet {

   private EciResultSet theResultSet;
   private int theCurrentRow;

   /**
    * EciResultRow.
    * Create a result row wrapping the current row of a result set
    *
    * @param resultSet result set to wrap
    */
   public EciResultRow(EciResultSet resultSet) {
      // The current row is captured once; moving the wrapped set's cursor afterwards does not
      // change which row this wraps.
      this(resultSet, resultSet.getCurrentRow());
   }

   /**
    * EciResultRow.
    * Create a result row wrapping the given row of a result set.
    * Changes to the wrapped result set may have effects in this result row.
    *
    * @param resultSet result set to wrap
    * @param row the wrapped row
    */
   public EciResultRow(EciResultSet resultSet, int row) {
      // Nothing is copied; every read goes to the wrapped set, so changes there show here.
      theResultSet = resultSet;
      theCurrentRow = row;
   }

   public EciPar getEciPar() {
      return null;
   }

   public int getFirstUnusedIndex() {
      return NO_SUCH_ROW;
   }

   /**
    * Always 1
    */
   public int size() {
      // Stays 1 even when wrapping NO_SUCH_ROW; use isEmpty() to test for that.
      return 1;
   }

   public int getRowCount() {
      return 1;
   }

   public boolean isEmpty() {
      // Empty only when wrapping NO_SUCH_ROW, for example a set whose current row was -1 at
      // construction.
      return theCurrentRow == NO_SUCH_ROW;
   }

   public int getColumnCount() {
      return theResultSet.getColumnCount();
   }

   public String getColumnName(int column)
      throws ArrayIndexOutOfBoundsException
   {
      return theResultSet.getColumnName(column);
   }

   /** Only row 0 is accepted; it is always current */
   public synchronized void setCurrentRow(int row)
      throws NoSuchElementException
   {
      // Row 0 is the only row, so setting it needs no state change.
      if (row != 0) {
         throw
            new NoSuchElementException("No row at index "+row);
      }
   }

   /** Returns 0, or NO_SUCH_ROW if empty */
   public int getCurrentRow() {
      return isEmpty()?NO_SUCH_ROW:0;
   }

   /** There are never more rows after current row */
   public synchronized boolean hasNext() {
      return false;
   }

   /**
    * start (over) a traversal; the single row is always current.
    */
   public synchronized void firstRow() throws NoSuchElementException {
      if (isEmpty())
         throw
            new NoSuchElementException("Result set is empty");
   }

   /** There is no next row, so this always throws */
   public synchronized void nextRow()
      throws NoSuchElementException
   {
      throw
         new NoSuchElementException("No more rows");
   }

   /**
    * Returns an iterator over the single row.
    */
   public EciResultSet.RowIterator rows() {
      return new EciResultSet.RowIterator(this);
   }

   /** return an iterator over the single row */
   public Iterator<StringList> iterator() {
      return new EciResultSet.RowIterator(this);
   }

   /** return a string iterator with column names as elements */
   public StringIterator names() {
      return theResultSet.names();
   }

   /** Get index >= 0 for a column name */
   public int getColumnIndex(String columnName) {
      return theResultSet.getColumnIndex(columnName);

   }

   /** Tells if a result set contains a column */
   public boolean hasColumn(String columnName) {
      return theResultSet.hasColumn(columnName);
   }

   /** Get a cell value */
   public String getString(int row, int column)
      throws ArrayIndexOutOfBoundsException {
      if (row != 0)
         throw new ArrayIndexOutOfBoundsException("Illegal row");
      // Row 0 here maps to theCurrentRow in the wrapped set.
      return theResultSet.getString(theCurrentRow, column);
   }

   /**
    * Get a cell value
    * @exception IllegalArgumentException if column name not found or given by null or empty string
    */
   public String getString(int row, String columnName)
      throws ArrayIndexOutOfBoundsException,
             IllegalArgumentException {
      if (row != 0)
         throw new ArrayIndexOutOfBoundsException("Illegal row");
      return theResultSet.getString(theCurrentRow, columnName);
   }

   public StringList getRow(int row)
      throws ArrayIndexOutOfBoundsException {
      if (row != 0)
         throw new ArrayIndexOutOfBoundsException("Illegal row");
      return theResultSet.getRow(theCurrentRow);
   }


   /** Same as getString(getCurrentRow(), column) */
   public String getString(int column) {
      // No row check is needed: the current row is always the wrapped row.
      return theResultSet.getString(theCurrentRow, column);
   }


   /**
    * Same as getString(getCurrentRow(), columnName)
    *
    * @exception IllegalArgumentException if column name not found or given by null or empty string
    */
   public String getString(String columnName)
      throws IllegalArgumentException {
      return theResultSet.getString(theCurrentRow, columnName);
   }


   /** Return String list for current row */
   public StringList getRow() {
      return theResultSet.getRow(theCurrentRow);
   }


   /** Same as this. The argument for index must be "0" */
   public EciResultSet getRowAsSet(int row)
      throws ArrayIndexOutOfBoundsException {
      if (row != 0)
         throw new ArrayIndexOutOfBoundsException("Illegal row");
      return this;
   }

   /** Same as this */
   public EciResultSet getRowAsSet() {
      return this;
   }

   /**
    * Same as calling merge on wrapped result set
    */
   public synchronized void merge(EciResultSet aSet)
      throws IllegalArgumentException
   {

      // a multi-row wrapped result set is replaced by a clone of
      // the wrapped row before merging
      if (theResultSet.getRowCount() > 1) {
         // The cast requires a multi-row wrapped set to be an EciResultSetImpl. The index resets
         // to 0 because the replacement holds only the wrapped row. A single-row wrapped set is
         // merged into directly.
         theResultSet = ((EciResultSetImpl)theResultSet).getRowAsClone(theCurrentRow);
         theCurrentRow = 0;
      }
      theResultSet.merge(aSet);
   }


   /** a map like representation of names and values, if traced */
   public String toString() {
      if (isEmpty()) return "resultSet[empty]";
      // Without tracing, Object.toString() is used, so row values are not formatted.
      if (!isTraced()) return super.toString();
      return "resultSet[\n"+
             "   names="+theResultSet.names()+",\n"+
             "   values="+getRow()+"]";
   }

   public String getRCSId() { return getClassRCSId(); }
   public static String getClassRCSId() {
      return "$Id: EciResultRow.java,v 34.6 2007/02/23 14:46:56 dev Exp $";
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
