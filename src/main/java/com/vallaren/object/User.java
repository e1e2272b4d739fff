/*
 * Plain holder for one user's profile, filled field by field through setters and read back through
 * getters; it has no Parcel form.
 */
package com.vallaren.object;

import java.util.List;

/**
 * Profile of a user from the FQL user query. location, homeTown and the lists stay null when the
 * answer has none, since FriendProfileActivity shows a section only when they are set.
 */
public class User {
	/**
	 * Most Strings start empty, so their getters return "" rather than null for fields never set.
	 */
	private String id = "";
	private String name = "";
	private String gender = "";
	private String birthday = "";
	private String email = "";
	private String religion = "";
	private String quotes = "";
	private String pic = "";
	/**
	 * These two start null, so getLocation and getHomeTown return null until a setter runs;
	 * setting "" makes them non-null.
	 */
	private String location;
	private String homeTown;
	private String activites = "";
	private String interests = "";
	private String music = "";
	private String tv = "";
	private String books = "";
	private String games = "";
	/**
	 * aboutMe, id and education have setters only, so they can be filled but not read back through
	 * this class.
	 */
	private String aboutMe = "";
	/**
	 * All four lists start null; each setter stores the caller's list itself, not a copy, so later
	 * changes to that list show through the getter.
	 */
	private List<Education> education;
	private List<String> sports;
	private List<String> favoriteAthletes;
	private List<String> favoriteTeams;

	public User() {
	}

	/**
	 * Accepts any value, null included; nothing is validated.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getReligion() {
		return religion;
	}

	public void setReligion(String religion) {
		this.religion = religion;
	}

	public String getQuotes() {
		return quotes;
	}

	public void setQuotes(String quotes) {
		this.quotes = quotes;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getHomeTown() {
		return homeTown;
	}

	public void setHomeTown(String homeTown) {
		this.homeTown = homeTown;
	}

	public String getActivites() {
		return activites;
	}

	public void setActivites(String activites) {
		this.activites = activites;
	}

	public String getInterests() {
		return interests;
	}

	public void setInterests(String interests) {
		this.interests = interests;
	}

	public String getMusic() {
		return music;
	}

	public void setMusic(String music) {
		this.music = music;
	}

	public String getTv() {
		return tv;
	}

	public void setTv(String tv) {
		this.tv = tv;
	}

	public String getBooks() {
		return books;
	}

	public void setBooks(String books) {
		this.books = books;
	}

	public String getGames() {
		return games;
	}

	public void setGames(String games) {
		this.games = games;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}

	public void setEducation(List<Education> education) {
		this.education = education;
	}

	/**
	 * Returns the stored reference, or null when setSports was never called; callers must check
	 * before iterating.
	 */
	public List<String> getSports() {
		return sports;
	}

	public void setSports(List<String> sports) {
		this.sports = sports;
	}

	public List<String> getFavoriteAthletes() {
		return favoriteAthletes;
	}

	public void setFavoriteAthletes(List<String> favoriteAthletes) {
		this.favoriteAthletes = favoriteAthletes;
	}

	/**
	 * Same null rule as the other lists: null until setFavoriteTeams runs.
	 */
	public List<String> getFavoriteTeams() {
		return favoriteTeams;
	}

	public void setFavoriteTeams(List<String> favoriteTeams) {
		this.favoriteTeams = favoriteTeams;
	}
}
