/*
 * Drives a timed concurrency test of a bank database. It reads connection and test settings from
 * the command line into static fields, loads a random sample of accounts with their balances, and
 * starts one BankTesterThread per requested thread, each on its own connection. A barrier holds
 * every worker and the main thread until all stored-procedure calls are prepared; the main thread
 * then polls until every worker has ended. Finally it replays each successful operation on the
 * in-memory AccountInfo objects to get expected balances, compares them with the balances now
 * stored, and prints throughput and the deadlock count.
 */
package edu.taldetor.cs121;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class BankTester {
  public static final String DEFAULT_HOSTNAME = "db.example";
  public static final int DEFAULT_PORT = 4306;

  public static final int DEFAULT_NUM_THREADS = 20;
  public static final int DEFAULT_NUM_ACCOUNTS = 10;

  public static final int TEST_TIME_SECONDS = 30;

  /**
   * main fills these statics before any connection is made, and getConnectionURL and
   * getAccountInfo read them, so option parsing must come first.
   */
  private static boolean verbose = false;
  private static String hostname = DEFAULT_HOSTNAME;
  private static int port = DEFAULT_PORT;
  private static String database;
  private static String username;
  private static String password;
  private static int testingMode = BankTesterThread.MODE_GENERAL;
  /**
   * Every worker connection is set to this level; the -I option can replace the default.
   */
  private static int txnIsolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
  private static int numThreads = DEFAULT_NUM_THREADS;
  private static int numAccounts = DEFAULT_NUM_ACCOUNTS;

  /**
   * Each option is a single letter, and a true second argument means it takes a value, so -v is
   * the only bare flag.
   */
  public static final Options CMDLINE_OPTS = new Options();
  static {
    CMDLINE_OPTS.addOption("h", true, "Specify the host to connect to.  " +
      "The default host is " + DEFAULT_HOSTNAME + ".");
    CMDLINE_OPTS.addOption("P", true, "Specify the port to connect to.  " +
      "The default port is " + DEFAULT_PORT + ".");
    CMDLINE_OPTS.addOption("D", true, "Specify the database to connect to.");
    CMDLINE_OPTS.addOption("u", true, "Specify the username to connect as.");
    CMDLINE_OPTS.addOption("p", true, "Specify the password to connect with.");
    CMDLINE_OPTS.addOption("t", true, "Specify the number of threads to use " +
      "for testing.  The value must be between 1 and 50, inclusive.  The " +
      "default is " + DEFAULT_NUM_THREADS + " threads.");
    CMDLINE_OPTS.addOption("a", true, "Specify the number of accounts to use " +
      "for testing.  The value must be 2 or more.  The default is " +
      DEFAULT_NUM_ACCOUNTS + " accounts.");
    CMDLINE_OPTS.addOption("m", true, "Specify the testing mode.  Valid values " +
      "are GENERAL (test deposits, withdrawals, and transfers), WITHDRAWALS " +
      "(test only withdrawals), or TRANSFERS (test only transfers).  The default " +
      "value is GENERAL.");
    CMDLINE_OPTS.addOption("I", true, "Specify the transaction isolation level " +
      "to use.  Valid values are SERIALIZABLE, REPEATABLE_READ, or READ_COMMITTED." +
      "  The default value is REPEATABLE_READ.");
    CMDLINE_OPTS.addOption("v", false, "Cause the program to produce verbose " +
      "output as it runs.");
  } /* static */

  private static String getConnectionURL() {
    // Builds a MySQL JDBC URL from the hostname, port and database statics, so it gives a usable
    // URL only after main has set them.
    return String.format("jdbc:mysql://%s:%d/%s", hostname, port, database);
  }

  /**
   * Opens a short-lived connection, asks for up to count accounts in random order, and wraps each
   * row as an AccountInfo. The list is shorter than count if the table has fewer rows. The
   * connection is closed before returning, so each worker opens its own.
   */
  private static List<AccountInfo> getAccountInfo(int count)
    throws SQLException {
    Connection conn = null;
    PreparedStatement getAccountsStmt = null;
    ResultSet rs = null;
    List<AccountInfo> accounts = new ArrayList<AccountInfo>();

    try {
      final String CONN_URL = getConnectionURL();

      if (verbose) {
        System.out.println("Connecting with URL:  " + CONN_URL);
      }

      conn = DriverManager.getConnection(CONN_URL, username, password);
      // ORDER BY RAND() with LIMIT draws a different random sample of accounts on each run.
      getAccountsStmt = conn.prepareStatement("SELECT account_number, " +
        "balance FROM account ORDER BY RAND() LIMIT ?");

      if (verbose) {
        System.out.printf("Retrieving %d accounts:\n", count);
      }

      // The single placeholder takes the number of accounts wanted.
      getAccountsStmt.setInt(1, count);
      rs = getAccountsStmt.executeQuery();

      while (rs.next()) {
        AccountInfo info = new AccountInfo(rs.getString(1), rs.getBigDecimal(2));
        accounts.add(info);

        if (verbose) {
          System.out.printf("    Account %s:  balance %.2f\n", info.getAccountNum(),
            info.getInitialBalance().floatValue());
        }
      }

      if (verbose) {
        System.out.printf("Retrieved %d accounts\n", accounts.size());
      }
    } finally {
      // Attempt to clean up any resources that were opened
      try {
        // Resources are closed in reverse order of opening. A failure here is printed rather than
        // thrown, so an exception from the try block still propagates unchanged.
        if (rs != null) { rs.close(); }
        if (getAccountsStmt != null) { getAccountsStmt.close(); }
        if (conn != null) { conn.close(); }
      } catch (Exception e) {
        System.err.println("ERROR:  Couldn't clean up a resource!");
        e.printStackTrace();
      }
    }

    // The list is read-only because every worker shares it; the AccountInfo objects in it are
    // changed only later, by main during reconciliation.
    return Collections.unmodifiableList(accounts);
  }

  public static void usage() {
    System.out.println();
    HelpFormatter fmt = new HelpFormatter();
    fmt.printHelp("bank_tester -D database -u username -p password [opts]",
      CMDLINE_OPTS);
  }

  /**
   * Each validation failure prints a message and the usage text, then returns before any test
   * connection is opened. Checks run in a fixed order, so only the first bad option is reported.
   */
  public static void main(String[] args) {
    CommandLine cmdargs = null;
    CommandLineParser argparse = new GnuParser();

    try {
      cmdargs = argparse.parse(CMDLINE_OPTS, args);
    } catch (ParseException pex) {
      System.err.println("Error:  " + pex.getMessage());
      usage();
      return;
    }

    // Handle command-line arguments
    if (cmdargs.hasOption('v')) {
      verbose = true;
    }

    // Database, username and password have no defaults, so each must be supplied.
    if (!cmdargs.hasOption('D')) {
      System.err.println("Error:  Database must be specified with -D option.");
      usage();
      return;
    }

    database = cmdargs.getOptionValue('D');

    if (!cmdargs.hasOption('u')) {
      System.err.println("Error:  Username must be specified with -u option.");
      usage();
      return;
    }

    username = cmdargs.getOptionValue('u');

    if (!cmdargs.hasOption('p')) {
      System.err.println("Error:  Password must be specified with -p option.");
      usage();
      return;
    }

    password = cmdargs.getOptionValue('p');

    if (cmdargs.hasOption('h')) {
      hostname = cmdargs.getOptionValue('h');
    }

    if (cmdargs.hasOption('P')) {
      try {
        port = Integer.parseInt(cmdargs.getOptionValue('P'));

        // A value that parses but lies outside 1..65535 reaches the same catch and message as one
        // that does not parse.
        if (port < 1 || port > 65535) {
          throw new Exception();
        }
      } catch (Exception e) {
        System.err.println("Error:  Port must be an integer in the range 1..65535.");
        usage();
        return;
      }
    }

    if (cmdargs.hasOption('m')) {
      // Uppercasing makes the mode name case-insensitive; for example, transfers selects
      // MODE_TRANSFERS.
      String modestr = cmdargs.getOptionValue('m').toUpperCase();

      if ("GENERAL".equals(modestr)) {
        testingMode = BankTesterThread.MODE_GENERAL;
      } else if ("WITHDRAWALS".equals(modestr)) {
        testingMode = BankTesterThread.MODE_WITHDRAWALS;
      } else if ("TRANSFERS".equals(modestr)) {
        testingMode = BankTesterThread.MODE_TRANSFERS;
      } else {
        System.err.println("Error:  Unrecognized testing mode value \"" +
          modestr + "\"");
        usage();
        return;
      }
    }

    if (cmdargs.hasOption('I')) {
      // The isolation name is matched case-insensitively in the same way as the mode.
      String isolationstr = cmdargs.getOptionValue('I').toUpperCase();

      if ("SERIALIZABLE".equals(isolationstr)) {
        txnIsolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      } else if ("REPEATABLE_READ".equals(isolationstr)) {
        txnIsolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      } else if ("READ_COMMITTED".equals(isolationstr)) {
        txnIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      } else {
        System.err.println("Error:  Unrecognized isolation value \"" +
          isolationstr + "\"");
        usage();
        return;
      }
    }

    if (cmdargs.hasOption('a')) {
      try {
        numAccounts = Integer.parseInt(cmdargs.getOptionValue('a'));

        // At least two accounts are required because a transfer needs two different account
        // numbers.
        if (numAccounts <= 1) {
          throw new Exception();
        }
      } catch (Exception e) {
        System.err.println("Error:  Number of accounts must be an integer >= 2.");
        usage();
        return;
      }
    }

    if (cmdargs.hasOption('t')) {
      try {
        numThreads = Integer.parseInt(cmdargs.getOptionValue('t'));

        // The thread count must fall in 1..50; a non-integer lands in the same catch.
        if (numThreads < 1 || numThreads > 50) {
          throw new Exception();
        }
      } catch (Exception e) {
        System.err.println("Error:  Number of threads must be an integer " +
          "between 1 and 50, inclusive.");
        usage();
        return;
      }
    }

    // Now ready to start the tests
    List<AccountInfo> accounts = null;

    try {
      accounts = getAccountInfo(numAccounts);

      // A short sample only prints a warning, and testing goes on with however many accounts came
      // back.
      if (accounts.size() < numAccounts) {
        System.err.println("WARNING:  Could only retrieve " + accounts.size() +
          " accounts.");
      }
    } catch (SQLException sqlex) {
      System.err.println("Error:  Couldn't retrieve " + numAccounts +
        " accounts!");
      sqlex.printStackTrace();
      return;
    }

    // Built once here and reused for every worker connection and for the final balance check.
    final String CONN_URL = getConnectionURL();
    System.out.printf("Starting %d tester threads.\n" +
      "Please wait while all connections are established.\n", numThreads);

    // Kick off all the tester threads
    List<BankTesterThread> bankThreads = new ArrayList<BankTesterThread>();
    List<Thread> threads = new ArrayList<Thread>();
    // The barrier counts numThreads + 1 parties so main waits alongside the workers; with 20
    // threads it opens only when all 20 workers and main have called await.
    CyclicBarrier barrier = new CyclicBarrier(numThreads + 1);

    for (int i = 0; i < numThreads; i++) {
      Connection conn = null;

      try {
        conn = DriverManager.getConnection(CONN_URL, username, password);
        // Each worker owns a separate connection, so its calls run in their own database session,
        // with autocommit off and the chosen isolation level applied before the worker starts.
        conn.setAutoCommit(false);
        conn.setTransactionIsolation(txnIsolationLevel);

        // The level is read back after setting it, and the program exits rather than run the test
        // under a different isolation level than requested.
        if (conn.getTransactionIsolation() != txnIsolationLevel) {
          System.err.println("Error:  Couldn't set transaction isolation level!");
          System.exit(1);
        }
      } catch (SQLException sqle) {
        System.err.println("Error:  Couldn't connect for tester thread " + (i + 1) +
          "!  Aborting.");
        System.exit(1);
      }

      // Worker ids start at 1 and appear only in that worker's messages.
      BankTesterThread bankThread = new BankTesterThread(i + 1, testingMode, conn,
        accounts, barrier);
      Thread t = new Thread(bankThread);

      // Fill in the data structures for later testing
      bankThreads.add(bankThread);
      threads.add(t);

      // The thread starts at once, but after preparing its statements it blocks at the barrier
      // until main also arrives.
      t.start();
    } /* for (i = 0..numThreads - 1) */

    // Wait for all threads to have established their connections
    try {
      // This returns only after every worker has prepared its calls, so all workers start their
      // timed loops at about the same moment.
      barrier.await();
    } catch (Exception ex) {
      System.err.println("Error:  Couldn't wait at the barrier!");
      ex.printStackTrace();
      System.exit(1);
    }

    System.out.printf("\nRunning tests for %d seconds.\n", TEST_TIME_SECONDS);

    // How to wait for threads to finish?  This isn't very elegant.
    int i = 0;

    // Polls every half second. The inner loop stops at the first live thread, so i equals
    // numThreads only when none is alive; with 3 threads and only the second still running, i
    // stops at 1 and main sleeps before rescanning.
    do {
      for (i = 0; i < numThreads; i++) {
        if (threads.get(i).isAlive()) {
          break;
        }
      }

      // If we break early, then some threads were still alive
      if (i != numThreads) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          // Do nothing
        }
      }
    } while (i != numThreads); /* do */

    // Reconcile the account balances
    System.out.println("Reconciling amounts and collecting stats.");
    // Deadlocks are summed across workers, and every successful operation counts once whatever its
    // type.
    int totalDeadlocks = 0;
    int successfulOps = 0;
    // Keyed by account number so each operation finds the AccountInfo whose expected balance it
    // changes.
    Map<String, AccountInfo> accountMap = new HashMap<String, AccountInfo>();

    for (AccountInfo info : accounts) {
      accountMap.put(info.getAccountNum(), info);
    }

    // Workers are replayed one after another, but order does not matter because each final balance
    // is simply the initial value plus deposits minus withdrawals.
    for (BankTesterThread bankThread : bankThreads) {
      totalDeadlocks += bankThread.getDeadlocks();

      for (BankOperation op : bankThread.getOperations()) {
        // Update any reconciliation data structures as needed.
        if (op.getSuccess()) {
          // These are the only data of interest to us
          AccountInfo accountData = null;
          BigDecimal opAmount = null;
          // Failed operations are skipped so that only operations reported as applied move the
          // expected balances.
          successfulOps++;

          switch (op.getType()) {
            case BankOperation.DEPOSIT:
              accountData = accountMap.get(op.getAccountNum());
              opAmount = op.getAmount();
              accountData.deposit(opAmount);
              break;
            case BankOperation.WITHDRAWAL:
              accountData = accountMap.get(op.getAccountNum());
              opAmount = op.getAmount();
              accountData.withdraw(opAmount);
              break;
            case BankOperation.TRANSFER:
              AccountInfo acct1 = accountMap.get(op.getAccountNum());
              AccountInfo acct2 = accountMap.get(op.getAccountNum2());
              opAmount = op.getAmount();
              // A transfer takes the amount from the first account and adds it to the second,
              // matching the source and destination order passed to doTransfer.
              acct1.withdraw(opAmount);
              acct2.deposit(opAmount);
              break;
            default:
              System.err.println("Unexpected operation type!");
              System.exit(1);
          }
        }
      }
    }

    // Divides by the fixed test length, not the measured run time; for example, 4500 successful
    // operations over 30 seconds gives 150.000 per second.
    final float opsPerSecond = successfulOps / (float)TEST_TIME_SECONDS;

    // Reconcile data versus what's in the database
    Connection conn = null;
    PreparedStatement getBalanceStmt = null;
    ResultSet rs = null;

    try {
      // A fresh connection reads the balances after every worker thread has ended.
      conn = DriverManager.getConnection(CONN_URL, username, password);
      getBalanceStmt = conn.prepareStatement("SELECT balance FROM account " +
        "WHERE account_number = ?");

      boolean balancesMatch = true;

      for (AccountInfo info : accounts) {
        getBalanceStmt.setString(1, info.getAccountNum());
        rs = getBalanceStmt.executeQuery();

        if (rs.next()) {
          BigDecimal bal;

          // A negative stored balance fails the check on its own, apart from the comparison below.
          if ((bal = rs.getBigDecimal(1)).signum() == -1) {
            System.out.printf(" * Error:  account %s balance is negative!  " +
              "Value is %s\n", info.getAccountNum(), bal);
            balancesMatch = false;
          }

          // BigDecimal.equals also compares scale, so the expected and stored values must carry
          // the same number of decimal places; 10.5 and 10.50 would count as a mismatch.
          if (info.getFinalBalance().equals(bal)) {
            if (verbose) {
              System.out.printf(" * Account %s has a matching balance.\n", info.getAccountNum());
            }
          } else {
            balancesMatch = false;
            System.err.printf(" * Error:  account %s balance doesn't match!\n", info.getAccountNum());
            System.err.printf("\tExpected:  %s\t\tActual:  %s\n",
              info.getFinalBalance(), bal);
          }
        } else { /* couldn't find account in database */
          // An account missing from the table is also counted as a mismatch.
          System.out.println(" * Error:  Couldn't find account " +
            info.getAccountNum() + "!");
          balancesMatch = false;
        }
      } /* for (all account infos) */

      if (balancesMatch) {
        System.out.println("All balances match.");
      } else {
        System.err.println("Error:  some balances do not match.");
      }

      // The statistics print only when every balance query succeeded, since an SQL error jumps
      // straight to the catch.
      System.out.printf("Successful operations per second:  %.3f\n", opsPerSecond);
      System.out.printf("Total deadlocks:  %d\n", totalDeadlocks);
    } catch (SQLException sqle) {
      System.err.println("Error:  Couldn't retrieve account balances.");
      sqle.printStackTrace();
    } finally {
      // Attempt to clean up any resources that were opened
      try {
        if (rs != null) { rs.close(); }
        if (getBalanceStmt != null) { getBalanceStmt.close(); }
        if (conn != null) { conn.close(); }
      } catch (SQLException e) {
        System.err.println("ERROR:  Couldn't clean up a resource!");
        e.printStackTrace();
      }
    } /* try/finally */
  } /* public static void main(args) */
}
