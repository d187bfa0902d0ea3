/*
 * JAXB data holder that the REST resource fills and returns as the licenseInfo XML or JSON body.
 * Field access means the @XmlElement names, not the accessors, set the wire names such as status,
 * ts and sign. It carries the LicenseInfo values in plain form, plus the request timestamp and the
 * signature computed over them, and has no logic of its own.
 */
package com.almworks.jira.client.license;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "licenseInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseInfoModel {
	@XmlElement(name = "status")
	private String myStatus;
	@XmlElement(name = "description")
	private String myDecription;
	@XmlElement(name = "expiration")
	private Date myExpiration;
	@XmlElement(name = "maintenanceExpiration")
	private Date myMaintenanceExpiration;
	@XmlElement(name = "nearlyExpired")
	private boolean myNearlyExpired;
	@XmlElement(name = "maintenanceNearlyExpired")
	private boolean myMaintenanceNearlyExpired;
	/**
	 * Echo of the caller's timestamp, which is also mixed into the signature.
	 */
	@XmlElement(name = "ts")
	private long myTimestamp;
	/**
	 * Base64 SHA-256 digest from LicenseInfoResource, or empty when hashing was not possible.
	 */
	@XmlElement(name = "sign")
	private String mySign;

	// No-arg constructor required by JAXB
	public LicenseInfoModel() {
	}

	public String getStatus() {
		return myStatus;
	}

	public void setStatus(String status) {
		myStatus = status;
	}

	public String getDecription() {
		return myDecription;
	}

	public void setDecription(String decription) {
		myDecription = decription;
	}

	public Date getExpiration() {
		return myExpiration;
	}

	public void setExpiration(Date expiration) {
		myExpiration = expiration;
	}

	public Date getMaintenanceExpiration() {
		return myMaintenanceExpiration;
	}

	public void setMaintenanceExpiration(Date maintenanceExpiration) {
		myMaintenanceExpiration = maintenanceExpiration;
	}

	public boolean isNearlyExpired() {
		return myNearlyExpired;
	}

	public void setNearlyExpired(boolean nearlyExpired) {
		myNearlyExpired = nearlyExpired;
	}

	public boolean isMaintenanceNearlyExpired() {
		return myMaintenanceNearlyExpired;
	}

	public void setMaintenanceNearlyExpired(boolean maintenanceNearlyExpired) {
		myMaintenanceNearlyExpired = maintenanceNearlyExpired;
	}

	public long getTimestamp() {
		return myTimestamp;
	}

	public void setTimestamp(long timestamp) {
		myTimestamp = timestamp;
	}

	public String getSign() {
		return mySign;
	}

	public void setSign(String sign) {
		mySign = sign;
	}
}
