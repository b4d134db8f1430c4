/*
 * Integration tests that run DBFiller.main against a live database and check its effect by
 * querying tables afterward. Each test starts from a schema with no rating or inverted table. A
 * temp CSV from ratings becomes the fourth argument. count and tableExists then open a fresh
 * connection per query to read the outcome. Tests share no state besides the database.
 */
package com.bigdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;

// Runs DBFiller.main against the local MariaDB that .ci/run (or the README) sets up.
public class DBFillerTest {

   static final String URL = "jdbc:mysql://localhost:3306/bigdata?useSSL=false";
   static final String USER = "bigdata";
   static final String PASS = "bigdata";

   @Before
   public void dropTables() throws Exception {
      // Runs before every test so results cannot leak between tests; IF EXISTS keeps it from
      // failing when the tables are already gone.
      execute("DROP TABLE IF EXISTS rating, inverted");
   }

   @Test
   public void fillsRatingFromFile() throws Exception {
      // Row i holds i, 1000+i, 3.5, 1000000000+i, so i = 7 yields the exact row checked below.
      DBFiller.main(new String[] { URL, USER, PASS, ratings(250, null) });
      assertEquals(250, count("SELECT COUNT(*) FROM rating"));
      assertEquals(1, count("SELECT COUNT(*) FROM rating WHERE user_id = 7 AND movie_id = 1007"
            + " AND rating = 3.5 AND timestamp = 1000000007"));
      assertTrue(tableExists("inverted"));
   }

   @Test
   public void wrongArgumentCountPrintsUsage() throws Exception {
      // Keeps the real stdout so the finally block can restore it even if main throws.
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         DBFiller.main(new String[] { URL, USER, PASS });
      } finally {
         System.setOut(out);
      }
      assertTrue(printed.toString().contains("Missing parameter!"));
      // Only three arguments were passed, and no rating table may exist afterward.
      assertFalse(tableExists("rating"));
   }

   @Test
   public void shortLineKeepsOnlyCommittedBatches() throws Exception {
      DBFiller.main(new String[] { URL, USER, PASS, ratings(150, "1,2") });
      assertEquals(100, count("SELECT COUNT(*) FROM rating"));
   }

   // Writes n lines user_id,movie_id,rating,timestamp; badLine, if any, replaces line 101.
   private static String ratings(int n, String badLine) throws Exception {
      File file = File.createTempFile("ratings", ".csv");
      file.deleteOnExit();
      try (PrintWriter w = new PrintWriter(file)) {
         for (int i = 1; i <= n; i++) {
            w.println(i == 101 && badLine != null ? badLine : i + "," + (1000 + i) + ",3.5," + (1000000000 + i));
         }
      }
      return file.getPath();
   }

   private static boolean tableExists(String name) throws Exception {
      return count("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'bigdata'"
            + " AND table_name = ?", name) == 1;
   }

   private static long count(String sql, String... params) throws Exception {
      try (Connection c = DriverManager.getConnection(URL, USER, PASS);
            PreparedStatement ps = c.prepareStatement(sql)) {
         for (int i = 0; i < params.length; i++) {
            ps.setString(i + 1, params[i]);
         }
         ResultSet rs = ps.executeQuery();
         // Assumes the query yields at least one row; only its first column is read.
         rs.next();
         return rs.getLong(1);
      }
   }

   private static void execute(String sql) throws Exception {
      try (Connection c = DriverManager.getConnection(URL, USER, PASS); Statement s = c.createStatement()) {
         s.execute(sql);
      }
   }
}
