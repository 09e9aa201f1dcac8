package com.jalvono.eci;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The EciResultSetImpl class is a general purpose implementation class for the
 * EciResultSet interface. It supports creating result sets from PAR data and from
 * static arrays of names and values.
 * <p>
 * When created from PAR data, each row is read from one list of the parameter
 * structure, starting at a given value index.
 */ 
public class EciResultSetImpl implements EciResultSet
{

	private EciPar theEciPar;		// Parameter structure the set was built from, or null

	private int theValueIndex;		// Value index along the parameter structure
	
	private StringList theNames;	// The column names

	private StringList[] theValueArray;		// Value vectors themselves.

	private HashMap<String, Integer> theIndices;  	// Maps column names to column indices
	
	private int theRowCount;		// The number of rows, set by the constructor

	private int theCurrentRow;		// The current row number in the iterator
	 
	/**
	 * The empty result set.
	 */
	private static EciResultSet emptySet;


/**********************************************************************************
 * Constructors
 *
**********************************************************************************/

	/**
	 * Constructor from scratch. Create an empty result set with empty names and
	 * values array.
	 */
	public EciResultSetImpl()
	{
		theRowCount = 0;
		// With no row selected, hasNext() is false from the start.
		theCurrentRow = NO_SUCH_ROW;
		theNames = new StringArray();
		// A zero-length row array means row loops, such as the one in addColumn, touch nothing.
		theValueArray = new StringArray[0];
	}
	
	
	/**
	 * Constructor from columns and values vector. The number of values provided must match the
     * number of columns.
	 * 	Note that names and values are remembered by reference.
	 *
	 * @param	names	A column names vector
	 * @param	values	The values vector
	 * @throws	IllegalArgumentException	If the names/values counts differ
	 */
	public EciResultSetImpl( StringList names, StringList values ) throws IllegalArgumentException
	{
		// A null names or values list fails here with a NullPointerException, not with the
		// IllegalArgumentException below.
		if ( names.size() != values.size() )
			throw new IllegalArgumentException( "Names and values don't match" );
	    
	    // Both lists are kept by reference. Later changes the caller makes to them show up in this
	    // set, and addColumn appends to these same lists.
	    theNames = names;
		theRowCount = 1;
		// The row count is always 1 here, so the current row always starts at 0.
		theCurrentRow = theRowCount > 0 ? 0 : NO_SUCH_ROW;
		theValueArray = new StringList[1];
		theValueArray[0] = values;
	}


	/**
     * Constructor from an EciPar struct. The column names are taken from the list at
     * the given name index of the parameter structure.
     *
	 * @param	par		The parameter struct
	 * @param	nameIndex	The column names index into the parameters
     * @param	valueIndex	The first value index along the parameter structure
     * @param	rowCount    The number of rows
     * @throws	IllegalArgumentException	when the index is out of bounds
     */
	public EciResultSetImpl( EciPar par, int nameIndex, int valueIndex, int rowCount ) throws IllegalArgumentException
    {
		// The name list is fetched before the delegated constructor runs. A failure of getList for
		// nameIndex is not caught by the row loop's handler.
		this( par, par.getList(nameIndex), valueIndex, rowCount );
    }


	/**
     * Constructor from an EciPar struct. Each row is the list at the position
     * {@code valueIndex + row} of the parameter structure.
     *
	 * @param	par		The parameter struct
	 * @param	names	The column names vector
	 * @param	valueIndex	The first value index along the parameter structure
     * @param	rowCount    The number of rows
     * @throws	IllegalArgumentException	when the index is out of bounds
     */
	public EciResultSetImpl( EciPar par, StringList names, int valueIndex, int rowCount ) throws IllegalArgumentException
    {
		theEciPar = par;
		theNames = names;

		theValueIndex = valueIndex;
	
		theRowCount = rowCount;

		// A negative rowCount fails here with NegativeArraySizeException, not
		// IllegalArgumentException.
		theValueArray = new StringList[rowCount];

		// Set the first current row
		theCurrentRow = rowCount > 0 ? 0 : NO_SUCH_ROW;

		// Get the value list from the indices. 
		int i = 0;
		try
		{
			// Row i is the list at valueIndex + i. For example, valueIndex 3 and rowCount 2 read
			// lists 3 and 4. Only ArrayIndexOutOfBoundsException is turned into
			// IllegalArgumentException.
			for ( ; i < rowCount; ++i )
				theValueArray[i] = par.getList( i + valueIndex );
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
			errMsg( "Illegal row count: " + e.getMessage() + "\n" );
			throw new IllegalArgumentException( "Illegal row count" );
		}
    }


	/****************************************
	 ** Protected and private methods
	 ****************************************/

	/**
     * Private method to build the column name indices.
     *
	 */
	private void buildIndices()
	{
	    // With duplicate names, the later column wins. For example, names [a, b, a] map "a" to 2.
	    theIndices = new HashMap<String, Integer>();

	    int i = 0;
	    for ( String name : theNames )
	        theIndices.put( name, i++ );
	}


	/**
	 * Helper method to check whether an index field exists and if not to build it newly.
	 */
	private synchronized void checkIndices()
	{
	    // The index is built only on the first lookup. After that, only addColumn keeps it in
	    // step, so names added to the shared list by other means are not found by name.
	    if (theIndices == null) 
	        buildIndices();
	}
	
	
    protected synchronized int addColumn(String name)
	{
        // Returns the existing index if the name is already present. Otherwise it appends a new
        // column.
        checkIndices();
        
	    int index = getColumnIndex(name);
	    
	    if (index == NO_SUCH_COLUMN)
	    {
	        theNames.add(name);
	        // The new column takes the last position. For example, 3 names become 4, giving index
	        // 3.
	        index = theNames.size() - 1;
	        theIndices.put(name, index);

	        // Each row gets a null placeholder so every row stays as long as the name list. The
	        // row lists are changed in place.
	        for (int i = 0; i < theRowCount; i++)
	        	theValueArray[i].add(null); 
	    }
	    
	    return index;
	}
	

	/********************************
	 ** java.lang.Object methods
	 ********************************/

    /* (non Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
	public String toString()
    {
        // This is also empty when there are rows but no columns.
        if ( isEmpty() )
            return "resultSet[empty]";

        if ( ! isTraced() )
            return super.toString();
        
        if ( theEciPar !=  null )
            return "resultSet[par=" + theEciPar.toString() + "]" ;
        
        // Only the first row is shown. isEmpty() being false guarantees at least one row.
        return "resultSet[\n   names=" + theNames + ",\n   values=" + theValueArray[0] + "]";  
        
	}


	/********************************
	 ** EciResultSet abstract methods
	 ********************************/


    /**
     * Return the parameter structure this result set was built from, or null.
     */
    public EciPar getEciPar()
    {
        return theEciPar;
    }

    /* (non Javadoc)
	 * @see EciResultSet#getFirstUnusedIndex()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public int getFirstUnusedIndex()
    {
        // For example, valueIndex 5 with 3 rows gives 8, and with no rows gives 4. Sets not built
        // from a parameter structure have valueIndex 0, so they give -1 when empty and 1 with one
        // row.
        return ( getRowCount() == 0 ) ? ( theValueIndex - 1 ) : (theValueIndex + getRowCount());
    }

    /* (non Javadoc)
	 * @see java.util.Collection#size()
     */
    public int size()
    {
        return getRowCount();
    }

    /* (non Javadoc)
	 * @see EciResultSet#getRowCount()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public int getRowCount()
    {
        return theRowCount;
    }


    /* (non Javadoc)
     * @see java.util.Collection#isEmpty()
     */
    public boolean isEmpty()
    {
        return getRowCount() == 0 || getColumnCount() == 0;
    }


    /* (non Javadoc)
	 * @see EciResultSet#getColumnCount()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public int getColumnCount()
    {
        return theNames == null ? 0 : theNames.size();
    }


    /* (non Javadoc)
	 * @see EciResultSet#setCurrentRow(int)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public synchronized void setCurrentRow(int row) throws NoSuchElementException
    {
        // Valid rows are 0 to rowCount - 1. Outside that range the current row is left unchanged.
        if ( row >= 0 && row < getRowCount() )
        {
            theCurrentRow = row;
        }
        else
            throw new NoSuchElementException( "No row at index " + row );
    }


    /* (non Javadoc)
	 * @see EciResultSet#getCurrentRow()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public int getCurrentRow()
    {
        return theCurrentRow;
    }


    /********************************
	 ** EciResultSet interface methods
	 ********************************/

    /* (non Javadoc)
	 * @see EciResultSet#hasNext()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public synchronized boolean hasNext()
    {
        // This reports whether the current row is valid, not whether a later row exists. It is
        // still true on the last row.
        return getCurrentRow() >= 0 && getCurrentRow() < getRowCount();
    }


    /* (non Javadoc)
	 * @see EciResultSet#firstRow()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public synchronized void firstRow() throws NoSuchElementException
    {
        setCurrentRow(0);
    }


    /* (non Javadoc)
	 * @see EciResultSet#nextRow()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public synchronized void nextRow() throws NoSuchElementException
    {
        if (!hasNext())
            throw new NoSuchElementException("No more rows");
            
        // After the last row this leaves theCurrentRow equal to the row count, where hasNext() is
        // false.
        ++theCurrentRow;
    }


    /* (non Javadoc)
	 * @see EciResultSet#rows()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public EciResultSet.RowIterator rows()
    {
		return new EciResultSet.RowIterator(this);
    }
    

    /* (non Javadoc)
	 * @see java.lang.Iterable#iterator()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public Iterator<StringList> iterator()
    {
		return new EciResultSet.RowIterator(this);
    }


    /* (non Javadoc)
	 * @see EciResultSet#names()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public StringIterator names()
    {
		return theNames.stringIterator();
    }


    /* (non Javadoc)
     * @see EciResultSet#getColumnIndex(java.lang.String)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public int getColumnIndex(String columnName)
    {
        checkIndices();
        Integer index = theIndices.get(columnName);
        return index == null ? NO_SUCH_COLUMN : index.intValue();
    }
    

    /* (non Javadoc)
     * @see EciResultSet#getColumnName(int)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public String getColumnName(int column) throws ArrayIndexOutOfBoundsException
    {
        // Checked here so that a bad index fails with the column number itself.
        if (column < 0 || column >= getColumnCount())
            throw new ArrayIndexOutOfBoundsException(column);
            
        return theNames.getString(column);
    }
    

    
    /* (non Javadoc)
     * @see EciResultSet#hasColumn(java.lang.String)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public boolean hasColumn(String columnName)
    {
        checkIndices();
        return null !=  theIndices.get(columnName);
    }
    
    /* (non Javadoc)
	 * @see EciResultSet#getString(int, int)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public String getString(int row, int column) throws ArrayIndexOutOfBoundsException
    {
        // There is no range check. Bounds are enforced only by the array and the row list.
        return theValueArray[row].getString(column);
    }


    /* (non Javadoc)
	 * @see EciResultSet#getString(int, java.lang.String)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public String getString(int row, String columnName) throws ArrayIndexOutOfBoundsException, IllegalArgumentException
    {
        int index = getColumnIndex(columnName);
        if (index == NO_SUCH_COLUMN)
        {
            errMsg( "No column with name " + columnName + "\n" );
            throw new IllegalArgumentException( "No column with name " + columnName );
        }
        return theValueArray[row].getString(index);
    }


    /* (non Javadoc)
     * @see EciResultSet#getRow(int)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public StringList getRow(int row)
	{
		// Returns the result of clone rather than the stored row list.
		return (StringList)theValueArray[row].clone();
	}

    /* (non Javadoc)
     * @see EciResultSet#getRowAsSet(int)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public EciResultSet getRowAsSet(int row)
	{
	    return new EciResultRow(this, row);
	}

    /* (non Javadoc)
     * @see EciResultSet#getRowAsClone(int)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public EciResultSetImpl getRowAsClone(int row)
	{
	    // The single-row set is built from clones of the names and of the row, not from this set's
	    // lists.
	    return new EciResultSetImpl( (StringList)theNames.clone(), getRow(row) );
	}


	/**
     * Get the indexed value of the current row.
     *
     */
    /* (non Javadoc)
	 * @see EciResultSet#getString(int)
     * @precondition hasNext()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public String getString(int column)
    {
        return theValueArray[theCurrentRow].getString(column);
    }	


    /**
     * Get the value of the column name provided. If the column does not exist, an exception
     * is thrown. To avoid this, you can call {@link #getColumnIndex} to find out whether
     * such a column exists.
     *
     */
    /* (non Javadoc)
	 * @see EciResultSet#getString(java.lang.String)
     * @precondition hasNext()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public String getString(String columnName) throws IllegalArgumentException
    {
		int index = getColumnIndex( columnName );
	
        if ( index == NO_SUCH_COLUMN )
        {
            errMsg( "No column with name " + columnName + "\n" );
            throw new IllegalArgumentException( "No column with name " + columnName );
        }
        return theValueArray[theCurrentRow].getString(index);

    }


    /**
     * Get a copy of the current row as a {@link com.jalvono.share.util.StringList}.
     */
    /* (non Javadoc)
	 * @see EciResultSet#getRow()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public StringList getRow()
	{
		return getRow(theCurrentRow);
	}


    /**
     * Get the current row as a {@link EciResultSet}.
     */
    /* (non Javadoc)
	 * @see EciResultSet#getRowAsSet()
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public EciResultSet getRowAsSet()
	{
		return getRowAsSet(theCurrentRow);
	}


    /* (non Javadoc)
     * @see EciResultSet#merge(EciResultSet)
     * @aglocalcode Implements the {@link EciResultSet} interface
     */
    public synchronized void merge(EciResultSet aSet) throws IllegalArgumentException
{
    // Row counts must match because rows are paired by position. Columns already present here are
    // overwritten; new ones are appended.
    if ( getRowCount() != aSet.getRowCount() )
        throw new IllegalArgumentException( "Row count mismatch: "
                + getRowCount() + " != " + aSet.getRowCount() );

    StringIterator it = aSet.names();
    while ( it.hasNext() )
        mergeColumn(it.nextString(), aSet);
}

    /**
     * Merge one column from another result set to this result set.
     * 
     * @param name	Column name of the other set.
     * @param other	Other result set.
     */
    private void mergeColumn(String name, EciResultSet other)
    {
        // Row i of the other set is written into row i of this set.
        int myIndex = addColumn(name);
        int anIndex = other.getColumnIndex(name);
        
        for (int i = 0; i < getRowCount(); i++)
            theValueArray[i].setElementAt(other.getString(i, anIndex), myIndex); 
    }


	/******************************
	 ** Public/static methods
	 ******************************/

    /**
     * Return the empty result set. The same instance is returned on every call.
     *
     * @return An empty result set
     */
    public static EciResultSet getEmptySet()
    {
        // Created on the first call and then reused.
        if (emptySet == null)
            emptySet = new EciResultSetImpl();
        return emptySet;
    }

    /**
     * Return this object's RCS revision ID
     */
    public String getRCSId()
    {
	    return getClassRCSId();
	}


	/**
	 * Return this class' RCS revision ID
	 */
	public static String getClassRCSId()
    {
	    return "$Id: EciResultSetImpl.java,v 34.7 2007/02/23 14:46:56 brg Exp $";
	}


	/*********************************************
	 * Traceability
	 *********************************************/

    protected void fatalMsg( String msg )
    {
        Trace.fatalMsg( this, msg );
    }
    
    protected void errMsg( String msg )
    {
        Trace.errMsg( this, msg );
    }
    
    protected void warnMsg( String msg )
    {
        Trace.warnMsg( this, msg );
    }
    
    protected void infoMsg( String msg )
    {
        Trace.infoMsg( this, msg );
    }
    
    protected void trcMsg( String msg )
    {
        Trace.trcMsg( this, msg );
    }
    
    protected void dbgMsg( String msg )
    {
        Trace.dbgMsg( this, msg );
    }

    protected void enter( String method, String params )
    {
        Trace.enter( this, method, params );
    }

    protected void leave( String method, String msg )
    {
        Trace.leave( this, method, msg );
    }

    protected void leave( String method, Exception e )
    {
        Trace.leave( this, method, e );
    }

    protected boolean isTraced()
    {
    	return Trace.isTraced(this);
    }
    
    protected boolean isDebugged()
    {
    	return Trace.isDebugged(this);
    }

}
