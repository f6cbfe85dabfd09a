package be.belvino.users;

import be.belvino.remote.Remote;
import be.belvino.util.Code;
import be.belvino.util.data.StringTriple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;

/**
 * Every method declares Exception, so each call site must either catch it or pass it on.
 */
public interface InterfaceUSER extends Remote {
	Document getGroups() throws Exception;

	/**
	 * @return all the members of the given group
	 */
	ArrayList<StringTriple> getGroupMembers(String idg) throws Exception;

	/**
	 * @return the name of a group
	 */
	String getGroupName(String idg) throws Exception;

	String createGroup(String name, String creator) throws Exception;

	void setGroupName(String id, String name) throws Exception;

	boolean deleteGroup(String id) throws Exception;

	/**
	 * Overloaded: this one looks up a user by login and returns an array, while the no-argument
	 * getUserInfo returns a Document.
	 */
	String[] getUserInfo(String login) throws Exception;

	String setUserInfo(String id, String first, String last, String email,
			String phone, String fax, String street, String city,
			String country) throws Exception;

	void removeFromGroup(String group, String member) throws Exception;

	int countGroups(String group) throws Exception;

	ArrayList<String[]> getRights(String group, String module) throws Exception;

	void addToGroup(String group, String who) throws Exception;

	ArrayList<String[]> findUserOrGroup(String find_in, boolean user,
			boolean group) throws Exception;

	String[] getModules() throws Exception;

	void setRight(String grantTo, String grantFor, String className, int r)
			throws Exception;

	Document getUserInfo() throws Exception;

	void changePasword(String password) throws Exception;

	String duplicateUser(String login, String group) throws Exception;

	Document listFiles(String doc) throws Exception;

	File loadFile(String name) throws Exception;

	void saveFile(String name, File file) throws Exception;

	void createDirectory(String dir) throws Exception;

	void createFile(String file) throws Exception;

	void renameFile(String whichFile, String whatName) throws Exception;

	boolean hasCategories(String idc) throws Exception;

	Document getCategories(String idc) throws Exception;

	boolean hasDocuments(String idc) throws Exception;

	List<Code> listDocuments(String idc, String dfirst) throws Exception;

	List<String> getContainingCategories(String id, String doc) throws Exception;

	String getLockLogin(String lockId) throws Exception;

	/**
	 * ModuleLocks passes the lock's "id" attribute here, and does so only for locks whose "idd" is
	 * not positive.
	 */
	boolean releaseLock(String idd) throws Exception;

	boolean getLock(String idd, String title) throws Exception;

	/**
	 * ModuleLocks reads this as a root whose "user" children carry a "login" attribute and one
	 * child per lock with "id", "idd", "name" and "start" (epoch milliseconds) attributes.
	 */
	Document listLocks() throws Exception;

	void destroyGroup(String group) throws Exception;

	void setLocked(String group, boolean locked) throws Exception;

	int getRightOnCategory(String idc, String group, String document, boolean inherited)
			throws Exception;

	ArrayList<String[]> getRightsOnXMLCategory(int group, String category)
			throws Exception;
}
