/*
 * Holds one account's number, the balance loaded at the start of a test, and a running expected
 * balance that deposits and withdrawals change during reconciliation.
 */
package edu.taldetor.cs121;

import java.math.BigDecimal;

public class AccountInfo {
  private String accountNum;
  private BigDecimal initialBalance;
  private BigDecimal finalBalance;

  public AccountInfo(String accountNum, BigDecimal initialBalance) {
    this.accountNum = accountNum;
    this.initialBalance = initialBalance;
    // The expected balance starts equal to the loaded one, and later adds and subtracts never
    // touch initialBalance.
    this.finalBalance = this.initialBalance;
  }

  public String getAccountNum() {
    return this.accountNum;
  }

  public BigDecimal getInitialBalance() {
    return this.initialBalance;
  }

  public void deposit(BigDecimal amount) {
    this.finalBalance = this.finalBalance.add(amount);
  }

  public void withdraw(BigDecimal amount) {
    this.finalBalance = this.finalBalance.subtract(amount);
  }

  public BigDecimal getFinalBalance() {
    return this.finalBalance;
  }
}
