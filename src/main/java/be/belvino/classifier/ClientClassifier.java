/*
 * Client-side proxy for the remote classifier service at "/servlet/Classifier". Each method passes
 * its name and boxed arguments to the inherited send and casts the reply to the declared return
 * type. The constructor builds on an existing Client and raises the timeout to five minutes
 * (5*60*1000 = 300000 ms), so slow operations such as a full re-index can finish.
 */
package be.belvino.classifier;

import be.belvino.remote.Client;
import be.belvino.util.Item;

import java.net.MalformedURLException;
import java.util.List;

public class ClientClassifier extends Client implements InterfaceClassifier{
  
  public ClientClassifier(Client client)throws MalformedURLException {
    super(client, "/servlet/Classifier");
    // time out de 5 minutes
    setTimeOut(5*60*1000);
  }
  
  public List<Result> find(String classifier, int idd, int max)throws Exception {
    // The int arguments are boxed as Integer before being sent. The cast of the reply is
    // unchecked, so a wrong element type only fails when the caller reads an element.
    return (List<Result>)send("find", classifier, new Integer(idd), new Integer(max));
  }
  
  public String[] getClassifiers()throws Exception {
    return ((String[])send("getClassifiers"));
  }
  
  public void reset(String classifier, int idc)throws Exception {
    send("reset", classifier, new Integer(idc));
  }
  
  public List<Item> getCategories(String classifier)throws Exception {
    return (List<Item>)send("getCategories", classifier);
  }
  
  public List<Frequence> getKeywords(String classifier, int idc, int min)throws Exception {
    return (List<Frequence>)send("getKeywords", classifier, new Integer(idc), new Integer(min));
  }
}
