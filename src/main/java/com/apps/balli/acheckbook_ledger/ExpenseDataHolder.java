/*
 * Holds one transaction record as plain mutable fields, each read and written through a matching
 * getter and setter that does no checks or conversion. Unset fields keep Java's defaults: null for
 * the strings, 0 for the numbers and false for the transfer flag. The holder keeps no link between
 * related values, such as the category id, name, colour and icon id, so whoever fills it must set
 * them consistently.
 */
package com.apps.balli.acheckbook_ledger;

public class ExpenseDataHolder {
	
	/**
	 * The record id is a String, unlike the int account and category ids, and the date is a String
	 * too, so nothing is parsed here.
	 */
	String expId, expDate, expPayee, expCheckNo;
	/**
	 * A float amount, so a value such as 0.1 is held only approximately.
	 */
	float expAmount;
	/**
	 * Income, status, repeat and reminder values are plain ints, so any int is accepted; only the
	 * transfer flag below is a boolean.
	 */
	int expAccId, expIsIncome, expCatId, expRemindMeVal, expRepeatFreq, expRepeatCycle, expIsStatus;
	String expNote, expCatName, expCatcolor, rExpMonVal;
	int expCatIconId;
	boolean expIsTransfer;

	
	public String getExpCatName() {
		return expCatName;
	}
	public void setExpCatName(String expCatName) {
		this.expCatName = expCatName;
	}
	public int getExpCatIconId() {
		return expCatIconId;
	}
	public void setExpCatIconId(int expCatIconId) {
		this.expCatIconId = expCatIconId;
	}
	public String getExpCatcolor() {
		return expCatcolor;
	}
	public void setExpCatcolor(String expCatcolor) {
		this.expCatcolor = expCatcolor;
	}
	public int getExpCatId() {
		return expCatId;
	}
	public void setExpCatId(int expCatId) {
		this.expCatId = expCatId;
	}
	public String getExpId() {
		return expId;
	}
	public void setExpId(String expId) {
		this.expId = expId;
	}
	public int getExpRemindMeVal() {
		return expRemindMeVal;
	}
	public void setExpRemindMeVal(int expRemindMeVal) {
		this.expRemindMeVal = expRemindMeVal;
	}
	public int getExpRepeatFreq() {
		return expRepeatFreq;
	}
	public void setExpRepeatFreq(int expRepeatFreq) {
		this.expRepeatFreq = expRepeatFreq;
	}
	public int getExpRepeatCycle() {
		return expRepeatCycle;
	}
	public void setExpRepeatCycle(int expRepeatCycle) {
		this.expRepeatCycle = expRepeatCycle;
	}
	/**
	 * Accessors for rExpMonVal keep its lower-case r after get and set.
	 */
	public String getrExpMonVal() {
		return rExpMonVal;
	}
	public void setrExpMonVal(String rExpMonVal) {
		this.rExpMonVal = rExpMonVal;
	}
	public String getExpNote() {
		return expNote;
	}
	public void setExpNote(String expNote) {
		this.expNote = expNote;
	}
	public int getExpIsStatus() {
		return expIsStatus;
	}
	public void setExpIsStatus(int expIsStatus) {
		this.expIsStatus = expIsStatus;
	}
	public boolean isExpIsTransfer() {
		return expIsTransfer;
	}
	public void setExpIsTransfer(boolean expIsTransfer) {
		this.expIsTransfer = expIsTransfer;
	}
	public String getExpCheckNo() {
		return expCheckNo;
	}
	public void setExpCheckNo(String expCheckNo) {
		this.expCheckNo = expCheckNo;
	}
	public String getExpDate() {
		return expDate;
	}
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}
	public String getExpPayee() {
		return expPayee;
	}
	public void setExpPayee(String expPayee) {
		this.expPayee = expPayee;
	}
	public float getExpAmount() {
		return expAmount;
	}
	public void setExpAmount(float expAmount) {
		this.expAmount = expAmount;
	}
	public int getExpAccId() {
		return expAccId;
	}
	public void setExpAccId(int expAccId) {
		this.expAccId = expAccId;
	}
	public int getExpIsIncome() {
		return expIsIncome;
	}
	public void setExpIsIncome(int expIsIncome) {
		this.expIsIncome = expIsIncome;
	}

}
