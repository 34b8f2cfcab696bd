/*
 * Runs one worker of the bank test on its own connection. It prepares the deposit, withdrawal and
 * transfer stored-procedure calls, waits at the shared barrier, then for a fixed time generates
 * random operations allowed by its mode, calls the matching procedure and records each operation
 * with a success flag. The main thread reads the recorded operations and the deadlock count after
 * the worker has ended and uses them to compute expected balances.
 */
package edu.taldetor.cs121;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

public class BankTesterThread implements Runnable {

  // Testing modes
  public static final int MODE_GENERAL = 1;
  public static final int MODE_WITHDRAWALS = 2;
  public static final int MODE_TRANSFERS = 3;

  /**
   * Used only to label this worker's messages.
   */
  private int id;
  private int mode = MODE_GENERAL;
  private Connection conn;
  private CallableStatement spWithdraw;
  private CallableStatement spDeposit;
  private CallableStatement spTransfer;
  private List<AccountInfo> accounts;
  private CyclicBarrier barrier;
  /**
   * Only this worker's run appends to the list; callers receive a read-only view of it.
   */
  private ArrayList<BankOperation> operations = new ArrayList<BankOperation>();
  private int deadlocks = 0;

  public BankTesterThread(int id, int mode, Connection conn, List<AccountInfo> accounts,
    CyclicBarrier barrier) {
    this.id = id;
    this.mode = mode;
    this.conn = conn;
    this.accounts = accounts;
    this.barrier = barrier;
  }

  /**
   * The last parameter of each call is an INTEGER out parameter holding the procedure's status
   * code. Preparing the calls once lets the loop reuse them, and any failure here exits the whole
   * program because the worker could not run without them.
   */
  private void prepareStoredProcs() {
    try {
      this.spWithdraw = conn.prepareCall("{CALL sp_withdraw(?, ?, ?)}");
      this.spWithdraw.registerOutParameter(3, java.sql.Types.INTEGER);
      this.spDeposit = conn.prepareCall("{CALL sp_deposit(?, ?, ?)}");
      this.spDeposit.registerOutParameter(3, java.sql.Types.INTEGER);
      this.spTransfer = conn.prepareCall("{CALL sp_transfer(?, ?, ?, ?)}");
      this.spTransfer.registerOutParameter(4, java.sql.Types.INTEGER);
    } catch (SQLException ex) {
      System.err.println("Couldn't prepare stored procedures!");
      ex.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Binds the account and amount, runs sp_deposit and returns its status from out parameter 3; SQL
   * errors propagate to run.
   */
  private int doDeposit(String acct, BigDecimal amount) throws SQLException {
    this.spDeposit.setString(1, acct);
    this.spDeposit.setBigDecimal(2, amount);
    this.spDeposit.execute();

    return this.spDeposit.getInt(3);
  }

  /**
   * Same pattern as doDeposit, using sp_withdraw.
   */
  private int doWithdraw(String acct, BigDecimal amount) throws SQLException {
    this.spWithdraw.setString(1, acct);
    this.spWithdraw.setBigDecimal(2, amount);
    this.spWithdraw.execute();

    return this.spWithdraw.getInt(3);
  }

  /**
   * Arguments go in the order source, amount, destination, so the status comes back in out
   * parameter 4.
   */
  private int doTransfer(String source, BigDecimal amount, String dest)
    throws SQLException {
    this.spTransfer.setString(1, source);
    this.spTransfer.setBigDecimal(2, amount);
    this.spTransfer.setString(3, dest);
    this.spTransfer.execute();

    return this.spTransfer.getInt(4);
  }

  @Override
  public void run() {
    prepareStoredProcs(); // Always needed, no matter what test

    System.out.print('.');

    try {
      // Wait for all threads have established their connections
      this.barrier.await();
    } catch (Exception ex) {
      System.err.println("Error:  thread " + id + " couldn't wait on barrier!");
      ex.printStackTrace();
      return;
    }

    // Each worker starts its own clock after leaving the barrier. The deadline of 30 * 1000 ms is
    // checked before each operation, so the last call may end a little after it.
    final long startTime = System.currentTimeMillis();
    BankOperation op = null;

    while (System.currentTimeMillis() - startTime < BankTester.TEST_TIME_SECONDS * 1000) {
      // MODE_GENERAL draws a random type, while the other two modes force withdrawals or
      // transfers.
      switch (this.mode) {
        case MODE_GENERAL:
          op = BankOperation.makeRandomOperation(this.accounts);
          break;
        case MODE_WITHDRAWALS:
          op = BankOperation.makeRandomOperation(BankOperation.WITHDRAWAL, this.accounts);
          break;
        case MODE_TRANSFERS:
          op = BankOperation.makeRandomOperation(BankOperation.TRANSFER, this.accounts);
          break;
        default:
          System.err.printf("ID %2d:  Error:  Unrecognized testing mode!\n", this.mode);
          System.exit(1);
      }

      boolean success = true;
      int retValue;

      try {
        // Invoke the operation
        switch (op.getType()) {
          case BankOperation.DEPOSIT:
            retValue = doDeposit(op.getAccountNum(), op.getAmount());
            break;
          case BankOperation.WITHDRAWAL:
            retValue = doWithdraw(op.getAccountNum(), op.getAmount());
            break;
          case BankOperation.TRANSFER:
            retValue = doTransfer(op.getAccountNum(), op.getAmount(),
              op.getAccountNum2());
            break;
          default:
            System.err.printf("ID %2d:  Error:  Unrecognized operation!\n", id);
            // Any nonzero value here takes the failure branch below and prints UNKNOWN as the
            // reason.
            retValue = -12345;
        }

        // The stored procedures return 0 on success, a negative error code otherwise
        if (0 != retValue) {
          System.out.printf("ID %2d:  Operation failed:  %s\n", id, op);
          // Codes -1, -2 and -3 map to the printed reasons, and any other nonzero code is reported
          // as UNKNOWN.
          switch (retValue) {
            case -1:
              System.out.println("\tReason:  amount argument was negative");
              break;
            case -2:
              System.out.println("\tReason:  account number is invalid");
              break;
            case -3:
              System.out.println("\tReason:  insufficient funds in source account");
              break;
            default:
              System.out.println("\tReason:  UNKNOWN");
          }

          // A failed operation is still recorded, but it is marked false so reconciliation skips
          // it.
          success = false;
        }
        // Otherwise, was success, don't print anything at the moment.
      } catch (SQLException ex) {
        /**
         * How much MySQL-level testing should be performed?  For a start,
         * let's look for deadlocks and report them.
         */
        if (ex.getErrorCode() == 1213) {
          System.err.println("Deadlock detected - operation aborted.");
          this.deadlocks++;
        } else {
          System.err.printf("ID %2d:  Error:  Couldn't invoke operation!\n", id);
          System.err.println("\tError code:  " + ex.getErrorCode());
          ex.printStackTrace();
        }

        // Any SQL error, deadlock or not, marks the operation failed, so its amount is not
        // replayed into the expected balances.
        success = false;
      }

      op.setSuccess(success);
      // Every attempted operation is kept, successful or not, so the list grows for the whole test
      // period.
      this.operations.add(op);
    } /* while still have time on the clock */
  }

  /**
   * Important to clients:
   * List of operation statuses (successful and unsuccessful).  Successful
   * operations can be used to track expected account state after the testing
   * completes.
   */
  public List<BankOperation> getOperations() {
    return Collections.unmodifiableList(this.operations);
  }

  /**
   * Counts only SQL exceptions whose error code was 1213.
   */
  public int getDeadlocks() {
    return this.deadlocks;
  }
}
