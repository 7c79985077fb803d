// Stand-in: the XMPP server that XMPPAdapter logs in to in the tests and the example,
// Apache Vysper on this machine's port 5222, with the self-signed key stubs/chat.jks for STARTTLS.
package chat;

import java.io.File;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;

public final class ChatServer
{
	public static XMPPServer start( String domain , String password , String... users ) throws Exception
	{
		// MINA 2.0.2 now and then stalls a TLS 1.3 handshake on JDK 17
		System.setProperty( "jdk.tls.server.protocols", "TLSv1.2" );
		MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
		AccountManagement accounts = (AccountManagement) registry.retrieve( AccountManagement.class );
		for ( String user : users ) accounts.addUser( EntityImpl.parseUnchecked( user + "@" + domain ), password );
		XMPPServer server = new XMPPServer( domain );
		server.addEndpoint( new TCPEndpoint() );
		server.setStorageProviderRegistry( registry );
		server.setTLSCertificateInfo( new File( "stubs/chat.jks" ), "chatpass" );
		server.start();
		return server;
	}
}
