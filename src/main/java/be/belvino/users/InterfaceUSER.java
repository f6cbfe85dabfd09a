/*
 * Declares the remote operations a client calls for groups, users, rights, modules, server files,
 * module categories and documents, and named locks. Every method may throw Exception, and most
 * structured results come back as JDOM Documents or as lists of String arrays. ModuleLocks reads
 * the lock listing and releases locks through it.
 */
package be.belvino.users;

import be.belvino.remote.Remote;
import be.belvino.util.Code;
import be.belvino.util.data.StringTriple;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;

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

	String createGroup(String idg, String name) throws Exception;

	void setGroupName(String id, String name) throws Exception;

	boolean deleteGroup(String id) throws Exception;

	/**
	 * Overloaded: this one looks up a user by id and returns an array, while the no-argument
	 * getUserInfo returns a Document.
	 */
	String[] getUserInfo(String idu) throws Exception;

	String setUserInfo(String idg, String idu, String login, String password,
			String first, String last, String mail, String info,
			String name) throws Exception;

	void removeFromGroup(String group, String member) throws Exception;

	int countGroups(String idu) throws Exception;

	ArrayList<String[]> getRights(String idg, String idu) throws Exception;

	void addToGroup(String group, String who) throws Exception;

	ArrayList<String[]> findUserOrGroup(String find_in, boolean user,
			boolean group) throws Exception;

	String[] getModules() throws Exception;

	void setRight(String grantTo, String module, String filter, int r)
			throws Exception;

	Document getUserInfo() throws Exception;

	void changePasword(String password) throws Exception;

	String duplicateUser(String idu, String login) throws Exception;

	Document listFiles(String path) throws Exception;

	File loadFile(String name) throws Exception;

	void saveFile(String name, File file) throws Exception;

	void createDirectory(String dir) throws Exception;

	void createFile(String file) throws Exception;

	void renameFile(String whichFile, String whatName) throws Exception;

	boolean hasCategories(String module) throws Exception;

	Document getCategories(String module) throws Exception;

	boolean hasDocuments(String module) throws Exception;

	List<Code> listDocuments(String module, String idc) throws Exception;

	List<String> getContainingCategories(String module, String id) throws Exception;

	String getLockLogin(String lockId) throws Exception;

	/**
	 * Called by ModuleLocks with a lock entry's id attribute when that entry has no positive idd.
	 */
	boolean releaseLock(String lockId) throws Exception;

	/**
	 * Takes a lock name and a login and reports the outcome as a boolean, while releaseLock and
	 * getLockLogin take a lock id instead.
	 */
	boolean getLock(String name, String login) throws Exception;

	/**
	 * ModuleLocks expects the root to hold user elements with a login attribute. Each user element
	 * contains one child per lock with id, idd, name and start attributes, and start is parsed as
	 * a long count of milliseconds.
	 */
	Document listLocks() throws Exception;

	void destroyGroup(String group) throws Exception;

	void setLocked(String idu, boolean locked) throws Exception;

	int getRightOnCategory(String idg, String module, String idc, boolean xml)
			throws Exception;

	ArrayList<String[]> getRightsOnXMLCategory(int idc, String filter)
			throws Exception;
}
