/*
 * Static helpers for an XMPP client built on the Smack library: login opens and authenticates a
 * connection, sendChat delivers a message to one user over it, and logout disconnects it. The
 * constants give the default server, port and broadcast user, plus message property keys and the
 * action, client and message type values callers attach to messages.
 */
package th.co.solbevia.store.message.java.lib.xmpp;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class XMPPAdapter 
{

	public static final String XMPP_HOST =  "chat.example" ;
	public static final int XMPP_PORT = 5222 ;
	public static final String XMPP_BOARDCAST_USER = "broadcaster@chat.example";
	public static final String MESSAGE_PROPERTIES_CLIENT = "_client" ;
	public static final String MESSAGE_PROPERTIES_FILE = "_file" ;
	public static final String MESSAGE_PROPERTIES_FILE_NAME = "_filename" ;
	public static final String MESSAGE_PROPERTIES_ID = "_id" ;
	public static final String MESSAGE_PROPERTIES_ACTION= "_action" ;
	public static final String MESSAGE_PROPERTIES_TYPE= "_type" ;
	
	public static final String ACTION_RECEIVE= "receive" ;
	public static final String ACTION_READ= "read" ;
	public static final String ACTION_RESPONSE= "response" ;
	public static final String MESSAGE_PROPERTIES_RECEIVE = "_receive" ;
	public static final String MESSAGE_PROPERTIES_READ = "_read" ;
	
	
	
	public static final String CLIENT_MOBILE= "mobile" ;
	public static final String CLIENT_HQ_CONSOLE= "hq_console" ;
	
	public static final int MESSAGE_TYPE_SMS = 1 ;
	public static final int MESSAGE_TYPE_CONTENT = 2 ;
	public static final int MESSAGE_TYPE_QUESTIONNAIRE = 3 ;
	
	/**
	 * Connects before logging in; an XMPPException from either step propagates and no connection
	 * is returned.
	 */
	public static Connection login( String userName , String password , String host , int port )  throws XMPPException
	{
		ConnectionConfiguration config	= new ConnectionConfiguration( host, port );
		Connection connection 			= new XMPPConnection( config );
		connection.connect();
		connection.login( userName, password );
		return connection ;
	}
	public static Connection login( String userName , String password , String host  )  throws XMPPException
	{
		return login( userName , password , host ,  XMPPAdapter.XMPP_PORT ) ;
	}
	public static void sendChat( Connection conn , String user , Message message ) throws XMPPException
	{
		// A new chat with no message listener is created for each send, so replies are not handled
		// here.
		conn.getChatManager().createChat( user , null ).sendMessage( message); 
	}
	public static void logout( Connection connection )
	{
		// A null connection is accepted and does nothing.
		if ( connection != null ) connection.disconnect();
		connection = null ;
	}
}
