/*
 * Describes one bank operation: a deposit, a withdrawal or a transfer, with its amount and account
 * numbers, plus a success flag that is set after the operation has been tried. The static
 * factories build random operations from a list of accounts for the tester threads. The threads
 * run each operation and mark it with setSuccess. The main program then reads the type, accounts
 * and amount of each successful operation to replay it on expected balances.
 */
package edu.taldetor.cs121;

import java.math.BigDecimal;
import java.util.List;
import java.util.Random;

public class BankOperation {
  public static final int DEPOSIT = 1;
  public static final int WITHDRAWAL = 2;
  public static final int TRANSFER = 3;

  /**
   * One generator is shared by every caller of the factories, including all tester threads.
   */
  private static final Random random = new Random();

  private int type;
  private String accountNum;
  private String accountNum2;
  private BigDecimal amount;
  /**
   * Stays false until setSuccess is called, so toString reports FAILED for an operation never
   * marked.
   */
  private boolean success;

  public BankOperation(int type, String accountNum, BigDecimal amount) {
    this(type, accountNum, amount, null);
  }

  public BankOperation(int type, String accountNum, BigDecimal amount,
    String accountNum2) {
    if (type != DEPOSIT &&
      type != WITHDRAWAL &&
      type != TRANSFER) {
      throw new IllegalArgumentException("Invalid type " + type);
    } else if (type == TRANSFER || accountNum2 == null) {
      this.type = type;
      this.accountNum = accountNum;
      this.amount = amount;
      this.accountNum2 = accountNum2;
    } else {
      throw new IllegalArgumentException("Non-TRANSFER operations require exactly one account");
    }
  }

  public boolean getSuccess() {
    return this.success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public int getType() {
    return this.type;
  }

  public String getAccountNum() {
    return this.accountNum;
  }

  public String getAccountNum2() {
    return this.accountNum2;
  }

  public BigDecimal getAmount() {
    return this.amount;
  }

  @Override
  public String toString() {
    String outstr = null;

    switch (this.type) {
      case DEPOSIT:
        outstr = String.format("Deposit $%s into %s", this.amount, this.accountNum);
        break;
      case WITHDRAWAL:
        outstr = String.format("Withdraw $%s from %s", this.amount, this.accountNum);
        break;
      case TRANSFER:
        outstr = String.format("Transfer $%s from %s into %s", this.amount,
          this.accountNum, this.accountNum2);
        break;
      default:
        outstr = "No idea what this operation is!!!";
        break;
    }

    if (this.success) {
      outstr += " (SUCCESS)";
    } else {
      outstr += " (FAILED)";
    }

    return outstr;
  }

  public static BankOperation makeRandomOperation(List<AccountInfo> accounts) {
    // 1 + nextInt(3) yields 1, 2 or 3, which are DEPOSIT, WITHDRAWAL and TRANSFER, each chosen
    // with equal chance.
    return makeRandomOperation(1 + random.nextInt(3), accounts);
  }

  public static BankOperation makeRandomOperation(int type,
    List<AccountInfo> accounts) {
    String accountNum = accounts.get(random.nextInt(accounts.size())).getAccountNum();
    String accountNum2 = null;

    // The second account is redrawn until it differs from the first, so the list must hold at
    // least two distinct account numbers or this loop never ends.
    if (type == TRANSFER) {
      do {
        accountNum2 = accounts.get(random.nextInt(accounts.size())).getAccountNum();
      } while (accountNum.equals(accountNum2));
    }

    // The unscaled value 1..10000 at scale 2 gives an amount from 0.01 to 100.00; for example,
    // nextInt returning 4999 gives 5000, which is 50.00.
    BigDecimal amount = BigDecimal.valueOf(1 + random.nextInt(10000), 2);

    return new BankOperation(type, accountNum, amount, accountNum2);
  }
}
