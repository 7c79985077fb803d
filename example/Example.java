/*
 * Starts a chat server with accounts hq and mobile and creates a fresh message table in an
 * in-memory H2 database. For each argument it inserts a row, then sends the text from hq to mobile
 * with the generated row id and two fixed properties. After one commit it takes as many messages
 * from mobile's collector as there were arguments, then prints every stored row. It ends by
 * logging both users out and releasing the database.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

import chat.ChatServer;
import th.co.solbevia.store.message.java.lib.database.DatabaseAdapter;
import th.co.solbevia.store.message.java.lib.xmpp.XMPPAdapter;

// Stores each argument as a message of the store and sends it from hq to mobile.
public class Example
{
	public static void main( String[] args ) throws Exception
	{
		ChatServer.start( "localhost", "secret", "hq", "mobile" );
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
		// instead of dropping it when the last one closes.
		DatabaseAdapter db = new DatabaseAdapter( "jdbc:h2:mem:store;DB_CLOSE_DELAY=-1", "org.h2.Driver", "sa", "" );
		db.executeNonQuery( "CREATE TABLE message (id INT AUTO_INCREMENT PRIMARY KEY, body VARCHAR(1000))" );
		Connection mobile = XMPPAdapter.login( "mobile", "secret", "localhost" );
		// The collector is made before hq logs in and sends, so every Message packet that reaches
		// mobile is queued for the reads below.
		PacketCollector inbox = mobile.createPacketCollector( new PacketTypeFilter( Message.class ) );
		Connection hq = XMPPAdapter.login( "hq", "secret", "localhost" );
		for ( String text : args )
		{
			PreparedStatement insert = db.getPreparedStatementWithAutoKey( "INSERT INTO message (body) VALUES (?)" );
			insert.setString( 1, text );
			Message message = new Message();
			message.setBody( text );
			// The key returned for the insert becomes the message id, so with a fresh table and
			// arguments "a b" the ids are 1 and 2.
			message.setProperty( XMPPAdapter.MESSAGE_PROPERTIES_ID, db.executeInsertAuto( insert ) );
			message.setProperty( XMPPAdapter.MESSAGE_PROPERTIES_TYPE, XMPPAdapter.MESSAGE_TYPE_SMS );
			message.setProperty( XMPPAdapter.MESSAGE_PROPERTIES_CLIENT, XMPPAdapter.CLIENT_HQ_CONSOLE );
			XMPPAdapter.sendChat( hq, "mobile@localhost", message );
			// Each pass prepares its own statement, so it is closed here before the next argument.
			DatabaseAdapter.closePreparedStatement( insert );
		}
		// All the inserts go into a single transaction that is committed only after the last
		// message has been sent.
		db.COMMIT();
		for ( int i = 0; i < args.length; i++ )
		{
			// Waits up to ten seconds for each message, taking exactly one per argument.
			Message received = (Message) inbox.nextResult( 10000 );
			System.out.println( "mobile received #" + received.getProperty( XMPPAdapter.MESSAGE_PROPERTIES_ID )
					+ " from " + received.getFrom() + ": " + received.getBody() );
		}
		// ORDER BY id lists the rows in insert order, matching the ids that were sent.
		PreparedStatement select = db.getPreparedStatement( "SELECT id, body FROM message ORDER BY id" );
		ResultSet rows = db.executeQuery( select );
		while ( rows.next() ) System.out.println( "stored row " + rows.getInt( 1 ) + ": " + rows.getString( 2 ) );
		DatabaseAdapter.closeResultSet( rows );
		DatabaseAdapter.closePreparedStatement( select );
		// Both sessions end before the database is closed.
		XMPPAdapter.logout( hq );
		XMPPAdapter.logout( mobile );
		DatabaseAdapter.closeAll( db );
		// Apache Vysper 0.7 leaves its worker threads running even after stop()
		System.exit( 0 );
	}
}
