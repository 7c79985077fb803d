// Stand-in: the XMPP server that XMPPAdapter logs in to in the tests and the example,
// Apache Vysper on this machine's port 5222, with the self-signed key stubs/chat.jks for STARTTLS.
package chat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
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
		// Vysper 0.7 handles and relays stanzas on pools of ten threads, which now and then reorder a client's
		// stanzas or answer its STARTTLS with a second XML prolog: one thread each keeps a stream in order
		ServerRuntimeContext context = server.getServerRuntimeContext();
		Object relay = field( context.getStanzaRelay(), StanzaRelayBroker.class, "internalRelay" );
		( (ThreadPoolExecutor) field( relay, DeliveringInternalInboundStanzaRelay.class, "executor" ) ).setCorePoolSize( 1 );
		( (ThreadPoolExecutor) field( context.getStanzaProcessor(), QueuedStanzaProcessor.class, "executor" ) ).setCorePoolSize( 1 );
		return server;
	}

	private static Object field( Object owner , Class<?> type , String name ) throws Exception
	{
		Field field = type.getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner );
	}
}
