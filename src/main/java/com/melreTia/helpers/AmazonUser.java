/*
 * Holds one account's settings as plain string fields with getters and setters. It does no
 * parsing, checks or defaults, so a field that was never set reads as null. SettingsHandler fills
 * it from its table and stores every field except marketPlaceId. CollectProductData reads the
 * access key, marchant id, marketplace and MWS endpoint from it to build requests. Values that
 * look numeric, such as markupPrice and launchQnt, stay strings here.
 */
package com.melreTia.helpers;

public class AmazonUser {
	String emailId;
	String amazonUserId;
	String name;
	String postal;
	String accesskey;
	String marchantId;
	String secretekey;
	String marketPlace;
	String mwsEndPoint;
	String markupPrice;
	String launchQnt;
	/**
	 * Not written to or read from the SettingsHandler table, so a user loaded from storage has
	 * this as null.
	 */
	String marketPlaceId;
	String awsEndPoint;
	String marketPos;
	
	public String getMarketPos() {
		return marketPos;
	}

	public void setMarketPos(String marketPos) {
		this.marketPos = marketPos;
	}

	public String getAwsEndPoint() {
		return awsEndPoint;
	}

	public void setAwsEndPoint(String awsEndPoint) {
		this.awsEndPoint = awsEndPoint;
	}

	public String getAmazonUserId() {
		return amazonUserId;
	}

	public void setAmazonUserId(String amazonUserId) {
		this.amazonUserId = amazonUserId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPostal() {
		return postal;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public String getAccesskey() {
		return accesskey;
	}

	public void setAccesskey(String accesskey) {
		this.accesskey = accesskey;
	}

	public String getMarchantId() {
		return marchantId;
	}

	public void setMarchantId(String marchantId) {
		this.marchantId = marchantId;
	}

	public String getSecretekey() {
		return secretekey;
	}

	public void setSecretekey(String secretekey) {
		this.secretekey = secretekey;
	}

	public String getMarkupPrice() {
		return markupPrice;
	}

	public void setMarkupPrice(String markupPrice) {
		this.markupPrice = markupPrice;
	}

	public String getLaunchQnt() {
		return launchQnt;
	}

	public void setLaunchQnt(String launchQnt) {
		this.launchQnt = launchQnt;
	}

	public String getMarketPlace() {
		return marketPlace;
	}

	public void setMarketPlace(String marketPlace) {
		this.marketPlace = marketPlace;
	}

	public String getMwsEndPoint() {
		return mwsEndPoint;
	}

	public void setMwsEndPoint(String mwsEndPoint) {
		this.mwsEndPoint = mwsEndPoint;
	}

	public String getMarketPlaceId() {
		return marketPlaceId;
	}

	public void setMarketPlaceId(String marketPlaceId) {
		this.marketPlaceId = marketPlaceId;
	}
}
