/*
 * Plain mutable holder of the signed-in user's profile, with only getters and setters and no
 * parsing; unlike the Response subclasses it is not Serializable, so it cannot be passed where a
 * Serializable is required.
 */
package com.taltador.android.qis.vo;

/**
 * The signed-in user as kept in the local table tbl_user_date (see UserAdapter).
 */
public class UserDb {

	private String usId;
	private String email;
	/**
	 * Kept as plain text; no date parsing or format check happens here.
	 */
	private String birthDate;
	private String firstName;
	private String lastName;
	private String gender;
	private String phone;
	private String type;
	private String zipcode;
	/**
	 * An int that stays 0 until set; the other fields start null.
	 */
	private int points;

	public String getUsId() {
		return usId;
	}

	public void setUsId(String usId) {
		this.usId = usId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}
}
