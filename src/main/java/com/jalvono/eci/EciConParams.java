package com.jalvono.eci;

import com.jalvono.share.callable.CallableParam;
import com.jalvono.share.enums.StringEnum;
import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringIterator;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
   A class that encapsualtes the parameters needed to connect to an ECI.

   There is no means of validating that these parameters are correct except by
   attempting, and succeeding, to connect using them.
*/
public class EciConParams implements Serializable, Cloneable {
    /** Flag to indicate we are connecting to Edb23+ daemons and later.
    */
    public static final String VER_EDB23PLUS = "edb23plus";
    
    /** Flag to indicate we are connecting to Edb23#5 daemons.
    */
    public static final String VER_EDB235 = "edb23#5";
    
    /** Flag to indicate we are connecting to Axalant daemons.
    */
    public static final String VER_AXALANT2000 = "axalant2000";
    
    /** Default compression method.
    */
    public static final int DEFAULT_COMPRESSION = 0;
    
    /** Best compression with largest GZip window.
    */
    public static final int BEST_COMPRESSION = 1;
    
    /** Best compression speed.
    */
    public static final int BEST_SPEED = 2;

    /**
     * Package-private, so other classes in this package can read these fields directly. Only the
     * password field is transient.
     */
    ConTypeEnum theConnType;
    String theNode;
    String theResource;
    String thePartnerId;
    String theId;
    String theUser;
    String theEncoding;
    
    /** Construct an ECI connection parameters instance.  The parameters are not
        checked for correctness until an attempt is made to connect using them.

        @param conType connection type
        @param nodeName the node name
        @param resName the resource name
        @param partName the partner name
        @param appId the application id
    */
    public EciConParams(ConTypeEnum conType, String nodeName, String resName,
                        String partName, String appId) {
        // User and password are null, and the encoding stays null, so getEncoding falls back to
        // the connection default.
        this(conType, nodeName, resName, partName, appId, null, null);
    }

    /** Construct an ECI connection parameters instance.  The parameters are not
        checked for correctness until an attempt is made to connect using them.
        User authentication can also be specified.

        @param conType connection type
        @param nodeName the node name
        @param resName the resource name
        @param partName the partner name
        @param appId the application id
        @param user the user name (leave as null to prompt the user)
        @param pwd the password (leave as null to prompt the user)
    */
    public EciConParams(ConTypeEnum conType, String nodeName, String resName,
                        String partName, String appId, 
                        String user, String pwd) {
        theConnType = conType;
        theNode = nodeName;
        theResource = resName;
        thePartnerId = partName;
        theId = appId;
        theUser = user;
        thePwd = pwd;
        // Options start empty with an empty option marker. addOptions builds a new CallableParam
        // each time and sets the same marker again, so the two places must agree.
        theOptions = new CallableParam("");
        theOptions.setOptionMarker("");        
    }

    /** Construct an ECI connection parameters instance.  User authentication
        can also be specified.  The parameters are not checked for correctness
        until an attempt is made to connect using them.

        @param conType connection type
        @param nodeName the node name
        @param resName the resource name
        @param partName the partner name
        @param appId the application id
        @param user the user name (leave as null to prompt the user)
        @param pwd the password (leave as null to prompt the user)
        @param encoding the default encoding
        @throws UnsupportedEncodingException if the encoding is not supported
    */
    public EciConParams(ConTypeEnum conType, String nodeName, String resName,
                        String partName, String appId, 
                        String user, String pwd, String encoding) 
    throws UnsupportedEncodingException {
        // The encoding is set after all other fields. An unsupported name throws out of the
        // constructor, so no instance is returned.
        this(conType, nodeName, resName, partName, appId, user, pwd);
        setEncoding(encoding);
    }

    /**
       Copy constructor.
    
       @param p instance to copy
       @throws NullPointerException if <code>p</code> is null
    */
    public EciConParams(EciConParams p) {
    	// The password is copied as well as the connection fields.
    	this(p.theConnType, p.theNode, p.theResource, p.thePartnerId, p.theId, p.theUser, p.thePwd);
    	// Copied directly rather than through setEncoding. The source value was already checked or
    	// is null.
    	theEncoding = p.theEncoding;
    	theConnTimeout = p.theConnTimeout;
    	theCallTimeout = p.theCallTimeout;
    	theServerVersion = p.theServerVersion;
    	theCompressionMethod = p.theCompressionMethod;
    	theCompressionSize = p.theCompressionSize;
    	theUseCompressionFlag = p.theUseCompressionFlag;
    	// Cloned rather than shared, as in clone().
    	theOptions = (CallableParam) p.theOptions.clone();
    }
    /** Check the connection parameters.  

        @return true if node, resource, partner and id are all non-empty
    */
    public boolean check() {
        // Null and empty both fail. User, password, type and encoding are not checked.
        return (theNode != null && theNode.length() > 0)
            && (theResource != null && theResource.length() > 0)
            && (thePartnerId != null && thePartnerId.length() > 0)
            && (theId != null && theId.length() > 0);
    }

    /** Return a printable version of this instance.

        @return string representation
    */
    public String toString() {
        // The password is left out of the printed form.
        return "type=" + theConnType + ", node=" + theNode 
            + ", resource=" + theResource
            + ", partner=" + thePartnerId + ", id=" + theId
            + ", user=" + theUser
            + ", enc=" + theEncoding
            + ", connTimeout=" + theConnTimeout 
            + ", callTimeout=" + theCallTimeout
            + ", options=" + theOptions;
    }

    /** Get the node name.

        @return node name
    */
    public String getNode() {
        return theNode;
    }

    /** Get the connection type.
    */
    public ConTypeEnum getConnType() {
        return theConnType;
    }

    /** Get the resource name.

        @return resource name
    */
    public String getResource() {
        return theResource;
    }

    /** Get the partner name.

        @return partner name
    */
    public String getPartnerId() {
        return thePartnerId;
    }

    /** Get the application id.

        @return id
    */
    public String getId() {
        return theId;
    }

    /** Get the user name.

        @return user name
    */
    public String getUser() {
        return theUser;
    }

    /** Get the application name.  For the base class the name is "".  Subclasses
        may override to return application names.

        @return "".
    */
    public String getApplication() {
        return "";
    }

    /** Get the password.

        @return password
    */
    String getPwd() {
        return thePwd;
    }

    /** Get the version of the server (daemons).

        @return server version
    */
    public String getServerVersion() {
        // The field starts as UNKNOWN and setServerVersionEnum maps null to UNKNOWN, so this call
        // has a non-null receiver.
        return theServerVersion.getDescription();
    }
    
    /**
       Get the server version as an enumerated type.
       
       @return server version
    */
    public ServerVersionEnum getServerVersionEnum() {
    	return theServerVersion;
    }
    
    /** Set the version of the server (daemons).
    
        @param version server version name
    */
    public void setServerVersion(String version) {
    	// This method is a convenience, it's just like below
    	setServerVersionEnum(ServerVersionEnum.fromName(version));
    }
    
    /**
       Set the version of the server.
       
       @param version server version (null means unknown)
    */
    public void setServerVersionEnum(ServerVersionEnum version) {
    	// Mapping null to UNKNOWN keeps getServerVersion free of a null check.
    	if ( version == null )
    		version = ServerVersionEnum.UNKNOWN;
    	theServerVersion = version;
    }

    /** Get the connection timeout.

        @return Timeout in milliseconds.
    */
    public int getConnTimeout() {
        return theConnTimeout;
    }

    /** Set the connection timeout.  A value of zero means infinite.

        @param timeout timeout in milliseconds
    */
    public void setConnTimeout(int timeout) {
        // Stored as given. Zero means infinite, and other values are not range-checked.
        theConnTimeout = timeout;
    }

    /** Get the call timeout.

        @return Timeout in milliseconds.
    */
    public int getCallTimeout() {
        return theCallTimeout;
    }

    /** Set the function call timeout.  If not set the connection timeout is
        used.  A value of zero means infinite.

        @param timeout timeout in milliseconds
    */
    public void setCallTimeout(int timeout) {
        theCallTimeout = timeout;
    }
    
    /** Compare connection parameters for equality.  Equality in this case means
        the same node, resource, partner and id, the same connection and call
        timeouts and the same options.  If both have a user, the users must
        match as well.
        
        @param obj either another connection parameters instance or null
        @return true if we are equal, false otherwise
    */
    public boolean equals(Object obj) {
    	// instanceof is false for null, so equals(null) returns false. The same instance skips the
    	// field comparison and returns true.
    	boolean isEqual = obj instanceof EciConParams;
    	
		if ( isEqual && this != obj ) {
			EciConParams par = (EciConParams) obj;
			
			// The node, resource, partner and id of this instance are dereferenced, so they must
			// be non-null here. Encoding, compression, server version and password are not
			// compared.
			isEqual = theNode.equals(par.theNode) &&
					  theResource.equals(par.theResource) &&
					  thePartnerId.equals(par.thePartnerId) &&
					  theId.equals(par.theId) &&
					  theConnTimeout == par.theConnTimeout &&
					  theCallTimeout == par.theCallTimeout &&
					  theOptions.equals(par.theOptions);
					            
            // A null user on either side matches any user. Compare "u1" with null: equal. Compare
            // "u1" with "u2": not equal.
            if ( isEqual && theUser != null && par.theUser != null ) {
                isEqual = theUser.equals(par.theUser);
            }
        }
        
        return isEqual;
    }
    
    
    /**
       Hash code.
    */
    public int hashCode() {
        // Uses only fields that equals compares unconditionally. Timeouts are legitimately
        // omitted. The user must stay out, because a null user equals any user. Integer overflow
        // of the sum wraps, which is harmless for a hash.
        return theNode.hashCode() + theResource.hashCode() + thePartnerId.hashCode() + theId.hashCode() + theOptions.hashCode();
    }

    /** Set which Java encoding to use when sending data.
    
        @param sEncoding encoding to use (null to use default)
        @throws UnsupportedEncodingException if the encoding is not supported
    */
    public void setEncoding(String sEncoding) throws
        UnsupportedEncodingException {
        
        if (sEncoding != null) {
            // The trial encode of a sample string is what raises UnsupportedEncodingException. On
            // failure theEncoding keeps its previous value.
            EciEncode.eci_uuencode("test", sEncoding);
        }
    
        theEncoding = sEncoding;
    }
    /** Get the encoding which Java uses when sending data.
    
        @return an Java encoding.
    */
    public String getEncoding() {
        // Null is resolved at each call, so a later change of the connection-wide default is
        // picked up.
        return theEncoding != null ? theEncoding : EciCon.getDefaultEncoding();
    }

    /** Set the compression method.
    
        @param compressionMethod String description on compression method to use.
        Should be either null, "BEST_COMPRESSION" or "BEST_SPEED".
        @param compressionSize size of the window to use.  Value <1 implies default.
    */
    public void setCompression(String compressionMethod, int compressionSize) {
    	// Any call enables compression, even with an unrecognised method name.
    	this.theUseCompressionFlag = true;
    	
        if ("BEST_COMPRESSION".equals(compressionMethod)) {
            theCompressionMethod = EciConParams.BEST_COMPRESSION;
        } else if ("BEST_SPEED".equals(compressionMethod)) {
            theCompressionMethod = EciConParams.BEST_SPEED;
        } else {
            // Null or an unknown name gives DEFAULT_COMPRESSION, not BEST_SPEED, which is the
            // initial value. So setCompression(null, 0) changes the method from BEST_SPEED to
            // DEFAULT_COMPRESSION.
            theCompressionMethod = EciConParams.DEFAULT_COMPRESSION;
        }
    
        // Zero or negative keeps the previous size: 1400 until a positive size is given.
        if (compressionSize > 0) {
            theCompressionSize = compressionSize;
        }
    }
    
    
    /**
       See whether or not compressed streams should be used.
    */
    public boolean useCompression() {
    	return theUseCompressionFlag;
    }
    
    /** Get the compression method.
    
        @return Compression method.
    */
    public int getCompressionMethod() {
        return theCompressionMethod;
    }

    /** Get the compression window size.
    
        @return Window size.
    */
    public int getCompressionSize() {
        return theCompressionSize;
    }

    /** Get a copy of the options being used.
    
        Changes made to the returned string have no effect on the internal
        options.
        
        @return options as a string
    */
    public String getOptions() {
        return theOptions.getParam();
    }
    
    /** Add options for the connection.

        The given options are appended, separated by a space, to the options
        already set.

        @param options options to add
    */
    public void addOptions(String options) {
        // Appends with one space, and no leading space when empty. With options "a=1",
        // addOptions("b=2") gives "a=1 b=2".
        if (!theOptions.getParam().equals("")) {
            theOptions = new CallableParam(theOptions.getParam() + " " + options);
        } else {
            theOptions = new CallableParam(options);
        }
        // The new object needs the empty marker again, as in the constructor.
        theOptions.setOptionMarker("");        
    }
    
    /**
       Get an option.
       
       @param name option name
       @return value of the named option, null if undefined
    */
    public String getOption(String name) {
        return theOptions.getOption(name);
    }
    
    /**
       Get an option.
       
       @param name option name
       @return value of the named option, null if undefined
    */
    public String getOption(StringEnum name) {
        // name must not be null.
        return this.getOption(name.getString());
    }
   
    /**
       Return the options as a CallableParam object.  This is an internal ECI 
       routine.
    
       @return CallableParam object
    */
    protected CallableParam getOptionParam() {
        return theOptions;
    }
    
    /**
       Get options as an URL.  This is an internal ECI routine.
    
       @return options or "" if none defined.
    */
    protected String getOptionsAsURL() {
        // If no options then nothing to do
        if (theOptions.getParam().length() == 0) {
            // No options give "" rather than a lone separator.
            return "";
        }
        
        // Only an initial capacity; the buffer grows as the encoded text needs.
        StringBuffer info = new StringBuffer(theOptions.getParam().length()); 
        String name = null;
        String value = null;
        StringIterator it = theOptions.optionNames();
        while ( it.hasNext() ) {
            // Every pair is prefixed with "&", so the result also begins with one, e.g.
            // "&a=1&b=2".
            info.append("&");
            
            name = it.nextString();
            value = theOptions.getOption(name);
            
            try {
                // "8859_1" is Java's name for ISO-8859-1. An unsupported encoding is logged and
                // the loop continues.
                info.append(URLEncoder.encode(name, "8859_1"));
                info.append("=");
                info.append(URLEncoder.encode(value, "8859_1"));
            } catch (UnsupportedEncodingException e) {
                Trace.errMsg(this, 
                             "Platform does not support the daemon encoding: "
                             + e);
            }
        }
        
        return info.toString();
    }

    /**
       Clone.
       
       @return cloned object
    */
    public synchronized Object clone() {
        try {
            // Object.clone copies every field, including thePwd; transient affects only
            // serialization.
            EciConParams newParams = (EciConParams) super.clone();
            // The options get their own copy instead of sharing the original's object.
            newParams.theOptions = (CallableParam) theOptions.clone();
            return newParams;
        }
        catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here; InternalError
            // marks that case as impossible.
            throw new InternalError();
        }
    }

    /** Get the RCS id.

        @return RCS id
    */
    public String getRCSId() {
        return EciConParams.getClassRCSId();
    }

    /** Get the RCS id.

        @return RCS id
    */
    public static String getClassRCSId() {
        return "$Id: EciConParams.java,v 34.8 2007/08/15 15:45:05 huangj01 Exp $";
    }
    
    //
    // PRIVATE
    //
    private int theConnTimeout = EciConstants.TIMEOUT_CONN;
    private int theCallTimeout = EciConstants.TIMEOUT_CALL;
    private ServerVersionEnum theServerVersion = ServerVersionEnum.UNKNOWN;
    private boolean theUseCompressionFlag = false;
    /**
     * Initial method BEST_SPEED, although setCompression falls back to DEFAULT_COMPRESSION for
     * unknown names.
     */
    private int theCompressionMethod = EciConParams.BEST_SPEED;
    /**
     * Window size used until setCompression receives a positive size.
     */
    private int theCompressionSize = 1400;
    private CallableParam theOptions;
    /**
     * Not serialized, so a deserialized instance has a null password.
     */
    transient String thePwd;
}
