package com.melreTia.helpers;

import android.graphics.Bitmap;

/**
 * One product as it moves through search, the listing and revise queues and the history list.
 * Every value except the image is kept as a string. The sales rank starts as "" and never holds
 * null, because the dialogs test it with getSalesRank().equals("").
 */
public class ProductDetails {
	String asin;
	String title;
	String sku;
	String price;
	String quantity;
	String currency;
	String salesRank = "";
	String imageUrl;
	Bitmap image;
	String binding;
	String manufacturer;
	String productGroup;
	String feedSubmissionId;
	String status;
	String revisePrice;
	String reviseQnt;

	public String getAsin() {
		return asin;
	}

	public void setAsin(String asin) {
		this.asin = asin;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getSalesRank() {
		return salesRank;
	}

	/**
	 * A null rank, such as a NULL column read back from a database, is kept as "".
	 */
	public void setSalesRank(String salesRank) {
		this.salesRank = (salesRank == null) ? "" : salesRank;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setBinding(String binding) {
		this.binding = binding;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setProductGroup(String productGroup) {
		this.productGroup = productGroup;
	}

	public String getFeedSubmissionId() {
		return feedSubmissionId;
	}

	public void setFeedSubmissionId(String feedSubmissionId) {
		this.feedSubmissionId = feedSubmissionId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRevisePrice() {
		return revisePrice;
	}

	public void setRevisePrice(String revisePrice) {
		this.revisePrice = revisePrice;
	}

	public String getReviseQnt() {
		return reviseQnt;
	}

	public void setReviseQnt(String reviseQnt) {
		this.reviseQnt = reviseQnt;
	}
}
