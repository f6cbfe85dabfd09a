/*
 * Declares the remote operations for tasks and the files inside them, exchanged as JDOM Documents
 * or Strings. Tasks can be listed, loaded, saved and deleted. Files within a task can be listed,
 * created, loaded, saved and saved step by step.
 */
package be.belvino.crm;

import be.belvino.remote.Remote;

import org.jdom.Document;

/**
 * Every method declares Exception, so callers must handle any failure of the remote call.
 */
public interface InterfaceCRM extends Remote {
   
  public Document loadTasks() throws Exception;

  public String loadActions() throws Exception;  
  
  public Document loadTask(String task) throws Exception;  
  
  public String saveTask(Document task) throws Exception; 
   
  public void deleteTask(String task) throws Exception;  
  
    
  public Document loadFiles(String task) throws Exception;  
  
  public String newFile(String task, String file) throws Exception;  
   
  public Document loadFile(String file) throws Exception;    
  
  public void saveFile(String file, Document file_xml, boolean publish) throws Exception;
  
  public void saveStep(String task, String file_name, int index, Document file_xml) throws Exception;  
      
          
}
