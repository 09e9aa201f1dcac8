package com.jalvono.eci;

import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringList;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Read only access to results retrieved as a list of data rows.
 * Each row is a list of strings.
 * <p>
 * Each result set has a notion of a row being current. Many
 * operations act on the current row.
 * </p>
 *
 * @see EciPar
 * @see EciResultSetImpl
 * @see RowIterator
 */
public interface EciResultSet extends Iterable<StringList> {

   /** Flag return value from getColumnIndex if not exists */
   int NO_SUCH_COLUMN = -1;

   /** Flag value for a row that does not exist */
   int NO_SUCH_ROW = -1;

   /**
    * EciResultRow returns null here, so callers must allow for null.
    */
   EciPar getEciPar();

   /**
    * EciResultRow returns NO_SUCH_ROW here.
    */
   int getFirstUnusedIndex();

   /**
    * The number of elements in this list (array size).
    *
    * @return The number of rows in this set
    *
    * @see #getRowCount()
    */
   int size();

   /** The number of rows */
   int getRowCount();

   /** Tells if this result set holds no rows */
   boolean isEmpty();

   /** The total number of columns available for this instance */
   int getColumnCount();

   /**
    * Set the current row. Any wrapper method will act on
    * this row.
    *
    * @param row The row number
    *
    * @throws NoSuchElementException for any indexes with no row
    */
   void setCurrentRow(int row) throws NoSuchElementException;

   /** Get index of current row */
   int getCurrentRow();

   /** Tells if more rows are avaialble after current row */
   boolean hasNext();

   /**
    * start (over) a traversal through all rows.
    *
    * @exception NoSuchElementException
    */
   void firstRow() throws NoSuchElementException;


   /**
    * Position cursor to next row.
    *
    * @exception NoSuchElementException
    *
    * @see #getString(int, int)
    * @see #getString(String)
    * @see #getString(int, String)
    */
   void nextRow() throws NoSuchElementException;


   /**
    * Returns an iterator over the rows.
    *
    * @see #iterator
    */
   RowIterator rows();

   /**
    * Return an Iterator over column names.
    */
   StringIterator names();

   /**
    * Get index for a column name.
    *
    * @param columnName A valid column name, else NO_SUCH_COLUMN is returned
    * @return returns positive index for a column or NO_SUCH_COLUMN
    */
   int getColumnIndex(String columnName);

   /**
    * Get the name of a column
    */
   String getColumnName(int column) throws ArrayIndexOutOfBoundsException;

   /**
    * Same as getColumnIndex(columnName)>NO_SUCH_COLUMN
    */
   boolean hasColumn(String columnName);

   /** Get a cell value */
   String getString(int row, int column) throws ArrayIndexOutOfBoundsException;

   /**
    * Get a cell value
    *
    * @exception IllegalArgumentException if column name not found or given by null or empty string
    */
   String getString(int row, String columnName) throws ArrayIndexOutOfBoundsException, IllegalArgumentException;

   /**
    * Get the values of a row
    */
   StringList getRow(int row) throws ArrayIndexOutOfBoundsException;

   /**
    * return a row as result set. Implementation might just
    * return a wrapper for the row data
    *
    * @param row a valid row index
    * @return a result set for that row
    */
   EciResultSet getRowAsSet(int row) throws ArrayIndexOutOfBoundsException;

   /**
    * Returns a result set for the <b>current</b> row. Implementation might
    * just return a wrapper for the current row data
    *
    * @return EciResultSet
    */
   EciResultSet getRowAsSet();

   /**
    * @param column    Column index
    * @return the string value of the current row for a given column index
    *         (potentially null).
    * @see   #getString(String)
    * @see   #getString(int, String)
    */
   String getString(int column);

   /**
    * @param columnName   Column Name
    * @return the string value of the current row for a given column name
    *         (potentially null).
    *
    * @exception IllegalArgumentException if column name not found or given by null or empty string
    * @see   #getString(int)
    * @see   #getString(int, String)
    */
   String getString(String columnName)
      throws IllegalArgumentException;


   /**
    * Get the values of the current row. The values correspond
    * by index to names().
    */
   StringList getRow();

   /**
    * Merges the given result set into this one.
    *
    * @param aSet         The source object
    *
    * @throws IllegalArgumentException if the sets cannot be merged
    */
   void merge(EciResultSet aSet) throws IllegalArgumentException;

   /**
    * Iterates over the rows of a result set, starting at row 0.
    *
    * @see EciResultSet#rows()
    */
   public static class RowIterator implements Iterator<StringList> {

      private EciResultSet theResultSet;
      private int row;

      /**
       * Starts at row 0 whatever the set's current row is; iterating never moves that cursor.
       */
      public RowIterator(EciResultSet resultSet) {
         theResultSet = resultSet;
         row = 0;
     }

      /** Tells if more rows are available */
     public boolean hasNext() {
         // The row count is read on every call, so the bound follows the set as it is at each
         // step.
         return row < theResultSet.getRowCount();
     }

      /**
       * return the next row as StringList.
       */
     public StringList next() {
        // next() and nextRow() share one index, so mixing them still visits each row once.
        return nextRow();
      }

      /** Get next row */
     public StringList nextRow() {
        if (!hasNext()) {
           throw new NoSuchElementException(
           	"No more rows");
        }
        // Post-increment returns the row, then advances. Example: after returning row 2, the next
        // hasNext() tests 3 < getRowCount().
        return theResultSet.getRow(row++);
     }

      /**
       * Remove is not supported.
       */
     public void remove() {
        // Result sets are read only, so rows cannot be removed through the iterator.
        throw
           new UnsupportedOperationException(
           	"Not allowed to remove elements");
      }
   }

}
