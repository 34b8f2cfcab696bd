-- The bank back end that bank_tester exercises.  Load it as the tester's own user, so that the
-- JDBC driver may read the procedures' parameter metadata.  Loading it again keeps the accounts.
--
-- Each procedure runs and commits its own transaction, and rolls it back when it refuses the
-- operation or fails.  p_status:  0 success, -1 negative amount, -2 invalid account,
-- -3 insufficient funds in the source account.

CREATE TABLE IF NOT EXISTS account (
  account_number VARCHAR(20) PRIMARY KEY,
  balance        DECIMAL(12, 2) NOT NULL
);

DELIMITER //

DROP PROCEDURE IF EXISTS sp_deposit //
CREATE PROCEDURE sp_deposit(IN p_account VARCHAR(20), IN p_amount DECIMAL(12, 2),
  OUT p_status INT)
BEGIN
  DECLARE v_balance DECIMAL(12, 2);
  DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;

  START TRANSACTION;
  SELECT balance INTO v_balance FROM account WHERE account_number = p_account FOR UPDATE;

  IF p_amount < 0 THEN
    SET p_status = -1;
  ELSEIF v_balance IS NULL THEN
    SET p_status = -2;
  ELSE
    UPDATE account SET balance = balance + p_amount WHERE account_number = p_account;
    SET p_status = 0;
  END IF;

  IF p_status = 0 THEN COMMIT; ELSE ROLLBACK; END IF;
END //

DROP PROCEDURE IF EXISTS sp_withdraw //
CREATE PROCEDURE sp_withdraw(IN p_account VARCHAR(20), IN p_amount DECIMAL(12, 2),
  OUT p_status INT)
BEGIN
  DECLARE v_balance DECIMAL(12, 2);
  DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;

  START TRANSACTION;
  SELECT balance INTO v_balance FROM account WHERE account_number = p_account FOR UPDATE;

  IF p_amount < 0 THEN
    SET p_status = -1;
  ELSEIF v_balance IS NULL THEN
    SET p_status = -2;
  ELSEIF v_balance < p_amount THEN
    SET p_status = -3;
  ELSE
    UPDATE account SET balance = balance - p_amount WHERE account_number = p_account;
    SET p_status = 0;
  END IF;

  IF p_status = 0 THEN COMMIT; ELSE ROLLBACK; END IF;
END //

DROP PROCEDURE IF EXISTS sp_transfer //
CREATE PROCEDURE sp_transfer(IN p_source VARCHAR(20), IN p_amount DECIMAL(12, 2),
  IN p_dest VARCHAR(20), OUT p_status INT)
BEGIN
  DECLARE v_balance DECIMAL(12, 2);
  DECLARE v_dest_found INT;
  DECLARE EXIT HANDLER FOR SQLEXCEPTION BEGIN ROLLBACK; RESIGNAL; END;

  START TRANSACTION;
  SELECT balance INTO v_balance FROM account WHERE account_number = p_source FOR UPDATE;
  SELECT COUNT(*) INTO v_dest_found FROM account WHERE account_number = p_dest FOR UPDATE;

  IF p_amount < 0 THEN
    SET p_status = -1;
  ELSEIF v_balance IS NULL OR v_dest_found = 0 THEN
    SET p_status = -2;
  ELSEIF v_balance < p_amount THEN
    SET p_status = -3;
  ELSE
    UPDATE account SET balance = balance - p_amount WHERE account_number = p_source;
    UPDATE account SET balance = balance + p_amount WHERE account_number = p_dest;
    SET p_status = 0;
  END IF;

  IF p_status = 0 THEN COMMIT; ELSE ROLLBACK; END IF;
END //

DELIMITER ;
