/*
 * Holds the logged-in user's profile as plain strings, filled by Gson from the login response and
 * saved to object.dat through Java serialization. Every field starts as "", so a key missing from
 * the JSON keeps its field at "".
 */
package com.evnerex.huichan.model;

import java.io.Serializable;

/**
 * 登录用户: filled by Gson from the body of doLogin.json / doSnsBind.json and saved to
 * "object.dat" by Common.saveObject. A new Member (all fields "") stands for "nobody logged in".
 */
public class Member implements Serializable {

	/**
	 * Stated explicitly so Java serialization checks object.dat against this value rather than one
	 * computed from the class's members.
	 */
	private static final long serialVersionUID = 1L;

	private String userid = "";
	private String yxtoken = "";
	private String nickname = "";
	private String phone = "";
	private String avatar = "";
	private String age = "";
	private String email = "";
	private String desc = "";
	private String contactuser = "";
	private String contactcall = "";
	private String address = "";

	/**
	 * userid, yxtoken and avatar have no setter in this class, so only Gson or reading object.dat
	 * sets them.
	 */
	public String getUserid() {
		return userid;
	}

	public String getYxtoken() {
		return yxtoken;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getContactuser() {
		return contactuser;
	}

	public void setContactuser(String contactuser) {
		this.contactuser = contactuser;
	}

	public String getContactcall() {
		return contactcall;
	}

	public void setContactcall(String contactcall) {
		this.contactcall = contactcall;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
