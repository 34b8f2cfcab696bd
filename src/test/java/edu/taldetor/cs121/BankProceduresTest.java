/*
 * Calls the stored procedures sp_deposit, sp_withdraw and sp_transfer through JDBC and checks the
 * status each returns in its last OUT parameter. It then reads balances on a second connection to
 * see what was committed. The helper call builds the escape syntax and reads the status, and
 * balance reads one account's stored balance.
 */
package edu.taldetor.cs121;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.Test;

/** The back end's procedures, called on a connection set up as the tester's threads set theirs. */
public class BankProceduresTest {
  private static int call(Connection conn, String proc, String... args) throws SQLException {
    // One mark per argument plus a final one for the OUT status: two arguments give "{CALL
    // sp_deposit(?, ?, ?)}", with the status at index 3.
    String marks = "?, ".repeat(args.length);
    try (CallableStatement stmt = conn.prepareCall("{CALL " + proc + "(" + marks + "?)}")) {
      for (int i = 0; i < args.length; i++) {
        stmt.setString(i + 1, args[i]);
      }
      stmt.registerOutParameter(args.length + 1, Types.INTEGER);
      stmt.execute();
      return stmt.getInt(args.length + 1);
    }
  }

  private static BigDecimal balance(Connection conn, String account) throws SQLException {
    try (PreparedStatement stmt = conn.prepareStatement("SELECT balance FROM account " +
      "WHERE account_number = ?")) {
      stmt.setString(1, account);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      return rs.getBigDecimal(1);
    }
  }

  @Test
  public void eachStatusMovesBalancesOnlyOnSuccessAndIsCommitted() throws SQLException {
    // Two connections: conn runs the procedures, and reader, left in autocommit, sets up the
    // accounts and checks their balances.
    try (Connection reader = TestDatabase.connect(); Connection conn = TestDatabase.connect()) {
      TestDatabase.setBalance(reader, "P-1", "100.00");
      TestDatabase.setBalance(reader, "P-2", "0.00");
      // The tester never commits, so what the reader sees is what a procedure committed itself.
      conn.setAutoCommit(false);

      // Each group ends with its success, read at once:  a balance shows that commit, and that
      // the refusals before it changed nothing.
      assertEquals(-1, call(conn, "sp_deposit", "P-1", "-1.00"));
      // Status codes the test expects: -1 for a negative amount, -2 for an unknown account, -3 for
      // insufficient funds and 0 for success.
      assertEquals(-2, call(conn, "sp_deposit", "P-none", "1.00"));
      assertEquals(0, call(conn, "sp_deposit", "P-1", "25.50"));
      assertEquals(new BigDecimal("125.50"), balance(reader, "P-1"));

      assertEquals(-1, call(conn, "sp_withdraw", "P-1", "-1.00"));
      assertEquals(-2, call(conn, "sp_withdraw", "P-none", "1.00"));
      assertEquals(-3, call(conn, "sp_withdraw", "P-2", "0.01"));
      assertEquals(0, call(conn, "sp_withdraw", "P-1", "20.25"));
      assertEquals(new BigDecimal("105.25"), balance(reader, "P-1"));

      assertEquals(-1, call(conn, "sp_transfer", "P-1", "-1.00", "P-2"));
      assertEquals(-2, call(conn, "sp_transfer", "P-none", "1.00", "P-2"));
      assertEquals(-2, call(conn, "sp_transfer", "P-1", "1.00", "P-none"));
      // 105.26 is one cent over the 105.25 left after the withdrawal, so it is refused; the 5.25
      // transfer then leaves 100.00 and 5.25.
      assertEquals(-3, call(conn, "sp_transfer", "P-1", "105.26", "P-2"));
      assertEquals(0, call(conn, "sp_transfer", "P-1", "5.25", "P-2"));
      assertEquals(new BigDecimal("100.00"), balance(reader, "P-1"));
      assertEquals(new BigDecimal("5.25"), balance(reader, "P-2"));
    }
  }
}
