/*
 * Checks that BankOperation's constructor throws IllegalArgumentException for a type code it
 * doesn't accept, and for a second account given with a deposit or a withdrawal.
 */
package edu.taldetor.cs121;

import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;
import org.junit.Test;

public class BankOperationTest {
  @Test
  public void refusesUnknownTypeAndSecondAccountOutsideTransfer() {
    BigDecimal amount = new BigDecimal("1.00");

    assertThrows(IllegalArgumentException.class, () -> new BankOperation(4, "A", amount));
    assertThrows(IllegalArgumentException.class,
      () -> new BankOperation(BankOperation.DEPOSIT, "A", amount, "B"));
    assertThrows(IllegalArgumentException.class,
      () -> new BankOperation(BankOperation.WITHDRAWAL, "A", amount, "B"));
  }
}
