/*
 * Tests XMPPAdapter against one chat server that runs for the whole class, with accounts console
 * and mobile sharing one password. The tests check login on the default port and on an explicit
 * port, rejection of a wrong password, delivery of chat messages with their body and three
 * properties, and logout, including logout with null. Each test logs in its own connections and
 * logs them out before it ends.
 */
package th.co.solbevia.store.message.java.lib.xmpp;

import static org.junit.Assert.*;

import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chat.ChatServer;

public class XMPPAdapterTest
{
	/**
	 * Started once before all the tests and stopped once after them, so the tests share its
	 * accounts.
	 */
	private static XMPPServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = ChatServer.start( "localhost", "secret", "console", "mobile" );
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	@Test
	public void loginOnDefaultAndGivenPort() throws Exception
	{
		Connection mobile = XMPPAdapter.login( "mobile", "secret", "localhost" );
		// The four-argument overload is given XMPPAdapter.XMPP_PORT as the port.
		Connection console = XMPPAdapter.login( "console", "secret", "localhost", XMPPAdapter.XMPP_PORT );
		assertTrue( mobile.isAuthenticated() );
		assertTrue( console.isAuthenticated() );
		XMPPAdapter.logout( mobile );
		XMPPAdapter.logout( console );
		// The wrong password must surface as an XMPPException; a successful login reaches fail,
		// and any other exception also fails the test.
		try
		{
			XMPPAdapter.login( "mobile", "wrong", "localhost" );
			fail( "a wrong password logged in" );
		}
		catch ( XMPPException expected ) {}
	}

	@Test
	public void sendChatDeliversBodyAndProperties() throws Exception
	{
		Connection mobile = XMPPAdapter.login( "mobile", "secret", "localhost" );
		// The collector is made before console sends anything, so both messages are queued and
		// none is missed.
		PacketCollector inbox = mobile.createPacketCollector( new PacketTypeFilter( Message.class ) );
		Connection console = XMPPAdapter.login( "console", "secret", "localhost" );
		for ( int id = 1; id <= 2; id++ )
		{
			Message message = new Message();
			message.setBody( "sale " + id );
			// The id goes in as an Integer, and the assertion below expects it to come back as an
			// equal Integer.
			message.setProperty( XMPPAdapter.MESSAGE_PROPERTIES_ID, id );
			message.setProperty( XMPPAdapter.MESSAGE_PROPERTIES_TYPE, XMPPAdapter.MESSAGE_TYPE_SMS );
			message.setProperty( XMPPAdapter.MESSAGE_PROPERTIES_CLIENT, XMPPAdapter.CLIENT_HQ_CONSOLE );
			XMPPAdapter.sendChat( console, "mobile@localhost", message );
		}
		for ( int id = 1; id <= 2; id++ )
		{
			// Waits up to ten seconds for each message and expects "sale 1" before "sale 2", the
			// order in which they were sent.
			Message received = (Message) inbox.nextResult( 10000 );
			assertNotNull( "message " + id + " not received", received );
			assertEquals( "sale " + id, received.getBody() );
			assertEquals( id, received.getProperty( XMPPAdapter.MESSAGE_PROPERTIES_ID ) );
			assertEquals( XMPPAdapter.MESSAGE_TYPE_SMS, received.getProperty( XMPPAdapter.MESSAGE_PROPERTIES_TYPE ) );
			assertEquals( XMPPAdapter.CLIENT_HQ_CONSOLE, received.getProperty( XMPPAdapter.MESSAGE_PROPERTIES_CLIENT ) );
			// The sender address carries a resource after the bare address, so only its prefix is
			// compared.
			assertTrue( received.getFrom().startsWith( "console@localhost" ) );
		}
		XMPPAdapter.logout( mobile );
		XMPPAdapter.logout( console );
	}

	@Test
	public void logoutDisconnects() throws Exception
	{
		Connection conn = XMPPAdapter.login( "mobile", "secret", "localhost" );
		XMPPAdapter.logout( conn );
		// After logout the connection must report that it is disconnected.
		assertFalse( conn.isConnected() );
		// Logout must also accept null without throwing.
		XMPPAdapter.logout( null );
	}
}
