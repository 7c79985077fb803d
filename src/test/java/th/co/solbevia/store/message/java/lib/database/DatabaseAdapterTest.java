/*
 * Tests DatabaseAdapter against one in-memory H2 database that every test reaches through the same
 * URL. Each test creates its own table, because the database and its tables outlive the adapters.
 * The helpers insert one row and return its generated key, read a table back as "id:body" text,
 * and create a table. The tests cover visibility of committed rows to a second adapter, rollback
 * of an insert, lookup of a data source through JNDI, and close helpers given null.
 */
package th.co.solbevia.store.message.java.lib.database;

import static org.junit.Assert.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class DatabaseAdapterTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the database and its tables after every adapter on it has been
	 * closed.
	 */
	private static final String URL = "jdbc:h2:mem:store;DB_CLOSE_DELAY=-1";

	private static DatabaseAdapter pooled() throws Exception
	{
		return new DatabaseAdapter( URL, "org.h2.Driver", "sa", "" );
	}

	private static int insert( DatabaseAdapter db, String table, String body ) throws Exception
	{
		// The table name is joined into the SQL text, because it cannot be bound as a parameter;
		// only the body is bound.
		PreparedStatement pre = db.getPreparedStatementWithAutoKey( "INSERT INTO " + table + " (body) VALUES (?)" );
		pre.setString( 1, body );
		int key = db.executeInsertAuto( pre );
		DatabaseAdapter.closePreparedStatement( pre );
		return key;
	}

	private static String bodies( DatabaseAdapter db, String table ) throws Exception
	{
		PreparedStatement pre = db.getPreparedStatement( "SELECT id, body FROM " + table + " ORDER BY id" );
		ResultSet res = db.executeQuery( pre );
		String rows = "";
		while ( res.next() ) rows += res.getInt( 1 ) + ":" + res.getString( 2 ) + " ";
		DatabaseAdapter.closeResultSet( res );
		DatabaseAdapter.closePreparedStatement( pre );
		return rows.trim();
	}

	private static void createTable( DatabaseAdapter db, String table ) throws Exception
	{
		db.executeNonQuery( "CREATE TABLE " + table + " (id INT AUTO_INCREMENT PRIMARY KEY, body VARCHAR(100))" );
	}

	@Test
	public void pooledConnectionWritesAndCommits() throws Exception
	{
		DatabaseAdapter db = pooled();
		// Auto-commit is off, so the rows stay in this adapter's transaction until COMMIT is
		// called.
		assertFalse( db.isAutoCommit() );
		createTable( db, "message" );
		// On a fresh table the generated keys begin at 1, so two inserts return 1 and then 2.
		assertEquals( 1, insert( db, "message", "first" ) );
		assertEquals( 2, insert( db, "message", "second" ) );
		PreparedStatement update = db.getPreparedStatement( "UPDATE message SET body = body || '!'" );
		// The update appends "!" to both rows and reports 2 as the number of rows changed.
		assertEquals( 2, db.executeNonQueryUpdate( update ) );
		db.COMMIT();
		// A second adapter has its own connection, so reading "first!" and "second!" through it
		// proves that the commit took effect.
		DatabaseAdapter other = pooled();
		assertEquals( "1:first! 2:second!", bodies( other, "message" ) );
		DatabaseAdapter.closeAll( other );
		DatabaseAdapter.closeAll( db );
	}

	@Test
	public void rollbackDropsUncommittedRow() throws Exception
	{
		DatabaseAdapter db = pooled();
		createTable( db, "draft" );
		insert( db, "draft", "draft" );
		db.ROLLBACK();
		// The table is still there after the rollback and only the row is gone, so reading it
		// yields "".
		assertEquals( "", bodies( db, "draft" ) );
		DatabaseAdapter.closeAll( db );
	}

	@Test
	public void jndiPoolReadsCommittedRows() throws Exception
	{
		DatabaseAdapter db = pooled();
		createTable( db, "notice" );
		insert( db, "notice", "open" );
		db.COMMIT();
		DatabaseAdapter.closeAll( db );

		// simple-jndi's memory context, with shared set to true, makes every new InitialContext
		// see the same bindings, so the adapter can look up the name bound below.
		System.setProperty( "java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory" );
		System.setProperty( "org.osjava.sj.jndi.shared", "true" );
		JdbcDataSource ds = new JdbcDataSource();
		// The data source uses the same URL, so it sees the row committed earlier through the
		// pooled adapter, which is already closed.
		ds.setURL( URL );
		ds.setUser( "sa" );
		new InitialContext().bind( "jdbc/store", ds );
		// The one-argument constructor is given the JNDI name bound above, and the test expects
		// auto-commit to be off here as well.
		DatabaseAdapter jndi = new DatabaseAdapter( "jdbc/store" );
		assertFalse( jndi.isAutoCommit() );
		assertEquals( "1:open", bodies( jndi, "notice" ) );
		DatabaseAdapter.closeAll( jndi );
	}

	@Test
	public void closeAllClosesConnectionAndNullsAreQuiet() throws Exception
	{
		DatabaseAdapter db = pooled();
		DatabaseAdapter.closeAll( db );
		// After closeAll the adapter reports no connection.
		assertNull( db.getConnection() );
		// Each close helper must accept null without throwing.
		DatabaseAdapter.closeAll( null );
		DatabaseAdapter.closeResultSet( null );
		DatabaseAdapter.closePreparedStatement( null );
	}
}
