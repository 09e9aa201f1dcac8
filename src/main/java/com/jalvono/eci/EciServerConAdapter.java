package com.jalvono.eci;

/**
 * The EciServerConAdapter class is an adapter class which does not do anything. This
 * class avoids implementing all methods of EciServerConListener for simple tasks.
 */
public class EciServerConAdapter implements EciServerConListener
{

    /** 
     * {@inheritDoc}
     * @aglocalcoddesc Implements the {@link EciServerConListener} interface
     */
    public void beginCall(EciServerConnection con, String sFunction, EciPar oInPar)
    {
    }

    /**
     * {@inheritDoc}
     * @aglocalcoddesc Implements the {@link EciServerConListener} interface
     */
    public void endCall(EciServerConnection con, String sRetCode, EciPar oRetPar)
    {
    }

    /**
     * {@inheritDoc}
     * @aglocalcoddesc Implements the {@link EciServerConListener} interface
     */
    public void endCall(EciServerConnection con, String function, Exception e)
    {
    }

    
    /**
     * {@inheritDoc}
     * @aglocalcoddesc Implements the {@link EciServerConListener} interface
     */
    public void closing(EciServerConnection con) throws ConnectionException
    {
    }

    /**
     * {@inheritDoc}
     * @aglocalcoddesc Implements the {@link EciServerConListener} interface
     */
    public void closed(EciServerConnection con)
    {
    }

    /**
     * {@inheritDoc}
     * @aglocalcoddesc Implements the {@link EciServerConListener} interface
     */
    public void reconnected(EciServerConnection con) throws ConnectionException
    {
    }

    /**
     * {@inheritDoc}
     * @aglocalcoddesc Implements the {@link EciServerConListener} interface
     */
	public void cloned( EciServerConnection con, EciServerConnection newCon )
	{
	}

}
