/*
 * Opens JDBC connections to the MySQL test database named by system properties, falling back to
 * defaults, and sets the account balances that tests start from.
 */
package edu.taldetor.cs121;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The tests' database, as the README sets it up; -Dbank.host, -Dbank.port, -Dbank.database,
 * -Dbank.user and -Dbank.password point the tests elsewhere.
 */
final class TestDatabase {
  static final String HOST = System.getProperty("bank.host", "localhost");
  static final String PORT = System.getProperty("bank.port", "3306");
  static final String DATABASE = System.getProperty("bank.database", "bank");
  static final String USER = System.getProperty("bank.user", "bank");
  static final String PASSWORD = System.getProperty("bank.password", "bank");

  static Connection connect() throws SQLException {
    // The URL is built from the same host, port and database that BankTesterTest passes to
    // BankTester as -h, -P and -D.
    return DriverManager.getConnection(String.format("jdbc:mysql://%s:%s/%s", HOST, PORT,
      DATABASE), USER, PASSWORD);
  }

  static void setBalance(Connection conn, String account, String balance) throws SQLException {
    // REPLACE writes the row whether or not the account already exists, so a test can reset a
    // balance left changed by an earlier run.
    try (PreparedStatement stmt = conn.prepareStatement("REPLACE INTO account " +
      "(account_number, balance) VALUES (?, ?)")) {
      stmt.setString(1, account);
      stmt.setString(2, balance);
      stmt.executeUpdate();
    }
  }
}
