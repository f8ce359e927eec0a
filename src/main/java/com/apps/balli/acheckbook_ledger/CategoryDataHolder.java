package com.apps.balli.acheckbook_ledger;

/**
 * Plain holder for one category row. catTypeIsIncome is 0 for payment and 1 for deposit, as the
 * category rows store category_is_income; catImageResourceId is the drawable "caticon"+catIconId.
 */
public class CategoryDataHolder {

	int catId, catTypeIsIncome, catIconId, catImageResourceId;
	String catName, catColor;

	public int getCatId() {
		return catId;
	}
	public void setCatId(int catId) {
		this.catId = catId;
	}
	public String getCatName() {
		return catName;
	}
	public void setCatName(String catName) {
		this.catName = catName;
	}
	public String getCatColor() {
		return catColor;
	}
	public void setCatColor(String catColor) {
		this.catColor = catColor;
	}
	public int getCatTypeIsIncome() {
		return catTypeIsIncome;
	}
	public void setCatTypeIsIncome(int catTypeIsIncome) {
		this.catTypeIsIncome = catTypeIsIncome;
	}
	public int getCatIconId() {
		return catIconId;
	}
	public void setCatIconId(int catIconId) {
		this.catIconId = catIconId;
	}
	public int getCatImageResourceId() {
		return catImageResourceId;
	}
	public void setCatImageResourceId(int catImageResourceId) {
		this.catImageResourceId = catImageResourceId;
	}
}
