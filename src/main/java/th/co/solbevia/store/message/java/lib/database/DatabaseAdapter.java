/*
 * Wraps one JDBC connection with auto-commit off and offers helpers to prepare, run, commit and
 * close statements on it. The connection comes either from a DataSource found through JNDI or from
 * a commons-dbcp pool in the static dataSource field, which the first connection-string instance
 * creates and every later one shares. Callers prepare statements through getPreparedStatement, run
 * them with the execute methods, then call COMMIT or ROLLBACK, and finally closeAll to release the
 * statement and connection.
 */
package th.co.solbevia.store.message.java.lib.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

public final class DatabaseAdapter 
{
	private Connection conn = null;
	private Statement stmt = null;
	/**
	 * Seconds, as passed to setQueryTimeout by the execute methods that set a timeout.
	 */
	private int executeTimeOut = 10 ;
	private int connectionTimeOut = 10 ;
	private String userName ;
	private String password ;
	private String connectionString ;
	private String dbClass ;
	/**
	 * In setupDataSource, maxPool caps active connections, minPool is the minimum idle count and
	 * maxSize the maximum idle count.
	 */
	private int maxPool = 10 ;
	private int minPool = 1 ;
	private int maxSize = 15;
	/**
	 * Milliseconds: 1800000 is the 30 minutes a connection may sit idle before eviction, and
	 * 1860000 (31 minutes) is the gap between eviction runs.
	 */
	private long idleTimeOut = 1800000 ;
	private long evictTime = 1860000 ;
	/**
	 * Built once by initialDataSource; since the constructor builds it before any setter can run,
	 * the pool always gets the field defaults, and later instances' connection string and
	 * credentials have no effect on it.
	 */
	public static DataSource dataSource = null ;
	public DatabaseAdapter( String poolName ) throws NamingException, SQLException
	{
		Context ctx = new InitialContext();
		DataSource ds = (DataSource) ctx.lookup(poolName);
		// Login timeout is in seconds, so 120 waits up to two minutes.
		ds.setLoginTimeout( 120 );
		this.conn = ds.getConnection();
		// With auto-commit off, nothing is saved until COMMIT; ROLLBACK discards the work.
		this.conn.setAutoCommit( false );
	}
	public DatabaseAdapter(String connectionString , String classDbName ,String user  , String password  ) throws ClassNotFoundException, SQLException 
	{
		setConnectionString( connectionString );
		setDbClass( classDbName );
		
		setUserName( user );
		setPassword( password );
		// Must run before getConnection below, as it creates the shared pool on first use.
		initialDataSource();
		this.conn = dataSource.getConnection(); 
		this.conn.setAutoCommit(false);
	}
	public boolean isAutoCommit() throws SQLException
	{
		return conn.getAutoCommit() ;
	}	
	public ResultSet executeQuery( PreparedStatement pre ) throws SQLException
	{
		return  pre.executeQuery(); 
	}
	public boolean executeNonQuery( PreparedStatement pre ) throws SQLException
	{
		pre.setQueryTimeout( getExecuteTimeOut() );
		return  pre.execute();
	}
	public int executeNonQueryUpdate( PreparedStatement pre ) throws SQLException
	{
		pre.setQueryTimeout( getExecuteTimeOut() );
		return  pre.executeUpdate();
	}
	/**
	 * Returns the first column of the first generated-key row as an int, or -1 when there is no
	 * key row; an insert creating id 42 returns 42. The statement should be prepared with
	 * getPreparedStatementWithAutoKey so the driver returns keys.
	 */
	public int executeInsertAuto( PreparedStatement pre ) throws SQLException
	{
		int auto = -1 ;
		ResultSet res = null ;
		pre.setQueryTimeout( getExecuteTimeOut() );
		try 
		{
			pre.execute();
			res  =  pre.getGeneratedKeys();
			if ( res.next() ) auto = res.getInt( 1 );
		}
		finally
		{
			if( res != null ) 
			{ 
				// Close errors are ignored so they cannot replace the result or an exception from
				// execute.
				try { res.close(); } catch( Exception e){}
			}
		}
		return auto ;
	}
	private synchronized void initialDataSource() throws ClassNotFoundException
	{
		if (dataSource == null) 
		{
			// Loads the JDBC driver so DriverManager can resolve the connection string.
			Class.forName( getDbClass() );
			try 
			{
				dataSource = setupDataSource( getConnectionString() );
			} 
			catch (Exception e) 
			{
				// Any setup failure is rethrown as ClassNotFoundException with the original as
				// cause, to fit the throws clause.
				throw new ClassNotFoundException(e.toString(),e);
			}
		}
	}
	public DataSource setupDataSource(String connectURI) throws Exception 
	{
		GenericObjectPool connectionPool = new GenericObjectPool(null);
		connectionPool.setMinIdle( getMinPool() );
		connectionPool.setMaxActive( getMaxPool() );
		connectionPool.setMaxIdle( getMaxSize() );
		connectionPool.setMinEvictableIdleTimeMillis( getIdleTimeOut() );
		connectionPool.setTimeBetweenEvictionRunsMillis( getEvictTime() );
		ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectURI, getUserName(), getPassword());
		// The commons-dbcp constructor registers itself as the pool's connection factory, so the
		// object need not be kept; the arguments mean no validation query, no statement pooling,
		// not read-only and auto-commit on.
		new PoolableConnectionFactory(connectionFactory, connectionPool,null, null, false, true);
		return new PoolingDataSource(connectionPool);
	}
	public boolean executeNonQuery( String sql ) throws SQLException
	{
		boolean result = false ;
		// Kept in the stmt field so closeAll can still close it if execute throws before the close
		// below.
		stmt = this.getStmt();
		stmt.setQueryTimeout( this.getExecuteTimeOut() );
		result = stmt.execute( sql );
		stmt.close();
		return result ;
	}
	public void COMMIT() throws SQLException
	{
		this.getConnection().commit();
	}
	/**
	 * Errors are printed, not rethrown, so this can run inside a catch block without hiding the
	 * first exception.
	 */
	public void ROLLBACK()
	{
		try
		{
			this.getConnection().rollback();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public Connection getConnection() 
	{
		return conn;
	}
	public void setConnection(Connection conn) 
	{
		this.conn = conn;
	}
	public Statement getStmt() throws SQLException 
	{
		return this.getConnection().createStatement() ;
	}
	public PreparedStatement getPreparedStatement( String sql ) throws SQLException 
	{
		return this.getConnection().prepareStatement( sql );
	}	
	public PreparedStatement getPreparedStatementWithAutoKey( String sql ) throws SQLException 
	{
		return this.getConnection().prepareStatement( sql , Statement.RETURN_GENERATED_KEYS);
	}	
	public void setStmt(Statement stmt) 
	{
		this.stmt = stmt;
	}
	public int getExecuteTimeOut() 
	{
		return executeTimeOut;
	}
	public void setExecuteTimeOut(int executeTimeOut) 
	{
		this.executeTimeOut = executeTimeOut;
	}
	public int getConnectionTimeOut() 
	{
		return connectionTimeOut;
	}
	public void setConnectionTimeOut(int connectionTimeOut)
	{
		this.connectionTimeOut = connectionTimeOut;
	}
	//--------------- Static Method ------------------------------------//
	public static void closeAll( DatabaseAdapter adapter )
	{	
		if ( adapter == null  ) return ;
		
		// The statement is closed before the connection, and each close has its own catch so one
		// failure does not stop the other.
		if( adapter.stmt != null ) {
			try {
				adapter.stmt.close() ;
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		} // end if
		
		if( adapter.conn != null )
		{
			try {
				adapter.conn.close();
				// Only conn is cleared; stmt keeps its closed reference.
				adapter.conn = null ;
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		} //end if
		
	}

	public static void closeResultSet( ResultSet res )
	{
		if( res != null ) 
		{
			try {
				res.close();
				res = null ;
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		} //end if
	}
	public static void closePreparedStatement( PreparedStatement pre )
	{
		if( pre != null ) 
		{
			try {
				pre.close();
				pre = null ;
			} catch ( Throwable t ) {
				t.printStackTrace();
			}
		} //end if
	}
	public int getMaxPool() 
	{
		return maxPool;
	}
	public void setMaxPool(int maxPool) 
	{
		this.maxPool = maxPool;
	}
	public int getMinPool() 
	{
		return minPool;
	}
	public void setMinPool(int minPool)
	{
		this.minPool = minPool;
	}
	public int getMaxSize()
	{
		return maxSize;
	}
	public void setMaxSize(int maxSize) 
	{
		this.maxSize = maxSize;
	}
	public long getIdleTimeOut() 
	{
		return idleTimeOut;
	}
	public void setIdleTimeOut(long idleTimeOut)
	{
		this.idleTimeOut = idleTimeOut;
	}
	public long getEvictTime() 
	{
		return evictTime;
	}
	public void setEvictTime(long evictTime)
	{
		this.evictTime = evictTime;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public String getConnectionString() {
		return connectionString;
	}
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
	public String getDbClass() {
		return dbClass;
	}
	public void setDbClass(String dbClass)
	{
		this.dbClass = dbClass;
	}
}
