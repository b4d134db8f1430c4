/*
 * Loads comma-separated rating records from a text file into a MySQL database over JDBC. main
 * takes four arguments, creates the rating and inverted tables if they are absent, then reads the
 * file line by line and batches inserts into rating, committing after every hundred rows and once
 * more for a final partial batch. Any exception is printed, and the finally block closes the
 * reader, statements and connection.
 */
package com.bigdata;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DBFiller {

   // JDBC driver name
   static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";

   public static void main(String[] args) {
	    
	  // Exactly four arguments are needed; any other count only prints the usage text.
	  if (args.length == 4){
		  
		String dbUrl = args[0];  
		String dbUser = args[1];  
		String dbPass = args[2];  
		String fileName = args[3];
	
		
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement insertStmt = null;
		BufferedReader br = null;
		try {
			// Register JDBC driver
			Class.forName(JDBC_DRIVER);
			
			// Open a connection
			conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
			// With auto-commit off, rows are kept only at the explicit commit calls below.
			conn.setAutoCommit(false);

			// Execute a query
			stmt = conn.createStatement();
			String sql;

			System.out.println("*** Creating Tables in the MySQL DB ***");

			// The composite key on user_id and movie_id makes a repeated pair in the file fail its
			// batch, which ends the load through the outer catch.
			sql = "CREATE TABLE IF NOT EXISTS rating (" + "user_id BIGINT, "
					+ "movie_id BIGINT, " + "rating FLOAT, "
					+ "timestamp BIGINT, "
					+ "CONSTRAINT pk_ids PRIMARY KEY (user_id, movie_id)" + ")";
			stmt.executeUpdate(sql);
			conn.commit();

			System.out.println("Creation of table 'rating' was successful.");

			sql = "CREATE TABLE IF NOT EXISTS inverted ("
					+ "movie_id VARCHAR(200), " + "user_ids LONGTEXT, "
					+ "PRIMARY KEY(movie_id))";
			stmt.executeUpdate(sql);
			conn.commit();

			System.out
					.println("Creation of table 'inverted' was successful. \n");

			String line;
			br = new BufferedReader(new FileReader(fileName));
			long lineNo = 1;
			String[] attr;

			int counter = 1;
			int[] resultCount = null;
			long totalCount = 0;
			
			System.out.println("*** Filling the MySQL DB ***");

			sql = "INSERT INTO " + "rating"
					+ " (user_id, movie_id, rating, timestamp)" + " VALUES"
					+ "(?, ?, ?, ?)";
			insertStmt = conn.prepareStatement(sql);

			line = br.readLine();

			while (line != null) {
				// A line needs at least four fields (user, movie, rating, timestamp); fewer throws
				// ArrayIndexOutOfBoundsException and stops the load, while extra fields are
				// ignored.
				attr = line.split(",");


				insertStmt.setString(1, attr[0]);
				insertStmt.setString(2, attr[1]);
				insertStmt.setString(3, attr[2]);
				insertStmt.setString(4, attr[3]);
				
				insertStmt.addBatch();
				System.out.println(sql + " <- (" + attr[0] + "," + attr[1] + ","
						+ attr[2] + "," + attr[3] + ")");
				
				try {
					line = br.readLine();
				} catch (IOException e) {
					System.out.println("Failed to parse line " + lineNo);
					line = null;
				}
				
				lineNo++;
				
				// commit every 100 inserts
				if( counter == 100){
					resultCount = insertStmt.executeBatch();
					conn.commit();
					// Adds one per batched statement result, not the affected-row counts inside
					// the array.
					totalCount = totalCount + resultCount.length;
					counter = 0;
				}
				counter++;
			}
			
			//insert last batch rest
			if(counter != 1){
				resultCount = insertStmt.executeBatch();
				conn.commit();
				totalCount = totalCount + resultCount.length;
			}
			System.out.println("\nInserted " + totalCount + " records.\n");
			br.close();
		
			insertStmt.close();
			stmt.close();
			conn.close();

		} catch (Exception se) {
			// Handle errors for JDBC
			se.printStackTrace();
		} finally {
			// finally block used to close resources
			try {
				if (br != null)
					br.close();
			} catch (IOException se4) {
				se4.printStackTrace();
			}
			try {
				if (insertStmt != null)
					insertStmt.close();
			} catch (SQLException se3) {
				se3.printStackTrace();
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException se2) {
				se2.printStackTrace();
			}
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException se) {
				se.printStackTrace();
			}// end finally try
		}// end try
		System.out.println("Finished.");
	  } else {
		  System.out.println("Missing parameter!");
		  System.out.println("Need: <DB-URL> <DB-USER> <DB-PASS> <DATA-FILE>");
	  }
   }// end main
   
   
   
}// end DBFiller
