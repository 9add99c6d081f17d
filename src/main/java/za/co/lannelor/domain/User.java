package za.co.lannelor.domain;

/**
 * The signed-in user a bookmark is made by. The user's database already belongs to that
 * user, so nothing of it is stored with the bookmark.
 */
public class User {

	public User() {
	}
}
