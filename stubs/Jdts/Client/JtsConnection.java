// Stand-in for the maker's Transaction Server client (Jdts), which no registry serves.
package Jdts.Client;

import Jdts.excp.JtsException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * A connection to the Transaction Server. The stand-in server runs inside this JVM: a connection
 * opens only to an address of this machine, on the port the seed catalogue names, and then
 * reaches the one catalogue of the JVM. It is open from a connect to NGOCloseConnection.
 */
public class JtsConnection
{
	// Home object of a looked-up service handler; callers reset it before a library login.
	public static Object clientServiceHandlerHome;

	// The connection whose state this one shares: itself, or a caller's connection.
	JtsConnection state = this;
	boolean open;
	String encoding;

	public JtsConnection()
	{
	}

	public JtsConnection(String encoding)
	{
		this.encoding = encoding;
	}

	public void NGOConnectToServer(String host, short port, int timeout) throws JtsException
	{
		connect(host, port);
	}

	public void NGOConnectToServer(String host, int port, int timeout) throws JtsException
	{
		connect(host, port);
	}

	/**
	 * The JNDI form (provider URL, context factory, lookup bean) and the library login form
	 * (host, user, password): the host, and the port if any, are read from the first argument.
	 */
	public void NGOConnectToServer(String providerURL, String contextFactory, String lookupBean) throws JtsException
	{
		connectURL(providerURL);
	}

	/**
	 * The application server form: the host, and the port if any, are read from the URL.
	 */
	public void NGOConnectToServer(String appServerURL) throws JtsException
	{
		connectURL(appServerURL);
	}

	public boolean getConnectionStatus()
	{
		return state.open;
	}

	/**
	 * Closes the connection; closing a closed one does nothing.
	 */
	public void NGOCloseConnection()
	{
		state.open = false;
	}

	/**
	 * The catalogue, for a call on an open connection.
	 */
	JtsCatalogue catalogue() throws JtsException
	{
		if(!getConnectionStatus())
			throw new JtsException(JtsCatalogue.NOT_CONNECTED, "No connection with the Transaction Server");
		return JtsCatalogue.get();
	}

	private void connect(String host, int port) throws JtsException
	{
		if(!isLocal(host))
			throw new JtsException(JtsCatalogue.NOT_LOCAL, "Transaction Server host " + host + " is not on this machine");
		JtsCatalogue c = JtsCatalogue.get();
		if(port != c.port)
			throw new JtsException(JtsCatalogue.WRONG_PORT, "No Transaction Server on port " + port + " (it listens on " + c.port + ")");
		state.open = true;
	}

	/**
	 * Connects to the host of a URL such as t3://localhost:7001, host:port, [::1]:7001 or a bare
	 * host; a URL without a port names the server's port.
	 */
	private void connectURL(String url) throws JtsException
	{
		if(url == null)
			throw new JtsException(JtsCatalogue.NOT_LOCAL, "No Transaction Server address given");
		String s = url.trim();
		if(s.indexOf("://") >= 0)
			s = s.substring(s.indexOf("://") + 3);
		if(s.indexOf('/') >= 0)
			s = s.substring(0, s.indexOf('/'));
		String host = s;
		String port = null;
		if(s.startsWith("[") && s.indexOf(']') > 0)
		{
			host = s.substring(1, s.indexOf(']'));
			if(s.indexOf("]:") > 0)
				port = s.substring(s.indexOf("]:") + 2);
		}
		else if(s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':'))
		{
			host = s.substring(0, s.indexOf(':'));
			port = s.substring(s.indexOf(':') + 1);
		}
		if(port == null)
		{
			connect(host, JtsCatalogue.get().port);
			return;
		}
		try
		{
			connect(host, Integer.parseInt(port));
		}
		catch(NumberFormatException e)
		{
			throw new JtsException(JtsCatalogue.WRONG_PORT, "Invalid port in " + url);
		}
	}

	/**
	 * Whether host names this machine: localhost, its own host name, or an address literal of a
	 * loopback or local interface. Other names are refused without asking a name server.
	 */
	public static boolean isLocal(String host)
	{
		if(host == null || host.trim().length() == 0)
			return false;
		host = host.trim();
		if(host.equalsIgnoreCase("localhost"))
			return true;
		try
		{
			if(host.matches("[0-9.]+") || host.indexOf(':') >= 0)
			{
				InetAddress a = InetAddress.getByName(host);
				return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
			}
			return host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
