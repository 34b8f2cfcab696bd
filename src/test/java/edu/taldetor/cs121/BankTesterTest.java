/*
 * Drives BankTester.main end to end with command-line arguments and asserts on its captured
 * console output. run swaps System.out and System.err for a buffer, and runAgainstDatabase
 * prepends connection options for the tests' database and checks that every run reconciles its
 * balances. insertAccounts runs first, so the four accounts the tester is told about exist with
 * known balances.
 */
package edu.taldetor.cs121;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs BankTester.main as bank_tester does, and reads what it prints. */
public class BankTesterTest {
  /**
   * Its length is passed as -a, so the count the tester is told matches the rows inserted here.
   */
  private static final String[] ACCOUNTS = { "T-1", "T-2", "T-3", "T-4" };

  private static String run(String... args) {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush is on, and both streams share this one stream, so output and errors land in one
    // buffer in the order they were printed.
    PrintStream capture = new PrintStream(printed, true);

    System.setOut(capture);
    System.setErr(capture);
    try {
      BankTester.main(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return printed.toString();
  }

  /** A run against the tests' database, with the accounts that this class inserts. */
  private static String runAgainstDatabase(String... opts) {
    // Four threads, and one account per entry in ACCOUNTS; the caller's options are appended after
    // these.
    String[] connect = { "-h", TestDatabase.HOST, "-P", TestDatabase.PORT, "-D",
      TestDatabase.DATABASE, "-u", TestDatabase.USER, "-p", TestDatabase.PASSWORD, "-t", "4",
      "-a", String.valueOf(ACCOUNTS.length) };
    String[] args = new String[connect.length + opts.length];
    System.arraycopy(connect, 0, args, 0, connect.length);
    System.arraycopy(opts, 0, args, connect.length, opts.length);

    String printed = run(args);
    // Every run, whatever its mode, must end with the reconciliation message and no mismatched or
    // negative balance.
    assertTrue(printed, printed.contains("All balances match."));
    assertFalse(printed, printed.contains("doesn't match") || printed.contains("negative!"));
    return printed;
  }

  @BeforeClass
  public static void insertAccounts() throws SQLException {
    try (Connection conn = TestDatabase.connect()) {
      for (String account : ACCOUNTS) {
        TestDatabase.setBalance(conn, account, "50.00");
      }
    }
  }

  @Test
  public void invalidOptionPrintsItsErrorAndUsageAndStartsNoThread() {
    // Each row holds the expected error text first and the arguments after it; the database,
    // username and password are given wherever the case is about another option.
    String[][] cases = {
      { "Database must be specified", "-u", "bank", "-p", "bank" },
      { "Username must be specified", "-D", "bank", "-p", "bank" },
      { "Password must be specified", "-D", "bank", "-u", "bank" },
      { "Unrecognized option", "-D", "bank", "-u", "bank", "-p", "bank", "-x" },
      { "Port must be an integer", "-D", "bank", "-u", "bank", "-p", "bank", "-P", "65536" },
      { "Unrecognized testing mode", "-D", "bank", "-u", "bank", "-p", "bank", "-m", "ALL" },
      { "Unrecognized isolation", "-D", "bank", "-u", "bank", "-p", "bank", "-I", "NONE" },
      { "Number of accounts must be", "-D", "bank", "-u", "bank", "-p", "bank", "-a", "1" },
      { "Number of threads must be", "-D", "bank", "-u", "bank", "-p", "bank", "-t", "51" },
    };

    for (String[] c : cases) {
      String printed = run(Arrays.copyOfRange(c, 1, c.length));
      assertTrue(printed, printed.contains("Error:  " + c[0]));
      assertTrue(printed, printed.contains("usage: bank_tester"));
      // No "Starting" line shows that the tester stopped during argument parsing.
      assertFalse(printed, printed.contains("Starting"));
    }
  }

  @Test
  public void generalRunReconcilesEveryBalance() {
    String printed = runAgainstDatabase();
    assertTrue(printed, printed.contains("Successful operations per second:"));
    assertTrue(printed, printed.contains("Total deadlocks:"));
  }

  @Test
  public void withdrawalsRunAtReadCommittedOnlyWithdraws() {
    String printed = runAgainstDatabase("-m", "withdrawals", "-I", "read_committed");
    // With only withdrawals from 50.00 balances, the output must show at least one refused for
    // lack of funds.
    assertTrue(printed, printed.contains("Reason:  insufficient funds in source account"));
    assertTrue(printed, printed.contains("Withdraw $"));
    assertFalse(printed, printed.contains("Deposit $") || printed.contains("Transfer $"));
  }

  @Test
  public void verboseTransfersRunAtSerializableOnlyTransfers() {
    // Mode and isolation are given in upper case here and in lower case above, so both spellings
    // must be accepted; -v adds the connection URL and per-account reports.
    String printed = runAgainstDatabase("-m", "TRANSFERS", "-I", "SERIALIZABLE", "-v");
    assertTrue(printed, printed.contains("Connecting with URL:  jdbc:mysql://"));
    assertTrue(printed, printed.contains("Retrieved " + ACCOUNTS.length + " accounts"));
    assertTrue(printed, printed.contains("has a matching balance."));
    assertTrue(printed, printed.contains("Transfer $"));
    assertFalse(printed, printed.contains("Deposit $") || printed.contains("Withdraw $"));
  }
}
