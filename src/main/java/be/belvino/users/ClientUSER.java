package be.belvino.users;

import be.belvino.remote.Client;
import be.belvino.util.Code;
import be.belvino.util.StringHelper;
import be.belvino.util.ToolkitHelper;
import be.belvino.util.data.StringTriple;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class ClientUSER extends Client implements InterfaceUSER {
static final ImageIcon ICON_USER=ToolkitHelper.getIcon("images/16x16/user.png");
static final ImageIcon ICON_GROUP=ToolkitHelper.getIcon("images/16x16/group.png");
static final ImageIcon ICON_PLUS=ToolkitHelper.getIcon("images/16x16/add.png");
static final ImageIcon ICON_MINUS=ToolkitHelper.getIcon("images/16x16/delete.png");

public ClientUSER(URL url, String login, String password) throws MalformedURLException
   { super(url,"/servlet/Manager",login,password);}

public ClientUSER(Client web) throws MalformedURLException   { super(web,"/servlet/Manager");}

/* group actions */

/** Group List */
public org.jdom.Document getGroups() throws Exception
   { return (org.jdom.Document)send("getGroups"); }

/** GroupMembersList */
@SuppressWarnings("unchecked")
public ArrayList<StringTriple> getGroupMembers(String idg) throws Exception
	{ return (ArrayList<StringTriple>)send("getGroupMembers",idg);}

/** get the label of the specified group */
public String getGroupName(String idg) throws Exception { return (String)send("getGroupName",idg);}

/** création d'un groupe sous le groupe parent idg, renvoie l'ID du nouveau groupe */
public String createGroup(String idg,String name) throws Exception
   { return (String)send("createGroup",idg,name);}

public void setGroupName(String idg,String name) throws Exception { send("setGroupName",idg,name);}

/** supprime le groupe (test si vide), renvoie false si non supprimé */
public boolean deleteGroup(String idg) throws Exception {return(Boolean)send("deleteGroup",idg);}

/** renvoie les informations d'un utilisateur.
 * retourne: <BR>{login,password,prénom,nom,mail,remarques,nom fiche utilisateur,verrouillé (optionnel)} */
public String[] getUserInfo(String idu) throws Exception {
	return (String[]) send("getUserInfo",idu);
	}

/** modifier un utilisateur (si idu!=null) ou le crée
 * @return l'ID de l'utilisateur
 * @throws Exception
 */
public String setUserInfo(String idg,String idu,String login,String password,String first,String last,String mail,String info,String name) throws Exception {
	return (String)send("setUserInfo",idg,idu,login,password,first,last,mail,info,name);
	}

public void removeFromGroup(String idg,String idu) throws Exception
	{ send("removeFromGroup",idg,idu);}

/** Renvoie le nombre de groupes auquel appartient l'utilisateur spécifié */
public int countGroups(String idu) throws Exception { return(Integer)send("countGroups",idu);}

/* user actions */

/** Renvoie les droits pour l'occurence <idg,idu> */
@SuppressWarnings("unchecked")
public ArrayList<String[]> getRights(String idg,String idu) throws Exception
	{ return (ArrayList<String[]>)send("getRights",idg,idu);}

public void addToGroup(String idg,String idu) throws Exception
	{ send("addToGroup",idg,idu); }

/** Recherche la séquence parmi les users et/ou les groupes demandés. */
@SuppressWarnings("unchecked")
public ArrayList<String[]> findUserOrGroup(String sequence,boolean users,boolean groups) throws Exception
   {return (ArrayList<String[]>)send("findUserOrGroup",sequence,new Boolean(users),new Boolean(groups));}

/** renvoie le tableau des modules ayant des droits spécifiques */
public String[] getModules() throws Exception {return (String[])send("getModules");}

/** modif un droit.
 * @param module le code représentant le module
 * @param droit le code qui donne le droit pour ce module
 */
public void setRight(String idg,String module,String filter,int droit) throws Exception
   { send("setRight",idg,module,filter,new Integer(droit)); }

/** renvoie les données sur l'utilisateur courant */
public org.jdom.Document getUserInfo() throws Exception { return(org.jdom.Document)send("getUserInfo");}

public void changePasword(String password) throws Exception { send("changePasword",StringHelper.encrypt(password));}

/** Duplique le compte utilisateur et renvoie l'id du nouvel utilisateur */
public String duplicateUser(String idu,String newLogin) throws Exception
   { return (String)send("duplicateUser",idu,newLogin); }

/* file access */

/** renvoie la liste des fichiers accessibles */
public org.jdom.Document listFiles(String path) throws Exception {return (org.jdom.Document)send("listFiles",path);}

public File loadFile(String name) throws Exception {return (File)send("loadFile",name);}

public void saveFile(String newName,File file) throws Exception
	{  send("saveFile",newName,file);}

public void createDirectory(String name) throws Exception {send("createDirectory",name);}
public void createFile(String name) throws Exception {send("createFile",name);}
public void renameFile(String original,String newName) throws Exception {send("renameFile",original,newName);}

/* xml data */

/** category: renvoie true si la categorie existe  */
public boolean hasCategories(String module) throws Exception
   { return (Boolean)send("hasCategories",module); }

/** renvoie la liste des catégories de la catégorie donnée */
public org.jdom.Document getCategories(String module) throws Exception
	{ return (org.jdom.Document)send("getCategories",module);}

/** renvoie true s'il existe au moins 1 document dans les sous catégories */
public boolean hasDocuments(String module) throws Exception
   { return (Boolean)send("hasDocuments",module); }

/** liste des documents attachés à la catégorie */
@SuppressWarnings("unchecked")
public List<Code> listDocuments(String module,String idc) throws Exception
   { return (List<Code>)send("listDocuments",module,idc); }

/** Recherche les catégories contenant le document demandé.
 * @return les chemins (path) des catégories */
@SuppressWarnings("unchecked")
public List<String> getContainingCategories(String module,String id) throws Exception
   { return (List<String>)send("getContainingCategories",module,id); }

/** @return le login du verrou ou null */
public String getLockLogin(String name) throws Exception { return (String)send("getLockLogin",name); }
/** libère le verrou */
public boolean releaseLock(String name) throws Exception { return (Boolean)send("releaseLock",name); }
public boolean getLock(String name,String login) throws Exception
   { return (Boolean)send("getLock",name,login); }

/** Liste les objets verrouillés */
public org.jdom.Document listLocks() throws Exception { return (org.jdom.Document)send("listLocks"); }

/** ATTENTION, détruit le groupe même s'il n'est pas vide */
public void destroyGroup(String idg) throws Exception { send("destroyGroup",idg);}

/** Verrouille ou déverrouille l'utilisateur */
public void setLocked(String idu,boolean lock) throws Exception
	{ send("setLocked",idu,lock);}

/** Le droit spécifique appliqué à l'utilisateur sur l'objet category */
public int getRightOnCategory(String idg,String module,String idc,boolean xml) throws Exception
	{ return (Integer)send("getRightOnCategory",idg,module,idc,new Boolean(xml)); }

/** Les droits spécifiques appliqués à l'utilisateur demandé
dans les projets de la catégorie */
@SuppressWarnings("unchecked")
public ArrayList<String[]> getRightsOnXMLCategory(int idc,String filter) throws Exception
   { return (ArrayList<String[]>)send("getRightsOnXMLCategory",new Integer(idc),filter); }

}
