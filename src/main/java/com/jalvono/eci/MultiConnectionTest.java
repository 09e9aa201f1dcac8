/*
 * Starts a chosen number of threads that each open their own ECI client connection, call
 * "eci_rea_edb_usr" and print fields 1 and 2 of the reply. main takes the thread count from the
 * first argument and hands each thread its own copy of the remaining arguments. Each run strips
 * the -trace and -debug flags, checks that host, port and application remain, calls, and then
 * closes the connection. Two shared atomic counters number the threads and the successful
 * connections.
 */
package com.jalvono.eci;

import com.jalvono.share.trace.Trace;
import com.jalvono.share.util.StringArray;
import com.jalvono.share.util.StringIterator;
import com.jalvono.share.util.StringList;

import java.util.concurrent.atomic.AtomicInteger;

/////////////////////////////////////////////////////////////////////////////
// MultiConnectionTest
/////////////////////////////////////////////////////////////////////////////

/**
 * Class MultiConnectionTest is a lightweight implementation
 * for testing an ECI server.
 */
public final class MultiConnectionTest implements Runnable
{
  /**
   * Incremented only after the call returns, so it counts successful connections in the order they
   * finish.
   */
  private static final AtomicInteger connectionCount = new AtomicInteger();
  /**
   * Numbers threads in the order they enter run, which need not match their start order.
   */
  private static final AtomicInteger threadCount = new AtomicInteger();
  private StringList args;

  public MultiConnectionTest(StringList someArgs)
  {
    args = someArgs;
  }

  /**
   * Left-pads with zeros up to len; for example, fmtNum(7, 2) gives "07", while 123 stays "123".
   */
  private static String fmtNum(int num, int len)
  {
    StringBuffer buf = new StringBuffer();
    
    buf.append(String.valueOf(num));
    while(buf.length() < len)
    {
      buf.insert(0, "0");
    }
    
    return buf.toString();
  }
  
  private static void usage()
  {
    System.err.println(
      "Usage: MultiConnectionTest <threadNum> [-trace][-debug] <host> <port> <app>");
    System.err.println("       This will start <threadNum> PLM servers on the specified host.");

    // Ends the whole JVM, so when a worker thread calls this, every other thread stops too.
    System.exit(0);
  }
  
  public void run()
  {
    int threadNum = MultiConnectionTest.threadCount.incrementAndGet();
    StringIterator it = args.stringIterator();

    // Flags are removed through the iterator, so args keeps only positional values.
    while(it.hasNext())
    {
      String s = it.nextString();

      if(s.equals("-trace"))
      {
        Trace.addMask(1);
        it.remove();
      } else if(s.equals("-debug"))
      {
        Trace.addMask(2);
        it.remove();
      }
    }
    if(args.size() != 3)
    {
      usage();
    }
    EciClient connection = null;
    
    try
    {
      try
      {
        EciClientParams params =
          new EciClientParams(args.getString(0), // host
                              args.getString(1), // port
                              "DEMOEP",
                              "DEMOEP",
                              args.getString(2), // application
                              "SCOPE=PRIVATE");
        
        params.setEncoding("ISO8859-1");
        System.out.println("Opening connection to " + params);
        
        connection = new EciClient(params, 0, 0);
        EciPar retPar = connection.call("eci_rea_edb_usr");
        
        int connectionNum = MultiConnectionTest.connectionCount.incrementAndGet();
        System.out.println("Thread #" + MultiConnectionTest.fmtNum(threadNum, 2) +
                           ", connection #" +
                           MultiConnectionTest.fmtNum(connectionNum, 2) +
                           ": I am " + retPar.get(1) + '/' + retPar.get(2));
      } catch (ConnectionException e)
      {
        System.out.println("Thread #" + MultiConnectionTest.fmtNum(threadNum, 2) +
                           " failed:\n" + e + "\n");
      } catch (Throwable t)
      {
        t.printStackTrace();
      }
    } finally
    {
      try
      {
        if(connection != null)
        {
          connection.close();
        }
      } catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

  public static void main(String[] args)
  {
    // Needs the count plus host, port and application; the flags are counted here but checked
    // again in run.
    if(args.length < 4 || "-h".equals(args[0]))
    {
      MultiConnectionTest.usage();
    }
    int threadNum = Integer.parseInt(args[0]);
    StringList argList = new StringArray(args);

    argList.remove(0);
    System.out.println("--- Starting " + threadNum + " threads simultaneously");
    // Each thread gets a cloned list, so one thread's flag removal does not change another
    // thread's arguments.
    for(int i = 0; i < threadNum; ++i)
    {
      // Each thread opens its own connection
      new Thread(new MultiConnectionTest((StringList)argList.clone())).start();
    }
    // main returns at once, but the started threads are not daemons, so the JVM runs until they
    // finish.
    System.out.println("--- End of main ---");
  }
}
