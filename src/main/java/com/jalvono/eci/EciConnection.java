package com.jalvono.eci;

import com.jalvono.share.util.StringList;

import java.io.UnsupportedEncodingException;

/**

    Interface which represents a connection to the ECI. 
  
    For backwards compatibility reasons, the ECI does not 
    support 3+ byte UTF-8 values. Some languages use unicode code
    points above the Basic Multilingual Plane (Plane 0) and these
    values cannot be used to represent valid characters.
  
*/
public interface EciConnection extends EciServerConnection {

    /** Connect to the server.

        @param params connection parameters
        @throws ConnectionException if a connection cannot be made
        @throws NullPointerException if the parameters are null
    */
    public void connect(EciConParams params) throws ConnectionException;

    /** Connect to the server using an already open connection's
        socket.  This method is used by connection pools, it should only be 
        called when cloning a parent connection (particularly pools).

        @param parent connection to clone
        @throws ConnectionException if a connection cannot be made
        @throws IllegalArgumentException if the parent isn't of the 
            same type
        @throws NullPointerException if the parent is null
        @see com.jalvono.eci.EciConPool
    */
    public void connect(EciConnection parent) throws ConnectionException;
    
    /** Get a pretty printed string of the connection.

        @return the connection as a string
    */
    public String toString();
    
    /** Set the socket timeout.
        @param timeout timeout for socket commands. 0 for no timeout.
    */
    public void setTimeout(int timeout);
    
    /** Get the timeout setting.

        @return timeout in milliseconds. 0 means no timeout.
    */
    public int getTimeout();

    /** Set which encoding to use when sending data.
    
        @param sEncoding encoding to use (null or "" to use default).
        @throws UnsupportedEncodingException if the encoding is not supported
        @see com.jalvono.eci.EciCon#getDefaultEncoding
    */
    public void setEncoding(String sEncoding) throws
        UnsupportedEncodingException;

    /** Get the encoding which Java uses when sending data.
    
        @return an Java encoding (note, this may actually be the default string
                encoding if the one specified is not available).
    */
    public String getEncoding();

    /** Get the text for a message code.

        @param code message code in the form "ABCnnnn", where ABC is the
            three-letter code, and nnnn is the four-number sub-code.
        @throws ConnectionException if the message cannot be gotten from
            the server
        @return corresponding message or "" if one cannot be found
        @throws NullPointerException if the code is null
    */
    public String getMessage(String code) throws ConnectionException;
    
    /** Get the text for a message code.

        @param code message code in the form "ABCnnnn", where ABC is the
            three-letter code, and nnnn is the four-number sub-code.
        @param arg argument put in place of the message's "%s"
        @throws ConnectionException if the message cannot be gotten from
            the server
        @return corresponding message or "" if one cannot be found
        @throws NullPointerException if the code is null
    */
    public String getMessage(String code, String arg)
        throws ConnectionException;
    
    /** Get the text for a message code.

        @param code message code in the form "ABCnnnn", where ABC is the
            three-letter code, and nnnn is the four-number sub-code.
        @param args arguments put in place of the message's "%s" in turn
        @throws ConnectionException if the message cannot be gotten from
            the server
        @return corresponding message
        @throws NullPointerException if the args parameter or any
            of its elements are null
    */
    public String getMessage(String code, StringList args)
        throws ConnectionException;
    
    /** Get the text for a message code.  First, attempts and extract a code
        from the specified number.  This then acts identically to
        <code>getMessage(String)</code> using the derived string to look up
        the message.  What ID codes correspond to is implementation dependent.
        
        @param id message identifier corresponding to an entry in the server 
            error table
        @return corresponding message or "" if id couldn't generate a code
                or a message for that code couldn't be found
    */
    public String getMessage(int id);
    
    /** Get an error message parameter.  The type of the parameter will depend
        on where in the server the error came from.

        @param code message code in the form "ABCnnnn", where ABC is the
            three-letter code, and nnnn is the four-number sub-code.
        @return corresponding message parameter or null if not found
        @throws NullPointerException if the code is null
        @see com.jalvono.eci.EciPar
    */
    public EciPar getErrorMessage(String code);

    /** Get an error message parameter.  First, attempts and extract a code
        from the specified number.  If a code is found, it then acts
        identically to <code>getErrorMessage(String)</code> using the derived 
        string to look up the message parameter.  What ID codes correspond 
        to is implementation dependent.
        
        @param id message identifier corresponding to an entry in the server 
            error table
        @return corresponding message parameter or null if such a code cannot 
            be generated from <code>id</code> or there is no message 
            corresponding to that generated code  
        @see com.jalvono.eci.EciPar
    */
    public EciPar getErrorMessage(int id);
    
    /** Clear the cache of error messages. Subsequent calls to get will 
        be forced to communicate with the server.
    */
    public void clearMessageCache();

    /** Clear the cache of default values. Subsequent calls to get any
        default parameter will be forced to communicate with the server.
        
        This affects the getDefaultAsString(...) and getDefault(...)
        routines (and the routines that use them).
        
        If possible, use the EciConnection.setDefault(EciDefault def) method.
        This will clear any potentially stale values.
        
        @see EciConnection#setDefault(EciDefault def) 
    */
    public void clearDefaultsCache();

    /** Get the parameters used for this connection. The parameters
        returned are read only.
        
        @return the EciConParams used to create the connection, or
            null if the connection hasn't been created with a set
            of parameters
    */
    public EciConParams getParams();

    /** Get the username used when connecting.  The username is only
        set if the connection has been authenticated.

        @return username if authenticated, null if not
    */
    public String getUser();

    /** Get the user id used when connecting.  The user id is only
        set if the connection has been authenticated.

        @return user id if authenticated, -1 if not
    */
    public String getUserId();
    
    /** Get the group used when connecting.  The group only set if
        the connection has been authenticated.<p>
    
        If the group is null then the user hasn't been assigned to a group.  It's
        the callee's responsibility to interpret the meaning of 'null'.

        @return group if authenticated, null if not authenticated or no group
    */
    public String getGroup();
    
    /** Get the group id used when connecting.  The group id is only
        set if the connection has been authenticated.<p>
    
        If the groupi id is -1 then the user hasn't been assigned to a group.  It's
        the callee's responsibility to interpret the meaning of '-1'.

        @return group if authenticated, -1 if not authenticated or no group
    */
    public String getGroupId();
    
    /** Is the user authenticated as a manager?
    
        @return true if user a member of the ''Administrator'', ''Administrators''
            or ''EAdmins'' groups, false otherwise.
    */
    public boolean isManagerUser();

    /** Check the link with the server.  This effectively sends the server
        a message consisting of the number zero (0) and simple returns if the
        connection is still alive, otherwise it throws an exception indicating
        that a network problem occurred.

        Note: this method shouldn't be used unless necessary; the best measure of
        a good connection is to call the server in the course of doing things.
        
        @throws ConnectionException if the server doesn't respond to the
            message typically because of a network problem
    */
    public void check() throws ConnectionException;

    /** Close a connection.

        @throws ConnectionException if the connection cannot be closed
    */
    public void close() throws ConnectionException;
    
    /** Dispose of resources used for the connection (mainly
        the main thread).  This should be called only when
        finished with the connection.  Calls on the connection
        will likely fail.
     */
    public void dispose();
    
    /** Get last window command handled by the server.

        @return last command
    */
    public int getLastWinCmd();

    /** Set the EciCache to use with this connection. In subsequent method
        invocations the setting of the cache will be checked to determine
        whether the values retrieved will be cached locally which will avoid
        round trips to the server for subsequent calls. If no cache is set,
        and one is later set it will only take affect with subsequent calls.
        
        A cache can be used by only one connection and it is an error to attempt
        to explicitly set the cache to be used by more than one connection. A single
        connection can have only one cache at a time and a null can be used to
        unset a cache settings.

        @param cache the Cache to use, or null to clear the cache.
        @throws IllegalStateException if the cache is already being used
        by another connection.
    */
    public void setCache(EciCache cache);

    /** Return the cache currently  in use by this connection, or null if one is
        not currently being used.
    
        @return the EciCache in use by this connection, or null if no cache is set.
    */
     public EciCache getCache();  
     
     /** Return the user-tag set by the owning application.
    
        @return the tag set for the connection by the application
    */
    public String getTag();
    
    /** Return the user-assigned user-tag.
    
        @return the tag set for the connection by the application
    */
    public String getUserTag();    
    
    /** Execute a window-type command.  Causes the server to make a callback
        over a designated socket (or it's partially configured in the case
        of a message window).  The command is exactly the same as the command
        used by EDB applications.

        @param winCmd window command
        @throws IllegalArgumentException if this is not a ECI command
     */
    public int winCmd(int winCmd) throws IllegalArgumentException;

    /** Call an ECI function with the given name and no parameters on the server.

        @param function the ECI function name
        @return the returned parameter or null
        @throws CallException if function doesn't exist or cannot be called
        @throws InterruptedCallException if the thread was interrupted while 
            waiting for a response from the server
        @throws ConnectionException if the connection has failed, which may
            or may not be as a result of the call failing.
        @throws NullPointerException if function is null
    */
    public EciPar call(String function) throws CallException,
        InterruptedCallException, ConnectionException;

    /** Call a server function with the given name and string.

        @param function the ECI function name
        @param parString the parameter string
        @return the returned parameter or null
        @throws CallException if function doesn't exist or cannot be called
        @throws InterruptedCallException if the thread was interrupted while 
            waiting for a response from the server
        @throws ConnectionException if the connection has failed, which may
            or may not be as a result of the call failing.
        @throws NullPointerException if function is null
    */
    public EciPar call(String function, String parString) throws CallException,
        InterruptedCallException, ConnectionException;

    /** Call a server function with the given name and parameter buffer.

        @param function the ECI function name
        @param par the parameter buffer (converted to an ECI parameter)
        @return the returned parameter or null
        @throws CallException if function doesn't exist or cannot be called
        @throws InterruptedCallException if the thread was interrupted while 
            waiting for a response from the server
        @throws ConnectionException if the connection has failed, which may
            or may not be as a result of the call failing.
        @throws NullPointerException if function is null
        @see com.jalvono.eci.EciParBuffer
    */
    public EciPar call(String function, EciParBuffer par) throws
        CallException, InterruptedCallException, ConnectionException;
        
    /** Call a server function with the given name and parameter.

        @param function the ECI function name
        @param par the parameter
        @return the returned parameter or null
        @throws CallException if function doesn't exist or cannot be called
        @throws InterruptedCallException if the thread was interrupted while
            waiting for a response from the server
        @throws ConnectionException if the connection has failed, which may
            or may not be as a result of the call failing.
        @throws NullPointerException if function is null
        @see com.jalvono.eci.EciPar
    */
    public EciPar call(String function, EciPar par) throws CallException,
        InterruptedCallException, ConnectionException;
      
    /** Execute a server function with the given name and parameter.
        ''function'' can either be the name of a function known by the server to
        exist, or the expected path to a script.
        
        @param function the function or script to execute
        @param par Request parameters.
        @return The callable created to handle the asynchronous request, or an
            EciCallableResult in error.
    */
    public EciCallableResult execute(String function, EciPar par);

    /** Execute a server function with the given name, parameter and listener.
        ''function'' can either be the name of a function known by the server to
        exist, or the expected path to a script.
        
        @param function the function or script to execute
        @param par Request parameters.
        @param callable The callable to register with the request.
        @return The callable created to handle the asynchronous request, or an
            EciCallableResult in error.
    */
    public EciCallableResult execute(String function, EciPar par, EciCallable callable);

    /** Add an event listener.
    
        @param listener listener to add
        @throws IllegalArgumentException if listener cannot be added
        @throws IllegalStateException if object is in a state where listeners
            cannot be added
    */
    public void addListener(EciServerConListener listener) throws
        IllegalArgumentException, IllegalStateException;
      
    /** Remove an event listener.

        @param listener listener to remove
        @throws IllegalArgumentException if listener hasn't been added previously.
    */
    public void removeListener(EciServerConListener listener) throws
        IllegalArgumentException;
    
    /**
       Return the connection thread.  DO NOT INTERACT WITH THE CONNECTION 
       THREAD.  It's up to the connection to manage it when necessary.
       
       @return the thread associated with this connection instance or null
    */
    public Thread getThread();
    
    /** Get a default value as a string.  If the cache flag is set the
        value is kept and read from the connection's defaults cache.
        
        @param name default name
        @param cacheIt cache flag
        @return default value or null if such an item entry doesn't exist
        @throws CallException if item is not a default
    */
    public String getDefaultAsString(String name, boolean cacheIt)
        throws CallException;
        
    /** Get a default value as a string.  If the cache flag is set the
        value is kept and read from the connection's defaults cache.
        
        @param name default name
        @param defaultValue default value to return if no such entry exists
        @param cacheIt cache flag
        @return default value or null if such an item entry doesn't exist
    */
    public String getDefaultAsString(String name, String defaultValue,
        boolean cacheIt);
            
    /** Get a default value of the specified type.  If the cache flag is set
        the value is kept and read from the connection's defaults cache.
        
        @param name default name
        @param type "F" for a Double, "I" for an Integer, "S" for a String
        @param cacheIt cache flag
        @return default entry value
        @throws CallException if item is not a default
        @throws IllegalArgumentException if the type is unknown
        @see com.jalvono.eci.EciCon#getDefaultAsString(String, String, boolean)
    */
    public Object getDefault(String name, String type, boolean cacheIt)
        throws CallException, IllegalArgumentException;
    
    /** Set a default value.  Arrays should be encoded, except if the
        already encoded flag is set to true.
        
        @param parms default parameter
        @throws ConnectionException if there is a problem communicating with
            the server
        @throws CallException if the value cant be set
        @throws IllegalArgumentException if parameter is not an EciDefault 
            parameter
        @throws NullPointerException if parameter is null
    */
    public void setDefault(EciDefault parms) throws ConnectionException, CallException;
    
    /** Get a default parameter with its type.  If the cache flag is set the
        default is kept and read from the connection's defaults cache.
        
        @param name default name
        @param cacheIt cache flag
        @return default entry value
        @throws ConnectionException if there is a problem communicating with
            the server
        @throws CallException if item is not a default, doesn't have a value
            or the value cannot be set
        @see com.jalvono.eci.EciCon#getDefaultAsString(String, String, boolean)
    */
    public EciDefault getDefault(String name, boolean cacheIt) throws
        ConnectionException, CallException;
    
    /** Get the language being used by the current connection.

        @return language (NULL if the language for the current connection hasn't
            been set yet).
    */
    public String getLanguage();

    /** Get the language that the current user is accustomed to.

        @return user's native language (NULL if not set)
    */
    public String getUserLanguage();
    
    /** Get the language the system uses for its languages

        @return system language (NULL if not set)
    */
    public String getSystemLanguage();
    
    /** Get the default language to use if one isn't explicitly set (usually
        English)

        @return system language (NULL if not set)
    */
    public String getDefaultLanguage();
    
    /** Get the date format for the current language.
    
        @return current language's date format
    */
    public String getDateFormat();
    
    /** Get the date format for the given language.

        @return language's date format
    */
    public String getDateFormat(String language);    
    
    /** Is the language encoded (values sent using ENSCII and decoded into the 
        language's multibyte encoding).

        @param language language to evaluate
        @return true if the language is encoded, false otherwise
        @throws IllegalArgumentException if the language is null
    */
    public boolean isEncodedLanguage(String language) throws
        IllegalArgumentException;
    
    /** Decode a single value of a field using the field's language.

        @param field field name, ending in "_" and the language, e.g. NAME_RUS
        @param value value to decode
        @return decoded value
        @throws NullPointerException if the field or value is null
    */
    public String decodeValue(String field, String value);
    
    /** Decode a set of values each using the language of the corresponding field.
        The two arrays must be the same length.

        @param fields field names, each ending in "_" and the language
        @param values values to decode
        @return decoded values
        @throws IllegalArgumentException if the two arrays aren't the same length
        @throws NullPointerException if either of the arrays are null
    */
    public StringList decodeValues(String[] fields, String[] values);       
    
    /** Decode a set of values each using the language of the corresponding field.
        The two sets must be the same size.

        @param fields field names, each ending in "_" and the language
        @param values values to decode
        @return decoded values
        @throws IllegalArgumentException if the two vectors aren't the same size
        @throws NullPointerException if either of the vectors are null
    */
    public StringList decodeValues(StringList fields, StringList values);
        
    /** Encode a single value of a field using the field's language.

        @param field field name, ending in "_" and the language, e.g. NAME_RUS
        @param value value to encode
        @throws NullPointerException if the field or value is null
    */
    public String encodeValue(String field, String value);
    
    /** Encode a set of values each using the language of the corresponding field.
        The two arrays must be the same size.

        @param fields field names, each ending in "_" and the language
        @param values values to encode
        @throws IllegalArgumentException if the two arrays aren't the same length
        @throws NullPointerException if either of the arrays are null
    */
    public StringList encodeValues(String[] fields, String[] values);    
    
    /** Encode a set of values each using the language of the corresponding field.
        The two sets must be the same size.

        @param fields field names, each ending in "_" and the language
        @param values values to encode
        @return encoded values
        @throws IllegalArgumentException if the two vectors aren't the same size
        @throws NullPointerException if either of the vectors are null
    */
    public StringList encodeValues(StringList fields, StringList values);
    
    /** Get the value for the configuration parameter.

        @param parm parameter
        @return parameter's value (null if none specified)
        @throws NullPointerException if parm is null
        @throws ConnectionException if the parameter couldn't be fetched
    */
    public String getConfigParam(String parm) throws ConnectionException;

    /** Get the value for the configuration parameter in a language.

        @param parm parameter
        @param language language of the value, "" for none
        @return parameter's value (null if none specified)
        @throws NullPointerException if parm is null
        @throws ConnectionException if the parameter couldn't be fetched
    */
    public String getConfigParam(String parm, String language) 
        throws ConnectionException;

    /** Read the values of the return fields of the first record of an entity
        that matches the selection.  Note that EDB23 servers do not check the
        readability of individual fields.  Therefore this method should generally
        be invoked only with calls to entities.  For EDB235 and later servers
        the field security settings are honored, so metadata entities can also
        be read.
        
        @param entity entity containing field
        @param names names of the fields to select by
        @param values values of the fields to select by
        @param retNames names of the fields to return
        @return returned fields in the same order as requested
        @throws ConnectionException if there is a problem communicating with the
            server
        @throws CallException if cannot be performed at this stage
        @throws NullPointerException if names is null
    */
    public StringList readEntityData(String entity, String[] names, 
                                     String[] values, 
                                     String[] retNames) 
    throws ConnectionException, CallException;
    
    /** Read the values of the return fields of the first record of an entity
        that matches the selection.

        @param entity entity containing field
        @param names names of the fields to select by
        @param values values of the fields to select by
        @param retNames names of the fields to return
        @return returned fields in the same order as requested
        @throws ConnectionException if there is a problem communicating with the
            server
        @throws CallException if cannot be performed at this stage
        @throws NullPointerException if names is null
    */
    public StringList readEntityData(String entity, StringList names, 
                                     StringList values, 
                                     StringList retNames)
    throws ConnectionException, CallException;
    
    /** Read entity data into a result set.
    
        Note that this method is meant for revision and field entities.  Use
        the <code>call</code> method with either <code>eciGetColumns</code> or
            <code>eciGetColumnsToXML</code> for reading metadata.  This method is
        much faster.
        
        Note that EDB23 servers do not check the readability of individual 
        fields.  Therefore this method should generally be invoked only with 
        calls to entities.  For EDB235 and later servers the field security 
        settings are honored, so metadata entities can also be read.

        @param entity entity to get values from
        @param names names of the fields to select by
        @param values values of the fields to select by
        @param retNames names of the fields to return, the result set's columns
        @return result set.  The result set will be closed (freed) automatically
            when it is garbage collected, but it is recommended that the 
            <code>close()</code> method be called when the result set is no
            longer needed.
        @throws ConnectionException if there is a problem communicating with the
            server
        @throws CallException if there is a problem with one of the input arguments
            (eg, a field is misspelled)
        @throws NullPointerException if any of the input arguments are null
        @see com.jalvono.eci.EciResultSet
    */
    public EciResultSet readEntity(String entity, String[] names,
                                   String[] values,
                                   String[] retNames) 
        throws ConnectionException, CallException;

    /** Read entity data into a result set.

        Note that this method is meant for revision and field entities.  Use
        the <code>call</code> method with either <code>eciGetColumns</code> or
            <code>eciGetColumnsToXML</code> for reading metadata.  This method is
        much faster.
        
        Note that EDB23 servers do not check the readability of individual 
        fields.  Therefore this method should generally be invoked only with 
        calls to entities.  For EDB235 and later servers the field security 
        settings are honored, so metadata entities can also be read.

        @param entity entity to get values from
        @param names names of the fields to select by
        @param values values of the fields to select by
        @param retNames names of the fields to return, the result set's columns
        @return result set.  The result set will be closed (freed) automatically
            when it is garbage collected, but it is recommended that the 
            <code>close()</code> method be called when the result set is no
            longer needed.
        @throws ConnectionException if there is a problem communicating with the
            server
        @throws CallException if there is a problem with one of the input arguments
            (eg, a field is misspelled)
        @throws NullPointerException if any of the input arguments are null
        @see com.jalvono.eci.EciResultSet
    */
    public EciResultSet readEntity(String entity, StringList names, 
                                   StringList values, 
                                   StringList retNames)
        throws ConnectionException, CallException;
    
    /** Get host name of the server application.

        @return host name
    */
    public String getRemoteHost();

    /** Get the connection id.

        @return connection id
    */
    public String getConnectionId();
    
    /** Is the socket connected?

        @return true if connected, false otherwise
     */
    public boolean isConnected();
    
    /** Is the connection being closed?
    
        @return true if being closed, false otherwise
    */
    public boolean isClosing();
    
    /** Is the connect automatically reconnecting to the server.
    
        @return true if reconnecting, false otherwise
    */
    public boolean isReconnecting();

    /** Get the socket local id.

        @return socket id
    */
    public String getRemoteId();
    
    /** Is the user authenticated to the server?

        @return true if we've been authenticated, false otherwise
    */
    public boolean isAuthenticated();

    /** Is the connection being used by a call?

        @return true if used, false otherwise
    */
    public boolean isInCall();

    /** Mark the connection as authenticated.

        @param flag authentication flag
    */
    public void setAuthenticated(boolean flag);

    /** Get context of the connection as set by the external application.
        Typically this is set to the server instance managing the user interface
        for the user.
        
        @return context (null if one hasn't been set).
     */
     public Object getContext();
     
     /** Is the client or server in the process of shutting down?
     
        @return true if closed, false otherwise
     */
     public boolean getShutdownFlag();
     
     /** Get single wildcard for use when querying with multiple values
    
         @return value of single wildcard constant
     */
     public char getSingleWildcard();
     
     /** Get multiple wildcard for use when querying with multiple values
    
         @return value of multiple wildcard constant
     */
     public char getMultiWildcard();
     
     
    /** 
      Change a user's password.
    
      @param oldPassword current password
      @param newPassword new password
      @throws CallException if password couldn't be changed (most likely 
        due to an incorrect old password)
      @throws NullPointerException if either of the passwords are null
    */
    public void setPassword(String oldPassword, String newPassword) 
    throws CallException;
    
    /**
      Update the user info.  EciCon fetches information about the currently
      authenticated user from the server when the connection is first 
      established.  If, in the course of a session, this information changes, 
      for example the group is changed, then this method gets updated 
      information for the user session.
    
      @throws CallException if user info cannot be updated
    */
    public void getUserInfo() throws CallException;

    /**
       Get the language manager used by this connection.
    
       @return language manager
     */
    public DtvLanguageManager getLanguageMan();

    /** Get the RCS id.

        @return RCS id
    */
    public String getRCSId();
}
